/*
 * Robolectric tests of the launcher's phone-number checks and of the board screen DMBWeb: how its
 * WebView client routes links, how query strings are re-encoded, and how a picked contact number
 * reaches the page form. Each test that needs a phone first prepares it and a registration through
 * TestSupport, then drives activities and reads the intents they started.
 */
package jp.norvemex.mb.dmb;

import static jp.norvemex.mb.dmb.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SubscriptionManager;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the start and the board rest on, without a server. */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {

    @Test
    public void aChangedNumberClearsTheKeysAndAForeignNumberIsRefused() {
        TestSupport.phoneReady();
        TestSupport.registered("terminal-key");
        SubscriptionManager subscriptions = app().getSystemService(SubscriptionManager.class);
        shadowOf(subscriptions).setPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID, "+818011112222");
        DMBIntegrateActivity launcher = Robolectric.buildActivity(DMBIntegrateActivity.class).setup().get();
        // With a number other than the registered one, the launcher is expected to clear the
        // secondary key, finish and start itself again.
        assertEquals("", SessionHelper.getSecondaryKey());
        assertTrue(launcher.isFinishing());
        assertEquals(DMBIntegrateActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // A +1 number instead of a +81 one is expected to raise the invalid-country-code dialog,
        // waited for up to 2000 ms.
        shadowOf(subscriptions).setPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID, "+15551234567");
        Robolectric.buildActivity(DMBIntegrateActivity.class).setup();
        TestSupport.waitForDialog(app().getString(R.string.dmb_dialog_error_invalid_country_code), 2000);
    }

    @Test
    public void boardLinksStayInTheAppOthersOpenOutside() {
        TestSupport.phoneReady();
        TestSupport.registered("terminal-key");
        DMBWeb board = Robolectric.buildActivity(DMBWeb.class).setup().get();
        // the top page's load (no server runs here) fails and ends first; while it runs no other starts
        TestSupport.waitFor(() -> !board.loadThread.isAlive(), 20000);
        DmbWebViewClient client = new DmbWebViewClient(board, 2);
        // An address off the board host leaves the app as ACTION_VIEW, while a board page starts
        // no activity and instead becomes loadThread's url.
        client.shouldOverrideUrlLoading(board.webView, "https://www.example.org/news");
        Intent outside = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        client.shouldOverrideUrlLoading(board.webView, "https://w.board.example/i_c-1.jsp");
        assertEquals(null, shadowOf(board).getNextStartedActivity());
        assertEquals("https://w.board.example/i_c-1.jsp", board.loadThread.url);
        // a telephone link opens the dialer, from the string callback and from the request the platform passes
        client.shouldOverrideUrlLoading(board.webView, "tel:0312345678");
        assertEquals(Intent.ACTION_DIAL, shadowOf(board).getNextStartedActivity().getAction());
        // WebResourceRequest is an interface, so a dynamic proxy implements it. Its handler
        // answers every call with the tel Uri, which makes getUrl return it.
        WebResourceRequest tap = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("tel:0312345678"));
        client.shouldOverrideUrlLoading(board.webView, tap);
        Intent dial = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());
    }

    @Test
    public void queriesAreReencodedToShiftJis() {
        // The UTF-8 escapes %E3%81%82 are expected back as the Shift_JIS bytes %82%A0, with b=1
        // untouched. A URL without a query passes through unchanged.
        assertEquals("https://w.board.example/s.jsp?q=%82%A0&b=1",
                DMBWeb.normalizeUrl(null, "https://w.board.example/s.jsp?q=%E3%81%82&b=1"));
        assertEquals("https://w.board.example/J", DMBWeb.normalizeUrl(null, "https://w.board.example/J"));
    }

    @Test
    public void pickedContactsFillTheFormFields() {
        TestSupport.phoneReady();
        TestSupport.registered("terminal-key");
        DMBWeb board = Robolectric.buildActivity(DMBWeb.class).setup().get();
        // On an i_c page the address-book menu asks for phone numbers (Phone.CONTENT_TYPE).
        board.currentUrl = "https://w.board.example/i_c-1.jsp";
        assertTrue(shadowOf(board).clickMenuItem(R.id.menu_refer_addressbook));
        Intent pick = shadowOf(board).getNextStartedActivity();
        assertEquals(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        // "+81 90-1234-5678" is expected in the form field named m as 819012345678, without plus,
        // spaces or dashes.
        shadowOf(board).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("RESULT", "+81 90-1234-5678"));
        assertTrue(shadowOf(board.webView).getLastEvaluatedJavascript().contains("getElementsByName('m')"));
        assertTrue(shadowOf(board.webView).getLastEvaluatedJavascript().contains("val.value='819012345678'"));
    }
}
