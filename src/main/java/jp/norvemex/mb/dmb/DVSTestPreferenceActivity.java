/*
 * A test-only settings screen with seven editable text entries: main, east and west server IP
 * addresses and URIs, plus the number that service SMS must come from. onCreate inflates the
 * preference XML and then prepares each entry in the same way. It registers this activity as
 * change listener, sets a default from a string resource, reads the stored value (falling back to
 * that default) and shows it as both summary and edit text. onPreferenceChange then copies each
 * accepted edit into the summary.
 */
package jp.norvemex.mb.dmb;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * <p>
 * テスト用の接続先設定画面。
 * </p>
 */
public class DVSTestPreferenceActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, because every key looked up below comes from
		// this XML; a key missing from it would make the cast and the following calls fail.
		addPreferencesFromResource(R.xml.dvs_test_pref);

		// ★main server のIPアドレスを設定する
		EditTextPreference mainServerIPAddress = (EditTextPreference) findPreference("dvs_main_server_ipaddress_test_key");
		mainServerIPAddress.setOnPreferenceChangeListener(this);
		String deflt_MainServerIPAddress = getString(R.string.dvs_maintenance_main_server_ipaddress);
		// The same resource string is passed to getString below as the fallback, so an entry the
		// user never saved shows this default.
		mainServerIPAddress.setDefaultValue(deflt_MainServerIPAddress);
		SharedPreferences mainServerIPAddressPrefs = mainServerIPAddress.getSharedPreferences();
		// Reads the saved value under the same key the preference was found by; on a fresh install
		// nothing is stored yet and dvs_maintenance_main_server_ipaddress is shown.
		String strMainServerIPAddress = mainServerIPAddressPrefs.getString("dvs_main_server_ipaddress_test_key", deflt_MainServerIPAddress);
		mainServerIPAddress.setSummary(strMainServerIPAddress);
		// setText makes the edit dialog open with the same text that the summary shows.
		mainServerIPAddress.setText(strMainServerIPAddress);

		// ★main serverのURI
		EditTextPreference mainServerURI = (EditTextPreference) findPreference("dvs_main_server_uri_test_key");
		mainServerURI.setOnPreferenceChangeListener(this);
		String deflt_MainServerURI = getString(R.string.dvs_maintenance_main_server_uri);
		mainServerURI.setDefaultValue(deflt_MainServerURI);
		SharedPreferences mainServerURIPrefs = mainServerURI.getSharedPreferences();
		String strMainServerURI = mainServerURIPrefs.getString("dvs_main_server_uri_test_key", deflt_MainServerURI);
		mainServerURI.setSummary(strMainServerURI);
		mainServerURI.setText(strMainServerURI);


		// ★東サーバのIPアドレスを設定する
		EditTextPreference eastServerIPAddress = (EditTextPreference) findPreference("dvs_east_server_ipaddress_test_key");
		eastServerIPAddress.setOnPreferenceChangeListener(this);
		String deflt_EastServerIPAddress = getString(R.string.dvs_maintenance_east_server_ipaddress);
		eastServerIPAddress.setDefaultValue(deflt_EastServerIPAddress);
		SharedPreferences eastServerIPAddressPrefs = eastServerIPAddress.getSharedPreferences();
		String strEastServerIPAddress = eastServerIPAddressPrefs.getString("dvs_east_server_ipaddress_test_key", deflt_EastServerIPAddress);
		eastServerIPAddress.setSummary(strEastServerIPAddress);
		eastServerIPAddress.setText(strEastServerIPAddress);

		// ★東サーバのURI
		EditTextPreference eastServerURI = (EditTextPreference) findPreference("dvs_east_server_uri_test_key");
		eastServerURI.setOnPreferenceChangeListener(this);
		String deflt_EastServerURI = getString(R.string.dvs_maintenance_east_server_uri);
		eastServerURI.setDefaultValue(deflt_EastServerURI);
		SharedPreferences eastServerURIPrefs = eastServerURI.getSharedPreferences();
		String strEastServerURI = eastServerURIPrefs.getString("dvs_east_server_uri_test_key", deflt_EastServerURI);
		eastServerURI.setSummary(strEastServerURI);
		eastServerURI.setText(strEastServerURI);


		// ★西サーバのIPアドレスを設定する
		EditTextPreference westServerIPAddress = (EditTextPreference) findPreference("dvs_west_server_ipaddress_test_key");
		westServerIPAddress.setOnPreferenceChangeListener(this);
		String deflt_WestServerIPAddress = getString(R.string.dvs_maintenance_west_server_ipaddress);
		westServerIPAddress.setDefaultValue(deflt_WestServerIPAddress);
		SharedPreferences westServerIPAddressPrefs = westServerIPAddress.getSharedPreferences();
		String strWestServerIPAddress = westServerIPAddressPrefs.getString("dvs_west_server_ipaddress_test_key", deflt_WestServerIPAddress);
		westServerIPAddress.setSummary(strWestServerIPAddress);
		westServerIPAddress.setText(strWestServerIPAddress);

		// ★西サーバのURI
		EditTextPreference westServerURI = (EditTextPreference) findPreference("dvs_west_server_uri_test_key");
		westServerURI.setOnPreferenceChangeListener(this);
		String deflt_WestServerURI = getString(R.string.dvs_maintenance_west_server_uri);
		westServerURI.setDefaultValue(deflt_WestServerURI);
		SharedPreferences westServerURIPrefs = westServerURI.getSharedPreferences();
		String strWestServerURI = westServerURIPrefs.getString("dvs_west_server_uri_test_key", deflt_WestServerURI);
		westServerURI.setSummary(strWestServerURI);
		westServerURI.setText(strWestServerURI);


		// ★reception from numberの設定
		EditTextPreference receptionFromNumber = (EditTextPreference) findPreference("dvs_reception_from_number_key");
		receptionFromNumber.setOnPreferenceChangeListener(this);
		String deflt_ReceptionFromNumber = getString(R.string.dvs_maintenance_reception_from_number);
		receptionFromNumber.setDefaultValue(deflt_ReceptionFromNumber);
		SharedPreferences receptionFromNumberPrefs = receptionFromNumber.getSharedPreferences();
		String strReceptionFromNumber = receptionFromNumberPrefs.getString("dvs_reception_from_number_key", deflt_ReceptionFromNumber);
		receptionFromNumber.setSummary(strReceptionFromNumber);
		receptionFromNumber.setText(strReceptionFromNumber);
	}
	
	/**
	 * <b>入力された値をサマリに反映する</b>
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the framework save the new value; a null value is rejected, leaving
		// both the stored value and the summary unchanged. The cast relies on the value being
		// text.
		boolean rc = false;
		if(newValue!= null) {
			preference.setSummary((CharSequence)newValue);
			rc = true;
		}
		return rc;
	}
}
