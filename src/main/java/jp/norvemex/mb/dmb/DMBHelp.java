/*
 * Help screen that builds an HTML page from a CSS header scaled by the system font scale, followed
 * by a help asset chosen by locale, and loads it into a WebViewEx with a HelpWebViewClient. On a
 * configuration change it applies the new locale through DMBWeb.setAppLocale, stores the current
 * scroll ratio in scrollRatio and rebuilds the whole layout. The up button, and any missing
 * permission found on resume, send the user to DMBIntegrateActivity.
 */
package jp.norvemex.mb.dmb;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

public class DMBHelp extends BaseActivity
{
    /**
     * Scroll fraction captured before the rebuild in onConfigurationChanged; 0 when none is
     * pending.
     */
    float scrollRatio = 0;

    /**
     * Sizes body, h1 and h2 at 18px times fontScale; for example, fontScale 1.5 gives
     * font-size:27.0px. A null configuration or a non-positive scale keeps 18.0px.
     */
    final String buildStyleHeader()
    {
        float fontSize = 18F;
        Configuration configuration = getResources().getConfiguration();
        if(configuration != null && 0.0F < configuration.fontScale)
            fontSize *= configuration.fontScale;
        StringBuilder sb = new StringBuilder();
        sb.append("<style type=\"text/css\">");
        sb.append("@charset \"UTF-8\";");
        sb.append("body {");
        sb.append("\tfont-size:").append(fontSize).append("px;");
        sb.append("}");
        sb.append("hr {");
        sb.append("\tborder-style:solid;");
        sb.append("\tborder-width:1px 0px 0px 0px;");
        sb.append("\tborder-color:silver;");
        sb.append("}");
        sb.append("h1 {");
        sb.append("\tborder:solid;");
        sb.append("\tborder-width: 0px 0px 1px 5px;");
        sb.append("\tpadding:3px;");
        sb.append("\tborder-color:silver;");
        sb.append("\tfont-size:").append(fontSize).append("px;");
        sb.append("\tfont-weight:normal;");
        sb.append("}");
        sb.append("h2 {");
        sb.append("\tborder:solid;");
        sb.append("\tborder-width: 0px 0px 1px 0px;");
        sb.append("\tborder-color:silver;");
        sb.append("\tfont-size:").append(fontSize).append("px;");
        sb.append("\tfont-weight:normal;");
        sb.append("}");
        sb.append("a.noline {");
        sb.append("\ttext-decoration:none;");
        sb.append("}");
        sb.append("img.verticalCenter {");
        sb.append("\tvertical-align:text-top;");
        sb.append("\theight:20px;");
        sb.append("}");
        sb.append("</style>");
        return sb.toString();
    }

    /**
     * Returns the whole asset as text in the platform default charset, or null if opening or
     * reading fails; both streams are closed on every path.
     */
    final String readAssetText(String fileName)
    {
        String result = null;
        InputStream inputstream = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        byte readBuf[] = null;
        int size = -1;
        try
        {
            inputstream = null;
            bytearrayoutputstream = null;
            inputstream = getResources().getAssets().open(fileName);
            readBuf = new byte[inputstream.available()];
            bytearrayoutputstream = new ByteArrayOutputStream();

            while ((size = inputstream.read(readBuf)) > -1) {
                bytearrayoutputstream.write(readBuf, 0, size);
            }
            String text = new String(bytearrayoutputstream.toByteArray());
            inputstream.close();
            bytearrayoutputstream.close();
            result = text;
        }
        catch(Exception exception)
        {
            try
            {
                if(inputstream != null)
                    inputstream.close();
                if(bytearrayoutputstream != null)
                    bytearrayoutputstream.close();
            }
            catch(Exception ignored) { }
        }
        finally
        {
            try
            {
            if(inputstream != null)
                inputstream.close();
            if(bytearrayoutputstream != null)
                bytearrayoutputstream.close();
            }
            catch(Exception ignored) { }
        }
        return result;
    }

    /**
     * Sets the layout afresh on each call, so after a configuration change the text views and the
     * WebView are new objects. clearCache(true) also drops cached disk files before loading.
     */
    private void loadHelpContent()
    {
        setContentView(R.layout.help);
        TextView appNameView = findViewById(R.id.textview1);
        TextView faqTitleView = findViewById(R.id.textview2);
        setTitle(R.string.title_help);
        appNameView.setText(R.string.app_name);
        faqTitleView.setText(R.string.title_frequentqa);
        WebViewEx webviewex = findViewById(R.id.helpview);
        int sdkInt = Build.VERSION.SDK_INT;
        WebSettings webviewsettings = webviewex.getSettings();
        webviewsettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webviewex.clearCache(true);
        webviewex.setWebViewClient(new HelpWebViewClient(this, webviewex));
        Locale locale;
        // From API 24 the first locale of the list is used; earlier, the single configuration
        // locale.
        if(sdkInt >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        // Only exactly ja_JP selects the Japanese help; every other locale gets the English file.
        if(locale.equals(Locale.JAPAN)) {
            StringBuilder sb = new StringBuilder();
            sb.append(buildStyleHeader());
            sb.append(readAssetText("help/help_sbm.html"));
            // With a null base URL the page has no asset origin, so relative paths in it do not
            // resolve into assets.
            webviewex.loadDataWithBaseURL(null, sb.toString(), "text/html; charset=UTF-8", "UTF-8", null);
        }
        else {
            StringBuilder sb = new StringBuilder();
            sb.append(buildStyleHeader());
            sb.append(readAssetText("help/help(English)_sbm.html"));
            webviewex.loadDataWithBaseURL(null, sb.toString(), "text/html; charset=UTF-8", "UTF-8", null);
        }
    }

    /**
     * Order matters: the ratio has to be read from the current WebView before loadHelpContent
     * replaces the layout and the WebView.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        int sdkInt = Build.VERSION.SDK_INT;
        Locale locale;
        if (sdkInt >= Build.VERSION_CODES.N) {
            locale = configuration.getLocales().get(0);
        }
        else
            locale = configuration.locale;

        DMBWeb.setAppLocale(this, locale);

        // From API 25 the configuration goes to createConfigurationContext; earlier,
        // updateConfiguration applies it to this activity's resources with the system display
        // metrics.
        if (sdkInt >= Build.VERSION_CODES.N_MR1) {
            createConfigurationContext(configuration);
        }
        else {
            getResources().updateConfiguration(configuration, Resources.getSystem().getDisplayMetrics());
        }
        WebViewEx webviewex = findViewById(R.id.helpview);
        scrollRatio = webviewex.getScrollRatio();
        loadHelpContent();
    }

    @Override
    @SuppressLint({"NewApi"})
    protected final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadHelpContent();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuitem)
    {
        if(menuitem.getItemId() == android.R.id.home)
        {
            // Unlike DMBCommonActivity, this screen does not finish itself here; CLEAR_TOP removes
            // it only if DMBIntegrateActivity sits below it.
            Intent intent = new Intent(this, DMBIntegrateActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(menuitem);
        }
    }

    @Override
    protected final void onResume()
    {
        super.onResume();
        // Runs on every resume, so a permission revoked while away sends the user back to
        // DMBIntegrateActivity, the only screen where BaseActivity requests it.
        if(isShortagePermission(this))
        {
            Intent intent = new Intent(this, DMBIntegrateActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    // The saved scroll ratio was re-applied, so it is cleared.
    final void clearScrollRatio()
    {
        scrollRatio = 0;
    }
}
