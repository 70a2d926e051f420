/*
 * Handles the OK click on a BaseActivity's permission warning: it dismisses and clears that
 * dialog, then runs the activity's permission check again.
 */
package jp.norvemex.mb.dmb;

import android.view.View;

/**
 * @brief 端末ﾊﾟｰﾐｯｼｮﾝ設定変更ﾀﾞｲｱﾛｸﾞでOKﾎﾞﾀﾝがｸﾘｯｸされた際の各ｲﾍﾞﾝﾄ処理\n ﾊﾟｰﾐｯｼｮﾝの確認を再度行う
 */
final class PermissionClickListener
    implements View.OnClickListener
{
    final BaseActivity activity;

	/**
	 * @brief ｸﾘｯｸﾘｽﾅｺﾝｽﾄﾗｸﾀ\n
	 * OKが押下された際に呼び出されるｸﾘｯｸﾘｽﾅを初期化する。
	 */
	PermissionClickListener( BaseActivity activity ) {
		this.activity = activity;
	}

	/**
	 * @param[in] v ｸﾘｯｸされたView
	 */
	@Override
	public final void onClick(View v ) {
        activity.warningDialog.dismiss();
        activity.warningDialog = null;

        activity.confirmPermissions(activity);

        return;
	}
}
