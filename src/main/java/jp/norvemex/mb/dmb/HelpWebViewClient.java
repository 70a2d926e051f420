/*
 * WebViewClient for the help screens. When built for DMBHelp, it swaps the #Top page for a
 * locale-specific bundled HTML help file and restores a pending scroll ratio once. For
 * DVSHelpActivity it has no help or view, so only tel: link handling applies. tel: links open the
 * dialer through whichever activity was stored.
 */
package jp.norvemex.mb.dmb;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

final class HelpWebViewClient extends WebViewClient {
    HelpWebViewClient(DMBHelp dmbhelp, WebViewEx webviewex) {
        super();
        this.help = dmbhelp;
        this.view = webviewex;
        this.activity = dmbhelp;
    }

    // The voice help page: only the tel: rule applies
    HelpWebViewClient(DVSHelpActivity dvshelp) {
        this(null, null);
        // activity is not final because this line overwrites the null that the delegated
        // constructor stored.
        this.activity = dvshelp;
    }

    @Override
    public final void onPageFinished(WebView webview, String url) {
        // help is null only with the DVSHelpActivity constructor, which has no WebViewEx to reload
        // or scroll.
        if (help == null) return;
        System.out.println(url);
        if (url.endsWith("#Top")) {
            // URL末尾が「#Top」の場合は、LocaleがJapanの時のみ日本語版ヘルプファイルを表示し、
            // それ以外の場合は英語版を表示する
            Locale locale;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                locale = help.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = help.getResources().getConfiguration().locale;
            }
            // Locale.equals needs an exact match, so ja_JP picks the Japanese file while plain ja
            // or en_US falls to the English one.
            if (locale.equals(Locale.JAPAN)) {
                view.loadDataWithBaseURL(null, help.buildStyleHeader() + help.readAssetText("help/help_sbm.html"), "text/html; charset=UTF-8", "UTF-8", null);
            } else {
                view.loadDataWithBaseURL(null, help.buildStyleHeader() + help.readAssetText("help/help(English)_sbm.html"), "text/html; charset=UTF-8", "UTF-8", null);
            }
            return;
        }
        // Clearing the ratio after scheduling stops later page loads from scrolling again.
        if (help.scrollRatio > 0.0F) {
            view.scheduleScrollRatio(help.scrollRatio);
            help.clearScrollRatio();
            return;
        }
    }

    /**
     * On Android N and later, WebView calls this request-based overload; older versions call the
     * String overload below, so both carry the same tel: rule.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest webresourcerequest) {
        // 電話番号リンクタップ時は、ダイヤル画面を表示
        Uri uri = webresourcerequest.getUrl();
        if (uri.getScheme().equals("tel")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            activity.startActivity(intent);
            // Returning true tells WebView not to load the tel: URI itself; any other scheme goes
            // to the default handling.
            return true;
        }
        return super.shouldOverrideUrlLoading(webview, webresourcerequest);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webview, String url) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme().equals("tel")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            activity.startActivity(intent);
            return true;
        }
        return super.shouldOverrideUrlLoading(webview, url);
    }

    final DMBHelp help;
    final WebViewEx view;
    android.app.Activity activity;
}
