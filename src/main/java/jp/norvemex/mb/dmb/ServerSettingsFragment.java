/*
 * Settings screen built from R.xml.dmb_test_pref for editing the ip address and uri of the main,
 * east, west and imsi servers, plus a reception-from number. onCreatePreferences wires each of
 * these nine EditTextPreferences the same way. It registers this fragment as the change listener,
 * sets the matching string resource as the default, and shows the stored value (or the default) as
 * both summary and edit text. onPreferenceChange then keeps each summary in step with edits, and
 * setPreferenceScreen removes the reserved icon space from top-level entries.
 */
package jp.norvemex.mb.dmb;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

public class ServerSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        EditTextPreference preference;
        String defaultValue;
        String value;

        // Must come first: findPreference finds nothing until the XML is inflated. A key missing
        // from the XML makes findPreference return null, and the next call throws.
        addPreferencesFromResource(R.xml.dmb_test_pref);
        // Each setting shows its stored value, falling back to the built-in default
        preference = findPreference("dmb_main_server_ipaddress_test_key");
        // Registering here routes every edit through onPreferenceChange, which updates the
        // summary.
        preference.setOnPreferenceChangeListener(this);
        defaultValue = getString(R.string.dmb_maintenance_main_server_ipaddress);
        // The default is also passed to getString below, which returns it only when the key has no
        // stored value.
        preference.setDefaultValue(defaultValue);
        // The stored value wins, and the resource string is the fallback.
        value = preference.getSharedPreferences().getString("dmb_main_server_ipaddress_test_key", defaultValue);
        preference.setSummary(value);
        // setText also persists the value, so a key with nothing stored gets the default written
        // to storage.
        preference.setText(value);

        // Same steps for the main server uri.
        preference = findPreference("dmb_main_server_uri_test_key");
        preference.setOnPreferenceChangeListener(this);
        defaultValue = getString(R.string.dmb_maintenance_main_server_uri);
        preference.setDefaultValue(defaultValue);
        value = preference.getSharedPreferences().getString("dmb_main_server_uri_test_key", defaultValue);
        preference.setSummary(value);
        preference.setText(value);

        // Same steps for the east server ip address.
        preference = findPreference("dmb_east_server_ipaddress_test_key");
        preference.setOnPreferenceChangeListener(this);
        defaultValue = getString(R.string.dmb_maintenance_east_server_ipaddress);
        preference.setDefaultValue(defaultValue);
        value = preference.getSharedPreferences().getString("dmb_east_server_ipaddress_test_key", defaultValue);
        preference.setSummary(value);
        preference.setText(value);

        // Same steps for the east server uri.
        preference = findPreference("dmb_east_server_uri_test_key");
        preference.setOnPreferenceChangeListener(this);
        defaultValue = getString(R.string.dmb_maintenance_east_server_uri);
        preference.setDefaultValue(defaultValue);
        value = preference.getSharedPreferences().getString("dmb_east_server_uri_test_key", defaultValue);
        preference.setSummary(value);
        preference.setText(value);

        // Same steps for the west server ip address.
        preference = findPreference("dmb_west_server_ipaddress_test_key");
        preference.setOnPreferenceChangeListener(this);
        defaultValue = getString(R.string.dmb_maintenance_west_server_ipaddress);
        preference.setDefaultValue(defaultValue);
        value = preference.getSharedPreferences().getString("dmb_west_server_ipaddress_test_key", defaultValue);
        preference.setSummary(value);
        preference.setText(value);

        // Same steps for the west server uri.
        preference = findPreference("dmb_west_server_uri_test_key");
        preference.setOnPreferenceChangeListener(this);
        defaultValue = getString(R.string.dmb_maintenance_west_server_uri);
        preference.setDefaultValue(defaultValue);
        value = preference.getSharedPreferences().getString("dmb_west_server_uri_test_key", defaultValue);
        preference.setSummary(value);
        preference.setText(value);

        // Same steps for the imsi server ip address.
        preference = findPreference("dmb_imsi_server_ipaddress_test_key");
        preference.setOnPreferenceChangeListener(this);
        defaultValue = getString(R.string.dmb_maintenance_imsi_server_ipaddress);
        preference.setDefaultValue(defaultValue);
        value = preference.getSharedPreferences().getString("dmb_imsi_server_ipaddress_test_key", defaultValue);
        preference.setSummary(value);
        preference.setText(value);

        // Same steps for the imsi server uri.
        preference = findPreference("dmb_imsi_server_uri_test_key");
        preference.setOnPreferenceChangeListener(this);
        defaultValue = getString(R.string.dmb_maintenance_imsi_server_uri);
        preference.setDefaultValue(defaultValue);
        value = preference.getSharedPreferences().getString("dmb_imsi_server_uri_test_key", defaultValue);
        preference.setSummary(value);
        preference.setText(value);

        // Same steps for the reception-from number. Its key lacks the _test suffix the other eight
        // keys use.
        preference = findPreference("dmb_reception_from_number_key");
        preference.setOnPreferenceChangeListener(this);
        defaultValue = getString(R.string.dmb_maintenance_reception_from_number);
        preference.setDefaultValue(defaultValue);
        value = preference.getSharedPreferences().getString("dmb_reception_from_number_key", defaultValue);
        preference.setSummary(value);
        preference.setText(value);
    }

    @Override
    public final void setPreferenceScreen(PreferenceScreen screen) {
        // super runs first so the screen is attached before its entries are changed. Only direct
        // children are changed; entries nested inside a category keep their icon space.
        super.setPreferenceScreen(screen);
        int count = screen.getPreferenceCount();
        int index;
        for (index = 0; index < count; index++) {
            screen.getPreference(index).setIconSpaceReserved(false);
        }
    }

    // A changed setting shows its new value as its summary; a null value is refused.
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false stops the library from storing the value, so the stored setting and the
        // summary stay as they were.
        if (newValue == null) {
            return false;
        }
        // The cast relies on EditTextPreference supplying the new text as a String. Returning true
        // lets the library store the value after this call.
        preference.setSummary((CharSequence) newValue);
        return true;
    }
}
