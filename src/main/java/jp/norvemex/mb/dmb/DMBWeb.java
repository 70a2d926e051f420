/*
 * Shows the board pages in a WebViewEx, picking the Japanese or English pages from the locale.
 * loadUrl checks the URL and the network, records loadingUrl and starts a LoadThread. The static
 * helpers such as showLoadError and showErrorPage clear loadingUrl and post work to the
 * main-looper handler, which shows dialogs, error pages or the loading state. The package fields
 * (currentUrl, loadingUrl, baseUrl, htmlContent, scrollRatio, dialog) are state shared with those
 * helpers and listeners. On form pages the options menu opens a contact picker, and
 * onActivityResult writes the picked value into the page by script.
 */
package jp.norvemex.mb.dmb;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Stack;

/**
 * Hosts the board web pages in a WebViewEx: loads pages on a background LoadThread, fills
 * address-book fields by script, and shows error dialogs from the main handler.
 */
public class DMBWeb extends BaseActivity {

    /**
     * Used both as the starting scrollRatio and as the exclusive lower bound a configured font scale
     * must exceed to be used.
     */
    public static final int INITIAL_VALUE = 0;

    /**
     * Font scale used by the last stylesheet built; onStart compares it with the current
     * configuration to decide whether to reload.
     */
    private float fontScale;

    /**
     * Stays null until initWebView runs, so onCreate must run before onConfigurationChanged or
     * onActivityResult can use it.
     */
    WebViewEx webView = null;

    /* package */ SessionHelper helper = new SessionHelper(this);

    /* package */ final MainHandler handler = new MainHandler(Looper.getMainLooper());

    /* package */ LoadThread loadThread = null;

    /* package */ String userAgent;

    /* package */ String currentUrl = "";

    /* package */ String loadingUrl = "";

    /* package */ Stack<String> history = new Stack<String>();

    /* package */ boolean redirected = false;

    /* package */ String baseUrl = null;

    /* package */ String htmlContent = null;

    /* package */ float scrollRatio = INITIAL_VALUE;

    /* package */ Dialog dialog = null;

    /**
     * Set when a contact picker is launched and cleared again in onStart.
     */
    private boolean waitingForResult = false;

    /**
     * Non-null only while the spinner exists; showProgressDialog and hideProgressDialog keep it
     * that way, and onKeyUp reads it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * One listener instance is shared by every dialog this class builds.
     */
    private DialogInterface.OnKeyListener keyListener = new SearchKeyListener(1);

    /**
     * Scales a 20px base size by the configured font scale and uses it for body, h1 and h2; for
     * example, a fontScale of 1.3 gives 26px. A missing configuration or a scale not above
     * INITIAL_VALUE falls back to 1.0. Each call also records the scale in the fontScale field.
     */
    final String buildStyleSheet() {
        float fontSize = 20.0f;
        Configuration cfg = getResources().getConfiguration();

        fontScale = (cfg != null && INITIAL_VALUE < cfg.fontScale) ? cfg.fontScale : 1.0f;

        fontSize *= fontScale;

        return "<style type=\"text/css\">@charset \"UTF-8\";" +
                "body {" +
                "\tfont-size:" + fontSize + "px;" +
                "}" +
                "hr {" +
                "\tborder-style:solid;" +
                "\tborder-width:3px 0px 0px 0px;" +
                "\tborder-color:silver;" +
                "}" +
                "h1 {" +
                "\tborder:solid;" +
                "\tborder-width: 0px 0px 3px 8px;" +
                "\tpadding:5px;" +
                "\tborder-color:silver;" +
                "\tfont-size:" + fontSize + "px;" +
                "\tfont-weight:normal;" +
                "}" +
                "h2 {" +
                "\tborder:solid;" +
                "\tborder-width: 0px 0px 3px 0px;" +
                "\tborder-color:silver;" +
                "\tfont-size:" + fontSize + "px;" +
                "\tfont-weight:normal;" +
                "}" +
                "a.noline {" +
                "\ttext-decoration:none;" +
                "}" +
                "img.verticalCenter {" +
                "\tvertical-align:text-top;" +
                "\theight:22px;" +
                "}" +
                "</style>";
    }

    /**
     * The bare board root is first mapped to the Japanese or English PC page, so the PC-page check
     * below also catches the root.
     */
    final void loadUrl(String url) {

        if (url.equals("http://board.example/")) {
            url = isJapanese() ? "http://board.example/pc-1.jsp" : "http://board.example/pc-e1.jsp";
        }

        if (url.equals("http://board.example/pc-1.jsp") || url.equals("http://board.example/pc-e1.jsp")) {
            // On Android 10 (API 29) and later a PC page is never loaded: saved preferences are
            // cleared and an error dialog with code 304 is posted instead. loadingUrl is cleared
            // so the load menu group becomes enabled again.
            if (Build.VERSION.SDK_INT >= 29) { // 29=Q
                SessionHelper helper = new SessionHelper(getApplicationContext());
                SessionHelper.clearPreferences(getApplicationContext());
                String message = String.format(getString(R.string.dmb_dialog_error_code_304_message), 304);
                loadingUrl = "";
                handler.post(new ErrorDialogRunnable(this, message, 0));
                return;
            }
        }

        // Only non-empty http or https URLs, matched without regard to case, go any further; any
        // other URL is ignored without a message.
        if (!"".equals(url) && (url.toLowerCase(PhoneLocaleUtils.getDeviceLocale()).startsWith("http://") || url.toLowerCase(PhoneLocaleUtils.getDeviceLocale()).startsWith("https://"))) {

            // Set before the network check so the menu's load group is disabled while the load is
            // pending. Each failure path below sets it back to "".
            loadingUrl = url;

            boolean connected = false;

            // On Q and later, any network reporting one of the listed transports counts as
            // connected. An exception while querying counts as not connected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] allNetworks = cm.getAllNetworks();

                try {
                    for (Network network : allNetworks) {
                        NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);

                        if (networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN))) {
                            connected = true;
                            break;
                        }

                    }
                } catch (Exception e) {
                    connected = false;
                }

            } else {
                // Older releases use the active network's isConnected flag; with no active
                // network, connected stays false.
                if (((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) {
                    connected = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().isConnected();
                }
            }

            if (!connected) {
                String message = getString(R.string.dialog_msg_networkerror);
                loadingUrl = "";
                handler.post(new ErrorDialogRunnable(this, message, 2));
            } else {

                // A new LoadThread starts only when none is alive. While one is still running, the
                // request updates loadingUrl but no second thread is started.
                setLoading(true);

                if (loadThread == null || !loadThread.isAlive()) {
                    loadThread = new LoadThread(this, url);
                    loadThread.start();
                }
            }
        }
    }

    /**
     * Titles are reset from resources on every call, so they follow a changed app locale.
     */
    private void updateMenuItems(Menu menu) {
        menu.findItem(R.id.menu_refresh).setTitle(getString(R.string.menu_refresh));
        menu.findItem(R.id.menu_home_page).setTitle(getString(R.string.menu_home));
        menu.findItem(R.id.menu_refer_addressbook).setTitle(getString(R.string.menu_refer_addressbook));
        menu.findItem(R.id.menu_help).setTitle(getString(R.string.menu_help));

        // The address-book group is enabled only on the mail form pages and the pages matched by
        // isAddressBookUrl or isSecondaryAddressBookUrl. These are the same cases
        // onOptionsItemSelected handles, so an enabled item always starts a picker.
        if (currentUrl != null && (currentUrl.contains("https://w.board.example/i_m-1.jsp") || currentUrl.contains("https://w.board.example/i_m-e1.jsp"))) {
            menu.setGroupEnabled(R.id.group_addressbook, true);
        } else if ((currentUrl != null && (currentUrl.contains("https://w.board.example/i_m-2.jsp") || currentUrl.contains("https://w.board.example/i_m-e2.jsp")))) {
            menu.setGroupEnabled(R.id.group_addressbook, true);
        } else if (isAddressBookUrl(currentUrl) || isSecondaryAddressBookUrl(currentUrl)) {
            menu.setGroupEnabled(R.id.group_addressbook, true);
        } else {
            menu.setGroupEnabled(R.id.group_addressbook, false);
        }

        // Refresh and home stay disabled until loadingUrl is back to "", which happens on success,
        // failure or onStop.
        if ("".equals(loadingUrl)) {
            menu.setGroupEnabled(R.id.group_load, true);
        } else {
            menu.setGroupEnabled(R.id.group_load, false);
        }
    }

    /* package */
    static void showProgressDialog(final DMBWeb activity) {

        // A second call while the spinner is showing does nothing, so repeated loads never stack
        // dialogs.
        if (activity.progressDialog == null || !activity.progressDialog.isShowing()) {

            // The dialog cannot be cancelled, so only hideProgressDialog removes it.
            activity.progressDialog = new ProgressDialog(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Light_Dialog_Alert));
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            activity.progressDialog.setMessage(activity.getResources().getString(R.string.dialog_msg_loading));
            activity.progressDialog.setCancelable(false);

            activity.progressDialog.show();
        }
    }

    /* package */
    static void hideProgressDialog(final DMBWeb activity) {

        // Clearing the field lets the next showProgressDialog create a fresh dialog.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }

    /* package */
    static void showErrorDialog(final DMBWeb activity, final String title, final String message) {

        // Any open dialog is dismissed before the new one replaces it in activity.dialog, so only
        // one stays on screen.
        if (activity.dialog != null) {
            activity.dialog.dismiss();
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Light_Dialog));
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setMessage(message);
        // The integer arguments of the listeners pick their behaviour inside those listener
        // classes.
        builder.setPositiveButton(R.string.dialog_button_pos, new DialogButtonListener(activity, 1));

        builder.setOnCancelListener(new DialogCancelListener(activity, 0));

        builder.setCancelable(true);

        activity.dialog = builder.create();
        activity.dialog.setOnDismissListener(new DialogDismissListener(activity, 0));
        activity.dialog.setOnKeyListener(activity.keyListener);
        activity.dialog.show();
    }

    /* package */
    static void showExitDialog(final DMBWeb activity) {

        // Unlike showErrorDialog, the field is also nulled before the replacement is built.
        if (activity.dialog != null) {
            activity.dialog.dismiss();
            activity.dialog = null;
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Light_Dialog));
        builder.setTitle(R.string.dialog_title_error);
        builder.setIcon(R.drawable.ic_warning_black_24dp);
        builder.setMessage(R.string.dialog_msg_exit);

        builder.setPositiveButton(R.string.dialog_button_pos, new DialogButtonListener(activity, 2));
        builder.setOnCancelListener(new DialogCancelListener(activity, 1));

        builder.setCancelable(true);

        activity.dialog = builder.create();
        activity.dialog.setOnDismissListener(new DialogDismissListener(activity, 1));
        activity.dialog.setOnKeyListener(activity.keyListener);
        activity.dialog.show();
    }

    /* package */
    static String getDeviceId(final DMBWeb activity) {
        // Both keys are read from the activity's SessionHelper on each call.
        return activity.helper.getSecondaryKey();
    }

    /* package */
    static String getDeviceToken(final DMBWeb activity) {
        return activity.helper.getPrimaryKey();
    }

    /* package */
    static void showLoadError(final DMBWeb activity, final String message) {

        // loadingUrl is cleared at once, on the calling thread, while the dialog itself is built
        // later on the main thread.
        activity.loadingUrl = "";
        activity.handler.post(new ErrorDialogRunnable(activity, message, 1));
    }

    /* package */
    static void showErrorPage(final DMBWeb activity, final String content) {

        // Same as showLoadError, but the content is shown through ErrorPageTask instead
        // of a dialog.
        activity.loadingUrl = "";
        // The page content reaches the WebView through the main handler.
        activity.handler.post(new ErrorPageTask(activity, content));
    }

    /**
     * Returns true for each handled item and false otherwise, so unknown items go to the default
     * handling.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = null;

        switch (item.getItemId()) {

            // CLEAR_TOP returns to an existing integrate activity instead of stacking a new one.
            case android.R.id.home: {
                intent = new Intent(this, DMBIntegrateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
            break;

            case R.id.menu_refresh: {
                // Refresh reloads currentUrl through loadUrl, so it passes the same URL and
                // network checks as any other load.
                if (currentUrl != null && !"".equals(currentUrl)) {
                    this.loadUrl(currentUrl);
                }
            }
            break;

            case R.id.menu_home_page: {

                String topUrl;
                if (isJapanese()) {
                    topUrl = "https://w.board.example/J";
                } else {
                    topUrl = "https://w.board.example/E";
                }
                this.loadUrl(topUrl);
            }
            break;

            case R.id.menu_refer_addressbook: {

                intent = new Intent(this, DMBPickContact.class);

                // The mail form pages ask for an email address under request code 1. The
                // address-book pages ask for a phone number under request code 2. onActivityResult
                // relies on these codes.
                if (currentUrl != null && (currentUrl.contains("https://w.board.example/i_m-1.jsp") || currentUrl.contains("https://w.board.example/i_m-e1.jsp"))) {

                    intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                    this.startActivityForResult(intent, 1);
                    this.waitingForResult = true;

                } else if (currentUrl != null && (currentUrl.contains("https://w.board.example/i_m-2.jsp") || currentUrl.contains("https://w.board.example/i_m-e2.jsp"))) {

                    intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                    this.startActivityForResult(intent, 1);
                    this.waitingForResult = true;

                } else if (isAddressBookUrl(currentUrl) || isSecondaryAddressBookUrl(currentUrl)) {

                    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    this.startActivityForResult(intent, 2);
                    this.waitingForResult = true;
                }
            }
            break;

            case R.id.menu_help: {
                intent = new Intent(this, DMBHelp.class);

                this.startActivity(intent);
            }
            break;

            default: {
                return false;
            }

        }

        return true;
    }

    /**
     * Matches by substring, so query strings and longer paths on these pages also count.
     */
    static boolean isTopPageUrl(String url) {
        return url != null
                && (url.contains("https://w.board.example/J")
                || url.contains("https://w.board.example/E")
                || url.contains("https://w.board.example/i_top-1.jsp")
                || url.contains("https://w.board.example/i_top-2.jsp")
                || url.contains("https://w.board.example/i_top-e.jsp")
                || url.contains("https://w.board.example/i_top-e2.jsp")
        );
    }

    /**
     * The second test also covers the first, since every URL containing the pc-1.jsp prefix
     * contains pc-1.
     */
    static boolean isPcPageUrl(String url) {
        return url != null
                && (url.contains("http://board.example/pc-1.jsp")
                || url.contains("http://board.example/pc-1")
                || url.contains("http://board.example/pc-e1.jsp"));
    }

    private static boolean isAddressBookUrl(String url) {
        return url != null
                && (url.contains("https://w.board.example/i_c-1.jsp")
                || url.contains("https://w.board.example/i_c-e1.jsp")
                || url.contains("http://board.example/pc-1.jsp")
                || url.contains("http://board.example/pc-1")
                || url.contains("http://board.example/pc-e1.jsp"));
    }

    private static boolean isSecondaryAddressBookUrl(String url) {
        return url != null
                && (url.contains("https://w.board.example/i_c-2.jsp")
                || url.contains("https://w.board.example/i_c-e2.jsp")
                || url.contains("http://board.example/pc-2.jsp")
                || url.contains("http://board.example/pc-e2.jsp"));
    }

    /**
     * When neither a page nor a load is present, or the font scale has changed since the last
     * stylesheet, the top page for the current locale is loaded. Otherwise the shown page is kept.
     */
    @Override
    protected final void onStart() {
        super.onStart();

        if (waitingForResult) {
            waitingForResult = false;
        }

        // A page is already shown or loading: reload only when the font scale has changed
        if (currentUrl != "" || loadingUrl != "") {
            Configuration cfg = getResources().getConfiguration();
            float currentFontScale = (cfg != null && 0.0f < cfg.fontScale) ? cfg.fontScale : 1.0f;
            if (fontScale == currentFontScale) {
                return;
            }
        }

        setTitle(R.string.app_name);
        String topPage = isJapanese() ? "https://w.board.example/J" : "https://w.board.example/E";
        loadUrl(topPage);
    }

    @Override
    protected final void onStop() {
        super.onStop();

        // The running thread is handed to a ThreadStopper on its own thread so onStop does not
        // block. The field is nulled so the next loadUrl starts a new LoadThread.
        if (loadThread != null && loadThread.isAlive()) {
            new ThreadStopper(loadThread).start();
            loadThread = null;
        }

        loadingUrl = "";

        // Posts the not-loading state so the loading display is cleared after the load is
        // abandoned.
        setLoading(false);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuItems(menu);
        return true;
    }

    /**
     * Works on a copy of the current configuration and writes it back with the present display
     * metrics; setLocale is used on N and later, the locale field before.
     */
    public static void setAppLocale(Context context, Locale locale) {

        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        Configuration config = new Configuration(res.getConfiguration());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        res.updateConfiguration(config, metrics);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {

        // While a progress dialog exists, the menu key falls through to the search case and is
        // consumed by returning true. Otherwise it returns false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: {
                if (progressDialog != null) {

                } else {
                    return false;
                }
            }
            case KeyEvent.KEYCODE_SEARCH: {
                break;
            }

            case KeyEvent.KEYCODE_BACK: {
                // Back goes to the URL on top of history, which peek leaves in place, except on
                // top or PC pages or with no history. In those cases the activity finishes.
                if (!isTopPageUrl(currentUrl) && !isPcPageUrl(currentUrl) && !history.isEmpty()) {

                    String previousUrl = history.peek();

                    if (previousUrl != null && !"".equals(previousUrl)) {
                        loadUrl(previousUrl);
                    }

                } else {
                    finish();
                }
                break;
            }

            default: {
                return super.onKeyUp(keyCode, event);
            }
        }

        return true;
    }

    @Override
    public final boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            updateMenuItems(menu);
        }
        return super.onMenuOpened(featureId, menu);
    }

    @SuppressLint("NewApi")
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled picks and results without data change nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        String javascript = null;
        String result = data.getStringExtra("RESULT");

        // Phone numbers keep only ASCII digits, so "12-34 5" becomes "12345". The digits are
        // written into the first element named "m".
        if (requestCode == 2) {

            StringBuilder filterResultBuilder = new StringBuilder();
            for (int i = 0; i < result.length(); i++) {

                char c = result.charAt(i);

                if (c >= '0' && c <= '9') {
                    filterResultBuilder.append(c);
                }
            }

            javascript = String.format("var val = document.getElementsByName('%s').item(0);" +
                    "if (val != null) {" +
                    "\tval.value='%s';" +
                    "}", "m", filterResultBuilder.toString());

        } else if (requestCode == 1) {
            // Escape the address so it stays inside the single-quoted script literal
            String escapedResult = result == null ? null : result.replace("\\", "\\\\").replace("'", "\\'");
            // The script counts inputs whose name starts with "em", or assumes 1 when the page has
            // none. It then puts the address into the first empty field among em1 to emN and
            // stops, so full fields are never overwritten.
            javascript = String.format("emCount = 0;" +
                    "var inputs = document.getElementsByTagName('input');" +
                    "if (inputs != null && inputs.length > 0) {" +
                    "\t for (i = 0; i < inputs.length ; i++) {" +
                    "    if (inputs[i].name != null && inputs[i].name.length >= 2 && inputs[i].name.substring(0, 2) == '%s') {" +
                    "      emCount++;" +
                    "    }" +
                    "  }" +
                    "} else {" +
                    "  emCount = 1;" +
                    "}" +
                    "for (i = 0; i < emCount; i++) {" +
                    "\t var val1 = document.getElementsByName('%s' + (i + 1)).item(0);" +
                    "\t if (val1 != null && val1.value.length == 0) {" +
                    "    val1.value = '%s';" +
                    "    break;" +
                    "\t }" +
                    "}", "em", "em", escapedResult);
        }

        if (javascript != null) {
            this.webView.evaluateJavascript(javascript, null);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {

        // The app locale follows the new configuration's first locale before the resources are
        // refreshed.
        setAppLocale(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? newConfig.getLocales().get(0) : newConfig.locale);

        super.onConfigurationChanged(newConfig);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            createConfigurationContext(newConfig);
        } else {
            getResources().updateConfiguration(newConfig, Resources.getSystem().getDisplayMetrics());
        }

        // The scroll ratio is read before initWebView replaces the view, which loses the old
        // position.
        scrollRatio = webView.getScrollRatio();
        initWebView();

        // The saved page is rendered again with a freshly built stylesheet, so a font-scale change
        // takes effect without a network load.
        if (baseUrl != null && htmlContent != null) {
            this.webView.loadDataWithBaseURL(baseUrl, buildStyleSheet() + htmlContent, null, "utf-8", baseUrl);
        }
    }

    /**
     * The whole layout is set again, so a new WebViewEx replaces any earlier one.
     */
    private void initWebView() {
        setContentView(R.layout.main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.app_name);

        webView = findViewById(R.id.webview);
        // Scripts are on because onActivityResult fills forms by evaluateJavascript, while scripts
        // may not open windows on their own.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setLongClickable(false);
        webView.setOnLongClickListener(new LongClickBlocker());
        webView.setWebViewClient(new DmbWebViewClient(this, 2));
        // The user agent is read from the fresh settings on every initWebView call.
        userAgent = webView.getSettings().getUserAgentString();
    }

    /**
     * Re-encodes the query part of the URL from UTF-8 to Shift_JIS, keeping '&' and '='.
     *
     * @param originalUrl the URL to convert
     * @return the converted URL, or the given one if it cannot be converted
     */
    final static String normalizeUrl(DMBWeb activity, String originalUrl) {

        // A null URL is returned as it is.
        if (originalUrl == null) {
            return originalUrl;
        }

        try {

            // Encode the parameter's value.
            URI uri = new URI(originalUrl);
            // A URL with no query is returned unchanged.
            String parameters = uri.getRawQuery();

            if (parameters == null) {
                return originalUrl;
            }

            // The query is decoded as a whole and encoded again, and the encoded '&' and '=' are
            // turned back so the pairs keep their shape. For example, q=a%20b&x=1 decodes to "q=a
            // b&x=1", encodes to q%3Da+b%26x%3D1, and ends as q=a+b&x=1.
            parameters = URLDecoder.decode(parameters, "UTF-8");

            if (parameters == null) {
                return originalUrl;
            }

            parameters = URLEncoder.encode(parameters, "Shift_JIS");
            parameters = parameters.replace("%26", "&").replace("%3D", "=");

            if (parameters == null) {
                return originalUrl;
            }

            // Everything up to and including the first '?' is kept, and the re-encoded query
            // follows.
            originalUrl = originalUrl.subSequence(0, originalUrl.indexOf("?") + 1) + parameters;
            return originalUrl;
        } catch (URISyntaxException e) {
        } catch (UnsupportedEncodingException e) {
        }

        return originalUrl;
    }

    @Override
    @SuppressLint("NewApi")
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initWebView();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        updateMenuItems(menu);
        return true;
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }


    /**
     * Unlike showErrorDialog, the old dialog is not dismissed first, and back or outside taps
     * cannot cancel this one; only the button closes it.
     */
    static void showErrorDialogNoCancel(final DMBWeb activity, String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Light_Dialog));
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_button_pos, new DialogButtonListener(activity, 0));
        builder.setCancelable(false);
        activity.dialog = builder.create();
        activity.dialog.setOnDismissListener(new DismissListener(2, activity));
        activity.dialog.setOnKeyListener(activity.keyListener);
        activity.dialog.show();
    }


    /**
     * The state change is posted to the main handler, so it is safe to call from the LoadThread.
     */
    final void setLoading(boolean loading) {
        handler.post(new LoadingStateTask(this, loading));
    }


    public final boolean isJapanese(){
        // Only the exact ja_JP locale counts, so plain "ja" with no country chooses the English
        // pages.
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getResources().getConfiguration().getLocales().get(0) : getResources().getConfiguration().locale;
        return locale.equals(Locale.JAPAN);
    }

    // Survey and logout pages of the board end the page history.
    final boolean isEnqueteUrl(String url) {
        return url != null && url.startsWith("https://w.board.example/") && url.contains("enquete");
    }

    final boolean isLogoutHpUrl(String url) {
        return url != null && url.startsWith("https://w.board.example/") && url.contains("logout");
    }

    final void onDialogDismissed() {
        // Called when a dialog is dismissed, so showErrorDialog later finds no old dialog to
        // dismiss.
        dialog = null;
    }

    // The address-book item follows the page shown (its mail or phone form).
    final void setupMailTransmitConfig() {
        // Invalidating makes onPrepareOptionsMenu run updateMenuItems again for the new
        // currentUrl.
        invalidateOptionsMenu();
    }

    // The page has arrived, so no load is pending and refresh and home are enabled again.
    final void clearLoadingUrl() {
        loadingUrl = "";
    }

    // The saved scroll ratio was re-applied; it is cleared as the other screens clear theirs.
    final void clearScrollRatio() {
        // Resets the ratio to INITIAL_VALUE, the same value the field starts with.
        scrollRatio = INITIAL_VALUE;
    }
}
