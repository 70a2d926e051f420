/*
 * Shows bundled help HTML in a WebView. isJapanese chooses between the Japanese and English asset,
 * and a style block whose font sizes follow the system font scale is placed before it. onCreate
 * and onConfigurationChanged both call loadHelpPage, so a font-scale change rebuilds the page at
 * the new size.
 */
package jp.norvemex.mb.dmb;

import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 「ぼくのポケット」アプリ用ヘルプ画面（Activity）クラス
 * 
 */
public class DVSHelpActivity extends  DVSCommonActivity {

    //==== メンバ変数 ====
    /** ヘルプ画面 */
    WebView helpView;
    
    /**
     * html文書をロード
     */
    final String readAssetText(String assetName) {

        // Returns the whole asset as a string, or null when opening or reading throws, because
        // that exception is swallowed here.
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        String text = null;

        try {
			is = this.getResources().getAssets().open(assetName);
	        // InputStreamからStringに変換する
	        // The buffer is sized from available(), but the loop keeps reading until end of
	        // stream, so assets longer than one read are still collected.
	        byte[] buffer = new byte[is.available()];
	        baos = new ByteArrayOutputStream();
	        while (true) {
	            int len = is.read(buffer);
	            if (len < 0)
	                break;
	            baos.write(buffer, 0, len);
	        }
	        // The bytes are decoded with the platform default charset.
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
        return text;
    }

    private void loadHelpPage() {
		// A new HelpWebViewClient is installed on every load.
		helpView.setWebViewClient(new HelpWebViewClient(this));
		if (isJapanese()) {
    		// The style header is placed before the asset text and handed to the WebView as UTF-8
    		// HTML.
    		helpView.loadData(buildStyleHeader() + readAssetText("help/dvs_help.html"), "text/html; charset=UTF-8", "UTF-8");
    	} else {
    		helpView.loadData(buildStyleHeader() + readAssetText("help/dvs_help(en).html"), "text/html; charset=UTF-8", "UTF-8");
    	}
    }
    
    final String buildStyleHeader() {
    	// 標準文字サイズ計算
    	Configuration config = this.getResources().getConfiguration();
    	// For example, a fontScale of 1.5 gives body, h1 and h2 a font-size of 27.0px, and 1.0
    	// gives 18.0px.
    	double scale = 1.0;
    	// configがnullまたはfontScaleが0以下の場合は1.0でスケーリングする
    	if (null != config) {
    		if (0.0 < config.fontScale) {
    			scale = config.fontScale;
    		}
    	}
    	return "<style type=\"text/css\">" + 
    			"@charset \"UTF-8\";" +
    			"body {"+
    			"\tfont-size:" + ((float)scale*18) + "px;" +
    			"}"+
    			"hr {" +
    			"\tborder-style:solid;"+
    			"\tborder-width:1px 0px 0px 0px;"+
    			"\tborder-color:silver;"+
    			"}"+
    			"h1 {" +
    			"\tborder:solid;"+
    			"\tborder-width: 0px 0px 1px 5px;"+
    			"\tpadding:3px;"+
    			"\tborder-color:silver;"+
    			"\tfont-size:" + ((float)scale*18) + "px;" +
    			"\tfont-weight:normal;"+
    			"}"+
    			"h2 {" +
    			"\tborder:solid;"+
    			"\tborder-width: 0px 0px 1px 0px;" +
    			"\tborder-color:silver;"+
    			"\tfont-size:" + ((float)scale*18) + "px;" +
    			"\tfont-weight:normal;"+
    			"}"+
    			"a.noline {"+
    			"\ttext-decoration:none;"+
    			"}"+
    			"img.verticalCenter {"+
    			"\tvertical-align:text-top;"+
    			"\theight:20px;"+
    			"}</style>";
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    	// Reloading rebuilds the style header, so the new font scale takes effect.
    	this.loadHelpPage();

    	// ページ再読み込み後に100ミリ秒待機する
    	try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvs_help_activity);
		helpView = findViewById(R.id.dvs_help_webview);
		loadHelpPage();
	}
}
