/*
 * Restores a saved scroll position in the agreement page once it finishes loading, taking the
 * ratio from the owning ImsiAgreementActivity and handing it to a WebViewEx. The activity's ratio
 * is cleared after use, so it is applied once.
 */
package jp.norvemex.mb.dmb;

import android.webkit.WebView;
import android.webkit.WebViewClient;

// ImsiAgreementAcitivity用の、WebViewClient継承クラス
public final class AgreementWebViewClient extends WebViewClient {
    // Constructor
    public AgreementWebViewClient(ImsiAgreementActivity imsiagreementactivity) {
        super();
        activity = imsiagreementactivity;
    }

    // Invoked after the URL is loaded
    @Override
    public final void onPageFinished(WebView webview, String url) {
        float scrollRatio = activity.scrollRatio;
        // A ratio of zero or below means nothing is pending; if the view is not a WebViewEx, the
        // ratio stays set and is not cleared.
        if (scrollRatio > 0.0F) {
            if (webview instanceof WebViewEx) {
                ((WebViewEx) webview).scheduleScrollRatio(scrollRatio);
                activity.clearScrollRatio();
            }
        }
    }

    final ImsiAgreementActivity activity;
}
