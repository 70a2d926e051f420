package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

final class DismissListener 
implements DialogInterface.OnDismissListener 
{
	public final int kind;

	final Object owner;

	@Override
	public final void onDismiss( DialogInterface dialog ) 
	{
		// Kind 1 retries the request held by a ProgressDialogTask. Kind 0 sends a BaseActivity to
		// the background. Kind 3 tells a ConfirmDialog that its dialog has closed. Any other kind
		// treats owner as DMBWeb.
		switch( kind ) {
			case 3:
				((ConfirmDialog) owner).dismissed( dialog );
				break;
			case 1:
				DmbServerRequest.callReportError( 
						(DmbServerRequest) ((ProgressDialogTask) owner).owner );
				break;
			case 0:
				((BaseActivity) owner).moveTaskToBack( true );
				break;
			default:
				// Reacts only when the dismissed dialog is the one DMBWeb currently holds.
				if( dialog == ((DMBWeb) owner).dialog ) {
					((DMBWeb) owner).onDialogDismissed();
				}

				break;
		}

		return;
	}

	public DismissListener( int kind, Object owner ) {
		this.kind = kind;
		this.owner = owner;
	}

	public DismissListener( ConfirmDialog confirmDialog ) {
		this( 3, confirmDialog );
	}
}
