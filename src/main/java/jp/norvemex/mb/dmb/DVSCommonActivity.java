/*
 * Base activity for the app's screens. onCreate applies the senior theme on the models listed in
 * seniorModelNames, closes itself on Android 3.x, records the locale in a static flag, fixes
 * portrait orientation and creates the DMBLifecycleHelper that onPause and onResume pause and
 * resume. onTouch, onKey and onClick share the mTouchCtrl, mTouching and mExecute fields so that
 * IsExecClick reports whether the last click belongs to the view the touch started on. The
 * show*AlertActivity methods pack an AlertParams into an intent for AlertActivity, and
 * showServerCommunicationErrorAlertActivity maps server codes and HTTP status to those error
 * dialogs.
 */
package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * DMBアプリ用共通アクティビティ(アプリのベースクラス)
 */
public class DVSCommonActivity extends Activity implements View.OnClickListener, View.OnKeyListener, View.OnTouchListener {

    /**
     * Static, so every instance shares it; each onCreate that gets past the Android 3.x check
     * rewrites it, and it reads true until the first such onCreate.
     */
    private static boolean isJapaneseLocale = true;

	protected static boolean isJapanese()
	{
		return isJapaneseLocale;
	}

    /*
    * シニア用画面構成のモデルリスト
    */
    private static final String[] seniorModelNames = {"SBM204SH"};

    /*
    * QVGAモデルリスト
    */
    private static final String[] eaQuarterVgaModels = {"S31HW"};

    /**
     * Reads the default shared preferences: when "service_mode_debug_valid" is "0" or absent,
     * "service_mode" is used, otherwise "service_mode_debug". Both default to "DIS", so a valid
     * flag of "1" with no debug value still yields "DIS".
     */
    public static String GetServiceMode(Context context)
    {
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        if( sharedPreference.getString("service_mode_debug_valid", "0").equals("0")  ){
            return sharedPreference.getString("service_mode", "DIS");
        }
        else {
            return sharedPreference.getString("service_mode_debug", "DIS");
        }
    }

    /*
     * QVGAモデルか判定(常に false)
     */
    public static boolean isEAQuarterVGAModels()
    {
    	return false;
    }

    /**
     * シニア用レイアウトが必要なモデルか判定
     * @return true:シニア用レイアウトが必要   false:シニア用レイアウトが必要ではない
     */
    public static boolean isSeniorLayoutNeeded(){
        return isSeniorModels();
    }

    /**
     * 属しているモデルがシニアモデルか判定
     * @return true:シニアモデル    false:シニアモデルではない
     */
    public static boolean isSeniorModels() {
        // Case-sensitive exact match of Build.MODEL against each listed name.
        for( String modelName : seniorModelNames ) {
            if( Build.MODEL.equals(modelName) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * 一時停止フラグ(true の場合は再開時に lifecycleHelper を再開しない)
     */
    protected boolean suspended = false;
    /**
     * タッチフラグ(ButtonのOnClickでは取得できないケースがあるので暫定対応)
     */
    private boolean mExecute = false;
    /**
     * ユーザが最後にタッチしたコントロール
     */
    private View mTouchCtrl = null;
    /**
     * アクションバータイトルオブジェクト(アクションバーが表示されない場合はこれを使用)
     */
    protected TextView mTitleTxt = null;

    protected boolean mOptionFlag = false;

    /**
     * クリックが実行対象かどうか
     */
    public boolean IsExecClick(){
        // Holds the verdict of the latest onClick or D-pad center press, and reads false before
        // either has happened; subclasses read it after passing their clicks through onClick.
        return mExecute;
    }

    /**
     * アクションバーサポートヘルパー
     */
    final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

    /**
     * 動作処理クラス
     */
    protected DMBLifecycleHelper lifecycleHelper;

    /**
     * Actionbar取得
     * @return mActionbarHelper
     */
    protected ActionBarHelper getActionBarHelper() {
        return mActionBarHelper;
    }

    /**
     * バー用メニュー
     */
    @Override
    public MenuInflater getMenuInflater() {
        // Wraps the platform inflater so the action bar helper can handle the menus that get
        // inflated.
        return mActionBarHelper.getMenuInflater(super.getMenuInflater());
    }

    /**
     * 標準アクションバーが有効かどうかの判断
     */
    protected boolean isStandardActionBar(){
        // ICE_CREAM_SANDWICH is API 14; because onCreate closes on API 11 to 13, only older
        // devices get false here.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    /**
     * onKeyイベント
     * @param keyCode キーコード
     * @param event イベント情報
     * @return 常に false
     */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// A center key press makes the next click executable: clearing mTouchCtrl sends onClick
		// down its null branch, and clearing mTouching lets the next touch record its view.
		if ( event.getAction() == KeyEvent.ACTION_DOWN) {
			if ( keyCode == KeyEvent.KEYCODE_DPAD_CENTER ) {
				mExecute = true;
				mTouchCtrl = null;
				mTouching = false;
			}
		}
		// Returning false leaves the key to the view, so its own key click follows.
		return false;
	}

    /**
     * onKeyUpイベント
     * @param keyCode キーコード
     * @param event イベント情報
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // HOME only logs and returns false without reaching super, SEARCH is consumed, and every
        // other key gets the Activity's default handling.
        boolean result = false;
        switch( keyCode ) {
            case KeyEvent.KEYCODE_HOME:
                Log.d("test", "test");
                break;
            case KeyEvent.KEYCODE_SEARCH:
                // 検索キーは消費する
                result = true;
                break;
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * onTouchイベント(ボタン処理の不具合対応)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
		// Only watches the touch and always returns false, so the view still handles it and fires
		// its own click afterward.
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
		    // Only the first ACTION_DOWN of a touch records its view; the touch ends with
		    // ACTION_UP or ACTION_CANCEL.
		    if ( mTouching == false) {
                mTouchCtrl = v;
            }
			mTouching = true;
		}
		else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			mTouching = false;
		}
		return false;
    }

    /**
     * タッチ中かどうか
     */
    private boolean mTouching = false;

    /**
     * 全ビューから統一してこの関数を呼んで下さい。
     * @param v クリックされたビュー
     */
    @Override
    public void onClick(View v) {
		// A click counts only if it hits the view the current touch began on. For example, a press
		// that starts on button A and reports a click on B sets mExecute false. mTouchCtrl is not
		// cleared here; it stays until a new touch starts or the center key is pressed.
		if ( mTouchCtrl != null ) {
			if ( mTouchCtrl.equals(v) == false ) {
				mExecute = false;
			}
			else {
				mExecute = true;
			}
		}
		else {
			mExecute = true;
		}
    }

    /**
     * 構成変更時
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Sends the current title back through setTitle, which runs onTitleChanged again for the
        // new configuration.
        setTitle(getTitle());
    }

    /**
     * 画面の共通イベントを登録
     * @param bundle アクティビティ引数
     */
    @Override
    public void onCreate(Bundle bundle) {
        // The theme is set before super.onCreate so that it is in place before any view is
        // created.
        if( isSeniorModels() ) {
            // シニアモデルで動作する場合、ここでテーマをセットしておく。
            setTheme(R.style.CommonActivitySeniorStyle);
        }
        super.onCreate(bundle);

        // ActionBarのセット
        mActionBarHelper.onCreate();

        // Counted even when the Android 3.x check below finishes the activity; onDestroy still
        // runs then and decrements, so the count stays balanced.
        instanceCount++;

        // Android 3.x は非対応
        if( (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ) {
            Toast.makeText(this, R.string.toast_ver_error, Toast.LENGTH_LONG).show();
            finish();
            // Returning here leaves lifecycleHelper null, which is why onPause and onResume check
            // it.
            return;
        }
		// 国設定。
		if(Locale.JAPAN.equals(Locale.getDefault())){
			// Locale.JAPAN is ja_JP, so only that exact default counts; "ja" with another or no
			// country gives false.
			isJapaneseLocale = true;
		}
		else {
			isJapaneseLocale = false;
		}

        // ActionBarのアイコン設定。
        if( isStandardActionBar() ) {
            // Enables the icon so taps on it reach onOptionsItemSelected as android.R.id.home.
            getActionBar().setHomeButtonEnabled(true);
        }

        // Every subclass is locked to portrait here.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        lifecycleHelper = new DMBLifecycleHelper(this);

        // 通知から起動されたかのチェック
        Bundle extras = this.getIntent().getExtras();
        // With no extras, mIntentRcv keeps its false default.
        if( extras != null ) {
            mIntentRcv = extras.getBoolean("IsIntentFromNotification", false);
        }
    }

    /**
     * メニュー生成
     * @param menu メニュー
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        // |= does not short-circuit, so both the helper and the platform always get the menu, and
        // it is shown if either returns true.
        result |= mActionBarHelper.onCreateOptionsMenu(menu);
        result |= super.onCreateOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onDestroy() {
        if( lifecycleHelper != null ) {
			lifecycleHelper = null;
        }
        // Matches the increment in onCreate, so the static count tracks live instances of all
        // subclasses.
        instanceCount--;

        super.onDestroy();
    }

    /**
     * オプションメニューのアイテムを選択された時に呼ばれるコールバック
     * @param item アイテムコントロール
     * @return true:処理した
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false; 
    	switch( item.getItemId() ) {
    		case android.R.id.home:      // ホームボタン
				// With CLEAR_TOP, an existing DMBIntegrateActivity in the task is brought forward
				// and the activities above it are finished.
				Intent homeIntent = new Intent(this, DMBIntegrateActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(homeIntent);
                // 通知から遷移してきた場合は自身のActivityは破棄。
                if( mIntentRcv ) {
                    finish();
                }
				result = true;
				break;

			default: 
				result = super.onOptionsItemSelected(item);
				break;
    	}
    	return result;
    }

    /**
     * 一時停止時に呼ばれる
     */
    @Override
    protected void onPause() {
        // Guarded because onCreate's Android 3.x path leaves the helper null.
        if( lifecycleHelper != null ) lifecycleHelper.pause();
        super.onPause();
    }

    /**
     * アクティビティ作成完了時に呼ばれる
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs the helper's post-create step after the platform's own.
        mActionBarHelper.onPostCreate();
    }

    /**
     * 再開時に呼ばれる
     */
    @Override
    protected void onResume() {
        super.onResume();
        // While suspended is true, resuming does not restart the voice guide.
        if( lifecycleHelper != null && suspended == false ) {
            lifecycleHelper.resume();
        }
    }

    /**
     * タイトル変更時
     * @param title
     * @param color
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
    }

    /**
     * 通知から起動されたか
     */
    private boolean mIntentRcv = false;
    /**
     * インスタンスカウント
     */
    public static int instanceCount = 0;

    /**
     * Actionbarでの表示タイトル設定
     * @param titleId タイトルID
     */
    protected void setCustomTitle(int titleId) {
        // Looks up main_title in the current layout, so it must run after setContentView; without
        // that view the text goes to the activity title instead.
        mTitleTxt = this.findViewById(R.id.main_title);
        if( mTitleTxt != null ) {
			mTitleTxt.setText(this.getString(titleId));
        }
        else {
	        setTitle(this.getString(titleId));
        }
    }

    /**
     * Uses the standard confirmation title string.
     */
    public void showConfirmAlertActivity(int requestCode, String mess)
    {
        showConfirmAlertActivity(requestCode, getString(R.string.dvs_dialog_title_confirm), mess);
    }

    public void showConfirmAlertActivity(int requestCode, String title, String mess)
    {
        // Style 1 marks a confirmation, while the error and report dialogs use style 0; all three
        // use button layout 1.
        AlertParams params = new AlertParams();
        params.setTitle(title);	// タイトルをセット
        params.setMessage(mess);		// 本文をセット

        params.setStyle(1);
        params.setButtonLayout(1);

        Intent alertIntent = new Intent(this, AlertActivity.class);
        // AlertActivity reads the parameters from the "build_parameter" extra, and its result
        // comes back to onActivityResult with requestCode.
        alertIntent.putExtra("build_parameter", params);

        startActivityForResult(alertIntent, requestCode);
    }

    public void showErrorAlertActivity(int requestCode, String mess)
    {
        showErrorAlertActivity(requestCode, getString(R.string.dvs_dialog_title_error), mess);
    }

    public void showErrorAlertActivity(int requestCode, String title, String mess)
    {
        AlertParams params = new AlertParams();
        params.setTitle(title);	// タイトルをセット
        params.setMessage(mess);		// 本文をセット

        params.setStyle(0);
        params.setButtonLayout(1);

        Intent alertIntent = new Intent(this, AlertActivity.class);
        alertIntent.putExtra("build_parameter", params);

        startActivityForResult(alertIntent, requestCode);
    }

    public void showReportAlertActivity(int requestCode, String title, String mess, int buttonCnt)
    {
        // Passes list type 0 with the flag false, so no list type is set on the params.
        showReportAlertActivity(requestCode, title, mess, buttonCnt, 0,false);
    }

    public void showReportAlertActivity(int requestCode, String title, String mess, int buttonCnt, int execlistType, boolean execlistFlag)
    {
        AlertParams params = new AlertParams();
        params.setTitle(title);	// タイトルをセット
        params.setMessage(mess);		// 本文をセット

        params.setStyle(0);
        params.setButtonLayout(1);
        params.setButtonCount(buttonCnt);

        // The list type is set only when the flag is true; otherwise AlertParams keeps whatever
        // default it has.
        if(execlistFlag){
            params.setExecListType(execlistType);
        }

        Intent alertIntent = new Intent(this, AlertActivity.class);
        alertIntent.putExtra("build_parameter", params);

        startActivityForResult(alertIntent, requestCode);
    }

    /**
     * サーバ通信エラーのダイアログ表示
     * @param requestType	サービス種別
     * @param errorCode		エラーコード
     * @param httpStatus	ＨＴＴＰ通信結果
     * @param errorMess		HTTPエラー時に表示する文言
     * @param requestCode	呼び出し元のＩＤ
     */
    public void showServerCommunicationErrorAlertActivity(
            int requestType, int errorCode, int httpStatus, String errorMess,
            int requestCode)
    {
        // 種別 5 は更新失敗(-6)のみ表示する
        if( requestType == 5 ) {
            // For type 5 only HTTP 200 with code -6 gives a dialog; every other code or status
            // returns with nothing shown.
            if( httpStatus == HttpURLConnection.HTTP_OK ) {
                switch( errorCode ) {
                    case -6:
                        showErrorAlertActivity(requestCode, getString(R.string.dvs_dialog_error_failure_update));
                        break;
                    default:
                        break;
                }
            }
            return;
        }

        // On HTTP 200 errorCode is the server's result code: 0 shows nothing, and the listed codes
        // get their own text. For example 101 formats the 101/102/201/301 message with 101 filled
        // in.
        if( httpStatus == HttpURLConnection.HTTP_OK ) {
            switch( errorCode ) {
                case -6:
                    showErrorAlertActivity(requestCode, getString(R.string.dvs_dialog_error_failure_update));
                    break;
                case -5:
                    showErrorAlertActivity(requestCode, getString(R.string.dvs_dialog_error_failure_save));
                    break;
                case -4:
                    showErrorAlertActivity(requestCode, getString(R.string.dvs_dialog_error_capacity_error));
                    break;
                case -1:
                    showErrorAlertActivity(requestCode, getString(R.string.dvs_dialog_error_occurred_error));
                    break;
                case 0:
                    break;
                case 101:
                case 102:
                case 201:
                case 301:
                    showErrorAlertActivity(requestCode,
                            String.format(getString(R.string.dvs_dialog_error_code_101_102_201_301_message),
                            Integer.valueOf(errorCode)));
                    break;
                case 302:
                    showErrorAlertActivity(requestCode,
                            String.format(getString(R.string.dvs_dialog_error_code_302_303_message),
                            Integer.valueOf(errorCode)));
                    break;
                case 303:
                    // The 303 text depends on the request type: 1 uses the list-update message, 2
                    // the download message, and any other type the 302/303 message.
                    showErrorAlertActivity(requestCode,
                            String.format(requestType == 1 ? getString(R.string.dvs_dialog_error_list_update)
                            : requestType == 2 ? getString(R.string.dvs_dialog_error_download)
                            : getString(R.string.dvs_dialog_error_code_302_303_message), Integer.valueOf(errorCode)));
                    break;
                case 304:
                    // Calls ServerErrorHandler before the dialog is started.
                    ServerErrorHandler.handle(this);
                    showErrorAlertActivity(requestCode,
                            String.format(getString(R.string.dvs_dialog_error_code_304_message),
                            Integer.valueOf(errorCode)));
                    break;
                case 305:
                    showErrorAlertActivity(requestCode,
                            String.format(getString(R.string.dvs_dialog_error_code_305_message),
                            Integer.valueOf(errorCode)));
                    break;
                case 306:
                    showErrorAlertActivity(requestCode, getString(R.string.dvs_dialog_error_occurred_error));
                    break;
                case 307:
                    showErrorAlertActivity(requestCode,
                            String.format(getString(R.string.dvs_dialog_error_code_307_message),
                            Integer.valueOf(errorCode)));
                    break;
                case 401:
                case 402:
                    showErrorAlertActivity(requestCode,
                            String.format(getString(R.string.dvs_dialog_error_code_401_402_message),
                            Integer.valueOf(errorCode)));
                    break;
                case 403:
                    showErrorAlertActivity(requestCode,
                            String.format(getString(R.string.dvs_dialog_error_code_403_message),
                            Integer.valueOf(errorCode)));
                    break;
                default:
                    // Any code not listed falls back to the general error message.
                    showErrorAlertActivity(requestCode, getString(R.string.dvs_dialog_error_occurred_error));
                    break;
            }
        }
        else if( errorCode == -3 ) {
            // Checked only when the status is not 200, so -3 on a 200 response goes to the default
            // case instead.
            showErrorAlertActivity(requestCode, getString(R.string.dvs_dialog_error_outside_message));
        }
        else if( httpStatus > 0 ) {
            // Any other positive status, for example 404, fills the format with errorMess first
            // and then the status number.
            showErrorAlertActivity(requestCode,
                    String.format(getString(R.string.dvs_dialog_error_http_status), errorMess, Integer.valueOf(httpStatus)));
        }
        else {
            // Reached when the status is zero or negative and the code is not -3.
            showErrorAlertActivity(requestCode, getString(R.string.dvs_dialog_error_http_status_null));
        }
    }
}
