/*
 * Puts ServerSettingsFragment into the activity's whole content view, but only on first creation.
 */
package jp.norvemex.mb.dmb;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Maintenance screen: hosts ServerSettingsFragment, which edits the board's server settings.
 */
public class DMBTestPreferenceFragmentActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager has already restored the fragment, so no new one is
		// made.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new ServerSettingsFragment()).commit();
		}
	}
}
