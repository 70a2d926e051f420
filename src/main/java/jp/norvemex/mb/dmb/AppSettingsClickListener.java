/*
 * Handles the OK click on a BaseActivity's warning dialog. It closes that dialog, clears the
 * reference, and opens the system's application details screen for this app's own package.
 */
package jp.norvemex.mb.dmb;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

/**
 * @brief ｱﾌﾟﾘｹｰｼｮﾝ設定ﾀﾞｲｱﾛｸﾞでOKﾎﾞﾀﾝがｸﾘｯｸされた際の各ｲﾍﾞﾝﾄ処理\n ｱﾌﾟﾘ詳細設定画面の表示処理
 */
final class AppSettingsClickListener
	implements View.OnClickListener
{
	final BaseActivity activity;

	/**
	 * @brief ｸﾘｯｸﾘｽﾅｺﾝｽﾄﾗｸﾀ\n
	 * OKが押下された際に呼び出されるｸﾘｯｸﾘｽﾅを初期化する。
	 */
	AppSettingsClickListener( BaseActivity activity ) {
		this.activity = activity;
	}

	/**
	 * @param[in] v ｸﾘｯｸされたView
	 */
	@Override
	public final void onClick(View v ) {
		activity.warningDialog.dismiss();
		// Cleared right after dismissing, so the activity no longer references the closed dialog.
		activity.warningDialog = null;

		Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The "package" scheme URI carrying this app's package name tells the settings screen
		// which app to show.
		intent.setData( Uri.fromParts("package", activity.getPackageName(), null) );

		activity.startActivity( intent );

		return;
	}
}
