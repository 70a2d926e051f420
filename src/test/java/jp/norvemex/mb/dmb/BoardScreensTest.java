/*
 * Robolectric tests of the board's secondary screens. A fake contacts provider, registered before
 * each test, feeds DMBPickContact. The picker tests filter and pick, then hand the result to
 * DMBWeb, which writes it into the page through JavaScript. Other tests follow the information
 * page's links, read and change maintenance preferences, import sent history from the default CSV
 * or one on external storage into transmission_table, and drive DMBExWebView's back key and menu.
 */
package jp.norvemex.mb.dmb;

import static jp.norvemex.mb.dmb.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The board's other screens: contact picker, information and its links, maintenance, import, in-app web view. */
@RunWith(RobolectricTestRunner.class)
public class BoardScreensTest {

    /** The phone's contacts, as the platform contacts provider hands them out: the contact's name in display_name, an e-mail row's own label (data4) empty. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers every URI with the same contacts, shaped to the requested projection. Columns
         * other than display_name, data1 and data2 come back null, so data4, the row's own label,
         * is always empty. The e-mail URI gets all three rows, including "No Address" with an
         * empty address. Any other URI gets the first two rows, with phone numbers.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean mail = uri.equals(Email.CONTENT_URI);
            // Without a projection, the four columns the picker reads are assumed.
            String[] columns = projection != null ? projection : new String[] {"display_name", "data1", "data2", "data4"};
            MatrixCursor rows = new MatrixCursor(columns);
            // Each row lines up with display_name, data1 and data2. data2 is the type code: 2 is
            // Phone.TYPE_MOBILE, and Taro's is null.
            Object[][] contacts = {{"Hanako Sato", mail ? "hanako@example.org" : "090-1111-2222", "2"},
                    {"Taro Suzuki", mail ? "taro@example.org" : "+81 80-3333-4444", null}, {"No Address", "", "1"}};
            for (int i = 0; i < (mail ? 3 : 2); i++) {
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    // at is the cell's index in the contact row, or -1 for an unknown column,
                    // which yields null. A projection {"data1", "display_name"} gives the address,
                    // then the name.
                    int at = java.util.Arrays.asList("display_name", "data1", "data2").indexOf(columns[c]);
                    row[c] = at < 0 ? null : contacts[i][at];
                }
                rows.addRow(row);
            }
            return rows;
        }

        /**
         * Returning true marks the provider as loaded. The write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Runs before each test: the phone and registration, then the fake provider under
     * ContactsContract.AUTHORITY, so contact queries reach Contacts.
     */
    @Before
    public void phone() {
        TestSupport.phoneReady();
        TestSupport.registered("terminal-key");
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * The list's adapter may arrive after setup returns, so this polls up to 10000 ms before
     * handing the list back.
     */
    private static ListView pickerList(DMBPickContact picker) {
        ListView list = picker.findViewById(R.id.pick_contact_list);
        TestSupport.waitFor(() -> list.getAdapter() != null, 10000);
        return list;
    }

    @Test
    public void mailFormPicksAnAddressThroughTheFilteredList() {
        DMBWeb board = Robolectric.buildActivity(DMBWeb.class).setup().get();
        // An i_m page makes the address-book menu ask for e-mail addresses instead of the phone
        // numbers an i_c page asks for.
        board.currentUrl = "https://w.board.example/i_m-1.jsp";
        assertTrue(shadowOf(board).clickMenuItem(R.id.menu_refer_addressbook));
        Intent ask = shadowOf(board).getNextStartedActivity();
        assertEquals(Email.CONTENT_TYPE, ask.getType());

        DMBPickContact picker = Robolectric.buildActivity(DMBPickContact.class, ask).setup().get();
        ListView list = pickerList(picker);
        // Two rows out of the provider's three: the contact with an empty address is expected to
        // be left out.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Hanako Sato", ((ContactItem) list.getAdapter().getItem(0)).getName());
        assertTrue(!picker.progressDialog.isShowing());
        ((EditText) picker.findViewById(R.id.pick_contact_search)).setText("SUZUKI");
        // "SUZUKI" finds "Taro Suzuki", so the match is expected to ignore case. The wait covers
        // the filter publishing its result later.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 10000);
        shadowOf(list).performItemClick(0);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Feeding the picker's result intent back to the board is expected to set the form's
        // address field through evaluated JavaScript.
        shadowOf(board).receiveResult(ask, Activity.RESULT_OK, result);
        String script = shadowOf(board.webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("val1.value = 'taro@example.org'"));
    }

    @Test
    public void phoneNumbersAreListedWithTheirTypeLabels() {
        Intent ask = new Intent().setType(Phone.CONTENT_TYPE);
        DMBPickContact picker = Robolectric.buildActivity(DMBPickContact.class, ask).setup().get();
        ListView list = pickerList(picker);
        ContactItem first = (ContactItem) list.getAdapter().getItem(0);
        // Type 2 is expected as "Mobile", and Taro's missing type as "その他".
        assertEquals("Mobile", first.getType());
        assertEquals("その他", ((ContactItem) list.getAdapter().getItem(1)).getType());
    }

    @Test
    public void theFilterMatchesAnyFieldOrAnyWordWithoutDashesAndPlus() {
        // Built straight from two items, without the provider, to test the filter alone.
        ContactAdapter adapter = new ContactAdapter(app(), new java.util.ArrayList<>(java.util.Arrays.asList(
                new ContactItem("Hanako Sato", "Mobile", "090-1111 2222"),
                new ContactItem("Taro", "Home", "+81 80-3333-4444"))));
        // Each case pairs a query with the expected single name, null for no match, or the count
        // as text. "09011112222" finds nothing because Hanako's number keeps a space, "2222"
        // matches a word of it, "8033334444" finds Taro once plus and dashes are dropped, and ""
        // keeps both, so "2".
        String[][] cases = {{"sato", "Hanako Sato"}, {"09011112222", null}, {"2222", "Hanako Sato"},
                {"8033334444", "Taro"}, {"home", "Taro"}, {"", "2"}};
        for (String[] c : cases) {
            adapter.obtainFilter().filter(c[0]);
            // c is effectively final per iteration, so the lambda sees that case's expectation
            // while polling up to 5000 ms.
            TestSupport.waitFor(() -> java.util.Objects.equals(c[1], found(adapter)), 5000);
        }
    }

    /**
     * Encodes the adapter's state in the same form as the case table: a name for one row, null for
     * none, otherwise the count.
     */
    private static String found(ContactAdapter adapter) {
        return adapter.getCount() == 1 ? ((ContactItem) adapter.getItem(0)).getName()
                : adapter.getCount() == 0 ? null : String.valueOf(adapter.getCount());
    }

    /**
     * Fixed answers for a main-frame GET tapped by the user, with no redirect and no headers; only
     * the URL varies.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void informationShowsTheVersionAndRoutesItsLinks() {
        DMBIntegrateActivity launcher = Robolectric.buildActivity(DMBIntegrateActivity.class).setup().get();
        launcher.findViewById(R.id.integrate_btn_info).performClick();
        // The intent the info button started opens the information screen, whose page is expected
        // to carry the version name 1.0.0.
        DMBInfoActivity info = Robolectric.buildActivity(DMBInfoActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        assertTrue(shadowOf(info.webView).getLastLoadDataWithBaseURL().data.contains("1.0.0"));

        WebView view = info.webView;
        // Each asset link is expected to start the named in-app activity.
        String[][] links = {{"file:///android_asset/info/license", DMBApacheLicenseActivity.class.getName()},
                {"file:///android_asset/info/term", DMBTermsOfUseActivity.class.getName()},
                {"file:///android_asset/info/maintenance.html", DMBTestPreferenceFragmentActivity.class.getName()}};
        for (String[] l : links) {
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link(l[0]));
            assertEquals(l[1], shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link("file:///android_asset/info/policy"));
        // The policy link is expected to open an outside web address, and a tel link the dialer.
        assertEquals("http://www.carrier.example/en/privacy/policy/", shadowOf(info).getNextStartedActivity().getDataString());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link("tel:0120000000"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(info).getNextStartedActivity().getAction());

        // Back is expected to finish the screen rather than walk web history.
        info.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(info.isFinishing());
    }

    @Test
    public void licenceAndTermsShowTheirPages() {
        DMBApacheLicenseActivity licence = Robolectric.buildActivity(DMBApacheLicenseActivity.class).setup().get();
        String page = shadowOf(licence.licenseView).getLastLoadDataWithBaseURL().data;
        // The version placeholder in the licence page is expected to be replaced with the version
        // name.
        assertTrue(page.contains("1.0.0") && !page.contains("xxxplaceholder_version_namexxx"));
        DMBTermsOfUseActivity terms = Robolectric.buildActivity(DMBTermsOfUseActivity.class).setup().get();
        assertTrue(shadowOf(terms.webView).getLastLoadDataWithBaseURL().data.contains("Terms"));
    }

    /**
     * The settings fragment sits at android.R.id.content of a freshly built maintenance activity.
     */
    private static PreferenceFragmentCompat settings() {
        DMBTestPreferenceFragmentActivity activity = Robolectric.buildActivity(DMBTestPreferenceFragmentActivity.class).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void maintenanceSettingsShowStoredValuesOrDefaultsAndFollowChanges() {
        PreferenceFragmentCompat fragment = settings();
        EditTextPreference imsi = fragment.findPreference("dmb_imsi_server_ipaddress_test_key");
        assertEquals("127.0.0.1", imsi.getSummary());
        EditTextPreference east = fragment.findPreference("dmb_east_server_ipaddress_test_key");
        assertEquals(app().getString(R.string.dmb_maintenance_east_server_ipaddress), east.getSummary());
        // true means the change listener accepts the value, and the summary is expected to follow
        // it.
        assertTrue(east.callChangeListener("192.0.2.1"));
        assertEquals("192.0.2.1", east.getSummary());
    }

    /**
     * Counts transmission_table rows for a raw SQL condition appended to the query. "1" counts
     * every row.
     */
    private static int importedRows(String where) {
        try (Cursor c = new DmbDatabaseHelper(app()).getReadableDatabase().rawQuery(
                "select count(*) from transmission_table where " + where, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Clicks import, confirms the dialog, then idles the main looper so that posted work ends
     * before rows are counted.
     */
    private static void importHistory() {
        settings().findPreference("dmb_import_key").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void importReadsTheBundledHistoryIntoTheSentTable() {
        importHistory();
        // The default file yields two rows: a sent row with a server date, and an unsent row whose
        // server date is null.
        assertEquals(2, importedRows("1"));
        assertEquals(1, importedRows("msn = '09012345678' and date = '2026/12/01T10:20' and send_date = '20261201102030'"
                + " and state = 1 and arrival_state = 0 and server_date = '20261201102100'"));
        assertEquals(1, importedRows("msn = '08098765432' and server_date is null and state = 0"));
    }

    @Test
    public void importPrefersTheFileOnExternalStorage() throws Exception {
        // A leading "#" line and one data row. Its 3 and 2 are expected to be stored as state 2
        // and arrival_state 1.
        try (FileWriter csv = new FileWriter(new File(Environment.getExternalStorageDirectory(), "sendhistory.csv"))) {
            csv.write("# own history\n07011112222,2026/11/30 23:59:59,3,2,NULL\n");
        }
        importHistory();
        // Exactly one row: the external file is expected to replace the default one rather than
        // add to it.
        assertEquals(1, importedRows("1"));
        assertEquals(1, importedRows("msn = '07011112222' and state = 2 and arrival_state = 1"));
    }

    @Test
    public void inAppWebViewLoadsTheUrlWalksBackAndGoesHome() {
        // The page address travels in the "url" extra.
        Intent open = new Intent(app(), DMBExWebView.class).putExtra("url", "https://w.board.example/i_top-1.jsp");
        DMBExWebView page = Robolectric.buildActivity(DMBExWebView.class, open).setup().get();
        WebView view = page.findViewById(R.id.dmb_exwebview);
        assertEquals("https://w.board.example/i_top-1.jsp", shadowOf(view).getLastLoadedUrl());
        // With history to go back to, the back key is expected to step back in the page once, not
        // leave the screen.
        shadowOf(view).setCanGoBack(true);
        page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        // The home menu is expected to open DMBWeb, and the help menu DMBHelp.
        assertTrue(shadowOf(page).clickMenuItem(R.id.menu_home_page));
        assertEquals(DMBWeb.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(page).clickMenuItem(R.id.menu_help));
        assertEquals(DMBHelp.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
