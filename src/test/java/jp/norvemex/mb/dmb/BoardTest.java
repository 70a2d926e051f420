/*
 * Drives the board screen under Robolectric against a local StandInServer. Each test opens the
 * launcher, clicks its board button and builds DMBWeb from the intent that click starts. Pages are
 * awaited through the shadow web view's last loadDataWithBaseURL. After each one the test waits
 * for the board's load thread to end and reports the page finished by hand, so one load settles
 * before the next link or menu action. The server's recorded requests show the headers each call
 * carries. Dialogs show how HTTP, connection and network failures reach the user.
 */
package jp.norvemex.mb.dmb;

import static jp.norvemex.mb.dmb.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.StandInServer;

/** The board (DMBWeb) and its help, opened from the launcher, against the board's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    /**
     * Shared by every test in the class: started once before them and stopped once after. The
     * offline test stops it and assigns a fresh one through startServer, so the AfterClass stop
     * always reaches the server that is running.
     */
    private static StandInServer server;
    private DMBWeb board;
    /**
     * The page load the test has already handled; shown() waits for a load object other than this
     * one.
     */
    private ShadowWebView.LoadDataWithBaseURL last;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openBoard() {
        // Order matters here: the phone is made ready and registered with a terminal key before
        // the launcher is built. The recorded requests are cleared so that index 0 is this test's
        // first request.
        TestSupport.phoneReady();
        TestSupport.registered("terminal-key");
        server.requests.clear();
        // The board is reached as a user would reach it: the launcher's board button is clicked,
        // and DMBWeb is built from the intent that click starts.
        DMBIntegrateActivity launcher = Robolectric.buildActivity(DMBIntegrateActivity.class).setup().get();
        launcher.findViewById(R.id.integrate_btn_board).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        board = Robolectric.buildActivity(DMBWeb.class, intent).setup().get();
    }

    private ShadowWebView web() {
        return shadowOf(board.webView);
    }

    /** Waits for the load to end: while its thread runs, the board starts no other. */
    private void loadEnded() {
        // Polls for up to 20 s. A link followed while the thread still runs would start no load,
        // so each follow has to come after this.
        TestSupport.waitFor(() -> !board.loadThread.isAlive(), 20000);
    }

    /** Waits for the next page the app shows, then lets the web view report it finished. */
    private String shown(String url, String text) {
        // The check is by reference, so a reload of the same page still counts as new. It also
        // waits for the expected text, so an error page or an earlier load does not satisfy it.
        TestSupport.waitFor(() -> web().getLastLoadDataWithBaseURL() != last
                && web().getLastLoadDataWithBaseURL().data.contains(text), 20000);
        loadEnded();
        last = web().getLastLoadDataWithBaseURL();
        // The board is told the page finished by hand, with the URL the test names. Whatever the
        // board does on finish, for example keeping the page for back navigation, depends on this
        // call.
        web().getWebViewClient().onPageFinished(board.webView, url);
        return last.data;
    }

    private void follow(String url) {
        // Calls shouldOverrideUrlLoading directly, as a tapped link would, and ignores its result.
        // The board is expected to fetch the page itself and show it through loadDataWithBaseURL.
        WebViewClient client = web().getWebViewClient();
        client.shouldOverrideUrlLoading(board.webView, url);
    }

    @Test
    public void topPageWithTheTerminalKeysThenHistoryBackAndLeave() {
        String top = shown("https://w.board.example/E", "Board top E");
        assertTrue(top.startsWith("<style"));
        assertTrue(top.contains("terminal terminal-key"));
        // SessionHelper is constructed on the app before its static getters are read, here and in
        // the other tests.
        new SessionHelper(app());
        // The server records each request as method, path and the two header values. This shows
        // that the first fetch of /E sends the terminal key as x-dmb-01 and the stored primary key
        // as x-dmb-02.
        assertEquals("GET /E x-dmb-01=terminal-key x-dmb-02=" + SessionHelper.getPrimaryKey(), server.requests.get(0));

        follow("https://w.board.example/i_m-1.jsp");
        shown("https://w.board.example/i_m-1.jsp", "Mail form");
        // The first back goes from the mail form to the top page, which is shown again and leaves
        // the activity running.
        board.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shown("https://w.board.example/E", "Board top E");
        assertFalse(board.isFinishing());
        // With nothing left to go back to, the second back finishes the activity.
        board.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(board.isFinishing());
    }

    @Test
    public void refreshReloadsAndHomeGoesToTheTop() {
        shown("https://w.board.example/E", "Board top E");
        follow("https://w.board.example/i_c-1.jsp");
        shown("https://w.board.example/i_c-1.jsp", "Phone form");
        assertTrue(shadowOf(board).clickMenuItem(R.id.menu_refresh));
        // Three requests are expected: the top page, the phone form and the reload. Index 2 is
        // therefore the reload, and it must hit the page on screen.
        TestSupport.waitFor(() -> server.requests.size() == 3, 20000);
        assertTrue(server.requests.get(2).startsWith("GET /i_c-1.jsp"));
        shown("https://w.board.example/i_c-1.jsp", "Phone form");
        assertTrue(shadowOf(board).clickMenuItem(R.id.menu_home_page));
        shown("https://w.board.example/E", "Board top E");
    }

    @Test
    public void httpErrorsShowTheBodyOrTheStatus() {
        shown("https://w.board.example/E", "Board top E");
        follow("https://w.board.example/nosuch.jsp");
        // The dialog carries the body the server sent with its error. loadEnded then waits for
        // that failed load, so the next follow is not ignored.
        TestSupport.waitForDialog("No page /nosuch.jsp", 20000);
        loadEnded();

        new SessionHelper(app());
        // With an empty secondary key the server answers 403 with no body. The dialog then shows
        // the no-body message followed by the status number, 403.
        SessionHelper.saveSecondaryKey("");
        follow("https://w.board.example/i_m-1.jsp");
        TestSupport.waitForDialog(app().getString(R.string.dialog_msg_httperrornobody) + 403, 20000);
    }

    @Test
    public void offlineConnectionErrorAndPcPageDialogs() throws Exception {
        shown("https://w.board.example/E", "Board top E");
        // A plain http link to the site's root gives the dialog for code 304, with 304 as its
        // argument. The same step leaves the secondary key empty.
        follow("http://board.example/");
        TestSupport.waitForDialog(app().getString(R.string.dmb_dialog_error_code_304_message, 304), 5000);
        new SessionHelper(app());
        assertEquals("", SessionHelper.getSecondaryKey());

        // With the server down the fetch cannot connect. The finally block restarts the server
        // even if the dialog never shows, so the later steps and the AfterClass stop still have
        // one.
        server.stop();
        try {
            follow("https://w.board.example/i_m-1.jsp");
            TestSupport.waitForDialog(app().getString(R.string.dialog_msg_connerror), 20000);
        } finally {
            startServer();
        }

        // With every network removed the board reports a network error, a different message from
        // the connection error above. The shorter 5 s wait is enough for it.
        shadowOf(app().getSystemService(ConnectivityManager.class)).clearAllNetworks();
        follow("https://w.board.example/i_m-1.jsp");
        TestSupport.waitForDialog(app().getString(R.string.dialog_msg_networkerror), 5000);
    }

    @Test
    public void helpFromTheMenuFollowsTheLocale() {
        assertTrue(shadowOf(board).clickMenuItem(R.id.menu_help));
        Intent intent = shadowOf(board).getNextStartedActivity();
        ActivityController<DMBHelp> controller = Robolectric.buildActivity(DMBHelp.class, intent).setup();
        WebViewEx help = controller.get().findViewById(R.id.helpview);
        assertTrue(shadowOf(help).getLastLoadDataWithBaseURL().data.contains("Disaster Board Help"));

        Configuration japanese = new Configuration(board.getResources().getConfiguration());
        japanese.setLocale(Locale.JAPAN);
        // After the configuration change the help view is looked up again through
        // controller.get(), because the controller may hand back a recreated activity. The
        // recreated page must then be the Japanese help.
        controller.configurationChange(japanese);
        help = controller.get().findViewById(R.id.helpview);
        assertTrue(shadowOf(help).getLastLoadDataWithBaseURL().data.contains("ヘルプ"));
    }
}
