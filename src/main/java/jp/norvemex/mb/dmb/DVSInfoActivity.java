/*
 * Shows the information page in a WebView. The Japanese or English HTML asset is read, its version
 * placeholder is replaced with the package versionName, and a style block is placed before it. The
 * page loads with a base URL inside the asset info folder. Intent extras record whether the screen
 * came from the top screen or the integrate launcher, and those two flags steer the back and home
 * handling.
 */
package jp.norvemex.mb.dmb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 「ぼくのポケット」アプリ用インフォメーション画面（Activity）クラス
 * 
 */
public class DVSInfoActivity extends DVSCommonActivity {

	/**	「ぼくのポケット」メイン画面からの遷移により表示されたかどうかを管理するフラグ */
	private boolean fromTopActivity = false;
	
	/**	「ぼくのポケット」インテグレートランチャーからの遷移により表示されたかどうかを管理するフラグ */
	private boolean fromIntegrateActivity = false;

	/**
	 * コンテキスト
	 */
	Context context;
	
	/**
	 * Reads the asset the same way as the help screen and then swaps in the version. It returns
	 * null when reading or closing failed, before any substitution.
	 */
	private String readInfoHtml(String assetName) {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        String text = null;

        try {
	        is = this.getResources().getAssets().open(assetName);
	        // InputStreamからStringに変換する
	        byte[] buffer = new byte[is.available()];
	        baos = new ByteArrayOutputStream();
	        while (true) {
	            int len = is.read(buffer);
	            if (len < 0)
	                break;
	            baos.write(buffer, 0, len);
	        }
	        text = new String(baos.toByteArray());
        } catch (Exception e) {
        } finally {
            try {
            	if (null != is)
            		is.close();
            	if (null != baos)
            		baos.close();
			} catch (Exception e2) {
				// クローズに失敗した場合は読み込み結果を破棄する
				text = null;
			}
        }
        if (null == text) {
            return null;
        }
        PackageManager pm = this.getPackageManager();
        PackageInfo info = null;
        String versionName = "";
        try {
			info = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
			// If the package lookup fails, versionName stays empty, so the placeholder is replaced
			// with nothing.
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// getPackageInfoが失敗したときは空文字列を設定して処理を続行する
			e.printStackTrace();
		}
		
		String replacerPrefix = "xxxplaceholder_version_name";
		String replacerSuffix = "xxx";
		// html記述中の「xxxplaceholder_version_namexxx」をバージョン文字列に置換する。
		Pattern versionNamePattern = Pattern.compile(replacerPrefix + replacerSuffix); 
		Matcher match = versionNamePattern.matcher(text);
		text = match.replaceAll(versionName);		
        return text;
    }
	
	@Override
	public void onBackPressed(){
		// finish is called only when the screen was opened from the top screen and not from the
		// integrate launcher. The default back handling runs in every case.
		if (!fromIntegrateActivity){
			if (fromTopActivity){
				finish();
			}
		}
		super.onBackPressed();
	}
	
	/**
	 * onCreateイベント処理
	 * <p>
	 * インフォメーション画面を作成します。
	 * </p>
	 * 
	 * @param savedInstanceState アプリが再起動される場合に利用する情報
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dvs_info_activity);
		this.context = this;
		
		//Intentの判断
		Intent intent = getIntent();
		// Only the presence of these extras counts, not their values.
		fromIntegrateActivity = intent.hasExtra("intent_from_dmb_integrate_activity");
		fromTopActivity = intent.hasExtra("intent_from_dmb_top_activity");
		WebView web = findViewById(R.id.dvs_info_webview);

		// スクロールバーを内側に重ねて表示する
		web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		web.setWebViewClient(new InfoWebViewClient(this));

		String mainPath = StorageUtil.getSdCardDirectory().getPath();
		
		// When the SD card path is empty, the default directory's path is used.
		String sdCardPath = (mainPath.equals("") ? StorageUtil.getDefaultDirectory().getPath() : mainPath);

		String infoPath = sdCardPath + "/information.html";

		if (isJapanese()) {
        	// The asset base URL lets relative links and images in the HTML resolve inside the
        	// info asset folder.
        	web.loadDataWithBaseURL("file:///android_asset/info/",
        					"<style type=\"text/css\">.myTitle {text-align: center;font-size: 22;font-weight: bold;}.mySubTitle {text-align: center;font-size: 22;font-weight: bold;}.myDocument {text-align: left;font-size: 21;}.myHeadline {font-size: 21;font-weight: bold;}body {background-image: -webkit-gradient(linear, left bottom, left top, color-stop(0, #FFFFFF), color-stop(1, #FDF1BE));}</style>" + readInfoHtml("info/information.html"),  
        			"text/html", "UTF-8", null);     
    	} else {
        	web.loadDataWithBaseURL("file:///android_asset/info/",
        					"<style type=\"text/css\">.myTitle {text-align: center;font-size: 22;font-weight: bold;}.mySubTitle {text-align: center;font-size: 22;font-weight: bold;}.myDocument {text-align: left;font-size: 21;}.myHeadline {font-size: 21;font-weight: bold;}body {background-image: -webkit-gradient(linear, left bottom, left top, color-stop(0, #FFFFFF), color-stop(1, #FDF1BE));}</style>" + readInfoHtml("info/information(en).html"), 
                    "text/html", "UTF-8", null);     
    	}

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	     boolean ret = false;
	    switch (item.getItemId()) {
		case android.R.id.home:
			// アプリアイコンボタン選択時
			if (fromTopActivity){
				// メイン画面から表示された場合は、メイン画面へ遷移する
				Intent intent = new Intent(this,DMBWeb.class);
				// Home from the top screen starts DMBWeb with CLEAR_TOP, closes this screen and
				// reports the item as consumed. Otherwise the break is skipped and control falls
				// through to default, so the superclass handles it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
	            finish();
	            ret = true;
	            break;
			}
		default:
           ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
}
