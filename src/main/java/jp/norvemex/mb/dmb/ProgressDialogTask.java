/*
 * Runnable whose kind decides how owner is used. Kind 0 builds and shows a non-cancelable spinner
 * ProgressDialog for a DmbServerRequest, titled with sourceName and showing sourceId as its
 * message. Any other kind treats owner as a LoadThread and loads its response body, prefixed with
 * the owner's style sheet, into the web view. It then records that URL and body as baseUrl and
 * htmlContent.
 */
package jp.norvemex.mb.dmb;

import android.app.ProgressDialog;
import android.view.ContextThemeWrapper;

final class ProgressDialogTask
	implements Runnable 
{
	public final int kind;

	final Object owner;

	@Override
	public final void run() {
		switch( kind ) {
		case 0:
			((DmbServerRequest) owner).progressDialog =
					new ProgressDialog( new ContextThemeWrapper( ((DmbServerRequest) owner).context, android.R.style.Theme_Material_Light_Dialog_Alert ) );

			// Dismissing the dialog runs DismissListener kind 1, which calls
			// DmbServerRequest.callReportError with this task's owner.
			DismissListener dismissListener = new DismissListener(1, this );
			((DmbServerRequest) owner).progressDialog
					.setOnDismissListener( dismissListener );

			((DmbServerRequest) owner).progressDialog
					.setTitle( ((DmbServerRequest) owner).sourceName );
			((DmbServerRequest) owner).progressDialog
					.setMessage( ((DmbServerRequest) owner).sourceId );
			((DmbServerRequest) owner).progressDialog
					.setProgressStyle( ProgressDialog.STYLE_SPINNER );

			((DmbServerRequest) owner).progressDialog
					.setCancelable( false );

			// Set after setCancelable(false) so key events still reach KeyConsumeListener kind 2.
			KeyConsumeListener keyListener = new KeyConsumeListener(2,this);

			((DmbServerRequest) owner).progressDialog
					.setOnKeyListener( keyListener );

			((DmbServerRequest) owner).progressDialog
					.show();

			break;

		// The URL serves as both the base URL and the history URL; a null MIME type makes WebView
		// use text/html.
		default:
			((LoadThread) owner).
					owner.webView.loadDataWithBaseURL( 
							((LoadThread) owner).url, 
							((LoadThread) owner).
									owner.buildStyleSheet() + 
										((LoadThread) owner).responseBody, 
							null, "utf-8", ((LoadThread) owner).url );

			((LoadThread) owner).owner.baseUrl =
					((LoadThread) owner).url;

			((LoadThread) owner).owner.htmlContent =
					((LoadThread) owner).responseBody;

			break;
		}

		return;
	}

	public ProgressDialogTask( int kind, Object owner ) {
		this.kind=kind;
		this.owner = owner;
	}
}
