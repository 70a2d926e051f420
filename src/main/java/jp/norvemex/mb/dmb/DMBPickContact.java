package jp.norvemex.mb.dmb;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Contact picker: loads the phone numbers or e-mail addresses asked for by the intent's type
 * (ContactLoader kind 1) behind a progress dialog, lists them with a search field, and returns
 * the picked value as the "RESULT" extra.
 */
public class DMBPickContact extends DMBCommonActivity implements AdapterView.OnItemClickListener {
	ArrayList contacts = new ArrayList();
	Handler handler;
	Dialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dmb_pick_contact_activity);
		handler = new PickContactHandler(this, Looper.getMainLooper());
		progressDialog = ProgressDialog.show(this, null, getString(R.string.dialog_msg_loading), true, false);
		new Thread(new ContactLoader(1, this)).start();
	}

	static void showContacts(DMBPickContact activity) {
		ContactAdapter adapter = new ContactAdapter(activity, activity.contacts);
		ListView list = activity.findViewById(R.id.pick_contact_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(activity);
		((EditText) activity.findViewById(R.id.pick_contact_search)).addTextChangedListener(new FilterTextWatcher(adapter));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContactItem item = (ContactItem) parent.getItemAtPosition(position);
		setResult(RESULT_OK, new Intent().putExtra("RESULT", item.getValue()));
		finish();
	}
}
