/*
 * Background job for a DmbServerRequest. It shows progress, runs doInBackground with the request's
 * params and stores the Boolean result. It then posts ContactLoader kind 2 to the main thread,
 * which passes that result to onPostExecute.
 */
package jp.norvemex.mb.dmb;

import android.os.Handler;
import android.os.Looper;

final class ImsiWorker
implements Runnable
{
	Handler handler;

	final DmbServerRequest owner;

	Boolean result;

	ImsiWorker(DmbServerRequest owner) {
		this.owner = owner;

		handler = new Handler( Looper.getMainLooper() );
	}

	@Override
	public final void run() {
		owner.showProgressIfOnline();

		result = owner.doInBackground( 
				owner.params );

		handler.post( new ContactLoader( 2, this));
		
		return;
	}

}
