/*
 * Sends one HTTP request per instance to servers whose addresses come from default shared
 * preferences, with resource strings as fallbacks, and turns the outcome into an error dialog. The
 * request type picks the path in doInBackground: type 0 GETs a reply that may carry a service
 * mode, type 7 posts an IMSI to a separate server and stores the key it returns, and types 1 to 6
 * build voice requests whose body and reply handling are delegated to AddressLookup. startRequest
 * copies its arguments into params and hands an ImsiWorker to a single-thread executor. Each path
 * saves the raw response in a private file and records the HTTP status and the parsed ERROR_CODE
 * value on the shared requester. onPostExecute and reportError later read those two values back to
 * choose a message and delete the file.
 */
package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.Xml;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds the settings for one request, read once at construction, plus the connection and arguments
 * of the request in flight; results are written to the requester rather than kept here.
 */
class DmbServerRequest {
    /**
     * Values stored in requester.resultCode: 0 means no error, -1 and -2 are set in this class on
     * an I/O failure or a read timeout, and -4, -5 and -6 are matched by reportError when they
     * come back in the response's ERROR_CODE= line.
     */
    private static final int ERROR_CODE_FAILURE_SAVE = -5;
    private static final int ERROR_CODE_FAILURE_UPDATE = -6;
    private static final int ERROR_CODE_NULL = 0;
    private static final int ERROR_CODE_OCCURED_ERROR = -1;
    private static final int ERROR_SOCKET_READ_TIMEOUT = -2;
    /**
     * Private app file that holds the body of the most recent response; each request overwrites it
     * with MODE_PRIVATE and reportError deletes it on every path.
     */
    private static final String HTTP_BACKUP_FILE_NAME = "HttpBackupFile";
    /**
     * Timeouts are in milliseconds, so each one is 30 seconds.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 30000;
    private static final int HTTP_NOT_FOUND = 404;
    private static final int HTTP_OK = 200;
    private static final int HTTP_READ_TIMEOUT_LIST = 30000;
    private static final int HTTP_READ_TIMEOUT_POST_IMSI = 30000;
    private static final String LOG_TAG = "DMBServerCommunication";
    private static final String LOG_TAG_IMSI = "ISMIRequest";
    private static final String LOG_TAG_POST_IMSI = "postIMSI";
    private static final String PROTOCOL_HTTP = "http";
    private static final String PROTOCOL_HTTPS = "https";
    static final String REQUEST_HTTP_METHOD_GET = "GET";
    static final String REQUEST_HTTP_METHOD_POST = "POST";
    private static final String REQUEST_SETTING_CONNECTION = "Connection";
    private static final String REQUEST_SETTING_CONNECTION_CLOSE = "close";
    private static final String REQUEST_SETTING_USER_AGENT = "User-Agent";
    /**
     * Sent only by postImsi; the other requests send the WebView user agent read in the
     * constructor.
     */
    private static final String REQUEST_USER_AGENT = " Northwind/1.0/<model>/<x>";
    private static final String REQUEST_X_DMB_02 = "x-dmb-02";
    /**
     * Prefix of the line that parseErrorCode looks for; its 11 characters are the offset passed to
     * substring there.
     */
    private static final String RESPONSE_KEY_ERROR_CODE = "ERROR_CODE=";
    /**
     * Matched without regard to case by readServiceMode, which stores the element's text.
     */
    private static final String RESPONSE_KEY_MODE = "Mode";
    /**
     * readServiceMode stops at this element's end tag, and requestVoice hands its first occurrence
     * to readReply.
     */
    private static final String RESPONSE_TAG_LIST = "List";
    /**
     * Voice requests by type (1 list update, 2 download, 3 number check, 4 upload, 5 arrival
     * states, 6 resend): the operation under the voice uri, then the query name of each
     * startRequest argument (null: not in the query). The protocol is in stubs/stubs/VoiceServer.java.
     */
    private static final String[][] VOICE_REQUESTS = {null, {"list"}, {"download", "id", "msn", "date", "info"},
            {"check", "msn"}, {"send", null, "msn", "date", "senddate", "session", "domain"}, {"delivery"},
            {"resend", null, "msn", "date", "senddate"}};

    /**
     * Set by whichever request is running and reset to null in that request's finally block, so
     * two requests on one instance at the same time would overwrite each other's connection.
     */
    public HttpURLConnection connection;
    Context context;
    /**
     * Cleared and refilled by startRequest from its arguments on every call.
     */
    ArrayList params;
    /**
     * When set, onPostExecute only dismisses it and does not call reportError.
     */
    ProgressDialog progressDialog;
    private String imsiServerIp;
    private String imsiServerUri;
    private String mainServerIp;
    private String mainServerUri;
    /**
     * 0 is the service-mode GET, 7 the IMSI post set by the first constructor, and 1 to 6 index
     * VOICE_REQUESTS.
     */
    private int requestType;
    private boolean useSsl;
    String sourceId;
    String sourceName;
    private String userAgent;
    /**
     * Carries httpStatus and resultCode from each request to onPostExecute, reportError and
     * showErrorDialog, and supplies the activity used for UI-thread work.
     */
    final ImsiRequester requester;

    /**
     * Static entry to reportError for a given instance.
     */
    static void callReportError(DmbServerRequest dmbServerRequest) {
        dmbServerRequest.reportError();
    }

    /**
     * Builds an IMSI request (type 7); the requester's status fields are reset so values left by
     * an earlier request cannot be taken for this one's result.
     */
    public DmbServerRequest(ImsiRequester imsiRequester, Activity activity, String name, String id) {
        this.requester = imsiRequester;
        this.requestType = 0;
        this.useSsl = true;
        this.connection = null;
        this.params = new ArrayList();
        this.context = activity;
        this.sourceName = name;
        this.sourceId = id;
        this.requestType = 7;
        // The WebView is created only to read the platform's default user agent; Android expects
        // WebViews to be created on the UI thread, so this constructor belongs there.
        this.userAgent = new WebView(this.context).getSettings().getUserAgentString();
        imsiRequester.httpStatus = 0;
        imsiRequester.resultCode = 0;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Each preference key overrides its resource default; with no saved value the resource
        // string is used.
        this.mainServerIp = preferences.getString("dmb_main_server_ipaddress_test_key", this.context.getString(R.string.dmb_maintenance_main_server_ipaddress));
        preferences.getString("dmb_east_server_ipaddress_test_key", this.context.getString(R.string.dmb_maintenance_east_server_ipaddress));
        preferences.getString("dmb_west_server_ipaddress_test_key", this.context.getString(R.string.dmb_maintenance_west_server_ipaddress));
        this.imsiServerIp = preferences.getString("dmb_imsi_server_ipaddress_test_key", this.context.getString(R.string.dmb_maintenance_imsi_server_ipaddress));
        this.mainServerUri = preferences.getString("dmb_main_server_uri_test_key", this.context.getString(R.string.dmb_maintenance_main_server_uri));
        preferences.getString("dmb_east_server_uri_test_key", this.context.getString(R.string.dmb_maintenance_east_server_uri));
        preferences.getString("dmb_west_server_uri_test_key", this.context.getString(R.string.dmb_maintenance_west_server_uri));
        this.imsiServerUri = preferences.getString("dmb_imsi_server_uri_test_key", this.context.getString(R.string.dmb_maintenance_imsi_server_uri));
        // Chooses https on port 443 or http on port 80 for every request this instance sends.
        this.useSsl = preferences.getBoolean("dmb_use_ssl_test_key", true);
    }

    /** A voice request of the given type, sent to the voice server's main address. */
    DmbServerRequest(AddressLookup lookup, Activity activity, int requestType) {
        // Reuses the first constructor, then replaces the type and the main server address and URI
        // with the voice-server keys; the IMSI server values stay as the first constructor read
        // them.
        this(lookup, activity, null, activity.getString(R.string.dmb_dialog_report_in_progress));
        this.requestType = requestType;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.mainServerIp = preferences.getString("dvs_main_server_ipaddress_test_key", this.context.getString(R.string.dvs_maintenance_main_server_ipaddress));
        this.mainServerUri = preferences.getString("dvs_main_server_uri_test_key", this.context.getString(R.string.dvs_maintenance_main_server_uri));
    }

    /**
     * Joins the queries with "?" before the first and "&" before the rest, without encoding them;
     * for example "/a" with {"z=1", "x=2"} gives "/a?z=1&x=2", and an empty array returns the path
     * unchanged.
     */
    private static String appendQuery(String path, String[] queries) {
        for (int i = 0; i < queries.length; i++) {
            StringBuilder sb = new StringBuilder();
            if (i == 0) {
                sb.append("?");
                sb.append(queries[i]);
                path = path.concat(sb.toString());
            } else {
                sb.append("&");
                sb.append(queries[i]);
                path = path.concat(sb.toString());
            }
        }
        return path;
    }

    /**
     * A SessionHelper is built with the context before its static getter is called, the same order
     * used everywhere in this class; any exception gives an empty string, so the query becomes
     * "z=".
     */
    private String getImsi() {
        new SessionHelper(this.context);
        try {
            return SessionHelper.getSecondaryKey();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same pattern as getImsi for the primary key; a failure gives "x=".
     */
    private String getTerminalId() {
        new SessionHelper(this.context);
        try {
            return SessionHelper.getPrimaryKey();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads lines until one starts with ERROR_CODE= and parses the rest as an int, so
     * "ERROR_CODE=-5" gives -5; with no such line or an unparsable value the result stays 0, which
     * callers read as no error.
     */
    private static int parseErrorCode(FileInputStream fileInputStream) {
        int code = 0;
        LineNumberReader lineNumberReader = null;
        try {
            lineNumberReader = new LineNumberReader(new InputStreamReader(fileInputStream, "UTF-8"));
            String readLine;
            // readLine strips the line ending, so the parsed text ends where the line does.
            do {
                readLine = lineNumberReader.readLine();
                if (readLine == null) {
                    break;
                }
            } while (!readLine.startsWith(RESPONSE_KEY_ERROR_CODE));
            if (readLine != null) {
                code = Integer.valueOf(readLine.replace('\r', '\0').replace('\n', '\0').substring(11));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing the reader also closes the stream passed in, so callers need not close it.
        if (lineNumberReader != null) {
            try {
                lineNumberReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return code;
    }

    /**
     * Posts the progress task to the UI thread when a network is available.
     */
    protected final void showProgressIfOnline() {
        boolean offline = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            if (allNetworks != null && allNetworks.length != 0) {
                boolean connected = false;
                try {
                    for (Network network : allNetworks) {
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                        // One matching network is enough, so the loop breaks at the first.
                        if (networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN))) {
                            connected = true;
                            break;
                        }
                    }
                } catch (Exception unused) {
                }
                // An exception while checking leaves connected as it was, false unless a match was
                // already found.
                offline = !connected;
            }
        } else {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                offline = !activeNetworkInfo.isConnected();
            }
        }
        if (!offline) {
            // Runs ProgressDialogTask on the requester's activity, since dialogs must be shown
            // from the UI thread.
            this.requester.contextActivity.runOnUiThread(new ProgressDialogTask(0, this));
        }
    }

    /**
     * Picks a message from the request type, httpStatus and resultCode, shows it through
     * showErrorDialog, and deletes the backup file; the success and silent cases return early but
     * still delete it.
     */
    protected void reportError() {
        String message;
        // Voice requests never show a dialog here; AddressLookup is told the request finished and
        // keeps errorMessage and the result code to handle itself.
        if (this.requester instanceof AddressLookup) {
            this.context.deleteFile(HTTP_BACKUP_FILE_NAME);
            this.requester.onRequestComplete();
            return;
        }
        // Type 5 is checked apart from the others: it shows an error only for an update failure
        // code on a 200 reply or for a 404.
        if (this.requestType != 5) {
            // With a 200 reply the server's result code picks the message; code 0 is success and
            // shows nothing.
            if (this.requester.httpStatus == HTTP_OK) {
                switch (this.requester.resultCode) {
                    case ERROR_CODE_NULL:
                        this.context.deleteFile(HTTP_BACKUP_FILE_NAME);
                        return;
                    case ERROR_CODE_FAILURE_UPDATE:
                        message = this.context.getString(R.string.dmb_dialog_error_failure_update);
                        break;
                    case ERROR_CODE_FAILURE_SAVE:
                        message = this.context.getString(R.string.dmb_dialog_error_failure_save);
                        break;
                    case -4:
                        message = this.context.getString(R.string.dmb_dialog_error_capacity_error);
                        break;
                    case 101:
                    case 102:
                    case 201:
                    case 301:
                        message = String.format(this.context.getString(R.string.dmb_dialog_error_code_101_102_201_301_message), Integer.valueOf(this.requester.resultCode));
                        break;
                    case 302:
                        message = String.format(this.context.getString(R.string.dmb_dialog_error_code_302_303_message), Integer.valueOf(this.requester.resultCode));
                        break;
                    // For 303 the message follows the request type: 1 uses the list-update text, 2
                    // the download text, and other types the shared 302/303 text.
                    case 303: {
                        int messageId = R.string.dmb_dialog_error_code_302_303_message;
                        int type = this.requestType;
                        if (type == 1) {
                            messageId = R.string.dmb_dialog_error_list_update;
                        } else if (type == 2) {
                            messageId = R.string.dmb_dialog_error_download;
                        }
                        message = String.format(this.context.getString(messageId), Integer.valueOf(this.requester.resultCode));
                        break;
                    }
                    // Before the 304 message is built, the stored session keys are dealt with;
                    // showErrorDialog also treats 304 specially on Android 10 and later.
                    case 304:
                        if (Build.VERSION.SDK_INT >= 29) {
                            new SessionHelper(this.context);
                            SessionHelper.clearPreferences(this.context);
                        } else {
                            // Below Android 10 the SIM status decides: status 2 clears the session
                            // preferences, status 0 saves the phone number again unless it is
                            // empty or just "+", and any other status changes nothing.
                            Context appContext = this.context;
                            new SessionHelper(appContext);
                            int simStatus = SessionHelper.getSimStatus();
                            if (simStatus == 2) {
                                SessionHelper.clearPreferences(appContext);
                            } else if (simStatus == 0) {
                                String phoneNumber = PhoneLocaleUtils.getPhoneNumber2(appContext);
                                if (!"".equals(phoneNumber) && !"+".equals(phoneNumber)) {
                                    SessionHelper.saveEncryptedKey(phoneNumber);
                                }
                            }
                        }
                        message = String.format(this.context.getString(R.string.dmb_dialog_error_code_304_message), Integer.valueOf(this.requester.resultCode));
                        break;
                    case 305:
                        message = String.format(this.context.getString(R.string.dmb_dialog_error_code_305_message), Integer.valueOf(this.requester.resultCode));
                        break;
                    default:
                        message = this.context.getString(R.string.dmb_dialog_error_occurred_error);
                        break;
                }
            } else {
                // A read timeout (-2) or -3 with a non-200 status ends without a dialog.
                if (this.requester.resultCode == ERROR_SOCKET_READ_TIMEOUT || this.requester.resultCode == -3) {
                    this.context.deleteFile(HTTP_BACKUP_FILE_NAME);
                    return;
                }
                // A status of 0 or less means no response code was ever read, as when the
                // connection failed before getResponseCode.
                if (this.requester.httpStatus <= 0) {
                    message = this.context.getString(R.string.dmb_dialog_error_http_status_null);
                } else {
                    // The saved response body is shown in the status message.
                    String body = "";
                    // Reads the whole saved body, adding "\n" after each line; a missing file
                    // leaves body empty.
                    LineNumberReader lineNumberReader = null;
                    try {
                        FileInputStream fileInputStream = this.context.openFileInput(HTTP_BACKUP_FILE_NAME);
                        lineNumberReader = new LineNumberReader(new InputStreamReader(fileInputStream, "UTF-8"));
                        while (true) {
                            String readLine = lineNumberReader.readLine();
                            if (readLine == null) {
                                break;
                            }
                            body = body.concat(readLine + "\n");
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (lineNumberReader != null) {
                        try {
                            lineNumberReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // IMSI requests map the listed statuses to the 304 message with the HTTP
                    // status as its number and show the body for others; the other types show a
                    // dedicated message for 404 and the body with the status otherwise.
                    if (this.requestType == 7) {
                        switch (this.requester.httpStatus) {
                            case 250:
                            case 481:
                            case 482:
                            case 483:
                            case 484:
                            case 500:
                            case 502:
                                message = String.format(this.context.getString(R.string.dmb_dialog_error_code_304_message), Integer.valueOf(this.requester.httpStatus));
                                break;
                            default:
                                message = String.format(this.context.getString(R.string.dmb_dialog_error_http_status), body, Integer.valueOf(this.requester.httpStatus));
                                break;
                        }
                    } else if (this.requester.httpStatus != HTTP_NOT_FOUND) {
                        message = String.format(this.context.getString(R.string.dmb_dialog_error_http_status), body, Integer.valueOf(this.requester.httpStatus));
                    } else {
                        message = this.context.getString(R.string.dmb_dialog_error_code_404_message);
                    }
                }
            }
        } else {
            // Example: a type 5 reply with status 200 and code -6 shows the update-failure
            // message, while 200 with any other code, or any status other than 404, returns
            // quietly.
            if (this.requester.httpStatus == HTTP_OK) {
                if (this.requester.resultCode != ERROR_CODE_FAILURE_UPDATE) {
                    this.context.deleteFile(HTTP_BACKUP_FILE_NAME);
                    return;
                }
                message = this.context.getString(R.string.dmb_dialog_error_failure_update);
            } else if (this.requester.httpStatus != HTTP_NOT_FOUND) {
                this.context.deleteFile(HTTP_BACKUP_FILE_NAME);
                return;
            } else {
                message = this.context.getString(R.string.dmb_dialog_error_code_404_message);
            }
        }
        // The file is deleted after the dialog call, once the body has been read into the message.
        showErrorDialog(message);
        this.context.deleteFile(HTTP_BACKUP_FILE_NAME);
    }

    /**
     * Dispatches on requestType: type 0 runs the service-mode GET here, type 7 needs exactly one
     * argument and calls postImsi, and any other type goes to requestVoice when the requester is
     * an AddressLookup; anything else returns FALSE.
     */
    protected final Boolean doInBackground(ArrayList list) {
        Boolean result = Boolean.FALSE;
        if (this.requestType == 0) {
            InputStream inputStream = null;
            FileOutputStream openFileOutput = null;
            try {
                // The query carries the session's secondary and primary keys as z and x, built the
                // same way as the voice requests.
                String[] queries = {"z=" + getImsi(), "x=" + getTerminalId()};
                String path = appendQuery(this.mainServerUri, queries);
                if (this.useSsl) {
                    this.connection = (HttpURLConnection) new URL(PROTOCOL_HTTPS, this.mainServerIp, 443, path).openConnection();
                } else {
                    this.connection = (HttpURLConnection) new URL(PROTOCOL_HTTP, this.mainServerIp, 80, path).openConnection();
                }
                this.connection.setRequestMethod(REQUEST_HTTP_METHOD_GET);
                this.connection.setDoInput(true);
                this.connection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
                this.connection.setReadTimeout(HTTP_READ_TIMEOUT_LIST);
                this.connection.setRequestProperty(REQUEST_SETTING_USER_AGENT, this.userAgent);
                this.connection.setRequestProperty(REQUEST_SETTING_CONNECTION, REQUEST_SETTING_CONNECTION_CLOSE);
                Log.d(LOG_TAG, "Start getting.");
                this.connection.connect();
                this.requester.httpStatus = this.connection.getResponseCode();
                Log.d(LOG_TAG, String.format("End getting.(%d)", Integer.valueOf(this.requester.httpStatus)));
                // HttpURLConnection throws from getInputStream for error statuses, so the error
                // stream is read instead to keep the server's body.
                try {
                    inputStream = this.connection.getInputStream();
                } catch (IOException unused) {
                    inputStream = this.connection.getErrorStream();
                }
                // With no body at all an empty stream is used, so an empty file is still written
                // and parseErrorCode returns 0.
                if (inputStream == null) {
                    inputStream = new ByteArrayInputStream(new byte[0]);
                }
                // MODE_PRIVATE replaces any earlier file, so the file always holds this response
                // only.
                openFileOutput = this.context.openFileOutput(HTTP_BACKUP_FILE_NAME, Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    // read returns -1 at end of stream, which ends the copy.
                    if (read <= 0) {
                        break;
                    }
                    openFileOutput.write(buffer, 0, read);
                }
                // Closed before the file is reopened so parseErrorCode sees all the bytes written;
                // the finally block closes them again, which has no further effect.
                openFileOutput.close();
                inputStream.close();
                this.requester.resultCode = parseErrorCode(this.context.openFileInput(HTTP_BACKUP_FILE_NAME));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                this.requester.resultCode = ERROR_SOCKET_READ_TIMEOUT;
            } catch (IOException e) {
                e.printStackTrace();
                this.requester.resultCode = ERROR_CODE_OCCURED_ERROR;
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (openFileOutput != null) {
                        openFileOutput.close();
                    }
                    if (this.connection != null) {
                        this.connection.disconnect();
                        this.connection = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The service mode is read only for a 200 reply with code 0; the result is TRUE only
            // if a Mode element was found.
            if (HTTP_OK == this.requester.httpStatus && ERROR_CODE_NULL == this.requester.resultCode) {
                try (FileInputStream backup = this.context.openFileInput(HTTP_BACKUP_FILE_NAME)) {
                    result = readServiceMode(backup);
                } catch (IOException e) {
                    result = Boolean.FALSE;
                    e.printStackTrace();
                }
            }
        } else if (this.requestType == 7 && list.size() == 1) {
            // The single argument from startRequest is the IMSI that postImsi sends.
            postImsi((String) list.get(0));
            if (HTTP_OK == this.requester.httpStatus && ERROR_CODE_NULL == this.requester.resultCode) {
                try {
                    FileInputStream openFileInput = this.context.openFileInput(HTTP_BACKUP_FILE_NAME);
                    String description;
                    try {
                        // Takes the text of the first "description" element anywhere in the reply;
                        // a missing element or one with no child text falls back to "".
                        description = ((Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(openFileInput).getDocumentElement().getElementsByTagName("description").item(0)).getFirstChild().getNodeValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                        description = "";
                    }
                    openFileInput.close();
                    // A non-empty description becomes the secondary key, which getImsi later sends
                    // as z, and the posted IMSI is saved as the encrypted key.
                    if (!description.isEmpty()) {
                        new SessionHelper(this.context);
                        SessionHelper.saveSecondaryKey(description);
                        SessionHelper.saveEncryptedKey((String) list.get(0));
                        result = Boolean.TRUE;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(LOG_TAG_IMSI, "ok");
            }
            // Any failure clears the session preferences, so a failed registration leaves no
            // partial keys behind.
            if (!result.booleanValue()) {
                new SessionHelper(this.context);
                SessionHelper.clearPreferences(this.context);
            }
        } else if (this.requester instanceof AddressLookup) {
            // Types 1 to 6 reach here; an AddressLookup requester with type 7 and a list size
            // other than one would also index VOICE_REQUESTS[7].
            result = requestVoice((AddressLookup) this.requester, list);
        }
        return result;
    }

    /**
     * Builds the path as mainServerUri, "/" and the operation, then z, x and each named argument.
     * For type 3 with list ["123"] the path ends "/check?z=...&x=...&msn=123". Returns TRUE only
     * for a 200 reply whose code, parsed and then returned by readReply, is 0.
     */
    private Boolean requestVoice(AddressLookup lookup, ArrayList list) {
        String[] request = VOICE_REQUESTS[this.requestType];
        InputStream inputStream = null;
        try {
            ArrayList<String> queries = new ArrayList<>();
            queries.add("z=" + getImsi());
            queries.add("x=" + getTerminalId());
            // Entry i of the request row names list item i - 1, so a null name skips that item;
            // type 4 skips item 0 and sends items 1 to 5. The list must hold at least
            // request.length - 1 items, or the index exception becomes code -1.
            for (int i = 1; i < request.length; i++) {
                if (request[i] != null) {
                    // String.valueOf turns a null item into "null" before it is URL-encoded.
                    queries.add(request[i] + "=" + URLEncoder.encode(String.valueOf(list.get(i - 1)), "UTF-8"));
                }
            }
            String path = appendQuery(this.mainServerUri + "/" + request[0], queries.toArray(new String[0]));
            this.connection = (HttpURLConnection) new URL(this.useSsl ? PROTOCOL_HTTPS : PROTOCOL_HTTP, this.mainServerIp, this.useSsl ? 443 : 80, path).openConnection();
            // A null body from readVoice makes this a GET; otherwise it is a POST of raw bytes.
            byte[] body = lookup.readVoice(list);
            // The method and output flag must be set before getOutputStream and getResponseCode,
            // which start the exchange.
            this.connection.setRequestMethod(body == null ? REQUEST_HTTP_METHOD_GET : REQUEST_HTTP_METHOD_POST);
            this.connection.setDoInput(true);
            this.connection.setDoOutput(body != null);
            this.connection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            this.connection.setReadTimeout(HTTP_READ_TIMEOUT_LIST);
            this.connection.setRequestProperty(REQUEST_SETTING_USER_AGENT, this.userAgent);
            this.connection.setRequestProperty(REQUEST_SETTING_CONNECTION, REQUEST_SETTING_CONNECTION_CLOSE);
            if (body != null) {
                this.connection.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream outputStream = this.connection.getOutputStream();
                outputStream.write(body);
                outputStream.close();
            }
            // For a POST, the body is written above before the status is read, since reading the
            // status sends the request.
            this.requester.httpStatus = this.connection.getResponseCode();
            try {
                inputStream = this.connection.getInputStream();
            } catch (IOException unused) {
                inputStream = this.connection.getErrorStream();
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // A null stream skips the loop and leaves the reply empty, which parses as code 0.
            for (int read; inputStream != null && (read = inputStream.read(buffer)) > 0; ) {
                reply.write(buffer, 0, read);
            }
            // The reply is saved to the backup file so that reportError and parseErrorCode read it
            // the same way as the other request types.
            try (FileOutputStream openFileOutput = this.context.openFileOutput(HTTP_BACKUP_FILE_NAME, Context.MODE_PRIVATE)) {
                openFileOutput.write(reply.toByteArray());
            }
            // errorMessage gets the full reply text whatever the status or code.
            lookup.errorMessage = reply.toString("UTF-8");
            this.requester.resultCode = parseErrorCode(this.context.openFileInput(HTTP_BACKUP_FILE_NAME));
            if (HTTP_OK == this.requester.httpStatus && ERROR_CODE_NULL == this.requester.resultCode) {
                try (FileInputStream backup = this.context.openFileInput(HTTP_BACKUP_FILE_NAME)) {
                    // readReply receives the first List element, or null if there is none, and its
                    // return value becomes the result code, so returning 0 marks success.
                    this.requester.resultCode = lookup.readReply(list, (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(backup).getElementsByTagName(RESPONSE_TAG_LIST).item(0));
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            this.requester.resultCode = ERROR_SOCKET_READ_TIMEOUT;
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure, such as an XML parse error or a short argument list, is recorded
            // as -1.
            this.requester.resultCode = ERROR_CODE_OCCURED_ERROR;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
            }
        }
        return HTTP_OK == this.requester.httpStatus && ERROR_CODE_NULL == this.requester.resultCode;
    }

    /**
     * A FALSE result whose code is still 0 is changed to -1 so reportError does not treat it as
     * success; for example, a type 0 reply of 200 with code 0 but no Mode element ends with the
     * generic error message.
     */
    protected final void onPostExecute(Boolean result) {
        if (!result.booleanValue() && ERROR_CODE_NULL == this.requester.resultCode) {
            this.requester.resultCode = ERROR_CODE_OCCURED_ERROR;
        }
        // With a progress dialog in place reportError is not called here.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        } else {
            reportError();
        }
    }

    /**
     * Chooses the dialog by case: on Android 10 and later a 304 code gets a dialog on the
     * requester's activity with ImsiDialogClickListener; type 7 gets the failed title with
     * DialogClickListener in mode 1; types 3 to 6 get DialogClickListener in mode 0 with
     * CancelListener; types 0, 1 and 2 get SendHistoryClickListener with AlertCancelListener.
     */
    private void showErrorDialog(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && 304 == this.requester.resultCode) {
            AlertDialogHelper activityDialogHelper = new AlertDialogHelper(this.requester.contextActivity);
            activityDialogHelper.showMessageDialog(R.string.dmb_dialog_title_error, message, new ImsiDialogClickListener(this, activityDialogHelper));
            return;
        }
        AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this.context);
        int type = this.requestType;
        SendHistoryClickListener positiveListener;
        AlertCancelListener cancelListener;
        if (3 != type && 4 != type && 5 != type && 6 != type) {
            if (7 == type) {
                alertDialogHelper.showMessageDialog(R.string.dmb_dialog_title_failed, message, new DialogClickListener(this, alertDialogHelper, 1));
                return;
            }
            positiveListener = new SendHistoryClickListener(0, alertDialogHelper);
            cancelListener = new AlertCancelListener(alertDialogHelper);
        } else {
            positiveListener = new DialogClickListener(this, alertDialogHelper, 0);
            cancelListener = new CancelListener(this, alertDialogHelper);
        }
        alertDialogHelper.showErrorDialog(message, positiveListener, cancelListener);
    }

    /**
     * Posts the IMSI to the IMSI server with the fixed user agent, the encrypted IMSI in the
     * x-dmb-02 header, and XML built by ImsiRequester as the body; the reply is saved and its code
     * parsed as in the other paths.
     */
    public final void postImsi(String imsi) {
        InputStream inputStream = null;
        DataOutputStream dataOutputStream = null;
        FileOutputStream openFileOutput = null;
        try {
            String path = this.imsiServerUri;
            // Uses the IMSI server's own address and URI, not the main server's, with no query
            // string.
            URL url = this.useSsl ? new URL(PROTOCOL_HTTPS, this.imsiServerIp, 443, path) : new URL(PROTOCOL_HTTP, this.imsiServerIp, 80, path);
            Log.d(LOG_TAG_POST_IMSI, "https : " + url.toString());
            this.connection = (HttpURLConnection) url.openConnection();
            this.connection.setRequestMethod(REQUEST_HTTP_METHOD_POST);
            this.connection.setDoInput(true);
            this.connection.setDoOutput(true);
            this.connection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            this.connection.setReadTimeout(HTTP_READ_TIMEOUT_POST_IMSI);
            this.connection.setRequestProperty(REQUEST_SETTING_USER_AGENT, REQUEST_USER_AGENT);
            new SessionHelper(this.context);
            this.connection.setRequestProperty(REQUEST_X_DMB_02, SessionHelper.encryptToHex(imsi));
            Log.d(LOG_TAG_POST_IMSI, "x-dmb-02 set.");
            this.connection.setRequestProperty(REQUEST_SETTING_CONNECTION, REQUEST_SETTING_CONNECTION_CLOSE);
            Log.d(LOG_TAG_POST_IMSI, "Start getting.");
            // connect is called before getOutputStream; the body is written afterwards and sent
            // when the response code is read.
            this.connection.connect();
            dataOutputStream = new DataOutputStream(this.connection.getOutputStream());
            dataOutputStream.writeBytes(ImsiRequester.buildImsiRequestXml(imsi));
            dataOutputStream.close();
            // The status is read only after the body stream is closed, so the full body has been
            // written.
            this.requester.httpStatus = this.connection.getResponseCode();
            Log.d(LOG_TAG_POST_IMSI, String.format("End getting.(%d)", Integer.valueOf(this.requester.httpStatus)));
            try {
                inputStream = this.connection.getInputStream();
            } catch (IOException unused) {
                inputStream = this.connection.getErrorStream();
            }
            if (inputStream == null) {
                inputStream = new ByteArrayInputStream(new byte[0]);
            }
            Log.d(LOG_TAG_POST_IMSI, "Start creating backup file.");
            openFileOutput = this.context.openFileOutput(HTTP_BACKUP_FILE_NAME, Context.MODE_PRIVATE);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                openFileOutput.write(buffer, 0, read);
            }
            openFileOutput.close();
            inputStream.close();
            Log.d(LOG_TAG_POST_IMSI, "End creating backup file.");
            this.requester.resultCode = parseErrorCode(this.context.openFileInput(HTTP_BACKUP_FILE_NAME));
            Log.d(LOG_TAG_POST_IMSI, String.format("Error Code:%d", Integer.valueOf(this.requester.resultCode)));
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, String.format("Exception:%s", e.getMessage()));
            this.requester.resultCode = ERROR_SOCKET_READ_TIMEOUT;
        } catch (IOException e) {
            // Other I/O errors are only logged; the requester keeps whatever httpStatus and
            // resultCode were already set, which is 0 and 0 from the constructor if nothing was
            // read.
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (openFileOutput != null) {
                    openFileOutput.close();
                }
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (this.connection != null) {
                    this.connection.disconnect();
                    this.connection = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts 0, 1, 4 or 6 arguments, matching the voice types (0 for types 1 and 5, 1 for type 3,
     * 4 for types 2 and 6, 6 for type 4) and one argument for type 7. Any other count returns
     * without starting work and leaves params empty.
     */
    public final void startRequest(String... args) {
        int i = 0;
        this.params.clear();
        // one worker thread for this request, ended once its task is done
        ExecutorService worker = Executors.newSingleThreadExecutor();
        switch (args.length) {
            case 0:
                worker.submit(new ImsiWorker(this));
                // shutdown lets the submitted task run to its end and then stops the thread; no
                // further tasks are accepted.
                worker.shutdown();
                return;
            case 1:
                while (i < 1) {
                    this.params.add(args[i]);
                    i++;
                }
                worker.submit(new ImsiWorker(this));
                worker.shutdown();
                return;
            // All four arguments are copied in order, so list index i holds args[i].
            case 4:
                while (i < 3) {
                    this.params.add(args[i]);
                    i++;
                }
                this.params.add(args[3]);
                worker.submit(new ImsiWorker(this));
                worker.shutdown();
                return;
            case 6:
                while (i < 5) {
                    this.params.add(args[i]);
                    i++;
                }
                this.params.add(args[5]);
                worker.submit(new ImsiWorker(this));
                worker.shutdown();
                return;
            // The executor made above is left with no task here.
            default:
                return;
        }
    }

    /**
     * Scans the reply with a pull parser and stores the text of each Mode element, matched without
     * case, as the "service_mode" preference; the scan stops at the end of the first List element
     * or of the document. Returns true if any Mode was found, so the last one wins, and a parse
     * error after a match still returns true. The stream is not closed here.
     */
    public final boolean readServiceMode(FileInputStream fileInputStream) {
        XmlPullParser parser = Xml.newPullParser();
        boolean listEnded = false;
        boolean found = false;
        int eventType;
        try {
            // Setup failures return false before anything is stored.
            parser.setInput(fileInputStream, "UTF-8");
            eventType = parser.getEventType();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            for (; eventType != XmlPullParser.END_DOCUMENT && !listEnded; eventType = parser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equalsIgnoreCase(RESPONSE_KEY_MODE)) {
                            // nextText leaves the parser on the Mode end tag, and the loop's next
                            // call moves past it.
                            String mode = parser.nextText();
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
                            editor.putString("service_mode", mode);
                            // commit writes the preference at once, before this method returns.
                            editor.commit();
                            found = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equalsIgnoreCase(RESPONSE_TAG_LIST)) {
                            listEnded = true;
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }
}
