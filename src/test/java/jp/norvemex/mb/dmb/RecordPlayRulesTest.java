package jp.norvemex.mb.dmb;

import static jp.norvemex.mb.dmb.RecordPlayTest.*;
import static jp.norvemex.mb.dmb.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules the voice jobs rest on: save results and their dialogs, rename and re-date keys, seeking. */
@RunWith(RobolectricTestRunner.class)
public class RecordPlayRulesTest {
    final MessageDatabaseHelper database = new MessageDatabaseHelper(app());

    @Before
    public void phone() {
        new RecordPlayTest().phone();
    }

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
        answer(R.string.dvs_dialog_error_failure_update, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        // the limit reached with no take kept: the save dialog after the completion sound
        click(screen, R.id.dvs_record_message_button);
        screen.onInfo(null, 800, 0);
        idle(1100);
        answer(R.string.dvs_dialog_error_failure_save, AlertDialog.BUTTON_POSITIVE);
        click(screen, R.id.dvs_record_message_button);
        assertTrue(screen.recording);
    }

    @Test
    public void sendRenamesAndReDatesOnlyFromReachableStorage() throws Exception {
        Intent intent = recorded();
        MessageRecord row = row(intent);
        File card = new File(Environment.getExternalStorageDirectory(), "take.3gp");
        assertTrue(new File(row.filePath).renameTo(card));
        database.updateTransmissionFilePath(MSN, row.date, row.sendDate, card.getPath());
        database.updateTransmissionDate(MSN, row.date, row.sendDate, "2024/01/01T00:00", "20240101000000");
        intent.putExtra("extra_date", "2024/01/01T00:00").putExtra("extra_send_date", "20240101000000");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        DVSConfirmTransmissionActivity screen = confirmation(intent);
        send(screen);
        answer(R.string.dvs_dialog_error_not_inserted_sd, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(card.exists());
        assertNull(screen.handler);
        // retry with the card back: renamed in place, the row re-dated from the same instant
        send(screen);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        answer(R.string.dvs_dialog_error_not_inserted_sd, AlertDialog.BUTTON_POSITIVE);
        MessageRecord sent = database.getSentMessages().get(0);
        Date instant = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(sent.sendDate);
        assertEquals(new SimpleDateFormat("yyyy/MM/dd'T'HH:mm", Locale.US).format(instant), sent.date);
        assertEquals(new File(card.getParent(), "s" + MSN + sent.sendDate + ".3gp").getPath(), sent.filePath);
        assertTrue(new File(sent.filePath).exists());
        assertNull(row(intent));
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
        assertNull(screen.handler);
        database.updateTransmissionFilePath(MSN, row.date, row.sendDate, row.filePath);
        answer(R.string.dvs_dialog_error_failure_save, AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, screen.handler.owner.requestType);
    }

    @Test
    public void updateFailureOffersRetry() throws Exception {
        Intent intent = recorded();
        MessageRecord row = row(intent);
        database.updateTransmissionData(MSN, row.date, row.sendDate, new byte[] {1});
        sql("create trigger locked before update on transmission_table begin select raise(abort, 'locked'); end");
        DVSConfirmTransmissionActivity screen = confirmation(intent);
        send(screen);
        answer(R.string.dvs_dialog_error_failure_update, AlertDialog.BUTTON_NEGATIVE);
        assertNull(screen.handler);
        send(screen);
        sql("drop trigger locked");
        answer(R.string.dvs_dialog_error_failure_update, AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, screen.handler.owner.requestType);
    }

    @Test
    public void reRecordStopsWhileTheTakeCanNotBeDeleted() throws Exception {
        Intent intent = recorded();
        MessageRecord row = row(intent);
        File stuck = new File(app().getFilesDir(), "stuck/inside");
        stuck.mkdirs();
        database.updateTransmissionFilePath(MSN, row.date, row.sendDate, stuck.getParent());
        DVSConfirmTransmissionActivity screen = confirmation(intent);
        click(screen, R.id.dvs_confirm_transmission_rerec_m_button);
        answer(R.string.dvs_dialog_confirm_rerec_message, AlertDialog.BUTTON_POSITIVE);
        answer(R.string.dvs_dialog_error_not_deleted, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        click(screen, R.id.dvs_confirm_transmission_rerec_m_button);
        answer(R.string.dvs_dialog_confirm_rerec_message, AlertDialog.BUTTON_POSITIVE);
        stuck.delete();
        answer(R.string.dvs_dialog_error_not_deleted, AlertDialog.BUTTON_POSITIVE);
        assertEquals(DVSRecordMessageActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(row(intent).filePath);
    }

    @Test
    public void resendOfAFailedSendReDatesItsRowAndFile() throws Exception {
        File file = new File(app().getFilesDir(), "s" + MSN + "20240502110000.3gp");
        Files.write(file.toPath(), new byte[] {1});
        database.addTransmission(MSN, "2024/05/02T11:00", "20240502110000", 0, 0);
        database.updateTransmissionFilePath(MSN, "2024/05/02T11:00", "20240502110000", file.getPath());
        DVSPlayMessageActivity screen = player(fromList(DVSTransmissionActivity.class));
        assertEquals(app().getString(R.string.dvs_talk_state_plate_failed),
                screen.findViewById(R.id.play_message_StatePlate).getContentDescription());
        click(screen, R.id.dvs_play_message_resend_m_button);
        answer(R.string.dvs_dialog_confirm_resend_message, AlertDialog.BUTTON_POSITIVE);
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
        sound(file.getPath(), 10000);
        database.addTransmission(MSN, "2024/05/02T11:00", "20240502110000", 1, 0);
        database.updateTransmissionFilePath(MSN, "2024/05/02T11:00", "20240502110000", file.getPath());
        DVSPlayMessageActivity screen = player(fromList(DVSTransmissionActivity.class));
        seek(screen, 50);
        click(screen, R.id.dvs_play_message_play_button);
        idle(0);
        assertEquals(5000, screen.playbackController.getCurrentPosition(), 100);
        idle(5100);
        assertEquals(0, screen.seekBar.getProgress());
        assertFalse(screen.playbackController.isPlaying());
        click(screen, R.id.dvs_play_message_play_button);
        idle(0);
        assertEquals(0, screen.playbackController.getCurrentPosition(), 100);
    }
}
