/*
 * Runs the three voice screens under Robolectric, recorder, send confirmation and message player,
 * and holds the helpers the rules test reuses. Each test begins with a ready, registered phone, a
 * server address, a contacts provider and the app's sounds registered with the MediaPlayer shadow.
 * A take is made by starting the recorder, writing bytes to the temporary take file and stopping
 * it. That saves a transmission row and opens the confirmation screen, whose intent carries the
 * row's keys. Dialogs are answered through their message resource, and the main looper is idled so
 * the posted work, timers and sound endings run.
 */
package jp.norvemex.mb.dmb;

import static jp.norvemex.mb.dmb.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The voice jobs: record a take, confirm and send it, play a message. */
@RunWith(RobolectricTestRunner.class)
public class RecordPlayTest {
    /**
     * The number every test records to and looks up rows by.
     */
    static final String MSN = "09011112222";

    @Before
    public void phone() {
        TestSupport.phoneReady();
        TestSupport.registered("k");
        // The main server address is set to the local host.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("dvs_main_server_ipaddress_test_key", "127.0.0.1").commit();
        Robolectric.setupContentProvider(BoardScreensTest.Contacts.class, ContactsContract.AUTHORITY);
        // The MediaPlayer shadow prepares only sources registered with a duration. The completion
        // sound at 1000 ms and the guide at 3000 ms set how long tests must idle before their
        // completion runs.
        sound("android.resource://" + app().getPackageName() + "/" + R.raw.notify_record_complete, 1000);
        sound("android.resource://" + app().getPackageName() + "/" + R.raw.voice_guide, 3000);
    }

    static void sound(String source, int millis) {
        // The second MediaInfo argument is a preparation delay of 0, so prepare finishes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    static void idle(long millis) {
        // Advances the main looper's clock and runs what falls due. With 0 it runs only work
        // already due, such as a dialog's click result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static File take() {
        // The temporary file the recorder saves from and the player fills when a voice is held as
        // row data.
        return new File(app().getFilesDir(), app().getString(R.string.dvs_temporary_voice_file_name));
    }

    static void writeTake() throws Exception {
        try (FileOutputStream out = new FileOutputStream(take())) {
            // Four bytes are put where the screen looks for the recorded take. A stop without this
            // write leaves no take and the save fails.
            out.write(new byte[] {1, 2, 3, 4});
        }
    }

    static DVSRecordMessageActivity recorder() {
        Intent intent = new Intent(app(), DVSRecordMessageActivity.class).putExtra("extra_msn", MSN)
                .putExtra("extra_session_id", "s1").putExtra("extra_domain_id", "d1");
        return Robolectric.buildActivity(DVSRecordMessageActivity.class, intent).setup().get();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static void answer(int message, int button) {
        // Waits up to 1 s for the dialog showing that message, clicks the chosen button, then
        // idles so the answer's effects have run before the caller checks them.
        TestSupport.waitForDialog(app().getString(message), 1000).getButton(button).performClick();
        idle(0);
    }

    /** A take recorded and saved: the intent of the confirmation screen. */
    static Intent recorded() throws Exception {
        DVSRecordMessageActivity screen = recorder();
        click(screen, R.id.dvs_record_message_button);
        writeTake();
        click(screen, R.id.dvs_record_message_button);
        // The stop saves the take and starts the confirmation screen; its intent carries the row's
        // msn, date and send date.
        return shadowOf(screen).getNextStartedActivity();
    }

    static MessageRecord row(Intent intent) {
        // Looks the row up by the intent's date and send date. After a send re-dates the row,
        // these old keys find nothing.
        return new MessageDatabaseHelper(app()).getTransmission(MSN, intent.getStringExtra("extra_date"),
                intent.getStringExtra("extra_send_date"));
    }

    static DVSConfirmTransmissionActivity confirmation(Intent intent) {
        return Robolectric.buildActivity(DVSConfirmTransmissionActivity.class, intent).setup().get();
    }

    static void sql(String statement, Object... args) {
        // Opens the database through the helper, runs one statement and closes it. Tests use it
        // for triggers that make later writes fail and for rows the helper has no method for.
        SQLiteDatabase db = new MessageDatabaseHelper(app()).getDatabase();
        db.execSQL(statement, args);
        db.close();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void record() throws Exception {
        DVSRecordMessageActivity screen = recorder();
        assertEquals("To: Hanako Sato", text(screen, R.id.dvs_record_message_text_address));
        // start: the tick counts down and moves the bar
        click(screen, R.id.dvs_record_message_button);
        // A little over one second lets exactly one tick fire: the countdown reads 29 s and the
        // bar 10.
        idle(1050);
        assertEquals("29 s", text(screen, R.id.dvs_record_message_time_text));
        assertEquals(10, ((ProgressBar) screen.findViewById(R.id.dvs_record_message_progressBar)).getProgress());
        // stop: saved, the confirmation screen opens
        writeTake();
        click(screen, R.id.dvs_record_message_button);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DVSConfirmTransmissionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MSN, next.getStringExtra("extra_msn"));
        assertEquals("s1", next.getStringExtra("extra_session_id"));
        assertEquals("d1", next.getStringExtra("extra_domain_id"));
        assertTrue(new File(row(next).filePath).exists());
        // Saving moves the take away, so the temporary file no longer exists afterwards.
        assertFalse(take().exists());
        assertTrue(screen.isFinishing());

        // the limit: saved by itself once the completion sound has played
        screen = recorder();
        click(screen, R.id.dvs_record_message_button);
        writeTake();
        // 800 is MediaRecorder's max-duration-reached code. No screen opens at once: the save
        // waits until the 1000 ms completion sound has played, which the 1100 ms idle covers.
        screen.onInfo(null, 800, 0);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        idle(1100);
        assertEquals(MSN, shadowOf(screen).getNextStartedActivity().getStringExtra("extra_msn"));
        assertTrue(screen.isFinishing());

        // a failed save: its dialog, then a new recorder takes the next take
        screen = recorder();
        click(screen, R.id.dvs_record_message_button);
        // Stopping right after starting, with nothing written, leaves no take, so the save fails.
        // The earlier save already moved the last take away.
        click(screen, R.id.dvs_record_message_button);
        answer(R.string.dvs_dialog_error_failure_save, AlertDialog.BUTTON_POSITIVE);
        assertFalse(screen.isFinishing());
        click(screen, R.id.dvs_record_message_button);
        assertTrue(screen.recording);
        click(screen, R.id.dvs_record_message_button);

        // the voice toggle, back to the number entry, home asks first
        boolean voice = screen.lifecycleHelper.isSpeakerOn();
        click(screen, R.id.dvs_record_message_VoiceGuideButton);
        assertEquals(!voice, screen.lifecycleHelper.isSpeakerOn());
        // Back goes to the number entry, passing the contact's name and number in the form
        // Name<number>.
        screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DVSInputAddressActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Hanako Sato<" + MSN + ">", next.getStringExtra("input_address"));
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // Home asks first. Only the positive answer leads to the main screen.
        answer(R.string.dvs_dialog_confirm_editing_data, AlertDialog.BUTTON_POSITIVE);
        assertEquals(DVSMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirm() throws Exception {
        Intent intent = recorded();
        MessageRecord row = row(intent);
        DVSConfirmTransmissionActivity screen = confirmation(intent);
        assertTrue(text(screen, R.id.dvs_confirm_transmission_text).contains("Hanako Sato"));
        // plays the take from its file; the same button stops
        sound(row.filePath, 2000);
        View check = screen.findViewById(R.id.dvs_confirm_transmission_mcheck_m_button);
        check.performClick();
        assertTrue(screen.audioPlayer.isPlaying());
        check.performClick();
        assertFalse(screen.audioPlayer.isPlaying());
        // the speaker and voice toggles
        boolean voice = screen.lifecycleHelper.isSpeakerOn();
        click(screen, R.id.dvs_confirm_transmission_SpeakerButton);
        assertTrue(screen.audioPlayer.isReceiverMode());
        click(screen, R.id.dvs_confirm_transmission_VoiceGuideButton);
        assertEquals(!voice, screen.lifecycleHelper.isSpeakerOn());
        // send asks, renames the file, re-dates the row and starts the upload
        click(screen, R.id.dvs_confirm_transmission_send_m_button);
        answer(R.string.dvs_dialog_confirm_send_message, AlertDialog.BUTTON_POSITIVE);
        MessageDatabaseHelper database = new MessageDatabaseHelper(app());
        MessageRecord sent = database.getSentMessages().get(0);
        assertTrue(sent.filePath.endsWith("/s" + MSN + sent.sendDate + ".3gp"));
        assertTrue(new File(sent.filePath).exists());
        // Once the send is confirmed a request handler exists, with request type 4.
        assertEquals(4, screen.handler.owner.requestType);

        // a take held as the row's data plays through the temporary file, to its end
        intent = recorded();
        row = row(intent);
        // With the voice held as row data, playing writes those bytes, {9, 8, 7}, to the temporary
        // take file and plays that file. The 600 ms idle outlasts its 500 ms, so playback has
        // ended.
        database.updateTransmissionData(MSN, row.date, row.sendDate, new byte[] {9, 8, 7});
        screen = confirmation(intent);
        sound(take().getPath(), 500);
        click(screen, R.id.dvs_confirm_transmission_mcheck_m_button);
        assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(take().toPath()));
        assertTrue(screen.audioPlayer.isPlaying());
        idle(600);
        assertFalse(screen.audioPlayer.isPlaying());
        // re-record asks, deletes the take and its file, reopens the recorder
        database.updateTransmissionData(MSN, row.date, row.sendDate, null);
        click(screen, R.id.dvs_confirm_transmission_rerec_m_button);
        answer(R.string.dvs_dialog_confirm_rerec_message, AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(row.filePath).exists());
        assertEquals(null, row(intent).filePath);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DVSRecordMessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s1", next.getStringExtra("extra_session_id"));
        assertTrue(screen.isFinishing());
    }

    /** Opens the list screen and taps its first row: the intent of the play screen. */
    static Intent fromList(Class<? extends Activity> list) {
        Activity screen = Robolectric.buildActivity(list).setup().get();
        // The list view's id depends on which list screen was built; the intent comes from tapping
        // its first row.
        ListView rows = screen.findViewById(list == DVSReceptionActivity.class ? R.id.receptionListView : R.id.transmissionListView);
        shadowOf(rows).performItemClick(0);
        return shadowOf(screen).getNextStartedActivity();
    }

    static DVSPlayMessageActivity player(Intent intent) {
        return Robolectric.buildActivity(DVSPlayMessageActivity.class, intent).setup().get();
    }

    static void seek(DVSPlayMessageActivity screen, int position) {
        screen.seekBar.setProgress(position);
        // Calls the change listener with fromUser true, as a drag would, then runs the work that
        // posts.
        screen.onProgressChanged(screen.seekBar, position, true);
        idle(0);
    }

    @Test
    public void play() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(app().getFilesDir(), "r" + MSN + "20240501100000.3gp");
        Files.write(file.toPath(), new byte[] {5, 6});
        sound(file.getPath(), 10000);
        // The reception row is inserted directly, pointing at a 10000 ms file in app storage.
        sql("insert into reception_table (id, msn, date, server_date, path, state) values (?, ?, ?, ?, ?, ?)",
                "r1", MSN, "2024/05/01T10:00", "20240501100000", file.getPath(), 1);
        MessageDatabaseHelper database = new MessageDatabaseHelper(app());

        // a received message from its file: play, pause, resume, seek while playing and paused
        DVSPlayMessageActivity screen = player(fromList(DVSReceptionActivity.class));
        assertEquals("Hanako Sato", text(screen, R.id.play_message_NameText));
        View play = screen.findViewById(R.id.dvs_play_message_play_button);
        play.performClick();
        idle(1000);
        assertTrue(screen.playbackController.isPlaying());
        // While playing, the bar follows the position in milliseconds: 1000 ms of idle gives about
        // 1000.
        assertEquals(1000, screen.seekBar.getProgress(), 100);
        play.performClick();
        assertFalse(screen.playbackController.isPlaying());
        play.performClick();
        assertTrue(screen.playbackController.isPlaying());
        seek(screen, 5000);
        assertTrue(screen.playbackController.isPlaying());
        assertEquals(5000, screen.playbackController.getCurrentPosition(), 100);
        play.performClick();
        // A seek while paused stays paused and moves the start. The next play resumes at 2000 ms.
        seek(screen, 2000);
        assertFalse(screen.playbackController.isPlaying());
        play.performClick();
        idle(0);
        assertEquals(2000, screen.playbackController.getCurrentPosition(), 100);
        click(screen, R.id.dvs_play_message_SpeakerButton);
        assertTrue(screen.playbackController.isReceiverMode());

        // save to storage: copied under dvs/recieve, the row follows, the screen reopens on the copy
        click(screen, R.id.dvs_dvs_play_message_sd_card_button);
        // The file is moved, not copied: the original is gone, and the row now points at the copy
        // under dvs/recieve. Answering the report dialog reopens the player on the copy, passed as
        // file_name.
        File saved = new File(Environment.getExternalStorageDirectory(), "dvs/recieve/" + file.getName());
        assertTrue(saved.exists());
        assertFalse(file.exists());
        assertEquals(saved.getPath(), database.getReception("r1", MSN, "2024/05/01T10:00").filePath);
        answer(R.string.dvs_dialog_report_save_sd_message, AlertDialog.BUTTON_POSITIVE);
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(saved.getPath(), again.getStringExtra("file_name"));

        // delete asks, removes file and row, returns to the list
        screen = player(again);
        click(screen, R.id.dvs_dvs_play_message_DeleteButton);
        // The positive answer removes both the file and the row, then returns to the reception
        // list.
        answer(R.string.dvs_dialog_confirm_delete_message, AlertDialog.BUTTON_POSITIVE);
        assertFalse(saved.exists());
        assertEquals(null, database.getReception("r1", MSN, "2024/05/01T10:00"));
        assertEquals(DVSReceptionActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // a sent message held as the row's data: state plate, arrival text, plays, resend
        database.addTransmission(MSN, "2024/05/02T11:00", "20240502110000", 1, 1);
        database.updateTransmissionData(MSN, "2024/05/02T11:00", "20240502110000", new byte[] {3, 3});
        // A sent row holding its voice as data plays through the temporary take file, so that file
        // is the source registered here.
        sound(take().getPath(), 10000);
        screen = player(fromList(DVSTransmissionActivity.class));
        assertEquals(app().getString(R.string.dvs_talk_state_plate_sent),
                screen.findViewById(R.id.play_message_StatePlate).getContentDescription());
        assertEquals(app().getString(R.string.dvs_play_message_played), text(screen, R.id.dvs_play_message_text));
        click(screen, R.id.dvs_play_message_play_button);
        assertTrue(screen.playbackController.isPlaying());
        assertArrayEquals(new byte[] {3, 3}, Files.readAllBytes(take().toPath()));
        // saved to storage under dvs/send: the row points at the copy and keeps no data
        click(screen, R.id.dvs_dvs_play_message_sd_card_button);
        MessageRecord row = database.getTransmission(MSN, "2024/05/02T11:00", "20240502110000");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "dvs/send/s" + MSN + "20240502110000.3gp").getPath(), row.filePath);
        assertArrayEquals(new byte[] {3, 3}, Files.readAllBytes(new File(row.filePath).toPath()));
        // After saving to storage the row points at the copy under dvs/send, named from its send
        // date, and its data is cleared.
        assertEquals(null, row.voiceData);
        click(screen, R.id.dvs_play_message_resend_m_button);
        answer(R.string.dvs_dialog_confirm_resend_message, AlertDialog.BUTTON_POSITIVE);
        // Resending a message already sent adds a second row rather than re-dating this one. A
        // failed message's row is re-dated instead, as the rules test checks.
        assertEquals(2, database.getSentMessages().size());
        DVSPlayMessageActivity sending = screen;
        // The resend goes on to start another screen. The test waits up to 10 s for it and only
        // peeks, so the intent stays queued.
        TestSupport.waitFor(() -> shadowOf(sending).peekNextStartedActivity() != null, 10000);
    }
}
