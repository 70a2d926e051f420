/*
 * WebViewClient shared by three activities, with kind choosing the behaviour. Kinds 0 and 1 serve
 * DMBApacheLicenseActivity and DMBTermsOfUseActivity and only restore a pending scroll ratio once
 * a page finishes; kind 2 serves DMBWeb. For DMBWeb, onPageFinished keeps a back-history stack and
 * currentUrl, updates the loading state and restores the scroll position. Both
 * shouldOverrideUrlLoading overloads take over every navigation: outside links go to other apps,
 * tel links go to the dialer, and pages on the service's own hosts go through DMBWeb.loadUrl.
 * onPageStarted and onLoadResource watch for the logout page.
 */
package jp.norvemex.mb.dmb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

final class DmbWebViewClient extends WebViewClient {
    final BaseActivity activity;
    public final int kind;

    @Override
    public final void onPageFinished(WebView view, String url) {
        switch (this.kind) {
            case 0:
                DMBApacheLicenseActivity licenseActivity = (DMBApacheLicenseActivity) this.activity;

                // A ratio above zero is applied once the page has loaded and is then cleared, so a
                // later load in the same activity does not scroll again.
                if (licenseActivity.scrollRatio > 0.0F) {
                    licenseActivity.licenseView.scheduleScrollRatio(licenseActivity.scrollRatio);
                    licenseActivity.clearScrollRatio();
                }
                return;
            case 1:
                DMBTermsOfUseActivity termsActivity = (DMBTermsOfUseActivity) this.activity;

                if (termsActivity.scrollRatio > 0.0F) {
                    termsActivity.webView.scheduleScrollRatio(termsActivity.scrollRatio);
                    termsActivity.clearScrollRatio();
                }
                return;
            default:
                // Every kind other than 0 and 1 ends up here and is treated as DMBWeb.
                super.onPageFinished(view, url);
                DMBWeb web = (DMBWeb) this.activity;

                web.webView.clearFormData();
                // A finished url equal to the top of the stack counts as going back and is popped.
                // Example: current A, loading B pushes A (history [A], current B); returning to A
                // finds A on top, pops it, and leaves current A with an empty history.
                if ((!web.history.isEmpty()) && (url.equals(web.history.peek()))) {
                    web.history.pop();
                } else {
                    // Enquete and logout pages reset the history and set currentUrl to empty.
                    // Because url differs from the empty string, the next check then pushes "",
                    // leaving the stack as [""].
                    if ((web.isEnqueteUrl(url)) || (web.isLogoutHpUrl(url))) {
                        web.history.clear();
                        web.currentUrl = "";
                    }
                    // Reloading the current url pushes nothing, so one page is never stacked twice
                    // in a row.
                    if (!url.equals(web.currentUrl)) {
                        web.history.push(web.currentUrl);
                    }
                }
                web.currentUrl = url;
                web.setupMailTransmitConfig();
                web.setLoading(false);
                // While redirected is set, the loading url is kept.
                if (!web.redirected) {
                    web.clearLoadingUrl();
                }
                if (web.scrollRatio > 0.0F) {
                    web.webView.scheduleScrollRatio(web.scrollRatio);
                    web.clearScrollRatio();
                }
                return;
        }
    }

    /**
     * Newer WebViews call this overload; the String overload below repeats the same rules for
     * older ones.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (this.kind) {
            case 2:
                String urlString = request.getUrl().toString();
                DMBWeb web = (DMBWeb) this.activity;

                // Only http, https and tel urls are handled, with the prefix compared in lower
                // case using the device locale. Any other url, and every url once the activity is
                // finishing, is dropped.
                if ((!web.isFinishing()) && (urlString != null) && (urlString.toLowerCase(PhoneLocaleUtils.getDeviceLocale()).startsWith("http://") || urlString.toLowerCase(PhoneLocaleUtils.getDeviceLocale()).startsWith("https://") || urlString.toLowerCase(PhoneLocaleUtils.getDeviceLocale()).startsWith("tel:"))) {
                    // Links outside the service open in an external app; the service's own pages load here, telephone links open the dialer
                    if (!isServiceHost(request.getUrl()) && !"tel".equals(request.getUrl().getScheme())) {
                        // An exception raised when no app can open the url is swallowed, and the
                        // page stays as it is.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                        try {
                            web.startActivity(intent);
                        } catch (Exception ignore) {
                        }
                    } else {
                        Uri uri = request.getUrl();
                        if (uri.getScheme().equals("tel")) {
                            // ACTION_DIAL opens the dialer with the number filled in but does not
                            // place the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                            web.startActivity(intent);
                        } else {
                            web.loadUrl(DMBWeb.normalizeUrl(web, urlString));
                        }
                    }
                }
                // For kind 2 the WebView never loads a url by itself: it returns true even for
                // dropped urls, and service pages load only through web.loadUrl.
                return true;
            default:
                return super.shouldOverrideUrlLoading(view, request);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        switch (this.kind) {
            case 2:
                DMBWeb web = (DMBWeb) this.activity;

                if ((!web.isFinishing()) && (url != null) && (url.toLowerCase(PhoneLocaleUtils.getDeviceLocale()).startsWith("http://") || url.toLowerCase(PhoneLocaleUtils.getDeviceLocale()).startsWith("https://") || url.toLowerCase(PhoneLocaleUtils.getDeviceLocale()).startsWith("tel:"))) {
                    if (!isServiceHost(Uri.parse(url)) && !"tel".equals(Uri.parse(url).getScheme())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            web.startActivity(intent);
                        } catch (Exception ignore) {
                        }
                    } else {
                        Uri uri = Uri.parse(url);
                        if (uri.getScheme().equals("tel")) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                            web.startActivity(intent);
                        } else {
                            web.loadUrl(DMBWeb.normalizeUrl(web, url));
                        }
                    }
                }
                return true;
            default:
                return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public DmbWebViewClient(BaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Exact match on the lower-cased host, so a host such as W.Board.Example matches but any other
     * subdomain does not. A null uri or a uri with no host gives false.
     */
    private static boolean isServiceHost(Uri uri) {
        String host = (uri == null) ? null : uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("w.board.example")
                || host.equals("board.example");
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
        switch (this.kind) {
            case 2:
                DMBWeb web = (DMBWeb) this.activity;

                // On the logout page, when getSimStatus returns 0, the value from getPhoneNumber2
                // is passed to saveEncryptedKey. This runs for each resource whose url matches.
                if (web.isLogoutHpUrl(url)) {
                    if (SessionHelper.getSimStatus() == 0) {
                        String phoneNumber2 = PhoneLocaleUtils.getPhoneNumber2(web);
                        SessionHelper.saveEncryptedKey(phoneNumber2);
                    }
                }
                super.onLoadResource(view, url);
                break;
            default:
                super.onLoadResource(view, url);
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        switch (this.kind) {
            case 2:
                DMBWeb web = (DMBWeb) this.activity;

                // The same logout check as in onLoadResource, here at page start. Both paths can
                // run for one logout load.
                if (web.isLogoutHpUrl(url)) {
                    if (SessionHelper.getSimStatus() == 0) {
                        String phoneNumber2 = PhoneLocaleUtils.getPhoneNumber2(web);
                        SessionHelper.saveEncryptedKey(phoneNumber2);
                    }
                }
                super.onPageStarted(view, url, favicon);
                break;
            default:
                super.onPageStarted(view, url, favicon);
        }
    }
}
