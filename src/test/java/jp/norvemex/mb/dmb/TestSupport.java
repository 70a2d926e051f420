package jp.norvemex.mb.dmb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.telephony.SubscriptionManager;

import androidx.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Puts the phone in the state a test starts from, and waits for work the app posts. */
final class TestSupport {
    static final String NUMBER = "09012345678";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Permissions granted, a Japanese phone number, the servers pointed at this machine. */
    static void phoneReady() {
        shadowOf(app()).grantPermissions("android.permission.READ_CONTACTS",
                "android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS");
        shadowOf(app().getSystemService(SubscriptionManager.class))
                .setPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID, "+81" + NUMBER.substring(1));
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("dmb_imsi_server_ipaddress_test_key", "127.0.0.1")
                .putString("dmb_main_server_ipaddress_test_key", "127.0.0.1").commit();
    }

    /** The terminal as registration leaves it: key stored, number stored, agreement given. */
    static void registered(String key) {
        new SessionHelper(app());
        SessionHelper.saveSecondaryKey(key);
        SessionHelper.saveEncryptedKey(NUMBER);
        DMBIntegrateActivity.setAgreementUsedIMSI(app(), true);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for an alert dialog showing a message that contains the text, and returns it. */
    static AlertDialog waitForDialog(String text, long millis) {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(text);
        }, millis);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
