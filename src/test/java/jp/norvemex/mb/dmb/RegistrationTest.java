package jp.norvemex.mb.dmb;

import static jp.norvemex.mb.dmb.TestSupport.NUMBER;
import static jp.norvemex.mb.dmb.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

/** Registration with the IMSI server stand-in, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void phone() {
        TestSupport.phoneReady();
        DMBIntegrateActivity.setAgreementUsedIMSI(app(), true);
        // Cleared so that requests.get(0) is this test's first request and the size check in the
        // retry test counts only its own sends.
        server.requests.clear();
    }

    @After
    public void serverBack() {
        server.maintenance = false;
        server.replyDelay = 0;
    }

    private static String storedKey() {
        // The helper is built on the current application before its static getter is read, the
        // same order every test here uses.
        new SessionHelper(app());
        return SessionHelper.getSecondaryKey();
    }

    @Test
    public void launcherRegistersThePhoneAndStoresTheKeys() {
        Robolectric.buildActivity(DMBIntegrateActivity.class).setup();
        // the key is stored first, then the number
        TestSupport.waitFor(() -> !storedKey().isEmpty() && SessionHelper.getSimStatus() == 3, 20000);

        assertEquals(StandInServer.keyFor(SessionHelper.hashMsisdn(NUMBER)), storedKey());
        // The recorded line carries an empty first header and the number, encrypted to hex, in the
        // second.
        assertEquals("POST /imsi x-dmb-01= x-dmb-02=" + SessionHelper.encryptToHex(NUMBER), server.requests.get(0));
        assertEquals(3, SessionHelper.getSimStatus());
    }

    @Test
    public void anErrorCodeShowsItsDialogAndStoresNothing() {
        server.maintenance = true;
        Robolectric.buildActivity(DMBIntegrateActivity.class).setup();
        TestSupport.waitForDialog(app().getString(R.string.dmb_dialog_error_code_305_message, 305), 20000);
        assertEquals("", storedKey());
        assertEquals(4, SessionHelper.getSimStatus());
    }

    @Test
    public void aTimeoutOffersARetryThatSendsAgain() {
        // A 31-second reply delay makes the app show its timeout dialog; the 45-second wait leaves
        // room beyond the delay itself.
        server.replyDelay = 31000;
        Robolectric.buildActivity(DMBIntegrateActivity.class).setup();
        AlertDialog timeout = TestSupport.waitForDialog(app().getString(R.string.dmb_dialog_error_timeout), 45000);
        // Reset before the retry click so the second request is answered at once and stores the
        // key, leaving exactly two requests on the log.
        server.replyDelay = 0;
        timeout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !storedKey().isEmpty(), 20000);
        assertTrue(server.requests.size() == 2);
    }
}
