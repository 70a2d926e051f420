/*
 * Delivers the service's SMS through an ordered broadcast, as the phone would. It then checks the
 * database rows, notifications 100 and 101, the counters, and the list request made when a
 * notification is opened. It also reaches the maintenance settings through the info page and
 * checks their summaries, an edited path and the history import. Every test runs with the phone
 * registered under terminal-key, plain HTTP to voice.test, and a one-shot local proxy that records
 * the first request line, so a background request can be awaited and inspected. A receiver at
 * priority 0 counts the SMS broadcasts that still reach it.
 */
package jp.norvemex.mb.dmb;

import static jp.norvemex.mb.dmb.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The service's SMS and its notifications, the voice maintenance settings and their import. */
@RunWith(RobolectricTestRunner.class)
public class SmsSettingsTest {
    static final String SERVICE = "950001";
    /**
     * Sixty-one characters, so sms sends it as a single PDU.
     */
    static final String RECEPTION = "災害用音声お届け\n受信\n2026/12/16 10:30\n09012345678\n20261216103012\nA0001";

    /** An HTTP proxy on this machine: takes one request, answers 404 and keeps its request line. */
    static final class Proxy extends Thread {
        final ServerSocket socket;
        volatile String request;

        Proxy() throws IOException {
            // Port 0 takes any free port; a backlog of one suits a proxy that accepts a single
            // connection.
            socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
            start();
        }

        @Override
        public void run() {
            // Only one connection is accepted; a second request finds no listener.
            try (Socket s = socket.accept()) {
                request = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
            } catch (IOException e) {
                // Closing the socket in the After step ends a waiting accept here, so the thread
                // always ends; when no request came, the field holds the exception text.
                request = e.toString();
            }
        }
    }

    /**
     * A fresh proxy is made for each test, since each proxy serves only one request.
     */
    Proxy proxy;
    /**
     * JUnit creates a new test object for every test, so this count starts at zero each time.
     */
    int passed;

    @Before
    public void phone() throws IOException {
        TestSupport.phoneReady();
        TestSupport.registered("terminal-key");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("dmb_use_ssl_test_key", false)
                .putString("dvs_main_server_ipaddress_test_key", "voice.test").commit();
        proxy = new Proxy();
        // a receiver after the service's: it sees the SMS the service lets pass
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Priority 0 places this receiver after those with higher priority in the ordered
        // broadcast, so passed counts only broadcasts that are not aborted earlier.
        filter.setPriority(0);
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passed++;
            }
        }, filter);
    }

    @After
    public void noProxy() throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        proxy.socket.close();
    }

    /** A 3GPP SMS-DELIVER PDU from the number, with the text in UCS-2. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No service-centre address, then the SMS-DELIVER first octet.
        out.write(0);
        out.write(0x04);
        // The address length counts digits, not bytes; 0x81 is the type-of-address octet.
        out.write(from.length());
        out.write(0x81);
        // An odd digit count is padded with F so the digits fill whole bytes.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each byte holds two digits with the second in the high nibble: for 09012345678F the
            // first byte is 0x90 and the last is 0xF8.
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        // Protocol identifier 0, then data coding scheme 8 for UCS-2, matching the UTF-16BE text
        // below.
        out.write(0);
        out.write(8);
        // These seven bytes fill the timestamp field that precedes the user data length.
        out.writeBytes(new byte[] {0x62, 0x21, 0x61, 0x01, 0x03, 0x00, 0x00});
        byte[] data = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the length is given in bytes, two per character: 70 characters give 140, which
        // still fits in one octet.
        out.write(data.length);
        out.writeBytes(data);
        return out.toByteArray();
    }

    /** The SMS as the phone broadcasts it, one PDU per 70 characters. */
    static void sms(String from, String text) {
        // Rounds up, so 61 characters give one PDU and 71 give two; each 70-character slice
        // becomes its own PDU with the same header.
        Object[] pdus = new Object[(text.length() + 69) / 70];
        for (int i = 0; i < pdus.length; i++) {
            pdus[i] = pdu(from, text.substring(i * 70, Math.min(text.length(), i * 70 + 70)));
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp");
        // Sent ordered so a receiver can abort it; idling the looper afterwards ensures every
        // receiver has run before the caller checks anything.
        app().sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int rows(String table, String where) {
        // Both arguments go into the SQL text as given, and the result is read from the single
        // count(*) row.
        try (SQLiteDatabase db = new DmbDatabaseHelper(app()).getReadableDatabase();
                Cursor c = db.rawQuery("select count(*) from " + table + " where " + where, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    static String text(int id) {
        Notification n = shadowOf(notifications()).getNotification(id);
        // Title and text are joined by a colon and space, the form the tests compare against.
        return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    static int counter(String key) {
        // Returns -1 when the key is absent, so an expected 0 shows a stored reset rather than a
        // missing entry.
        return app().getSharedPreferences("PREF_SMS_COUNTER", 0).getInt(key, -1);
    }

    @Test
    public void receptionNoticeAddsItsRowNotifiesAndTheListClearsAndSyncs() {
        sms(SERVICE, RECEPTION);
        // The service's SMS never reached the later receiver.
        assertEquals(0, passed);
        assertEquals(1, rows("reception_table", "id = 'A0001' and msn = '09012345678' and date = '2026/12/16T10:30'"
                + " and server_date = '20261216103012' and state = 0"));
        // The sender number is the title; the second reception below updates the same id to a
        // count of two.
        assertEquals("09012345678: 1 new voice message(s)", text(100));
        sms(SERVICE, RECEPTION.replace("A0001", "A0002"));
        assertEquals("09012345678: 2 new voice message(s)", text(100));

        Intent open = shadowOf(shadowOf(notifications()).getNotification(100).contentIntent).getSavedIntent();
        assertEquals(DVSReceptionActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("intent_from_notification", false));
        Robolectric.buildActivity(DVSReceptionActivity.class, open).setup();
        // Opening the list from the notification resets this counter and clears every
        // notification.
        assertEquals(0, counter("RECEPTION_COUNTER"));
        assertEquals(0, shadowOf(notifications()).size());
        // The list request goes out on another thread, so the test polls the proxy instead of
        // reading it at once.
        TestSupport.waitFor(() -> proxy.request != null, 10000);
        assertTrue(proxy.request, proxy.request.startsWith("GET http://voice.test:80/dvs/list?z=terminal-key&x="));
    }

    @Test
    public void arrivalNoticesSetTheSentRowsStateAndCount() {
        new MessageDatabaseHelper(app()).addTransmission("09012345678", "2026/12/16T10:30", "20261216103012", 1, 0);
        String sent = "\n09012345678\n20261216103012";
        // The confirmation kind sets arrival_state 1 and reports played. The deletion kind below
        // sets 2 and reports deleted. The count on id 101 rises to 2 across both notices.
        sms(SERVICE, "災害用音声お届け\n確認" + sent);
        assertEquals(1, rows("transmission_table", "send_date = '20261216103012' and arrival_state = 1"));
        assertEquals("09012345678: 1 sent message(s) played", text(101));
        sms(SERVICE, "災害用音声お届け\n削除" + sent);
        assertEquals(1, rows("transmission_table", "send_date = '20261216103012' and arrival_state = 2"));
        assertEquals("09012345678: 2 sent message(s) deleted", text(101));
        assertEquals(0, passed);

        Intent open = shadowOf(shadowOf(notifications()).getNotification(101).contentIntent).getSavedIntent();
        assertEquals(DVSTransmissionActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(DVSTransmissionActivity.class, open).setup();
        assertEquals(0, counter("SEND_COUNTER"));
        assertEquals(0, shadowOf(notifications()).size());
        TestSupport.waitFor(() -> proxy.request != null, 10000);
        assertTrue(proxy.request, proxy.request.startsWith("GET http://voice.test:80/dvs/delivery?z=terminal-key&x="));
    }

    @Test
    public void anotherSenderOrAnotherBodyChangesNothing() {
        new MessageDatabaseHelper(app()).addTransmission("09012345678", "2026/12/16T10:30", "20261216103012", 1, 0);
        // A foreign sender, another heading, a date in another form, a cut-off send date, and an
        // unknown kind.
        String[][] messages = {{"09099998888", RECEPTION}, {SERVICE, "お知らせ\n受信\n2026/12/16 10:30\n09012345678\n20261216103012\nA0001"},
                {SERVICE, RECEPTION.replace("2026/12/16 10:30", "2026-12-16")}, {SERVICE, "災害用音声お届け\n確認\n09012345678\n2026"},
                {SERVICE, "災害用音声お届け\nその他\n09012345678\n20261216103012"}};
        for (String[] m : messages) {
            sms(m[0], m[1]);
        }
        // No row is written or changed and no notification appears, while two of the five
        // broadcasts go on to the later receiver.
        assertEquals(0, rows("reception_table", "1"));
        assertEquals(0, rows("transmission_table", "arrival_state <> 0"));
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(2, passed);
    }

    /**
     * Reaches the settings as a user would: the info menu item opens the info activity, and the
     * maintenance link in its web page opens the preference activity.
     */
    static DVSTestPreferenceActivity settings() {
        DVSMainActivity main = Robolectric.buildActivity(DVSMainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_dvs_info));
        DVSInfoActivity info = Robolectric.buildActivity(DVSInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView page = info.findViewById(R.id.dvs_info_webview);
        // Calling the web view client directly stands in for tapping the link; the activity it
        // starts is then built.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/info/maintenance.html");
        return Robolectric.buildActivity(DVSTestPreferenceActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
    }

    @Test
    public void maintenanceSettingsShowValuesOrDefaultsFollowChangesAndRequestsUseThem() {
        DVSTestPreferenceActivity settings = settings();
        assertEquals("voice.test", settings.findPreference("dvs_main_server_ipaddress_test_key").getSummary());
        // No sender number is stored in setup, so this summary shows the default.
        assertEquals(SERVICE, settings.findPreference("dvs_reception_from_number_key").getSummary());
        EditTextPreference uri = (EditTextPreference) settings.findPreference("dvs_main_server_uri_test_key");
        // Also a default, because setup stores no path.
        assertEquals("/dvs", uri.getSummary());
        uri.performClick(settings.getPreferenceScreen());
        uri.getEditText().setText("/voice");
        ((AlertDialog) uri.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work before the summary is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/voice", uri.getSummary());

        DVSReceptionActivity list = Robolectric.buildActivity(DVSReceptionActivity.class).setup().get();
        list.findViewById(R.id.receptionView_UpdateButton).performClick();
        TestSupport.waitFor(() -> proxy.request != null, 10000);
        // The edited path replaces /dvs in the list request.
        assertTrue(proxy.request, proxy.request.startsWith("GET http://voice.test:80/voice/list?z=terminal-key&x="));
    }

    @Test
    public void importReadsTheBundledHistoryIntoTheSentTable() {
        DVSTestPreferenceActivity settings = settings();
        // The import asks for confirmation first; the positive button starts it and the looper run
        // lets it finish.
        settings.findPreference("dvs_import_key").performClick(settings.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two rows in all: one complete with its server date, and one with no server date and
        // state 0.
        assertEquals(2, rows("transmission_table", "1"));
        assertEquals(1, rows("transmission_table", "msn = '09012345678' and date = '2026/12/01T10:20'"
                + " and send_date = '20261201102030' and state = 1 and arrival_state = 0 and server_date = '20261201102100'"));
        assertEquals(1, rows("transmission_table", "msn = '08098765432' and server_date is null and state = 0"));
    }
}
