/*
 * Tests for the rules under the voice-server jobs, run under Robolectric with a registered phone.
 * The number entry screen is driven with typed text to see which number it passes to its lookup,
 * or whether it refuses the text. The reply readers of the reception list loader and the download
 * task are fed XML built here, and the tests check what lands in the database. The error table is
 * checked against the app's own string resources, by type, code and HTTP status.
 */
package jp.norvemex.mb.dmb;

import static jp.norvemex.mb.dmb.TestSupport.app;
import static jp.norvemex.mb.dmb.VoiceServerTest.DATE;
import static jp.norvemex.mb.dmb.VoiceServerTest.TO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;

/** The rules the voice-server jobs rest on: the number rules, reading the replies, the error table. */
@RunWith(RobolectricTestRunner.class)
public class VoiceServerRulesTest {
    @Before
    public void phone() {
        TestSupport.phoneReady();
        TestSupport.registered("terminal-key");
    }

    /** The number the entry screen sends to the check for the text, or null when it refuses it. */
    private static String checked(String text) {
        Intent typed = new Intent(app(), DVSInputAddressActivity.class).putExtra("input_address", text);
        DVSInputAddressActivity input = Robolectric.buildActivity(DVSInputAddressActivity.class, typed).setup().get();
        input.findViewById(R.id.inputAddressView_NextButton).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // A refusal shows a dialog with the get-address error at once, and no lookup starts;
        // isShowing keeps an older dismissed dialog from counting.
        if (refused != null && refused.isShowing()) {
            assertEquals(app().getString(R.string.dvs_dialog_error_get_address), shadowOf(refused).getMessage().toString());
            refused.dismiss();
            return null;
        }
        // the check it started ends here, not in a later test
        TestSupport.waitFor(() -> !input.addressLookup.isRunning(), 10000);
        return input.address;
    }

    @Test
    public void theNumberRulesTakeElevenDigitsInsideTheLastBracketsWithoutPrefixOrDashes() {
        // Each pair is typed text and expected number: dashes are dropped, only the last <...>
        // counts, and a leading 184 or 186 is removed, after which exactly eleven digits must
        // remain. For example "1840801111222" leaves ten digits and is refused, while the 184 in
        // "08018411112" is not at the start and stays.
        String[][] cases = {{"080-1111-2222", TO}, {"Hanako Sato<080-1111-2222>", TO}, {"a<1>b<18408011112222>", TO}, {"186-080-1111-2222", TO},
                {"0801111222", null}, {"080111122223", null}, {"0801111222x", null}, {"1840801111222", null},
                {"08018411112", "08018411112"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], checked(c[0]));
        }
    }

    private static Element list(String xml) throws Exception {
        // Wraps the fragment as <response><List>...</List></response> and returns the List
        // element, the form readReply takes.
        return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(("<response><List>" + xml + "</List></response>").getBytes("UTF-8")))
                .getElementsByTagName("List").item(0);
    }

    private static String message(String id, String msn) {
        // The server date ends with the id, so id "3" gives "20260102030403".
        return "<Message><Id>" + id + "</Id><Msn>" + msn + "</Msn><Date>" + DATE + "</Date><ServerDate>2026010203040" + id
                + "</ServerDate></Message>";
    }

    @Test
    public void theListAddsOnlyMessagesNeitherKeptNorDeletedAndTheDownloadFillsItsRow() throws Exception {
        try (SQLiteDatabase database = new MessageDatabaseHelper(app()).getDatabase()) {
            // Message 1 is already kept in state 1 and message 2 is in the deleted table, so the
            // reply may only add message 3.
            database.execSQL("insert into reception_table(id, msn, date, server_date, state) values ('1', ?, ?, '20260102030401', 1)", new Object[] {TO, DATE});
            database.execSQL("insert into deleted_reception_table(id, msn, date) values ('2', ?, ?)", new Object[] {TO, DATE});
        }
        DVSReceptionActivity screen = Robolectric.buildActivity(DVSReceptionActivity.class).setup().get();
        // Reading the list returns 0. Message 1 keeps state 1, message 2 is not stored again, and
        // message 3 is added in state 0 with its server date.
        assertEquals(0, new ReceptionTaskLoader(screen, screen).readReply(new ArrayList<>(),
                list(message("1", TO) + message("2", TO) + message("3", "07033334444"))));
        MessageDatabaseHelper database = new MessageDatabaseHelper(app());
        assertEquals(1, database.getReception("1", TO, DATE).state);
        assertNull(database.getReception("2", TO, DATE));
        ReceptionRecord added = database.getReception("3", "07033334444", DATE);
        assertEquals("20260102030403", added.serverDate);
        assertEquals(0, added.state);

        DownloadTask download = new DownloadTask(screen, screen, database, null, new DownloadCallback(screen));
        Element data = list("<Id>3</Id><Data>aGVsbG8=</Data>");
        // The arguments are the id, msn, date and server date of the row to fill. The Data text
        // must end up in voiceData as the bytes of "hello", with state set to 1.
        assertEquals(0, download.readReply(new ArrayList<>(Arrays.asList("3", "07033334444", DATE, "20260102030403")), data));
        ReceptionRecord downloaded = database.getReception("3", "07033334444", DATE);
        assertEquals("hello", new String(downloaded.voiceData));
        assertEquals(1, downloaded.state);
        // The same reply read for id "9", which has no stored row and differs from the reply's Id
        // 3, returns -5 instead of 0.
        assertEquals(-5, download.readReply(new ArrayList<>(Arrays.asList("9", "07033334444", DATE, "x")), data));
    }

    /** The alert message the screen shows for a reply, or null when it shows none. */
    private static String shown(DVSCommonActivity screen, int type, int code, int status) {
        // "Busy" is the text passed in, so a status of 503 with code 0 becomes "Busy (HTTP 503)".
        screen.showServerCommunicationErrorAlertActivity(type, code, status, "Busy", 6);
        Intent alert = shadowOf(screen).getNextStartedActivity();
        return alert == null ? null : ((AlertParams) alert.getSerializableExtra("build_parameter")).message;
    }

    @Test
    public void eachErrorCodeAndStatusShowsItsMessage() {
        DVSMainActivity screen = Robolectric.buildActivity(DVSMainActivity.class).setup().get();
        // Each case reads "type code status key"; the key names the string dvs_dialog_error_<key>,
        // and "-" means no alert.
        String[] cases = {"1 -6 200 failure_update", "1 -5 200 failure_save", "1 -4 200 capacity_error", "1 -1 200 occurred_error",
                "1 0 200 -", "4 102 200 code_101_102_201_301_message", "4 302 200 code_302_303_message", "1 303 200 list_update",
                "2 303 200 download", "3 303 200 code_302_303_message", "3 305 200 code_305_message", "4 306 200 occurred_error",
                "3 307 200 code_307_message", "2 401 200 code_401_402_message", "2 403 200 code_403_message", "2 999 200 occurred_error",
                "6 -3 500 outside_message", "6 -2 0 http_status_null", "5 305 200 -", "5 0 404 -", "5 -6 200 failure_update"};
        for (String c : cases) {
            String[] f = c.split(" ");
            int code = Integer.parseInt(f[1]);
            String expected = f[3].equals("-") ? null
                    : app().getString(app().getResources().getIdentifier("dvs_dialog_error_" + f[3], "string", app().getPackageName()), code);
            assertEquals(c, expected, shown(screen, Integer.parseInt(f[0]), code, Integer.parseInt(f[2])));
        }
        assertEquals("Busy (HTTP 503)", shown(screen, 1, 0, 503));

        // A SessionHelper is built on the app context before the 304 case; after the 304 alert,
        // the static secondary key is expected to read empty.
        new SessionHelper(app());
        assertEquals(app().getString(R.string.dvs_dialog_error_code_304_message, 304), shown(screen, 1, 304, 200));
        assertEquals("", SessionHelper.getSecondaryKey());
    }
}
