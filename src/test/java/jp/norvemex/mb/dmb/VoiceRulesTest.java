/*
 * Tests for the rules under the voice screens, run under Robolectric with a registered phone and
 * mounted storage before each test. Each test reaches its screen the way the app does, starting
 * from the launcher's voice button and using the helpers in VoiceScreensTest. The tests check the
 * mode label, the unread counter and the send button against the settings and the reception table.
 * They check which rows select-all and release-all touch, and that deletion removes files and
 * rows, or stops at an unmounted card or a file that cannot be deleted. They also check the
 * message the main screen picks for each server error type, code and HTTP status.
 */
package jp.norvemex.mb.dmb;

import static jp.norvemex.mb.dmb.TestSupport.app;
import static jp.norvemex.mb.dmb.VoiceScreensTest.click;
import static jp.norvemex.mb.dmb.VoiceScreensTest.confirmDelete;
import static jp.norvemex.mb.dmb.VoiceScreensTest.file;
import static jp.norvemex.mb.dmb.VoiceScreensTest.main;
import static jp.norvemex.mb.dmb.VoiceScreensTest.opens;
import static jp.norvemex.mb.dmb.VoiceScreensTest.received;
import static jp.norvemex.mb.dmb.VoiceScreensTest.receivedList;
import static jp.norvemex.mb.dmb.VoiceScreensTest.rows;
import static jp.norvemex.mb.dmb.VoiceScreensTest.select;
import static jp.norvemex.mb.dmb.VoiceScreensTest.shown;
import static jp.norvemex.mb.dmb.VoiceScreensTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules the first voice screens rest on: mode and unread count, selection and deletion errors, the error-code table. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRulesTest {

    @Before
    public void phone() {
        TestSupport.phoneReady();
        TestSupport.registered("terminal-key");
        // Storage starts mounted here, unlike in VoiceScreensTest; the deletion tests depend on
        // it, and the failing case unmounts it on purpose.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Dispatches each action at (1,1) in the order given, then idles the main looper so any click
     * the view posts runs before the caller checks for a started activity.
     */
    static void touch(View button, int... actions) {
        for (int action : actions) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aButtonClicksAfterATouchThatAScrollCancelled() {
        DVSMainActivity main = main();
        touch(main.findViewById(R.id.dvs_main_btn_sendmessage_history_list), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL);
        touch(main.findViewById(R.id.mainView_HelpButton), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        opens(DVSHelpActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /**
     * Goes launcher → main → received list → delete button, so the deletion screen gets the same
     * intent extras the received list builds.
     */
    static DVSDeletionActivity receivedDeletion() {
        return start(DVSDeletionActivity.class, click(receivedList(main()), R.id.receptionView_DeleteButton));
    }

    @Test
    public void modeAndUnreadCountFollowTheSettingsAndTheTable() {
        // 120 unread rows are inserted, but the counter is expected to read "99", so the shown
        // count stops at 99.
        for (int i = 0; i < 120; i++) {
            new MessageDatabaseHelper(app()).insertReceptionMessage("2024/05/01T10:00", "0901111222", "20240501100000", "m" + i);
        }
        // With the ignore key set, STP mode still leaves the send button enabled; without it, the
        // screens test expects STP to disable it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("service_mode", "STP")
                .putBoolean("server_mode_ignore_key", true).commit();
        DVSMainActivity main = main();
        assertTrue(main.findViewById(R.id.dvs_main_btn_sendmessage).isEnabled());
        opens(DVSInputAddressActivity.class, click(main, R.id.dvs_main_btn_sendmessage));
        assertEquals("99", shown(main, R.id.dvs_main_text_unread_counter));

        // An unknown service_mode together with debug valid "1" and debug mode "TRI" is expected
        // to show "Trial mode".
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("service_mode", "x")
                .putString("service_mode_debug_valid", "1").putString("service_mode_debug", "TRI").commit();
        // After the database is dropped, a result from the received list, even RESULT_CANCELED,
        // must make the main screen recount; with zero unread, both counter views are INVISIBLE.
        app().deleteDatabase("dmb_database.db");
        main.findViewById(R.id.dvs_main_btn_receivelist).performClick();
        shadowOf(main).receiveResult(new Intent(main, DVSReceptionActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals("Trial mode", shown(main, R.id.dvs_main_text_mode_stateful));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.dvs_main_text_unread_counter).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.dvs_main_btn_unread_counter).getVisibility());
    }

    @Test
    public void selectionLeavesUnplayedRowsAndEmptyListsDisableDeletion() {
        // The first row is a state-0 row that is not downloaded; the second is a downloaded row
        // with its voice in the row.
        received(1, null, null);
        received(2, null, new byte[] {1});
        DVSDeletionActivity screen = receivedDeletion();
        ListView rows = VoiceScreensTest.list(screen, R.id.deleteListView);
        // Select-all checks only item 0, leaving item 1 as it was. A direct click on item 1 then
        // checks it, and release-all clears only item 0, so the delete button stays disabled even
        // though item 1 is still checked.
        select(screen, R.id.menu_dvs_all_select);
        assertTrue(((DownloadMessage) rows.getAdapter().getItem(0)).isChecked());
        assertFalse(((DownloadMessage) rows.getAdapter().getItem(1)).isChecked());
        // The view is null, so the click listener must work from the position alone.
        rows.performItemClick(null, 1, 1);
        select(screen, R.id.menu_dvs_all_release);
        assertFalse(((DownloadMessage) rows.getAdapter().getItem(0)).isChecked());
        assertTrue(((DownloadMessage) rows.getAdapter().getItem(1)).isChecked());
        assertFalse(screen.findViewById(R.id.deletionView_DeleteButton).isEnabled());

        // With no rows at all, the delete buttons on both the received and the sent list start
        // disabled.
        app().deleteDatabase("dmb_database.db");
        DVSMainActivity main = main();
        assertFalse(receivedList(main).findViewById(R.id.receptionView_DeleteButton).isEnabled());
        Activity sent = start(DVSTransmissionActivity.class, click(main, R.id.dvs_main_btn_sendmessage_history_list));
        assertFalse(sent.findViewById(R.id.transmissionView_DeleteButton).isEnabled());
    }

    @Test
    public void sentRowsAreDeletedWithTheirFiles() throws IOException {
        // Row 1 has a real card file and row 2 has a null path; deleting both must remove the file
        // and empty transmission_table.
        File card = file(Environment.getExternalStorageDirectory(), "voice/s1.3gp");
        VoiceScreensTest.sent(1, 1, 0, card.getPath());
        VoiceScreensTest.sent(2, 0, 0, null);
        DVSTransmissionActivity list = start(DVSTransmissionActivity.class,
                click(main(), R.id.dvs_main_btn_sendmessage_history_list));
        DVSDeletionActivity screen = start(DVSDeletionActivity.class, click(list, R.id.transmissionView_DeleteButton));
        select(screen, R.id.menu_dvs_all_select);
        confirmDelete(screen);
        assertFalse(card.exists());
        assertEquals(0, rows("transmission_table"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** Deleting the one row with its voice at path fails: the error shown, whose OK ends the screen. */
    static String failedDeletion(File path) {
        received(1, path.getPath(), null);
        DVSDeletionActivity screen = receivedDeletion();
        select(screen, R.id.menu_dvs_all_select);
        AlertDialog ask = confirmDelete(screen);
        // While the error is showing, the row is still stored and the result is still
        // RESULT_CANCELED; RESULT_OK is only set when the error's OK is pressed.
        assertEquals(1, rows("reception_table"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        AlertDialog error = TestSupport.waitForDialog("", 2000);
        // The error must be a new dialog, not the confirmation that confirmDelete returned.
        assertNotEquals(ask, error);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // String.valueOf turns a missing message into "null", which fails the caller's comparison.
        return String.valueOf(shadowOf(error).getMessage());
    }

    @Test
    public void deletionStopsAtAMissingCardOrAFileThatWontGo() throws IOException {
        File card = file(Environment.getExternalStorageDirectory(), "voice/r1.3gp");
        // With the card unmounted, the deletion stops before touching the file, so the card file
        // is still there afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("No SD card is inserted.", failedDeletion(card));
        assertTrue(card.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the database lets failedDeletion insert row "d1" again without clashing with
        // the row from the first call.
        app().deleteDatabase("dmb_database.db");
        // busy.3gp is made a directory with a file inside, and its path is stored as the voice;
        // File.delete returns false on a non-empty directory, so the deletion fails.
        File busy = file(app().getFilesDir(), "dvs/busy.3gp/inside");
        assertEquals("Deleting failed.", failedDeletion(busy.getParentFile()));
    }

    /** The message of the error alert the code brings up on a running screen, or null for none. */
    static String alertFor(DVSMainActivity screen, int type, int code, int status, String text) {
        // Request code 9 is passed through; getNextStartedActivity returns null when no alert
        // screen was started, which is how "no alert" is read.
        screen.showServerCommunicationErrorAlertActivity(type, code, status, text, 9);
        Intent shown = shadowOf(screen).getNextStartedActivity();
        return shown == null ? null : ((AlertParams) shown.getSerializableExtra("build_parameter")).message;
    }

    @Test
    public void errorCodesGetTheirMessages() {
        DVSMainActivity main = main();
        // Type 5 with code -5, and type 1 with code 0 and status 200, show nothing; type 5 with -6
        // does show a message.
        assertNull(alertFor(main, 5, -5, 200, ""));
        assertEquals("Updating failed.", alertFor(main, 5, -6, 200, ""));
        assertNull(alertFor(main, 1, 0, 200, ""));
        // The same code 303 gives different messages by type: type 2 gives the download text and
        // type 3 the busy text.
        assertEquals("Download failed. (code 303)", alertFor(main, 2, 303, 200, ""));
        assertEquals("The server is busy. Please try again later. (code 303)", alertFor(main, 3, 303, 200, ""));
        assertEquals("A server error occurred. (code 201)", alertFor(main, 1, 201, 200, ""));
        assertEquals("An error occurred.", alertFor(main, 2, 999, 200, ""));
        // Code -3 with status 404 picks the out-of-area message. Code 0 with status 404 instead
        // uses the passed text, giving "Not Found (HTTP 404)".
        assertEquals("The service is not available outside the service area.", alertFor(main, 1, -3, 404, ""));
        assertEquals("Not Found (HTTP 404)", alertFor(main, 1, 0, 404, "Not Found"));
        assertEquals("Communication with the server failed.", alertFor(main, 1, -1, 0, ""));

        // The 304 alert must also replace the secondary key, so the key read before it no longer
        // matches.
        String key = SessionHelper.getSecondaryKey();
        assertEquals("This phone cannot use the service. (code 304)", alertFor(main, 1, 304, 200, ""));
        assertNotEquals(key, SessionHelper.getSecondaryKey());
    }
}
