package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * @brief HTTP通信 ダイアログのイベント処理
 */
final class DialogClickListener
extends SendHistoryClickListener
{
	public final int mode;

	final DmbServerRequest serverRequest;
	/**
	 * @brief HTTP通信エラー ダイアログイベントリスナー コンストラクタ
	 * @param[in] owner HTTP通信遂行 基底クラスのオブジェクト
	 * @param[in] dialog AlertDialogHelper オブジェクト
	 */
	public DialogClickListener( 
			DmbServerRequest owner, 
			AlertDialogHelper dialog,
			int mode ) 
	{
		super( 0, dialog );

		this.mode = mode;

		this.serverRequest = owner;
	}

	@Override
	public final void onClick( 
			DialogInterface dialog, 
			int which ) 
	{
		// Both branches complete the request the same way, so neither mode nor the pressed button
		// changes the outcome.
		switch( mode ) {
		default:
			serverRequest.requester.onRequestComplete();
			break;

		case 0:
			serverRequest.requester.
				onRequestComplete();
			break;
		}
	}
}
