/*
 * Click handler for IMSI error dialogs whose behavior depends on the constructor used. Built from
 * an ImsiRetryRequest (mode 0), it resends that request's XML through its requester. Built from
 * any other DmbServerRequest (mode 1), it restarts on DMBIntegrateActivity in a new task, but only
 * when the IMSI terms are not agreed.
 */
package jp.norvemex.mb.dmb;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * @brief IMSI エラーダイアログのｸﾘｯｸﾘｽﾅｸﾗｽ\n ﾀﾞｲｱﾛｸﾞのﾎﾞﾀﾝが押下された時のイベントを処理する。
 */
final class ImsiDialogClickListener
extends SendHistoryClickListener
{
	public final int mode;

	final DmbServerRequest serverRequest;
	/**
	 * @brief IMSI 通信エラー時の再送用ｺﾝｽﾄﾗｸﾀ\n
	 * IMSI通信の再送情報を設定する。
	 * @param[in] request IMSI利用中HTTP通信ｸﾗｽｵﾌﾞｼﾞｪｸﾄを設定
	 * @param[in] popup IMSIｴﾗｰﾀﾞｲｱﾛｸﾞﾎﾟｯﾌﾟｱｯﾌﾟﾍﾙﾊﾟｸﾗｽｵﾌﾞｼﾞｪｸﾄを設定
	 */
	public ImsiDialogClickListener(
			ImsiRetryRequest request,
			AlertDialogHelper popup)
	{
		// Overload choice follows the argument's static type, so an ImsiRetryRequest passed as a
		// DmbServerRequest ends up here with mode 1.
		super( 0, popup );

		mode = 0;
		serverRequest = request;
	}

	public ImsiDialogClickListener(
			DmbServerRequest request,
			AlertDialogHelper popup)
	{
		super( 0, popup );

		mode = 1;
		serverRequest = request;
	}

	/**
	 * @brief IMSI 通信エラーのﾀﾞｲｱﾛｸﾞ表示ｸﾘｯｸｲﾍﾞﾝﾄｸﾘｯｸ処理ﾒｿｯﾄﾞ\n
	 * IMSI通信エラーのﾀﾞｲｱﾛｸﾞのﾎﾞﾀﾝが押下されたときの処理を実装する。
	 * @param[in] dialog IMSI利用中ｴﾗｰﾀﾞｲｱﾛｸﾞ
	 * @param[in] which ﾀﾞｲｱﾛｸﾞﾎﾞﾀﾝ種別
	 */
	@Override
	public final void onClick(
			DialogInterface dialog, 
			int which) 
	{
		switch( mode ) {
		default:
			if( ! ImsiAgreementActivity.isImsiAgreed(serverRequest.requester.contextActivity)){
				// ﾍﾟｰｼﾞ遷移(統合画面)
				Intent intent;
				intent = new Intent( serverRequest.requester.contextActivity, DMBIntegrateActivity.class );

				// NEW_TASK with CLEAR_TASK clears the current task so the integrate screen becomes
				// its only activity; finish also closes the context activity.
				intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
				serverRequest.requester.contextActivity.startActivity( intent );

				serverRequest.requester.contextActivity.finish();

			}
			break;
		case 0:
			// Only the first constructor sets mode 0, so this cast matches the stored request.
			ImsiRetryRequest request = (ImsiRetryRequest)
					serverRequest;
			request.requester.startImsiRequest( request.requestXml );
			break;
		}
	}
}
