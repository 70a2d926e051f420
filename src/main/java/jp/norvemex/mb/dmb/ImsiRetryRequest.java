package jp.norvemex.mb.dmb;

import android.app.Activity;

/**
 * Keeps its requester and XML so that the same request can be sent again from the timeout dialog.
 */
final class ImsiRetryRequest
extends DmbServerRequest 
{
	final ImsiRequester requester;
	final String requestXml;
	/**
	 * @brief IMSI利用HTTP通信ｸﾗｽｺﾝｽﾄﾗｸﾀ\n
	 * IMSI利用 HTTP POST ﾘｸｴｽﾄ通信ｸﾗｽの初期化を行う。
	 * HTTP 通信中はIMSI利用中ﾀﾞｲｱﾛｸﾞ表示を行う。
	 * @param[in] owner IMSI利用ｸﾗｽｵﾌﾞｼﾞｪｸﾄ
	 * @param[in] activity ｱﾌﾟﾘｹｰｼｮﾝｱｸﾃｨﾋﾞﾃｨ
	 * @param[in] sourceName ﾀﾞｲｱﾛｸﾞﾀｲﾄﾙ(IMSI利用中ﾀﾞｲｱﾛｸﾞ)
	 * @param[in] sourceId IMSI利用中ﾀﾞｲｱﾛｸﾞに表示する文字列
	 * @param[in] requestXml 送信するXML文字列
	 */
	ImsiRetryRequest(
			ImsiRequester owner,
			Activity activity,
			String sourceName,
			String sourceId,
			String requestXml )
	{
		super( owner, activity, sourceName, sourceId );

		this.requester = owner;
		this.requestXml = requestXml;
	}

	/**
	 * @brief IMSI 通信結果の処理\n
	 * 結果ｺｰﾄﾞが-2の場合は再送用のIMSIｴﾗｰﾀﾞｲｱﾛｸﾞを表示し、\n
	 * HTTPｽﾃｰﾀｽが200かつ結果ｺｰﾄﾞが0の場合は完了処理を呼び出す。
	 */
	@Override
	protected final void reportError() {
		// Base handling runs first. Result code -2 then offers a retry dialog, and only HTTP 200
		// with result code 0 counts as complete. Any other combination ends here without
		// onRequestComplete.
		super.reportError();

		if( requester.resultCode == -2 ) {
			AlertDialogHelper popup = new AlertDialogHelper( requester.activity );
			popup.showTimeoutDialog( new ImsiDialogClickListener( this, popup ) );

		}
		else if( requester.httpStatus == 200 && requester.resultCode == 0 ) {
			requester.onRequestComplete();

		}
	}
}
