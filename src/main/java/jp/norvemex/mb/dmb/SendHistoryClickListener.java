/*
 * Dialog button listener whose action depends on kind. Kind 0 closes the dialog held by an
 * AlertDialogHelper. Kind 1 imports send history from a CSV named sendhistory.csv into
 * TransmissionDao, one saved row per non-comment line. Any other kind finishes an
 * ImsiAgreementActivity. The owner object is cast to the type each kind expects, so owner and kind
 * must match.
 */
package jp.norvemex.mb.dmb;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class SendHistoryClickListener implements DialogInterface.OnClickListener {
    final Object owner;
    public final int kind;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                // Kind 0 requires owner to be an AlertDialogHelper.
                AlertDialogHelper.dismissDialog(((AlertDialogHelper) this.owner));
                return;
            case 1:
                // the board's import preference, or the voice service's DVSImportPreference
                Context importContext = this.owner instanceof DVSImportPreference
                        ? ((DVSImportPreference) this.owner).getContext() : ((DMBImportPreference) this.owner).dialogContext;
                InputStream assets = null;
                BufferedReader bufferedReader = null;

                try  {
                    // A stream is opened only when getSdCardDirectory's path is empty. It tries
                    // sendhistory.csv at the root of external storage first, then falls back to
                    // the bundled asset of the same name.
                    if (StorageUtil.getSdCardDirectory()
                            .getPath().equals("")) {
                        try {
                            String path = Environment.getExternalStorageDirectory().getPath() + "/sendhistory.csv";
                            assets = new FileInputStream(new File(path));
                        } catch (FileNotFoundException notfound) {
                            assets = importContext.getResources()
                                    .getAssets().open("sendhistory.csv");
                        }
                    }
                    // Read line by line with the platform default charset. Lines starting with #
                    // are skipped.
                    bufferedReader = new BufferedReader(new InputStreamReader(assets));
                    String data;
                    while ((data = bufferedReader.readLine()) != null) {
                        // skip comment line
                        if (data.startsWith("#")) {
                            // do nothing
                        } else { // when line is not comment
                            // Splits on commas. StringTokenizer skips empty fields, so an empty
                            // column moves later values one column left: "a,,3" yields a then 3,
                            // and 3 is read as the date.
                            StringTokenizer st = new StringTokenizer(data, ",");
                            int column = 0;
                            // Columns missing from a short line keep these defaults.
                            // lastUpdateTime stays "", which is not null, so updateServerDate
                            // still runs with an empty time.
                            String msn = "";
                            String date = "";
                            String sendDate = "";
                            String lastUpdateTime = "";
                            int state = 0;
                            int arrivalState = 0;
                            while (st.hasMoreTokens()) {
                                switch (column) {
                                    case 0:
                                        msn = st.nextToken().toString();
                                        break;
                                    case 1:
                                        // sendDate keeps only the digits of the field, so "12-34
                                        // 5" becomes "12345". The date gets T in place of spaces
                                        // and, when exactly 19 characters long, is cut to its
                                        // first 16.
                                        date = st.nextToken().toString();
                                        String dateString = "";
                                        for (int i = 0, n = date.length(); i < n; i++) {
                                            char ch = date.charAt(i);
                                            if (ch <= '9' && ch >= '0') {
                                                dateString += String.valueOf(ch);
                                            }
                                        }
                                        date = date.replace(' ', 'T');
                                        if (19 == date.length()) {
                                            date = date.substring(0, 16);
                                        }
                                        sendDate = dateString;
                                        break;
                                    case 2:
                                        // States are one-based in the file and stored zero-based,
                                        // so 1 becomes 0. A non-numeric value throws, which ends
                                        // the whole import at the outer catch; rows saved before
                                        // it remain.
                                        state = Integer.valueOf(st.nextToken().toString()) - 1;
                                        break;
                                    case 3:
                                        arrivalState = Integer.valueOf(st.nextToken().toString()) - 1;
                                        break;
                                    case 4:
                                        lastUpdateTime = st.nextToken().toString();
                                        // The literal NULL means no server time, which skips
                                        // updateServerDate.
                                        if (lastUpdateTime.equals("NULL")) {
                                            lastUpdateTime = null;
                                        }
                                        break;
                                }
                                column++;
                            }

                            // A new DAO is made for each row. The row is saved before any server
                            // date is applied to it.
                            TransmissionDao transmissionDao = new TransmissionDao(importContext);
                            transmissionDao.saveTransmission(msn,
                                                             date,
                                                             sendDate,
                                                             state,
                                                             arrivalState
                                                     );

                            // The server time is recorded against the same msn, date and sendDate
                            // used to save the row.
                            if (lastUpdateTime != null) {
                                transmissionDao.updateServerDate(msn,
                                                                 date,
                                                                 sendDate,
                                                                 lastUpdateTime
                                                         );
                            }
                        }
                    } // end of assets csv file analyze process
                } catch (Exception e) {
                    // Any failure is printed and stops reading. The finally block still closes
                    // both streams.
                    e.printStackTrace();
                } finally {
                    // Closing the reader also closes the wrapped stream, so closing assets
                    // afterwards only matters if the reader was never created.
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (assets != null) {
                        try {
                            assets.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return;
            // Any other kind requires owner to be an ImsiAgreementActivity and finishes it.
            default:
                ((ImsiAgreementActivity) this.owner).finish();
        }
    }

    /**
     * kind picks the action in onClick, and owner must be of the type that action casts to.
     */
    public SendHistoryClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }
}
