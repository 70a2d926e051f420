/*
 * Checks the failure and retry paths of the voice screens, reusing RecordPlayTest's setup and
 * helpers. Failures are forced by SQLite triggers that abort an insert or update, by paths that
 * cannot be written, renamed or deleted, and by a MediaRecorder shadow whose first prepare throws.
 * Each case answers the error dialog once with the button that gives up, and checks that nothing
 * moved. It then removes the cause and answers retry, checking that the work completes.
 */
package jp.norvemex.mb.dmb;

import static jp.norvemex.mb.dmb.RecordPlayTest.*;
import static jp.norvemex.mb.dmb.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The rules the voice jobs rest on: save results and their dialogs, rename and re-date keys, seeking. */
@RunWith(RobolectricTestRunner.class)
public class RecordPlayRulesTest {
    /**
     * A helper of its own for each test instance, used to read and write rows directly.
     */
    final MessageDatabaseHelper database = new MessageDatabaseHelper(app());

    @Before
    public void phone() {
        // Reuses RecordPlayTest's setup: phone ready, registered, a server address set, contacts
        // provider and the completion and guide sounds registered.
        new RecordPlayTest().phone();
    }

    /**
     * Sending takes two steps: the send button, then the positive answer to the confirm dialog.
     */
    static void send(DVSConfirmTransmissionActivity screen) {
        click(screen, R.id.dvs_confirm_transmission_send_m_button);
        answer(R.string.dvs_dialog_confirm_send_message, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void failedSavesShowTheirDialogAndLeaveANewRecorder() throws Exception {
        // the row can't be written: the update dialog
        sql("create trigger full before insert on transmission_table begin select raise(abort, 'full'); end");
        DVSRecordMessageActivity screen = recorder();
        click(screen, R.id.dvs_record_message_button);
        writeTake();
        click(screen, R.id.dvs_record_message_button);
        // The negative answer closes the dialog but keeps the recorder open for another take.
        answer(R.string.dvs_dialog_error_failure_update, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        // the limit reached with no take kept: the save dialog after the completion sound
        click(screen, R.id.dvs_record_message_button);
        // 800 is MediaRecorder's max-duration-reached info code. After it the screen plays the
        // completion sound, registered as 1000 ms, so idling 1100 ms lets it end and the save run.
        // That save fails, and its dialog must be answered before a new recording starts.
        screen.onInfo(null, 800, 0);
        idle(1100);
        answer(R.string.dvs_dialog_error_failure_save, AlertDialog.BUTTON_POSITIVE);
        click(screen, R.id.dvs_record_message_button);
        // recording turns true only once the new recorder has started.
        assertTrue(screen.recording);
    }

    /** A microphone that another app holds once. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        static boolean busy;
        /**
         * The shadow of the recorder last prepared. The test reaches the screen's info listener
         * through it.
         */
        static ShadowMediaRecorder last;

        @Implementation
        @Override
        protected void prepare() {
            // Recorded before any throw, so even the failed recorder is kept here; the next
            // successful prepare replaces it.
            last = this;
            if (busy) {
                busy = false;
                throw new IllegalStateException("busy");
            }
            super.prepare();
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aTakeAfterAFailedStartStillEndsAndSavesAtTheLimit() throws Exception {
        DVSRecordMessageActivity screen = recorder();
        BusyMicrophone.busy = true;
        click(screen, R.id.dvs_record_message_button);
        // The failed prepare shows the not-recorded dialog and leaves recording false, so the next
        // click starts afresh.
        answer(R.string.dvs_dialog_error_not_record, AlertDialog.BUTTON_POSITIVE);
        assertFalse(screen.recording);
        click(screen, R.id.dvs_record_message_button);
        writeTake();
        // Fires max-duration-reached on the listener of the recorder that actually started. The
        // idle that follows outlasts the 1000 ms completion sound, after which the confirmation
        // screen opens with the number.
        BusyMicrophone.last.getInfoListener().onInfo(null, 800, 0);
        idle(1100);
        assertEquals(MSN, shadowOf(screen).getNextStartedActivity().getStringExtra("extra_msn"));
    }

    @Test
    public void savingToStorageKeepsTheStoredVoiceWhenTheTemporaryFileCanNotBeWritten() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The temporary take file is a symbolic link to /dev/full, where every write fails with no
        // space left. Copying a voice held as row data through this file therefore fails.
        Files.createSymbolicLink(take().toPath(), Paths.get("/dev/full"));
        VoiceScreensTest.received(1, null, new byte[] {1, 2});
        DVSPlayMessageActivity screen = player(fromList(DVSReceptionActivity.class));
        click(screen, R.id.dvs_dvs_play_message_sd_card_button);
        // After giving up, the reception row must still hold its bytes {1, 2} and no file path.
        // The failed save changes nothing in the row.
        answer(R.string.dvs_dialog_error_failure_save, AlertDialog.BUTTON_NEGATIVE);
        ReceptionRecord received = database.getReception("d1", "0901111221", "2024/05/01T10:00");
        assertArrayEquals(new byte[] {1, 2}, received.voiceData);
        assertNull(received.filePath);

        // The same rule for a sent message, whose voice {3} is held as row data.
        database.addTransmission(MSN, "2024/05/02T11:00", "20240502110000", 1, 1);
        database.updateTransmissionData(MSN, "2024/05/02T11:00", "20240502110000", new byte[] {3});
        screen = player(fromList(DVSTransmissionActivity.class));
        click(screen, R.id.dvs_dvs_play_message_sd_card_button);
        answer(R.string.dvs_dialog_error_failure_save, AlertDialog.BUTTON_NEGATIVE);
        MessageRecord sent = database.getTransmission(MSN, "2024/05/02T11:00", "20240502110000");
        assertArrayEquals(new byte[] {3}, sent.voiceData);
        assertNull(sent.filePath);
    }

    @Test
    public void sendRenamesAndReDatesOnlyFromReachableStorage() throws Exception {
        Intent intent = recorded();
        MessageRecord row = row(intent);
        // The take is moved to external storage and its row re-dated to 2024/01/01T00:00. The
        // intent gets the same keys so the confirmation screen can find the row.
        File card = new File(Environment.getExternalStorageDirectory(), "take.3gp");
        assertTrue(new File(row.filePath).renameTo(card));
        database.updateTransmissionFilePath(MSN, row.date, row.sendDate, card.getPath());
        database.updateTransmissionDate(MSN, row.date, row.sendDate, "2024/01/01T00:00", "20240101000000");
        intent.putExtra("extra_date", "2024/01/01T00:00").putExtra("extra_send_date", "20240101000000");
        // With storage removed, sending stops at the not-inserted dialog. Giving up leaves the
        // file where it was and creates no request handler.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        DVSConfirmTransmissionActivity screen = confirmation(intent);
        send(screen);
        answer(R.string.dvs_dialog_error_not_inserted_sd, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(card.exists());
        assertNull(screen.handler);
        // retry with the card back: renamed in place, the row re-dated from the same instant
        send(screen);
        // Storage is mounted before retry is answered, so the retry sees it. The rename then
        // happens in the card's directory, under the row's new send date.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        answer(R.string.dvs_dialog_error_not_inserted_sd, AlertDialog.BUTTON_POSITIVE);
        MessageRecord sent = database.getSentMessages().get(0);
        Date instant = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(sent.sendDate);
        // The row's date is derived from its send date. For example, 20240502110000 parses to an
        // instant that formats as 2024/05/02T11:00, so both keys name the same minute.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd'T'HH:mm", Locale.US).format(instant), sent.date);
        assertEquals(new File(card.getParent(), "s" + MSN + sent.sendDate + ".3gp").getPath(), sent.filePath);
        assertTrue(new File(sent.filePath).exists());
        // The old keys no longer find a row: the send re-keyed it rather than adding a second one.
        assertNull(row(intent));
        // The handler is created only once the send goes through, and its request type is checked
        // as 4.
        assertEquals(4, screen.handler.owner.requestType);
    }

    @Test
    public void renameFailureOffersRetry() throws Exception {
        Intent intent = recorded();
        MessageRecord row = row(intent);
        // a path ending in "/" names the new file inside the take itself: the rename fails
        database.updateTransmissionFilePath(MSN, row.date, row.sendDate, row.filePath + "/");
        DVSConfirmTransmissionActivity screen = confirmation(intent);
        send(screen);
        // The rename fails before any upload starts, so no handler exists yet.
        assertNull(screen.handler);
        // The row's real path is restored before retry is answered, so the second rename succeeds.
        database.updateTransmissionFilePath(MSN, row.date, row.sendDate, row.filePath);
        answer(R.string.dvs_dialog_error_failure_save, AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, screen.handler.owner.requestType);
    }

    @Test
    public void updateFailureOffersRetry() throws Exception {
        Intent intent = recorded();
        MessageRecord row = row(intent);
        // The take is also held as row data before the trigger blocks every update to
        // transmission_table.
        database.updateTransmissionData(MSN, row.date, row.sendDate, new byte[] {1});
        sql("create trigger locked before update on transmission_table begin select raise(abort, 'locked'); end");
        DVSConfirmTransmissionActivity screen = confirmation(intent);
        send(screen);
        answer(R.string.dvs_dialog_error_failure_update, AlertDialog.BUTTON_NEGATIVE);
        assertNull(screen.handler);
        send(screen);
        // The trigger is dropped while the dialog is still open, so the retry's update goes
        // through.
        sql("drop trigger locked");
        answer(R.string.dvs_dialog_error_failure_update, AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, screen.handler.owner.requestType);

        // a take in its file keeps its name while the row can't follow, so the retry finds it
        intent = recorded();
        row = row(intent);
        // The take is renamed in advance to the name a send dated 20240101000000 would give it,
        // and the row is pointed at it.
        File take = new File(new File(row.filePath).getParent(), "s" + MSN + "20240101000000.3gp");
        assertTrue(new File(row.filePath).renameTo(take));
        database.updateTransmissionFilePath(MSN, row.date, row.sendDate, take.getPath());
        sql("create trigger locked before update on transmission_table begin select raise(abort, 'locked'); end");
        screen = confirmation(intent);
        send(screen);
        // With the update blocked, the file keeps its name even though the row's dates cannot
        // change. The retry after the trigger is dropped still finds the file and completes the
        // send.
        assertTrue(take.exists());
        sql("drop trigger locked");
        answer(R.string.dvs_dialog_error_failure_update, AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, screen.handler.owner.requestType);
    }

    @Test
    public void reRecordStopsWhileTheTakeCanNotBeDeleted() throws Exception {
        Intent intent = recorded();
        MessageRecord row = row(intent);
        // The row's path is a directory that holds a file, so deleting the take fails until that
        // inner file is gone.
        File stuck = new File(app().getFilesDir(), "stuck/inside");
        stuck.mkdirs();
        database.updateTransmissionFilePath(MSN, row.date, row.sendDate, stuck.getParent());
        DVSConfirmTransmissionActivity screen = confirmation(intent);
        click(screen, R.id.dvs_confirm_transmission_rerec_m_button);
        answer(R.string.dvs_dialog_confirm_rerec_message, AlertDialog.BUTTON_POSITIVE);
        // The negative answer keeps the confirmation screen, and re-record can be tried again.
        answer(R.string.dvs_dialog_error_not_deleted, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        click(screen, R.id.dvs_confirm_transmission_rerec_m_button);
        answer(R.string.dvs_dialog_confirm_rerec_message, AlertDialog.BUTTON_POSITIVE);
        // The inner file is removed while the not-deleted dialog is open, so retry can delete the
        // now empty directory. The recorder then opens and the row's path is cleared.
        stuck.delete();
        answer(R.string.dvs_dialog_error_not_deleted, AlertDialog.BUTTON_POSITIVE);
        assertEquals(DVSRecordMessageActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(row(intent).filePath);
    }

    @Test
    public void resendOfAFailedSendReDatesItsRowAndFile() throws Exception {
        File file = new File(app().getFilesDir(), "s" + MSN + "20240502110000.3gp");
        // a voice file that can't be copied: the save dialog, and the row keeps its file
        file.mkdir();
        database.addTransmission(MSN, "2024/05/02T11:00", "20240502110000", 0, 0);
        database.updateTransmissionFilePath(MSN, "2024/05/02T11:00", "20240502110000", file.getPath());
        DVSPlayMessageActivity screen = player(fromList(DVSTransmissionActivity.class));
        assertEquals(app().getString(R.string.dvs_talk_state_plate_failed),
                screen.findViewById(R.id.play_message_StatePlate).getContentDescription());
        click(screen, R.id.dvs_play_message_resend_m_button);
        answer(R.string.dvs_dialog_confirm_resend_message, AlertDialog.BUTTON_POSITIVE);
        answer(R.string.dvs_dialog_error_failure_save, AlertDialog.BUTTON_NEGATIVE);
        // After giving up, the row still points at the same path.
        assertEquals(file.getPath(), database.getTransmission(MSN, "2024/05/02T11:00", "20240502110000").filePath);
        assertTrue(file.delete());
        Files.write(file.toPath(), new byte[] {1});
        click(screen, R.id.dvs_play_message_resend_m_button);
        answer(R.string.dvs_dialog_confirm_resend_message, AlertDialog.BUTTON_POSITIVE);
        // One sent row only: resending a failed message re-dates that row and renames its file,
        // and adds no row. The file follows the new send date, and the old name is gone.
        assertEquals(1, database.getSentMessages().size());
        MessageRecord row = database.getSentMessages().get(0);
        assertEquals(new File(file.getParent(), "s" + MSN + row.sendDate + ".3gp").getPath(), row.filePath);
        assertTrue(new File(row.filePath).exists());
        assertFalse(file.exists());
    }

    @Test
    public void seekBeforePlayCarriesItsShareAndTheEndRewinds() throws Exception {
        File file = new File(app().getFilesDir(), "s" + MSN + "20240502110000.3gp");
        Files.write(file.toPath(), new byte[] {1});
        // The sound is registered as 10000 ms. Before play the test expects the bar's 50 to become
        // half of it, 5000 ms.
        sound(file.getPath(), 10000);
        database.addTransmission(MSN, "2024/05/02T11:00", "20240502110000", 1, 0);
        database.updateTransmissionFilePath(MSN, "2024/05/02T11:00", "20240502110000", file.getPath());
        DVSPlayMessageActivity screen = player(fromList(DVSTransmissionActivity.class));
        seek(screen, 50);
        click(screen, R.id.dvs_play_message_play_button);
        idle(0);
        assertEquals(5000, screen.playbackController.getCurrentPosition(), 100);
        // The 5100 ms idle covers the remaining 5000 ms, so playback reaches its end. There the
        // bar returns to 0, and the next play starts from 0.
        idle(5100);
        assertEquals(0, screen.seekBar.getProgress());
        assertFalse(screen.playbackController.isPlaying());
        click(screen, R.id.dvs_play_message_play_button);
        idle(0);
        assertEquals(0, screen.playbackController.getCurrentPosition(), 100);
    }
}
