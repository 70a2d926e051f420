package jp.norvemex.mb.dmb;

import static jp.norvemex.mb.dmb.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The README's start command: the LAUNCHER activity of the manifest, with the stand-ins running;
     * it registers the phone and prints what the screen shows.
     */
    @Test
    public void launcherShowsItsScreen() throws Exception {
        TestSupport.phoneReady();
        DMBIntegrateActivity.setAgreementUsedIMSI(app(), true);
        // Started per test here; the finally block stops it even when an assertion fails, so its
        // port is free afterwards.
        StandInServer server = StandInServer.start();
        try {
            showLauncher();
        } finally {
            server.stop();
        }
    }

    /** The manifest's LAUNCHER activity, started as the phone's home screen starts it. */
    private static ActivityController<? extends Activity> launch() throws Exception {
        // The package manager resolves the manifest's launcher entry, and the class is loaded by
        // name, so the test follows whatever the manifest names.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
    }

    private static void showLauncher() throws Exception {
        Activity activity = launch().get();
        assertTrue(activity instanceof DMBIntegrateActivity);
        StringBuilder screen = new StringBuilder("Screen: " + activity.getTitle());
        // The content's first child is taken as a LinearLayout of Buttons; any other layout makes
        // these casts fail.
        LinearLayout buttons = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            screen.append("\n  [").append(((Button) buttons.getChildAt(i)).getText()).append("]");
        }
        new SessionHelper(app());
        // Registration completes in the background, so the printout waits for the stored key.
        TestSupport.waitFor(() -> !SessionHelper.getSecondaryKey().isEmpty(), 20000);
        System.out.println(screen.append("\nRegistered with the IMSI stand-in, key ").append(SessionHelper.getSecondaryKey()));
        activity.findViewById(R.id.integrate_btn_info).performClick();
        // The info button opens DMBInfoActivity.
        assertEquals(DMBInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingPermissionsAreAskedThenWarnedWithSettingsAndRetry() {
        // phoneReady is not called in this test, so no permission is granted and the launcher
        // requests them during setup.
        DMBIntegrateActivity activity = Robolectric.buildActivity(DMBIntegrateActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains("android.permission.READ_CONTACTS"));

        // With the rationale flag set, the warning shows both the settings button and the retry
        // button.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.READ_CONTACTS", true);
        activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
        Dialog warning = ShadowDialog.getLatestDialog();
        Button settings = warning.findViewById(R.id.permission_warning_dialog_button_setting);
        Button retry = warning.findViewById(R.id.permission_warning_dialog_button_ok);
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(View.VISIBLE, retry.getVisibility());

        retry.performClick();
        // Retry requests the same number of permissions again.
        assertEquals(asked.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.permission_warning_dialog_button_setting)).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The settings button opens this app's details page, addressed by a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + app().getPackageName(), intent.getDataString());
    }

    /** The launcher on a registered phone whose user has not agreed yet. */
    private static ActivityController<? extends Activity> launchNotAgreed() throws Exception {
        TestSupport.phoneReady();
        TestSupport.registered("terminal-key");
        // With the agreement unset, launching starts ImsiAgreementActivity, while the stored key
        // and number mean no registration is needed.
        DMBIntegrateActivity.setAgreementUsedIMSI(app(), false);
        return launch();
    }

    /** The agreement the launcher asks for, opened; the launcher is stopped beneath it until it closes. */
    private static ImsiAgreementActivity agreement(ActivityController<? extends Activity> launcher) {
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(ImsiAgreementActivity.class.getName(), next.getComponent().getClassName());
        // Stopping the launcher mirrors a device on which the agreement activity covers it.
        launcher.pause().stop();
        return Robolectric.buildActivity(ImsiAgreementActivity.class, next).setup().get();
    }

    /** The agreement closes and the launcher comes back to the front with its result. */
    private static void backFrom(ImsiAgreementActivity agreement, ActivityController<? extends Activity> launcher) {
        assertTrue(agreement.isFinishing());
        // The launcher receives RESULT_CANCELED whichever button was pressed, then restarts and
        // resumes as it would on returning to the front.
        shadowOf(launcher.get()).receiveResult(agreement.getIntent(), Activity.RESULT_CANCELED, null);
        launcher.restart().resume();
    }

    @Test
    public void agreementIsAskedUntilAgreedThenStoredWithTheVersion() throws Exception {
        ActivityController<? extends Activity> launcher = launchNotAgreed();
        ImsiAgreementActivity agreement = agreement(launcher);
        agreement.findViewById(R.id.btn_agreement).performClick();
        SharedPreferences preferences = app().getSharedPreferences("Preferences", 0);
        assertTrue(preferences.getBoolean("IMSI_USED_AGREEMENT", false));
        // The agreement is stored together with the app's version string.
        assertEquals("1.0.0", preferences.getString("IMSI_AGREEMENT_APP_VERSION", ""));
        // Agreeing starts a fresh launcher as well as finishing the agreement.
        Intent top = shadowOf(agreement).getNextStartedActivity();
        assertEquals(DMBIntegrateActivity.class.getName(), top.getComponent().getClassName());
        backFrom(agreement, launcher);
        // The old launcher stays alive after agreeing, unlike in the disagree case.
        assertFalse(launcher.get().isFinishing());

        DMBIntegrateActivity shown = Robolectric.buildActivity(DMBIntegrateActivity.class, top).setup().get();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.integrate_btn_voice).getVisibility());
        // The new launcher shows the voice button and starts nothing further.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void disagreeingAsksThenQuitEndsTheApp() throws Exception {
        ActivityController<? extends Activity> launcher = launchNotAgreed();
        ImsiAgreementActivity agreement = agreement(launcher);
        agreement.findViewById(R.id.btn_disagreement).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation's positive button quits; idling the looper runs the work it posts.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The agreement is still unset, and the launcher finishes once it gets the result back.
        assertTrue(!DMBIntegrateActivity.isAgreementUsedIMSI(app()));
        backFrom(agreement, launcher);
        assertTrue(launcher.get().isFinishing());
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aVoiceListOpenedBeforeTheAgreementReopensAfterIt() {
        // No agreement is stored in this test, so the launcher will ask for it.
        TestSupport.phoneReady();
        new SessionHelper(app());
        SessionHelper.saveSecondaryKey("terminal-key");
        SessionHelper.saveEncryptedKey(TestSupport.NUMBER);
        Intent notified = new Intent(app(), DVSReceptionActivity.class).putExtra("intent_from_notification", true);
        // It finishes in onCreate, so a device never starts or resumes it.
        DVSReceptionActivity list = Robolectric.buildActivity(DVSReceptionActivity.class, notified).create().get();
        // Only create is run, so the list finishing there is what is checked.
        assertTrue(list.isFinishing());
        Intent toLauncher = shadowOf(list).getNextStartedActivity();
        DMBIntegrateActivity launcher = Robolectric.buildActivity(DMBIntegrateActivity.class, toLauncher).setup().get();

        ImsiAgreementActivity agreement = Robolectric.buildActivity(ImsiAgreementActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        agreement.findViewById(R.id.btn_agreement).performClick();
        // The launcher started by agreeing reopens the list and keeps the notification extra.
        launcher = Robolectric.buildActivity(DMBIntegrateActivity.class, shadowOf(agreement).getNextStartedActivity()).setup().get();
        Intent back = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DVSReceptionActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("intent_from_notification", false));
    }
}
