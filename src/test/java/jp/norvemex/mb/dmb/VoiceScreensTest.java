/*
 * Tests for the voice service's first screens, plus the static helpers that VoiceRulesTest reuses.
 * The helpers store received and sent rows, then open each screen the way the app does: main()
 * starts the launcher and clicks its voice button, and start() checks the target class before
 * building the activity from the very intent that was captured. The tests then check what the main
 * screen, the received and sent lists, the deletion screen, help and info, and the alert screen
 * show, and which intents or results they produce. Screens hand data to each other only through
 * these captured intents and results, so each step depends on the one before it.
 */
package jp.norvemex.mb.dmb;

import static jp.norvemex.mb.dmb.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The voice service's first screens, each opened as the app opens it: from the launcher's voice button on. */
@RunWith(RobolectricTestRunner.class)
public class VoiceScreensTest {

    /**
     * Storage state is not set here; tests that need the card set it themselves.
     */
    @Before
    public void phone() {
        TestSupport.phoneReady();
        TestSupport.registered("terminal-key");
    }

    /**
     * Received message n (sender 090111122n, received 2024/05/0n): as the SMS receiver stores it (state 0),
     * or downloaded (state 1) with its voice in a file or in the row.
     */
    static void received(int n, String path, byte[] voice) {
        // With neither path nor voice, the row is stored as the SMS receiver would store it,
        // through MessageDatabaseHelper, in state 0. Otherwise the row is written raw in state 1.
        // For n=2 the values are id "d2", msn "0901111222", date "2024/05/02T10:00" and server
        // date "20240502100000". Only one-digit n keeps these formats.
        if (path == null && voice == null) {
            new MessageDatabaseHelper(app()).insertReceptionMessage("2024/05/0" + n + "T10:00", "090111122" + n,
                    "2024050" + n + "100000", "d" + n);
            return;
        }
        ContentValues row = new ContentValues();
        row.put("id", "d" + n);
        row.put("msn", "090111122" + n);
        row.put("date", "2024/05/0" + n + "T10:00");
        row.put("server_date", "2024050" + n + "100000");
        row.put("path", path);
        row.put("local_data", voice);
        row.put("state", 1);
        // The row goes straight into reception_table through DmbDatabaseHelper, and the database
        // is closed so later helpers see it.
        SQLiteDatabase db = new DmbDatabaseHelper(app()).getWritableDatabase();
        db.insert("reception_table", null, row);
        db.close();
    }

    /** Sent message n (to 090333344n, 2024/05/0n) with its voice file path. */
    static void sent(int n, int state, int arrival, String path) {
        // The path is set by a second call keyed on the same msn, date and server date. For n=3
        // these are "0903333443", "2024/05/03T08:00" and "20240503080000", the same keys as the
        // updateTransmissionData call in the sent-list test.
        MessageDatabaseHelper db = new MessageDatabaseHelper(app());
        db.addTransmission("090333344" + n, "2024/05/0" + n + "T08:00", "2024050" + n + "080000", state, arrival);
        db.updateTransmissionFilePath("090333344" + n, "2024/05/0" + n + "T08:00", "2024050" + n + "080000", path);
    }

    /**
     * Creates the parent directories and a zero-byte file; the stream is closed right away, so
     * only the file's existence matters.
     */
    static File file(File dir, String name) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
        return f;
    }

    /**
     * Only the component's class name is compared; extras are not checked, and an intent without
     * an explicit component fails here.
     */
    static void opens(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /**
     * Building from the captured intent through setup() means the screen reads exactly the extras
     * the previous screen put in.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        opens(type, intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Returns null when the click started nothing. getNextStartedActivity also takes the intent
     * off the queue, so each start is read once.
     */
    static Intent click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The main screen, opened by the launcher's voice button. */
    static DVSMainActivity main() {
        DMBIntegrateActivity launcher = Robolectric.buildActivity(DMBIntegrateActivity.class).setup().get();
        return start(DVSMainActivity.class, click(launcher, R.id.integrate_btn_voice));
    }

    static DVSReceptionActivity receivedList(DVSMainActivity main) {
        return start(DVSReceptionActivity.class, click(main, R.id.dvs_main_btn_receivelist));
    }

    /**
     * The menu is built through onCreateOptionsMenu first, so findItem returns the screen's own
     * item.
     */
    static Intent menu(DVSCommonActivity screen, int item) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(item));
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Gives the list a fixed 480x2000 size and lays it out, so it has rows before the tests click
     * items.
     */
    static ListView list(Activity screen, int id) {
        ListView list = screen.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    static String text(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter, so the text comes from the adapter's binding
        // rather than from any on-screen child.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static Intent clickRow(Activity screen, ListView list, int position) {
        // Idles the main looper so dialogs or starts posted by the item click happen before the
        // queue is read.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    static String lastDialog() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void mainScreenShowsModeUnreadCountAndOpensEachScreen() {
        // In STP mode without the ignore key, the label is "Service stopped" and send is disabled.
        // The count is 2 because the row with voice data (state 1) is not unread.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("service_mode", "STP").commit();
        received(1, null, null);
        received(2, null, null);
        received(3, null, new byte[] {1});
        DVSMainActivity main = main();

        assertEquals("Service stopped", shown(main, R.id.dvs_main_text_mode_stateful));
        assertFalse(main.findViewById(R.id.dvs_main_btn_sendmessage).isEnabled());
        assertEquals("2", shown(main, R.id.dvs_main_text_unread_counter));
        assertEquals(View.VISIBLE, main.findViewById(R.id.dvs_main_text_unread_counter).getVisibility());

        // The received list is started for a result with request code 0; VoiceRulesTest relies on
        // that result making the main screen recount.
        main.findViewById(R.id.dvs_main_btn_receivelist).performClick();
        ShadowActivity.IntentForResult lists = shadowOf(main).getNextStartedActivityForResult();
        opens(DVSReceptionActivity.class, lists.intent);
        assertEquals(0, lists.requestCode);
        opens(DVSTransmissionActivity.class, click(main, R.id.dvs_main_btn_sendmessage_history_list));
        opens(DVSHelpActivity.class, click(main, R.id.mainView_HelpButton));
        opens(DVSInfoActivity.class, menu(main, R.id.menu_dvs_info));

        // The voice toggle starts unchecked. Checking it turns the speaker off in
        // DMBLifecycleHelper, and the received list's voice button opens already checked, so the
        // two screens share one setting.
        DVSCustomToggleButton voice = main.findViewById(R.id.mainView_VoiceButton);
        assertFalse(voice.isChecked());
        voice.performClick();
        assertTrue(voice.isChecked());
        assertFalse(new DMBLifecycleHelper(app()).isSpeakerOn());
        assertTrue(((DVSCustomToggleButton) receivedList(main).findViewById(R.id.receptionView_VoiceButton)).isChecked());
    }

    @Test
    public void receivedListShowsNewestFirstAndOpensPlayDownloadAndDeletion() throws IOException {
        // The updated_date setting is shown with the "Last updated: " prefix.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("updated_date", "2024/05/02 10:00").commit();
        File voice = file(app().getFilesDir(), "dvs/r2.3gp");
        received(1, null, null);
        received(2, voice.getPath(), null);
        DVSReceptionActivity screen = receivedList(main());

        assertEquals("Last updated: 2024/05/02 10:00", shown(screen, R.id.receptionView_UpdatedDateView));
        ListView rows = list(screen, R.id.receptionListView);
        assertEquals(2, rows.getAdapter().getCount());
        // Row 0 is message 2, so the list is newest first.
        assertEquals("2024/05/02 10:00", text(rows, 0, R.id.dvs_reception_adapter_date));
        assertEquals("0901111222", text(rows, 0, R.id.dvs_reception_adapter_name));

        Intent play = clickRow(screen, rows, 0);
        opens(DVSPlayMessageActivity.class, play);
        assertEquals("d2", play.getStringExtra("download_id"));
        assertEquals("0901111222", play.getStringExtra("msn"));
        assertEquals("2024/05/02T10:00", play.getStringExtra("date"));
        assertEquals(1, play.getIntExtra("reception_state", -1));
        assertEquals(voice.getPath(), play.getStringExtra("file_name"));
        assertEquals("0901111222", play.getStringExtra("display_name"));
        assertFalse(play.getBooleanExtra("is_auto_play", true));

        // Clicking the state-0 row asks whether to download, and it keeps that message as
        // screen.downloadMessage instead of opening playback.
        clickRow(screen, rows, 1);
        TestSupport.waitForDialog("Download the new messages?", 2000);
        assertEquals("d1", screen.downloadMessage.getDownloadId());

        Intent delete = click(screen, R.id.receptionView_DeleteButton);
        opens(DVSDeletionActivity.class, delete);
        // The key is spelled "configration" in the app's extras; 0 marks the received list here
        // and 1 the sent list below.
        assertEquals(0, delete.getIntExtra("configration", -1));
        assertEquals(2, ((ArrayList<?>) delete.getSerializableExtra("list")).size());
    }

    @Test
    public void sentListShowsStatesAndOpensPlayOrTheSdAndNotFoundDialogs() throws IOException {
        // Message 3 is played (state 1, arrival 1) with its voice in the row. Message 2 is state 0
        // with a card file, and message 1 is state 1, arrival 0, with a file that is never
        // created. Newest first, they show as "Played", "Not sent" and "Not played".
        sent(3, 1, 1, null);
        new MessageDatabaseHelper(app()).updateTransmissionData("0903333443", "2024/05/03T08:00", "20240503080000", new byte[] {1});
        sent(2, 0, 0, file(Environment.getExternalStorageDirectory(), "s2.3gp").getPath());
        sent(1, 1, 0, new File(app().getFilesDir(), "dvs/gone.3gp").getPath());
        DVSTransmissionActivity screen = start(DVSTransmissionActivity.class,
                click(main(), R.id.dvs_main_btn_sendmessage_history_list));

        ListView rows = list(screen, R.id.transmissionListView);
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Played", text(rows, 0, R.id.dvs_transmission_adapter_state));
        assertEquals("Not sent", text(rows, 1, R.id.dvs_transmission_adapter_state));
        assertEquals("Not played", text(rows, 2, R.id.dvs_transmission_adapter_state));

        Intent play = clickRow(screen, rows, 0);
        opens(DVSPlayMessageActivity.class, play);
        assertEquals("20240503080000", play.getStringExtra("send_date"));
        assertEquals(1, play.getIntExtra("transmission_state", -1));
        assertEquals(1, play.getIntExtra("arrival_state", -1));

        // With the card unmounted, row 1's card file gives the SD dialog and row 2's missing file
        // gives not-found. Neither starts a screen, so the queue stays empty.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        clickRow(screen, rows, 1);
        assertEquals("No SD card is inserted.", lastDialog());
        clickRow(screen, rows, 2);
        assertEquals("The message was not found.", lastDialog());
        assertNull(shadowOf(screen).getNextStartedActivity());

        Intent delete = click(screen, R.id.transmissionView_DeleteButton);
        opens(DVSDeletionActivity.class, delete);
        assertEquals(1, delete.getIntExtra("configration", -1));
        assertEquals(3, ((ArrayList<?>) delete.getSerializableExtra("list")).size());
    }

    static void select(DVSDeletionActivity screen, int item) {
        // A bare RoboMenuItem with only the id is enough, since the deletion screen acts on the
        // item id.
        screen.onOptionsItemSelected(new RoboMenuItem(item));
    }

    /**
     * Returns the confirmation dialog so callers can tell it apart from a later error dialog. The
     * looper is idled so the deletion's posted work has run.
     */
    static AlertDialog confirmDelete(DVSDeletionActivity screen) {
        screen.findViewById(R.id.deletionView_DeleteButton).performClick();
        AlertDialog ask = TestSupport.waitForDialog("Delete the selected messages?", 2000);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ask;
    }

    /**
     * Opens a fresh helper and closes it, so the count reflects what the screens committed.
     */
    static int rows(String table) {
        SQLiteDatabase db = new DmbDatabaseHelper(app()).getReadableDatabase();
        int n = (int) DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return n;
    }

    @Test
    public void deletionRemovesSelectedRowsAndFilesAndRefreshesTheList() throws IOException {
        // Storage must be mounted for the card file of row 2 to be deleted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File card = file(Environment.getExternalStorageDirectory(), "voice/r2.3gp");
        received(1, null, null);
        received(2, card.getPath(), null);
        received(3, null, new byte[] {1});
        DVSReceptionActivity list = receivedList(main());
        DVSDeletionActivity screen = start(DVSDeletionActivity.class, click(list, R.id.receptionView_DeleteButton));
        ListView rows = list(screen, R.id.deleteListView);
        // Nothing is checked when the screen opens, so delete starts disabled; select-all enables
        // it.
        assertFalse(screen.findViewById(R.id.deletionView_DeleteButton).isEnabled());

        select(screen, R.id.menu_dvs_all_select);
        assertTrue(screen.findViewById(R.id.deletionView_DeleteButton).isEnabled());
        // Item 2 is the state-0 message 1, which select-all skips. That is why exactly one row
        // remains afterwards, and 2 are recorded in deleted_reception_table.
        assertFalse(((DownloadMessage) rows.getAdapter().getItem(2)).isChecked());
        confirmDelete(screen);

        assertFalse(card.exists());
        assertEquals(1, rows("reception_table"));
        assertEquals(2, rows("deleted_reception_table"));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Passing RESULT_OK back to the received list must reload it down to the one remaining
        // row.
        shadowOf(list).receiveResult(new Intent(list, DVSDeletionActivity.class), Activity.RESULT_OK, null);
        assertEquals(1, list(list, R.id.receptionListView).getAdapter().getCount());
    }

    static String page(DVSMainActivity main) {
        // Reads the HTML the info screen handed to its WebView with a base URL.
        DVSInfoActivity info = start(DVSInfoActivity.class, menu(main, R.id.menu_dvs_info));
        return shadowOf((WebView) info.findViewById(R.id.dvs_info_webview)).getLastLoadDataWithBaseURL().data;
    }

    static String help(DVSMainActivity main) {
        // Reads the data given to the help screen's helpView through loadData.
        return shadowOf(start(DVSHelpActivity.class, click(main, R.id.mainView_HelpButton)).helpView).getLastLoadData().data;
    }

    @Test
    public void helpAndInformationFollowTheLocale() {
        DVSMainActivity main = main();
        assertTrue(help(main).contains("Voice Service Help"));
        assertTrue(page(main).contains("About") && page(main).contains("version 1.0.0"));
        // Each call starts a new screen, so it picks up the changed default locale. The finally
        // block resets the locale to US, not to the previous value, because the other tests expect
        // English strings.
        Locale.setDefault(Locale.JAPAN);
        try {
            assertTrue(help(main).contains("ヘルプ"));
            assertTrue(!page(main).contains("About") && page(main).contains("1.0.0"));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    /**
     * Asserts the request code. For code 4, the params read from the intent get a timeout of 100
     * before the alert screen is built, so the timed test ends quickly.
     */
    static AlertActivity alert(DVSCommonActivity screen, int requestCode) {
        ShadowActivity.IntentForResult shown = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, shown.requestCode);
        if (requestCode == 4) {
            ((AlertParams) shown.intent.getSerializableExtra("build_parameter")).timeout = 100;
        }
        return start(AlertActivity.class, shown.intent);
    }

    @Test
    public void alertScreenShowsTitleMessageButtonsAndReportsTheChoice() {
        DVSMainActivity main = main();
        // Type 1 code 303 gives the list-update text on an alert titled "Error" with cancel shown;
        // OK finishes it with RESULT_OK.
        main.showServerCommunicationErrorAlertActivity(1, 303, 200, "", 6);
        AlertActivity alert = alert(main, 6);
        assertEquals("Error", alert.getTitle().toString());
        assertEquals("Updating the list failed. (code 303)", shown(alert, R.id.alert_activity_text));
        assertEquals(View.VISIBLE, alert.findViewById(R.id.alert_activity_button_cancel).getVisibility());
        alert.findViewById(R.id.alert_activity_button_ok).performClick();
        assertTrue(alert.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(alert).getResultCode());

        // Each confirm needs its own show call, because alert() takes the next queued start;
        // cancel and back both give RESULT_CANCELED.
        main.showConfirmAlertActivity(3, "Send?");
        alert = alert(main, 3);
        alert.findViewById(R.id.alert_activity_button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alert).getResultCode());
        main.showConfirmAlertActivity(3, "Send?");
        alert = alert(main, 3);
        alert.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alert).getResultCode());

        // A report hides cancel, labels OK "Close" and treats back as RESULT_OK.
        main.showReportAlertActivity(4, "Report", "Sent.", 1);
        AlertActivity report = alert(main, 4);
        assertEquals("Report", report.getTitle().toString());
        assertEquals(View.GONE, report.findViewById(R.id.alert_activity_button_cancel).getVisibility());
        assertEquals("Close", shown(report, R.id.alert_activity_button_ok));
        report.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());

        // With the timeout shortened to 100, the report must finish itself within the 3000 ms
        // wait.
        main.showReportAlertActivity(4, "Report", "Sent.", 1);
        AlertActivity timed = alert(main, 4);
        TestSupport.waitFor(timed::isFinishing, 3000);
    }
}
