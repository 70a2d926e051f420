package jp.norvemex.mb.dmb;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Tick handler of a voice screen: the screen posts message what 1 and removes it when the work
 * stops; each tick updates the screen and posts the next one as long as tick() asks for it.
 */
abstract class MessageHandler extends Handler {

	MessageHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			long delay = tick();
			if (delay >= 0) {
				sendMessageAtTime(obtainMessage(1), SystemClock.uptimeMillis() + delay);
			}
		}
	}

	/** @return milliseconds to the next tick, or -1 for no further tick */
	abstract long tick();
}
