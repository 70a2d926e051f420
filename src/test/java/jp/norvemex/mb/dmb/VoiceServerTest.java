package jp.norvemex.mb.dmb;

import static jp.norvemex.mb.dmb.TestSupport.NUMBER;
import static jp.norvemex.mb.dmb.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StandInServer;
import stubs.VoiceServer;

/** Every exchange with the voice server's stand-in, each started from the screen the app opens it from. */
@RunWith(RobolectricTestRunner.class)
public class VoiceServerTest {
    /**
     * TO is eleven digits, which VoiceServer requires of msn (307 otherwise). It is Hanako Sato's
     * number without hyphens. DATE has the yyyy/MM/ddTHH:mm form that send stores as the message's
     * date.
     */
    static final String TO = "08011112222", DATE = "2026/01/02T03:04";
    /**
     * Started once per class, so its state carries across tests; phone() clears only the message
     * list and the maintenance flag, not the sessions or the numbers VoiceServer has learned.
     */
    private static StandInServer server;

    /** The phone's contacts and call log in a table, queried as the platform providers are. */
    public static class Book extends ContentProvider {
        /**
         * Static, so it gathers the call-log cursors from every Book instance; the address book
         * test requires each of them to be closed.
         */
        static final List<Cursor> calls = new ArrayList<>();
        private SQLiteDatabase rows;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, rebuilt with the same rows each time a
            // provider is created.
            rows = SQLiteDatabase.create(null);
            rows.execSQL("create table contacts(display_name, data1, data2)");
            // data2 is the phone type column; 2 is Phone.TYPE_MOBILE, and Taro Suzuki's number has
            // no type.
            rows.execSQL("insert into contacts values ('Hanako Sato', '080-1111-2222', 2), ('Taro Suzuki', '090-3333-4444', null)");
            rows.execSQL("create table calls(number, name, type integer, date integer)");
            // type follows CallLog.Calls: 1 incoming, 2 outgoing, 3 missed; date orders the rows.
            // The address book test expects the calling tab to show 0903334444, and the arrival
            // tab to show two numbers: the repeated 0705556666 and the missed 08011112222.
            rows.execSQL("insert into calls values ('0705556666', '', 1, 3), ('08011112222', '', 3, 2), ('0903334444', '', 2, 1), ('0705556666', '', 1, 0)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Book serves both authorities, telling them apart here; call-log queries keep the
            // caller's projection, selection and order, and the cursor is recorded before it is
            // returned.
            if (uri.getAuthority().equals(CallLog.AUTHORITY)) {
                calls.add(rows.query("calls", projection, selection, args, null, null, order));
                return calls.get(calls.size() - 1);
            }
            String text = uri.getLastPathSegment();
            // For filter or lookup uris the last path segment is the search text, matched anywhere
            // in the name or as a prefix of the hyphen-free number. For example, "0801" matches
            // '080-1111-2222' because '08011112222' is like '0801%'. Any other contacts query
            // returns every row and ignores the caller's selection.
            return uri.getPath().matches(".*(filter|lookup).*") ? rows.query("contacts", projection, "display_name like ? or replace(data1, '-', '') like ?",
                    new String[] {"%" + text + "%", text + "%"}, null, null, null) : rows.query("contacts", projection, null, null, null, null, order);
        }

        /**
         * Read-only: the write operations change nothing and report no rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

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
        // VoiceServer lists and serves a message only to the terminal whose z equals terminalKey
        // of its msn, so the received-list tests need this key to equal terminalKey(NUMBER).
        TestSupport.registered(StandInServer.keyFor(SessionHelper.hashMsisdn(NUMBER)));
        setting("dvs_main_server_ipaddress_test_key", "127.0.0.1");
        // Without these resets, messages and maintenance left by an earlier test would shift the
        // message indexes the tests read.
        server.voice.messages.clear();
        server.maintenance = false;
        // The same Book class is registered under both authorities, so contacts and the call log
        // come from matching tables.
        Robolectric.setupContentProvider(Book.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Book.class, CallLog.AUTHORITY);
    }

    /** How the service's notifications open the lists. */
    static Intent notified() {
        // Both lists opened with this extra sync on creation without a button press, and under
        // maintenance the sent list starts no error screen.
        return new Intent().putExtra("intent_from_notification", true);
    }

    static void setting(String key, String value) {
        // commit writes synchronously, so the setting is in place before the next activity reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
    }

    /** What the activity starts next, once its work is done. */
    static Intent started(Activity from) {
        // Polls for up to 20 seconds, because the screens start the next activity only after their
        // server exchange. getNextStartedActivity then removes the intent, so each one is seen
        // once.
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 20000);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The next screen, of that type, created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = started(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume with the intent it was started
        // with.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String message(Intent alert) {
        // Error dialogs are started as activities, with their text in an AlertParams extra.
        return ((AlertParams) alert.getSerializableExtra("build_parameter")).message;
    }

    /** OK on the dialog shown last. */
    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posts to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A request to the stand-in as the phone with the number from, over http; the reply's text. */
    static String call(String from, String operation, String query, byte[] body) throws Exception {
        // With no port given, the request goes to StandInServer's http port 80 under
        // VoiceServer.PATH. z is the key VoiceServer derives for from, and x is from itself, which
        // VoiceServer only checks for being non-empty. The query is not URL-encoded, so values
        // must not need escaping.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1" + VoiceServer.PATH + "/" + operation
                + "?z=" + VoiceServer.terminalKey(from) + "&x=" + from + "&" + query).openConnection();
        if (body != null) {
            // Writing a body makes HttpURLConnection send a POST; send and resend read it as the
            // voice data and answer 101 when it is empty.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
        }
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }

    static String tag(String reply, String name) {
        // The text between the first <name> and the first </name>; 2 skips the angle brackets. For
        // example, "<DomainId>ab</DomainId>" gives "ab". Entities are not unescaped.
        return reply.substring(reply.indexOf("<" + name + ">") + name.length() + 2, reply.indexOf("</" + name + ">"));
    }

    /** The phone with the number from sends a voice message to the number to, as the app does. */
    static void deliver(String from, String to, String sendDate, String voice) throws Exception {
        // This check from the receiver records from under its terminal key in VoiceServer's
        // numbers, so the receiver's list names the sender; send records only the receiver's
        // number.
        call(to, "check", "msn=" + from, null);
        String check = call(from, "check", "msn=" + to, null);
        // send answers 302 unless the session and domain come from a check by this same terminal
        // for this msn.
        call(from, "send", "msn=" + to + "&date=" + DATE + "&senddate=" + sendDate + "&session=" + tag(check, "SessionId")
                + "&domain=" + tag(check, "DomainId"), voice.getBytes());
    }

    static int rows(String table, String where) {
        // where is raw SQL; the try block closes the database handle after counting.
        try (SQLiteDatabase database = new MessageDatabaseHelper(app()).getDatabase()) {
            return (int) DatabaseUtils.queryNumEntries(database, table, where);
        }
    }

    @Test
    public void aVoiceMessageGoesFromTheMainScreenToTheServerAndTheSentList() throws Exception {
        DVSMainActivity main = Robolectric.buildActivity(DVSMainActivity.class).setup().get();
        main.findViewById(R.id.dvs_main_btn_sendmessage).performClick();
        DVSInputAddressActivity input = next(main, DVSInputAddressActivity.class);
        ((EditText) input.findViewById(R.id.inputAddressView_InputMSNEditText)).setText("184080-1111-2222");
        input.findViewById(R.id.inputAddressView_NextButton).performClick();

        DVSRecordMessageActivity record = next(input, DVSRecordMessageActivity.class);
        record.findViewById(R.id.dvs_record_message_button).performClick();
        // Written between the two presses, into the app's temporary voice file, so these bytes are
        // what the confirm screen sends; the server's copy is checked below.
        try (FileOutputStream take = new FileOutputStream(new File(app().getFilesDir(), app().getString(R.string.dvs_temporary_voice_file_name)))) {
            take.write("voice".getBytes());
        }
        record.findViewById(R.id.dvs_record_message_button).performClick();

        DVSConfirmTransmissionActivity confirm = next(record, DVSConfirmTransmissionActivity.class);
        confirm.findViewById(R.id.dvs_confirm_transmission_send_m_button).performClick();
        // OK confirms the send; the screen then returns to the main screen once the server has
        // answered.
        ok();
        next(confirm, DVSMainActivity.class);

        VoiceServer.Message kept = server.voice.messages.get(0);
        assertEquals(TO, kept.msn);
        assertEquals("voice", new String(kept.data));
        DVSTransmissionActivity sent = Robolectric.buildActivity(DVSTransmissionActivity.class).setup().get();
        ListView list = sent.findViewById(R.id.transmissionListView);
        shadowOf(list).populateItems();
        // The new message's state is 0 in VoiceServer's delivery reply, which the sent list shows
        // as unplayed.
        assertEquals(app().getString(R.string.dvs_play_message_unplayed),
                ((TextView) list.getChildAt(0).findViewById(R.id.dvs_transmission_adapter_state)).getText().toString());
    }

    @Test
    public void receivedMessagesAreListedDownloadedAndPlayedAndSyncedFromTheNotification() throws Exception {
        deliver(TO, NUMBER, "20260102030405", "hello");
        // Gives every data source a 3000 ms duration and no preparation delay, so the play screen
        // can start playback on the downloaded bytes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        DVSMainActivity main = Robolectric.buildActivity(DVSMainActivity.class).setup().get();
        main.findViewById(R.id.dvs_main_btn_receivelist).performClick();
        DVSReceptionActivity reception = next(main, DVSReceptionActivity.class);
        reception.findViewById(R.id.receptionView_UpdateButton).performClick();
        TestSupport.waitFor(() -> reception.findViewById(R.id.receptionListView) != null, 20000);
        // The update stores the listed message locally with state 0.
        assertEquals(1, rows("reception_table", "msn = '" + TO + "' and state = 0"));
        assertTrue(((TextView) reception.findViewById(R.id.receptionView_UpdatedDateView)).getText().length() > 0);

        ListView list = reception.findViewById(R.id.receptionListView);
        shadowOf(list).performItemClick(0);
        ok();
        DVSPlayMessageActivity play = next(reception, DVSPlayMessageActivity.class);
        // The download request marks the message played on the server.
        assertEquals(1, server.voice.messages.get(0).state);
        assertEquals("hello", new String(new MessageDatabaseHelper(app()).getReception(server.voice.messages.get(0).id, TO, DATE).voiceData));
        assertTrue(play.playbackController.isPlaying());

        deliver(TO, NUMBER, "20260102030406", "again");
        DVSReceptionActivity opened = Robolectric.buildActivity(DVSReceptionActivity.class, notified()).setup().get();
        // The notification's extra makes the list sync on opening, so the second message arrives
        // without the update button.
        TestSupport.waitFor(() -> ((ListView) opened.findViewById(R.id.receptionListView)).getCount() == 2, 20000);
        assertEquals(2, rows("reception_table", "1"));
    }

    @Test
    public void openedFromTheNotificationTheSentListBringsTheArrivalStates() throws Exception {
        MessageDatabaseHelper database = new MessageDatabaseHelper(app());
        for (int i = 0; i < 3; i++) {
            deliver(NUMBER, TO, "2026010203040" + i, "voice " + i);
            // Local rows with the same date and send dates, so the sync can match the server's
            // delivery states to them.
            database.addTransmission(TO, DATE, "2026010203040" + i, 1, 0);
            database.updateTransmissionData(TO, DATE, "2026010203040" + i, ("voice " + i).getBytes());
        }
        VoiceServer.Message played = server.voice.messages.get(1);
        // TO downloads the second message, so its server state becomes 1 (played); the third is
        // then set to 2 (deleted), and the first stays 0.
        call(TO, "download", "id=" + played.id + "&msn=" + NUMBER + "&date=" + played.date + "&info=" + played.serverDate, null);
        server.voice.messages.get(2).state = 2;

        DVSTransmissionActivity sent = Robolectric.buildActivity(DVSTransmissionActivity.class, notified()).setup().get();
        // The expected texts run opposite to delivery order: row 0 is the last message delivered
        // (deleted), row 1 the played one and row 2 the first, still unplayed.
        int[] shown = {R.string.dvs_play_message_delete, R.string.dvs_play_message_played, R.string.dvs_play_message_unplayed};
        TestSupport.waitFor(() -> {
            ListView list = sent.findViewById(R.id.transmissionListView);
            shadowOf(list).populateItems();
            // populateItems is repeated so that each poll reads rows rendered after the sync.
            return app().getString(shown[0]).equals(((TextView) list.getChildAt(0).findViewById(R.id.dvs_transmission_adapter_state)).getText().toString());
        }, 20000);
        ListView list = sent.findViewById(R.id.transmissionListView);
        for (int i = 0; i < 3; i++) {
            shadowOf(list).performItemClick(i);
            DVSPlayMessageActivity play = next(sent, DVSPlayMessageActivity.class);
            assertEquals(app().getString(shown[i]), ((TextView) play.findViewById(R.id.dvs_play_message_text)).getText().toString());
        }
    }

    @Test
    public void resendFromThePlayScreenReachesTheServerAgainAndRetriesAfterAnError() throws Exception {
        MessageDatabaseHelper database = new MessageDatabaseHelper(app());
        // The end of this test expects exactly one row with state 1 after the resend.
        database.addTransmission(TO, DATE, "20260102030405", 0, 0);
        database.updateTransmissionData(TO, DATE, "20260102030405", "again".getBytes());
        DVSTransmissionActivity sent = Robolectric.buildActivity(DVSTransmissionActivity.class).setup().get();
        shadowOf((ListView) sent.findViewById(R.id.transmissionListView)).performItemClick(0);
        DVSPlayMessageActivity play = next(sent, DVSPlayMessageActivity.class);
        server.maintenance = true;
        play.findViewById(R.id.dvs_play_message_resend_m_button).performClick();
        ok();
        Intent error = started(play);
        // Maintenance makes VoiceServer answer 305 before it keeps anything.
        assertEquals(app().getString(R.string.dvs_dialog_error_code_305_message, 305), message(error));
        assertEquals(0, server.voice.messages.size());

        server.maintenance = false;
        // Answering the error screen with OK retries the resend, and the test expects it to reach
        // the server this time.
        shadowOf(play).receiveResult(error, Activity.RESULT_OK, null);
        next(play, DVSMainActivity.class);
        assertEquals("again", new String(server.voice.messages.get(0).data));
        assertEquals(1, rows("transmission_table", "state = 1"));
    }

    /** The message the received list shows after an update against the voice uri. */
    private static String updateError(String uri) {
        setting("dvs_main_server_uri_test_key", uri);
        DVSReceptionActivity reception = Robolectric.buildActivity(DVSReceptionActivity.class).setup().get();
        reception.findViewById(R.id.receptionView_UpdateButton).performClick();
        return message(started(reception));
    }

    @Test
    public void serverErrorsShowTheirMessages() throws Exception {
        server.maintenance = true;
        Intent typed = new Intent(app(), DVSInputAddressActivity.class).putExtra("input_address", TO);
        DVSInputAddressActivity input = Robolectric.buildActivity(DVSInputAddressActivity.class, typed).setup().get();
        input.findViewById(R.id.inputAddressView_NextButton).performClick();
        Intent error = started(input);
        assertEquals(app().getString(R.string.dvs_dialog_error_code_305_message, 305), message(error));
        // OK on this error returns the input screen to the main screen.
        shadowOf(input).receiveResult(error, Activity.RESULT_OK, null);
        next(input, DVSMainActivity.class);
        DVSTransmissionActivity sent = Robolectric.buildActivity(DVSTransmissionActivity.class, notified()).setup().get();
        TestSupport.waitFor(() -> !sent.suspended, 20000);
        assertNull(shadowOf(sent).getNextStartedActivity());
        server.maintenance = false;

        // "/dvs/old/list" falls within VoiceServer's context but is no known operation, so the
        // reply is a 404 whose body the app shows before the status.
        assertEquals("No page /dvs/old/list (HTTP 404)", updateError("/dvs/old"));
        // "/old/list" reaches the board handler, which answers 403 with an empty body when the
        // x-dmb-01 header is absent, so the message begins with the space before the status.
        assertEquals(" (HTTP 403)", updateError("/old"));
        setting("dvs_main_server_uri_test_key", "/dvs");

        deliver(TO, NUMBER, "20260102030405", "hello");
        try (SQLiteDatabase database = new MessageDatabaseHelper(app()).getDatabase()) {
            // A local row for the server's message with a different server date, so the download
            // sends that date as info and VoiceServer answers 402.
            database.execSQL("insert into reception_table(id, msn, date, server_date, state) values (?, ?, ?, '20000101000000', 0)",
                    new Object[] {server.voice.messages.get(0).id, TO, DATE});
        }
        DVSReceptionActivity reception = Robolectric.buildActivity(DVSReceptionActivity.class).setup().get();
        shadowOf((ListView) reception.findViewById(R.id.receptionListView)).performItemClick(0);
        ok();
        assertEquals(app().getString(R.string.dvs_dialog_error_code_401_402_message, 402), message(started(reception)));

        new SessionHelper(app());
        SessionHelper.clearPreferences(app());
        DMBIntegrateActivity.setAgreementUsedIMSI(app(), true);
        // 301 is VoiceServer's answer when z or x is empty; the session preferences are cleared
        // just before this update.
        assertEquals(app().getString(R.string.dvs_dialog_error_code_101_102_201_301_message, 301), updateError(VoiceServer.PATH));
    }

    private static ListView shownList(DVSAddressBookActivity book, int tab) {
        // Each tab fills the same list view, which is read after the click.
        book.findViewById(tab).performClick();
        return book.findViewById(R.id.addressBookListView);
    }

    @Test
    public void theNumberComesFromSuggestionsOrTheAddressBookTabsAndTheirSearch() {
        new MessageDatabaseHelper(app()).addTransmission("07099990000", DATE, "20260102030405", 1, 0);
        DVSInputAddressActivity input = Robolectric.buildActivity(DVSInputAddressActivity.class).setup().get();
        EditText field = input.findViewById(R.id.inputAddressView_InputMSNEditText);
        field.setText("0801");
        FrameLayout frame = input.findViewById(R.id.inputAddressView_FrameLayout);
        // The suggestions list is the frame's last child; "0801" matches only Hanako Sato's number
        // through Book's filter query.
        ListView suggestions = (ListView) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(1, suggestions.getCount());
        shadowOf(suggestions).performItemClick(0);
        assertEquals("Hanako Sato<080-1111-2222>", field.getText().toString());

        input.findViewById(R.id.inputAddressView_SelectAddressButton).performClick();
        Intent ask = shadowOf(input).getNextStartedActivity();
        DVSAddressBookActivity book = Robolectric.buildActivity(DVSAddressBookActivity.class, ask).setup().get();
        TestSupport.waitFor(() -> !book.progressDialog.isShowing(), 10000);
        assertEquals(2, shownList(book, R.id.addressBook_TelephoneDirectoryButton).getCount());
        // The transmission tab reads the local sent messages, where 07099990000 was added above.
        assertEquals("07099990000", ((AddressBookEntry) shownList(book, R.id.addressBook_TransmissionButton).getItemAtPosition(0)).getNumber());
        assertEquals("0903334444", ((AddressBookEntry) shownList(book, R.id.addressBook_HistoryOfCallingButton).getItemAtPosition(0)).getNumber());
        ListView incoming = shownList(book, R.id.addressBook_HistoryOfArrivalButton);
        assertEquals(2, incoming.getCount());
        ((EditText) book.findViewById(R.id.addressBook_SearchView)).setText("0801");
        TestSupport.waitFor(() -> incoming.getCount() == 1, 5000);
        shadowOf(incoming).performItemClick(0);
        // The book's result is handed back to the input screen, which puts the bare number into
        // the field.
        shadowOf(input).receiveResult(ask, Activity.RESULT_OK, shadowOf(book).getResultIntent());
        assertEquals("08011112222", field.getText().toString());
        // At least two call-log cursors, from the calling and arrival tabs, must have been opened,
        // and the screen must have closed every one.
        assertTrue(Book.calls.size() >= 2 && Book.calls.stream().allMatch(Cursor::isClosed));
    }
}
