package jp.norvemex.mb.dmb;

import android.content.Intent;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * The number check (type 3) of DVSInputAddressActivity. The reply's number, session and domain
 * open the recording screen. An error's alert comes back with request code 4 (communication:
 * OK retries) or 5, and the screen then acts on the error code kept in pendingDialogCode.
 */
final class DefaultAddressLookup extends AddressLookup {
	final DVSInputAddressActivity inputScreen;
	String msn;
	String sessionId;
	String domainId;

	DefaultAddressLookup(DVSInputAddressActivity screen, DVSInputAddressActivity activity) {
		super(screen, activity, 3, 4);
		this.inputScreen = screen;
	}

	@Override
	int readReply(ArrayList params, Element list) {
		msn = text(list, "Msn");
		sessionId = text(list, "SessionId");
		domainId = text(list, "DomainId");
		return 0;
	}

	@Override
	public void onRequestComplete() {
		inputScreen.pendingDialogCode = resultCode;
		errorRequestCode = httpStatus == HttpURLConnection.HTTP_OK ? 5 : 4;
		super.onRequestComplete();
	}

	@Override
	void onSuccess() {
		Intent intent = new Intent(inputScreen, DVSRecordMessageActivity.class);
		intent.putExtra("extra_msn", msn);
		intent.putExtra("extra_session_id", sessionId);
		intent.putExtra("extra_domain_id", domainId);
		inputScreen.startActivity(intent);
		inputScreen.finish();
	}
}
