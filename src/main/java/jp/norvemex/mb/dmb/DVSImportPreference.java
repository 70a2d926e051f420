/*
 * A dialog preference that builds its own AlertDialog on click instead of using the base dialog.
 * The dialog uses the preference's title and optional message, and an empty horizontal
 * LinearLayout serves as its view. OK goes to SendHistoryClickListener with code 1, Cancel only
 * closes, and key events go to KeyConsumeListener. The summary is always shown blank.
 */
package jp.norvemex.mb.dmb;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 「ぼくのポケット」アプリ用インポートプリファレンスクラス
 * 
 */
public class DVSImportPreference extends DVSOriginalDialogPreference {

	LinearLayout container = null;

	public DVSImportPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The layout is created lazily. onClick clears it first so each dialog gets a fresh layout,
	 * because a View already attached to an earlier dialog cannot be added to another parent.
	 */
	private LinearLayout getContainer() {
		if (container == null) {
			container = new LinearLayout(getContext());
		}
		return container;
	}
	
	@Override
	protected void onBindView(View view) {
		// 概要には空を設定する。
		setSummary("");
		super.onBindView(view);
	}

	@Override
	protected void onClick(){
		// dialogを表示する度にレイアウトを生成し直す。
		container = null;
		getContainer().setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		getContainer().setWeightSum(1f); 
		getContainer().setPadding(5, 0, 0, 5);
		getContainer().setOrientation(LinearLayout.HORIZONTAL);
		
		Context context = getContext();
		// The casts assume the title and message were set as Strings.
		String title = (String) getDialogTitle();
		String message = (String) getDialogMessage();
		LinearLayout msgArea = getContainer();
		android.content.DialogInterface.OnClickListener positiveListener 
			= new SendHistoryClickListener(1, this);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		// The message is optional; when it is null the dialog shows only the title and the layout.
		if (message != null) {
			builder.setMessage(message);
		}
		builder.setView(msgArea);
		builder.setPositiveButton("OK", positiveListener);
		builder.setNegativeButton("Cancel", null);
		builder.setOnKeyListener(new KeyConsumeListener(1, this));
		builder.create();
		builder.show();
	}
}
