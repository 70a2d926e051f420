package jp.norvemex.mb.dmb;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler of a running voice-server request. A screen that is destroyed sends it a message, after
 * which the finished request no longer touches that screen.
 */
final class MessageHandler2 extends Handler {
	final AddressLookup owner;

	MessageHandler2(AddressLookup owner) {
		super(Looper.getMainLooper());
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message message) {
		owner.screenClosed = true;
	}
}
