package jp.norvemex.mb.dmb;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceScreen;

public class ServerSettingsFragment extends androidx.preference.y_2 implements androidx.preference.n_2 {
    @Override
    public final void p0() {
        EditTextPreference preference;
        String defaultValue;
        String value;

        n0();
        // Each setting shows its stored value, falling back to the built-in default
        preference = (EditTextPreference) a("dmb_main_server_ipaddress_test_key");
        preference.d0(this);
        defaultValue = o(R.string.dmb_maintenance_main_server_ipaddress);
        preference.W(defaultValue);
        value = preference.s().getString("dmb_main_server_ipaddress_test_key", defaultValue);
        preference.g0(value);
        preference.s0(value);

        preference = (EditTextPreference) a("dmb_main_server_uri_test_key");
        preference.d0(this);
        defaultValue = o(R.string.dmb_maintenance_main_server_uri);
        preference.W(defaultValue);
        value = preference.s().getString("dmb_main_server_uri_test_key", defaultValue);
        preference.g0(value);
        preference.s0(value);

        preference = (EditTextPreference) a("dmb_east_server_ipaddress_test_key");
        preference.d0(this);
        defaultValue = o(R.string.dmb_maintenance_east_server_ipaddress);
        preference.W(defaultValue);
        value = preference.s().getString("dmb_east_server_ipaddress_test_key", defaultValue);
        preference.g0(value);
        preference.s0(value);

        preference = (EditTextPreference) a("dmb_east_server_uri_test_key");
        preference.d0(this);
        defaultValue = o(R.string.dmb_maintenance_east_server_uri);
        preference.W(defaultValue);
        value = preference.s().getString("dmb_east_server_uri_test_key", defaultValue);
        preference.g0(value);
        preference.s0(value);

        preference = (EditTextPreference) a("dmb_west_server_ipaddress_test_key");
        preference.d0(this);
        defaultValue = o(R.string.dmb_maintenance_west_server_ipaddress);
        preference.W(defaultValue);
        value = preference.s().getString("dmb_west_server_ipaddress_test_key", defaultValue);
        preference.g0(value);
        preference.s0(value);

        preference = (EditTextPreference) a("dmb_west_server_uri_test_key");
        preference.d0(this);
        defaultValue = o(R.string.dmb_maintenance_west_server_uri);
        preference.W(defaultValue);
        value = preference.s().getString("dmb_west_server_uri_test_key", defaultValue);
        preference.g0(value);
        preference.s0(value);

        preference = (EditTextPreference) a("dmb_imsi_server_ipaddress_test_key");
        preference.d0(this);
        defaultValue = o(R.string.dmb_maintenance_imsi_server_ipaddress);
        preference.W(defaultValue);
        value = preference.s().getString("dmb_imsi_server_ipaddress_test_key", defaultValue);
        preference.g0(value);
        preference.s0(value);

        preference = (EditTextPreference) a("dmb_imsi_server_uri_test_key");
        preference.d0(this);
        defaultValue = o(R.string.dmb_maintenance_imsi_server_uri);
        preference.W(defaultValue);
        value = preference.s().getString("dmb_imsi_server_uri_test_key", defaultValue);
        preference.g0(value);
        preference.s0(value);

        preference = (EditTextPreference) a("dmb_reception_from_number_key");
        preference.d0(this);
        defaultValue = o(R.string.dmb_maintenance_reception_from_number);
        preference.W(defaultValue);
        value = preference.s().getString("dmb_reception_from_number_key", defaultValue);
        preference.g0(value);
        preference.s0(value);
    }

    @Override
    public final void q0(PreferenceScreen screen) {
        super.q0(screen);
        int count = screen.p0();
        int index;
        for (index = 0; index < count; index++) {
            screen.o0(index).Z();
        }
    }
}
