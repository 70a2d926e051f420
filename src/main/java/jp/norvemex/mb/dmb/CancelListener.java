/*
 * Cancelling the request's dialog reports completion by calling the request's requester
 * onRequestComplete.
 */
package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

final class CancelListener
extends AlertCancelListener
{
	final DmbServerRequest owner;

	CancelListener( DmbServerRequest owner, AlertDialogHelper dialog ) {
		super( dialog );

		this.owner = owner;
	}

	@Override
	public final void onCancel( DialogInterface dialog ) {
		owner.requester.onRequestComplete();

		return;
	}
}
