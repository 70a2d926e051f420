package jp.norvemex.mb.dmb;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Requester of one voice-server request (a DmbServerRequest of the type the subclass fixes), as
 * ImsiRequester is for the IMSI request. The reply is read in the background by readReply; when
 * the request is done, onSuccess runs, or the screen shows the error and its alert comes back
 * with errorRequestCode. Once the screen's handler got its message, nothing touches the screen.
 */
class AddressLookup extends ImsiRequester {
	final DVSCommonActivity screen;
	final int requestType;
	int errorRequestCode;
	final MessageHandler2 handler = new MessageHandler2(this);
	volatile boolean running;
	volatile boolean screenClosed;
	/** The reply's text, shown with an HTTP status other than 200. */
	String errorMessage = "";

	AddressLookup(DVSCommonActivity screen, Activity activity, int requestType, int errorRequestCode) {
		super(activity);
		this.screen = screen;
		this.requestType = requestType;
		this.errorRequestCode = errorRequestCode;
	}

	final MessageHandler2 getHandler() {
		return handler;
	}

	final boolean isRunning() {
		return running;
	}

	/** The number check (type 3). */
	final void lookup(String msn) {
		start(msn);
	}

	/** The upload (type 4). */
	final void send(String filePath, String msn, String recordDate, String sendDate, String sessionId, String domainId) {
		start(filePath, msn, recordDate, sendDate, sessionId, domainId);
	}

	/** The received-list update (type 1). */
	final void startSync() {
		start();
	}

	/** The download (type 2). */
	final void startDownload(String downloadId, String msn, String date, String downloadInfo) {
		start(downloadId, msn, date, downloadInfo);
	}

	final void start(String... args) {
		running = true;
		new DmbServerRequest(this, activity, requestType).startRequest(args);
	}

	/** The voice data the request carries, or null for none. Runs in the background. */
	byte[] readVoice(ArrayList params) throws Exception {
		return null;
	}

	/** Stores a successful reply's List; returns the result code (0, or -5/-6). Runs in the background. */
	int readReply(ArrayList params, Element list) {
		return 0;
	}

	void onSuccess() {
	}

	@Override
	public void onRequestComplete() {
		running = false;
		if (screenClosed) {
			return;
		}
		if (httpStatus == HttpURLConnection.HTTP_OK && resultCode == 0) {
			onSuccess();
		} else {
			screen.showServerCommunicationErrorAlertActivity(requestType, resultCode, httpStatus, errorMessage, errorRequestCode);
		}
	}

	/** The text of the first element named tag under parent, or "". */
	static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}
}
