/*
 * Background HTTP loader for DMBWeb. The constructor clears the owner's previous page data and
 * prepares a connection with 60-second timeouts; run performs the request, reads the body and
 * reports the outcome back to the owner. Success posts a ProgressDialogTask holding this thread on
 * the owner's handler; error statuses and exceptions switch loading off and show an error.
 * ThreadStopper cancels a load by taking the same lock, setting cancelled and disconnecting, so a
 * response is either processed in full or skipped.
 */
package jp.norvemex.mb.dmb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class LoadThread extends Thread {
    /**
     * Reads the whole stream and decodes it with the charset parameter of the Content-Type header,
     * falling back to the platform default when there is none; returns null for a null stream.
     */
    private static String readBody(InputStream inputstream, String contentType) throws IOException {
        String charset = null;
        String body;
        if (inputstream == null) {
            body = null;
        } else {
            if (contentType != null) {
                try {
                    // Example: "text/html; charset=EUC-JP" becomes "text/html;charset=EUC-JP" and
                    // splits into two parts, and substring(8) drops the 8 characters of "charset="
                    // to leave "EUC-JP". The prefix match is case-sensitive.
                    String[] array = contentType.replace(" ", "").split(";");
                    for (int j = 0; j < array.length; j++) {
                        if (array[j].startsWith("charset=")) {
                            charset = array[j].substring(8);
                            break;
                        }
                    }
                } catch (Exception exception) {
                    // An empty charset is treated the same as a missing one when decoding below.
                    charset = "";
                }
            }
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            do {
                int read = inputstream.read(data);
                if (read == -1) {
                    break;
                }
                bytearrayoutputstream.write(data, 0, read);
            } while (true);
            // An unknown charset name makes the String constructor throw
            // UnsupportedEncodingException, an IOException that run reports as a connection error.
            body = (charset == null || charset.equals("")) ?
                    new String(bytearrayoutputstream.toByteArray()) :
                    new String(bytearrayoutputstream.toByteArray(), charset);
            if (!body.equals("")) {
                if (charset != null && !charset.equals("")) {
                    // The decoded text is no longer in the original encoding, so a declaration
                    // such as charset=EUC-JP inside the body is rewritten to charset=utf-8; the
                    // match uses the exact spelling from the header.
                    body = body.replace("charset=" + charset, "charset=utf-8");
                }
            }
        }
        return body;
    }

    public LoadThread(DMBWeb dmbweb, String url) {
        owner = dmbweb;
        this.url = null;
        requestBody = null;
        connection = null;
        responseStream = null;
        cancelled = false;
        lock = new Object();
        this.url = url;
        requestBody = null;
        // The owner's previous page data is cleared even if opening the connection fails below.
        owner.baseUrl = null;
        owner.htmlContent = null;
        try {
            connection = (HttpURLConnection) (new URL(url)).openConnection();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            return;
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            return;
        }
        // Connect and read each time out after 60000 ms, that is 60 seconds.
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", dmbweb.userAgent);
    }

    @Override
    public final void run() {
        try {
            // Without a request body, send a plain GET request
            if (requestBody == null) {
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
            }

            // Requests to "w.board.example" carry the x-dmb headers
            if (url != null && url.contains("w.board.example")) {
                connection.setRequestProperty("x-dmb-01", DMBWeb.getDeviceId(owner));
                connection.setRequestProperty("x-dmb-02", DMBWeb.getDeviceToken(owner));
            }

            // connect
            connection.connect();
            int statusCode = connection.getResponseCode();

            // The lock is shared with ThreadStopper: a stop either lands before this block, so the
            // response is dropped, or waits until the body has been read and dispatched.
            synchronized (lock) {
                if (cancelled) {
                    // Only the owner's current load may switch loading off, so a cancelled older
                    // thread cannot hide the progress of a newer one.
                    if (owner.loadThread == this) {
                        owner.setLoading(false);
                    }
                } else {
                    // Get response data
                    try {
                        // HttpURLConnection throws here for error statuses such as 404, so the
                        // error stream is read instead, or an empty stream when there is none,
                        // which makes readBody return an empty string.
                        responseStream = connection.getInputStream();
                    } catch (IOException exception) {
                        responseStream = connection.getErrorStream();
                        if (responseStream == null) {
                            responseStream = new ByteArrayInputStream(new byte[0]);
                        }
                    }

                    responseBody = readBody(responseStream, connection.getContentType());
                    // Statuses 100 to 399 count as success; for example, 200 or 304 goes to the
                    // handler, while 404 or 500 goes to the error branch.
                    if (statusCode >= 100 && statusCode < 400) {
                        owner.handler.post(new ProgressDialogTask(1, this));
                    } else {
                        owner.setLoading(false);

                        // If a response body exists, display it as the dialog message
                        if (responseBody != null && !responseBody.equals("")) {
                            DMBWeb.showLoadError(owner, responseBody);
                        } else {
                            // If there is no body, use the localized message with the status code
                            DMBWeb.showLoadError(owner, owner.getString(R.string.dialog_msg_httperrornobody) + statusCode);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Catch IO exceptions
            synchronized (lock) {
                if (owner.loadThread == this) {
                    owner.setLoading(false);
                }
                if (!cancelled) {
                    DMBWeb.showErrorPage(owner, owner.getString(R.string.dialog_msg_connerror));
                }
            }
        } catch (Exception e) {
            // Catch other exceptions
            synchronized (lock) {
                if (owner.loadThread == this) {
                    owner.setLoading(false);
                }
                if (!cancelled) {
                    DMBWeb.showErrorPage(owner, owner.getString(R.string.dialog_msg_connerror));
                }
            }
        } finally {
            // Close the response stream and disconnect
            try {
                // Runs on every exit from the try, including after cancellation; nulling
                // connection lets a later ThreadStopper skip its disconnect.
                if (responseStream != null) {
                    responseStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            } catch (IOException closeEx) {
                closeEx.printStackTrace();
            }
        }
    }

    final DMBWeb owner;
    String url;
    private String requestBody;
    HttpURLConnection connection;
    InputStream responseStream;
    String responseBody;
    /**
     * cancelled and lock are shared with ThreadStopper; after construction, cancelled is only read
     * or changed while holding lock.
     */
    boolean cancelled;
    Object lock;
}
