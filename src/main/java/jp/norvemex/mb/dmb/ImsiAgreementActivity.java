/*
 * Shows the IMSI terms of use in a WebViewEx and records the user's answer. onCreate and each
 * configuration change rebuild the screen through loadAgreementPage. That method picks a Japanese
 * or English asset by locale and puts an inline style block in front of it. Agreeing stores a flag
 * and the app version in the "Preferences" file, may start the IMSI confirmation, and then moves
 * to DMBIntegrateActivity; disagreeing asks for confirmation first. isImsiAgreed lets other
 * classes read the stored flag.
 */
package jp.norvemex.mb.dmb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * @brief IMSI利用規約画面ｸﾗｽ\n
 * IMSI利用規約を表示し、同意・不同意の操作を受け付ける。
 */
public class ImsiAgreementActivity extends BaseActivity implements View.OnClickListener
{
    public final static int DEFAULT_MODE = 0;

    private Button agreeButton   = null;
    private Button disagreeButton = null;

    /**
     * Fraction of the content height that was scrolled, saved just before a configuration-change
     * reload and set back to 0 by clearScrollRatio.
     */
    float scrollRatio = 0;

    /**
     * @brief Webページ 読み込み処理
     */
    private void loadAgreementPage() {
        // A new client bound to this activity is created on every reload.
        WebViewClient wv_client = new AgreementWebViewClient( this );
        // setContentView replaces the whole layout, so the web view and both buttons are looked up
        // and wired again on each call.
        setContentView( R.layout.dmb_integrate_agreement_activity );
        setTitle( getResources().getString( R.string.dmb_screen_title_integrate_agreement ) );
        WebViewEx view = findViewById( R.id.dmb_integrate_agreement_webview );
        view.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
        view.getSettings().setJavaScriptEnabled( true );
        view.setWebViewClient( wv_client );

        int sdkVersion = Build.VERSION.SDK_INT;
        // From API 19 the page uses text auto-sizing with the text zoom fixed at 100 percent.
        if( Build.VERSION_CODES.KITKAT <= sdkVersion ) {
            view.getSettings().setLayoutAlgorithm( WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING );
            view.getSettings().setTextZoom( 100 );
        }

        agreeButton = findViewById( R.id.btn_agreement );
        disagreeButton = findViewById( R.id.btn_disagreement );

        agreeButton.setOnClickListener( this );
        disagreeButton.setOnClickListener( this );

        StringBuilder sb = new StringBuilder();
        String strAsset;

        Configuration conf = getResources().getConfiguration();
        // API 24 added a locale list, whose first entry is the primary locale; older releases read
        // the single locale field.
        @SuppressLint("NewApi") Locale locale = (sdkVersion >= Build.VERSION_CODES.N) ? conf.getLocales().get( 0 ) : conf.locale;
        // Only an exact ja_JP match gets the Japanese text; any other locale, including plain ja
        // with no country, gets the English asset.
        if( locale.equals( Locale.JAPAN ) ) {
            sb.append( "<style type=\"text/css\">" +
                    ".myTitle {" +
                    "text-align: center;" +
                    "font-size: 22;" +
                    "font-weight: bold;" +
                    "}" +

                    ".mySubTitle {" +
                    "text-align: center;" +
                    "font-size: 22;" +
                    "font-weight: bold;" +
                    "}" +

                    ".myDocument {" +
                    "text-align: left;" +
                    "font-size: 21;" +
                    "}" +

                    ".myHeadline {" +
                    "font-size: 21;" +
                    "font-weight: bold;" +
                    "}" +

                    "body {" +
                    "background-image: -webkit-gradient(linear, " +
                    "left bottom, " +
                    "left top, " +
                    "color-stop(0, #FFFFFF), " +
                    "color-stop(1, #FDF1BE));" +
                    "}" +
                    "</style>" );
            strAsset =  readAssetText("info/dmb_agreement.html");

        } else {
            // This style block is identical to the Japanese one; the two branches differ only in
            // which asset they read.
            sb.append( "<style type=\"text/css\">" +
                    ".myTitle {" +
                    "text-align: center;" +
                    "font-size: 22;" +
                    "font-weight: bold;" +
                    "}" +

                    ".mySubTitle {" +
                    "text-align: center;" +
                    "font-size: 22;" +
                    "font-weight: bold;" +
                    "}" +

                    ".myDocument {" +
                    "text-align: left;" +
                    "font-size: 21;" +
                    "}" +

                    ".myHeadline {" +
                    "font-size: 21;" +
                    "font-weight: bold;" +
                    "}" +

                    "body {" +
                    "background-image: -webkit-gradient(linear, " +
                    "left bottom, " +
                    "left top, " +
                    "color-stop(0, #FFFFFF), " +
                    "color-stop(1, #FDF1BE));" +
                    "}" +
                    "</style>" );

            strAsset =  readAssetText("info/dmb_agreement(en).html");
        }
        sb.append( strAsset );

        // The base URL points at the assets' info folder, so relative links and images in the HTML
        // resolve from there.
        view.loadDataWithBaseURL( "file:///android_asset/info/", sb.toString(), "text/html", "UTF-8", null );

    }

    /**
     * 各ボタン押下時の処理
     * 同意時は同意状態とアプリバージョンを保存して統合画面へ遷移し、不同意時は終了確認ダイアログを表示する
     */
    public void onClick(View v) {
        // Buttons are matched by identity against the fields set in the latest loadAgreementPage
        // call.
        if( v == agreeButton ) {
            SharedPreferences preferences = getSharedPreferences( "Preferences", Activity.MODE_PRIVATE );
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean( "IMSI_USED_AGREEMENT", true );
            // commit writes synchronously, so the agreement flag is stored before the screen
            // changes.
            editor.commit();

            // Stays empty if the package lookup fails, which skips the version save below.
            String version = "";
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo;
            try {
                // API 33 takes a PackageInfoFlags object; older releases take plain int flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0L));
                } else {
                    packageInfo = pm.getPackageInfo(getPackageName(), 0);
                }

                version = packageInfo.versionName;

            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

            // バージョンが正しく取得できた場合のみ保存する
            if (!version.isEmpty()) {
                // Uses the same preferences file as the flag; apply saves in the background.
                SharedPreferences versionPreferences = getSharedPreferences("Preferences", Activity.MODE_PRIVATE);
                SharedPreferences.Editor versionEditor = versionPreferences.edit();
                versionEditor.putString("IMSI_AGREEMENT_APP_VERSION", version);
                versionEditor.apply();
            }

            // Below API 29 the IMSI confirmation starts immediately after agreeing; from API 29
            // this method does not start it.
            if (Build.VERSION.SDK_INT < 29) {
                ConfirmLoadImsi();
            }

            Intent intent = new Intent();
            // SINGLE_TOP reuses DMBIntegrateActivity if it is already on top, and finish removes
            // this screen from the back stack.
            intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            intent.setClass( this , DMBIntegrateActivity.class );
            startActivity( intent );
            finish();

        } else if( v == disagreeButton ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle( R.string.dmb_dialog_end_check_title );
            // The cancel button has no listener, so it only closes the dialog. show() builds and
            // shows its own dialog, so the earlier create() result is never used.
            builder.setPositiveButton( R.string.dmb_dialog_end_check_ok, new SendHistoryClickListener(2, this) );
            builder.setNegativeButton( R.string.dmb_dialog_end_check_cancel, null );
            builder.setOnKeyListener( new KeyConsumeListener(3, this) );
            builder.create();
            builder.show();
        }
    }

    /**
     * IMSI利用規約ﾌｧｲﾙ読込
     * ｱｾｯﾄのHTMLﾌｧｲﾙを読込み、文字列で返す
     */
    private String readAssetText( String filename ) {
        InputStream input = null;
        ByteArrayOutputStream output = null;

        try {

            input = getResources().getAssets().open( filename );

            // The buffer starts at available() bytes, and the loop writes each chunk until read
            // returns -1 at end of stream.
            byte[] buf = new byte[ input.available() ];
            output = new ByteArrayOutputStream();

            int size = 0;
            while( (size = input.read(buf)) > -1 ) {
                output.write( buf, 0, size);
            }

            // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
            return new String( output.toByteArray() );

        } catch( Exception e ) {


        } finally {
            // Each stream is closed only if it was opened, and errors while closing are ignored.
            try {
                if( input != null)
                    input.close();

                if( output != null)
                    output.close();

            } catch( Exception e ) { }
        }

        // Reached only when opening or reading threw; the exception is swallowed.
        return null;
    }

    /**
     * Returns false until the agree button has stored the flag in the "Preferences" file.
     */
    public static boolean isImsiAgreed(Context context){
        SharedPreferences preferences = context.getSharedPreferences( "Preferences", Activity.MODE_PRIVATE );
        boolean isImsiAgreed = preferences.getBoolean( "IMSI_USED_AGREEMENT", false );

        return isImsiAgreed;
    }

    /**
     * Configuration更新時の処理
     */
    @Override
    public final void onConfigurationChanged( Configuration newConfig ) {

        super.onConfigurationChanged( newConfig );

        if( Build.VERSION_CODES.N_MR1 <= Build.VERSION.SDK_INT ) {

            // On API 25 and up, the context returned by createConfigurationContext is not kept.
            createConfigurationContext(newConfig);

        } else {
            // API 25未満の場合はupdateConfiguration()で反映する
            Resources systemResources = Resources.getSystem();
            DisplayMetrics metrics = systemResources.getDisplayMetrics();

            // Below API 25, this activity's resources are updated in place using the system
            // display metrics.
            getResources().updateConfiguration(newConfig, metrics);
        }

        // The ratio is read from the old web view before loadAgreementPage replaces the layout.
        WebViewEx view = findViewById(R.id.dmb_integrate_agreement_webview);
        scrollRatio = view.getScrollRatio();

        loadAgreementPage();
    }

    /**
     * 初回実行時の処理
     */
    @Override
    public final void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        loadAgreementPage();

        // Registered with this activity as the lifecycle owner, so the dispatcher drops the
        // callback when the activity is destroyed.
        BackPressedCallback callback = new BackPressedCallback(this, 1);
        getOnBackPressedDispatcher().addCallback(this, callback);

    }

    @Override
    public final void onPause() {

        super.onPause();
    }

    // The saved scroll ratio was re-applied, so it is cleared.
    final void clearScrollRatio() {
        scrollRatio = 0;
    }
}
