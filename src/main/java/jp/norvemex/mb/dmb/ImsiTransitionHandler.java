/*
 * Requester whose completion step moves a BaseActivity on to the integrate screen. The request
 * runs on the context activity, while transitionActivity is the screen that moves. On completion
 * it calls transitionIntegrate only on API 29 or later and only while the IMSI terms are not
 * agreed.
 */
package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.os.Build;

/**
 * @brief IMSIﾘｸｴｽﾄ完了時の画面遷移を行うﾍﾙﾊﾟｸﾗｽ
 */
final class ImsiTransitionHandler
extends ImsiRequester 
{
	final BaseActivity transitionActivity;
	/**
	 * @brief ｺﾝｽﾄﾗｸﾀ
	 * @param[in]  activity 遷移元のactivity情報を設定する
	 * @param[in] context ﾘｸｴｽﾄに使用するactivity情報を設定する
	 */
	ImsiTransitionHandler(
			BaseActivity activity,
			Activity context )
	{
		super(context);

		this.transitionActivity = activity;
	}

	/**
	 * @brief IMSIﾘｸｴｽﾄ完了時の処理\n
	 * API 29以上でIMSI利用規約に未同意の場合は、transitionIntegrate()を呼び出す。
	 */
   @Override
   public final void onRequestComplete() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !ImsiAgreementActivity.isImsiAgreed(transitionActivity.getApplicationContext())) {
			transitionActivity.transitionIntegrate();
		}
	}

}
