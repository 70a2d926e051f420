/*
 * Base activity that checks runtime permissions on each start and, once all are granted, acts on
 * the SIM status reported by SessionHelper. Missing permissions come from PermissionList, plus
 * READ_PHONE_NUMBERS on API 30 and higher. Any screen other than DMBIntegrateActivity that finds
 * one missing hands off to DMBIntegrateActivity, and only that activity requests them. The answer
 * comes back to onRequestPermissionsResult, which either reopens the warning dialog or posts a
 * delayed ContactLoader. On resume the SIM operator (below API 29) and the user serial are
 * checked, and error dialogs are shown. warningDialog is shared state, so only one permission
 * warning is kept open.
 */
package jp.norvemex.mb.dmb;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Iterator;

public class BaseActivity extends AppCompatActivity {
    /**
     * Permission warning dialog now shown, or null; confirmPermissions and
     * showPermissionWarningDialog dismiss it before replacing or clearing it.
     */
    Dialog warningDialog = null;
    /**
     * Serial number of the user running this process, set in onCreate and tested in onResume.
     */
    private long userSerial;
    /**
     * Set true only in onResume below API 29 when the SIM operator matches the compared code; on
     * API 29 and higher nothing here sets it, so it keeps its initial false.
     */
    private boolean carrierMatches = false;

    /**
     * Filters the candidate list down to the permissions this process lacks; an empty result means
     * all are granted. A null entry in the list throws IllegalArgumentException.
     */
    private static ArrayList getShortagePermissionList(Context context) {
        ArrayList list = new PermissionList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            list.add("android.permission.READ_PHONE_NUMBERS");
        }
        ArrayList missing = new ArrayList();
        Iterator it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            String permission = (String) it.next();
            if (permission != null) {
                // A permission counts as missing when checkPermission denies it to this process.
                if (context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_DENIED) {
                    missing.add(permission);
                }
            } else {
                throw new IllegalArgumentException("permission is null");
            }
        }
        return missing;
    }

    /**
     * True when any missing permission has no rationale to show; below API 23 rationale stays
     * false, so any missing permission counts. Its result decides whether the warning dialog shows
     * the settings button.
     */
    public static boolean isHiddenShortagePermissionExist(Activity activity) {
        Iterator it = getShortagePermissionList(activity).iterator();
        while (it.hasNext()) {
            String permission = (String) it.next();
            boolean rationale = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                rationale = activity.shouldShowRequestPermissionRationale(permission);
            }
            if (!rationale) {
                return true;
            }
        }
        return false;
    }

    public static boolean isShortagePermission(Context context) {
        if (getShortagePermissionList(context).size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Counterpart of isHiddenShortagePermissionExist: true when some missing permission should
     * show a rationale, never true below API 23. Its result decides whether the warning dialog
     * shows the retry button.
     */
    private static boolean isVisibleShortagePermission(Activity activity) {
        Iterator it = getShortagePermissionList(activity).iterator();
        while (it.hasNext()) {
            String permission = (String) it.next();
            boolean rationale = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                rationale = activity.shouldShowRequestPermissionRationale(permission);
            }
            if (rationale) {
                return true;
            }
        }
        return false;
    }

    /**
     * showSettings shows the settings button and showRetry the retry button; a hidden button gets
     * no listener. Any earlier warning dialog is dismissed first, so only one is kept in
     * warningDialog.
     */
    private void showPermissionWarningDialog(boolean showSettings, boolean showRetry) {
        if (this.warningDialog != null) {
            this.warningDialog.dismiss();
            this.warningDialog = null;
        }
        this.warningDialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog);
        this.warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.warningDialog.setContentView(R.layout.dmb_permission_warning_dialog);
        Button button = this.warningDialog.findViewById(R.id.permission_warning_dialog_button_setting);
        if (showSettings) {
            button.setOnClickListener(new AppSettingsClickListener(this));
        } else {
            button.setVisibility(View.GONE);
        }
        Button okButton = this.warningDialog.findViewById(R.id.permission_warning_dialog_button_ok);
        if (showRetry) {
            okButton.setOnClickListener(new PermissionClickListener(this));
        } else {
            okButton.setVisibility(View.GONE);
        }
        this.warningDialog.setOnCancelListener(new DialogCancelListener(this, 2));
        this.warningDialog.show();
    }

    /**
     * Starts DMBIntegrateActivity as the root of a fresh task, clearing the existing task, then
     * finishes this activity.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    final void transitionIntegrate() {
        Intent intent = new Intent(this, DMBIntegrateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Acts on SessionHelper.getSimStatus(): 2 clears preferences and restarts
     * DMBIntegrateActivity; 0 stores the phone number unless it is empty or a bare "+"; 4 starts
     * an IMSI request with it; 5 shows the country-code error; 3 and any other value only pass
     * through. Returns false when it left the screen or showed an error, and true otherwise.
     */
    public boolean ConfirmLoadImsi() {
        new SessionHelper(this);
        int simStatus = SessionHelper.getSimStatus();
        if (simStatus == 2) {
            SessionHelper.clearPreferences(this);
            finish();
            startActivity(new Intent(this, DMBIntegrateActivity.class));
            return false;
        }
        if (simStatus == 0) {
            String phoneNumber = PhoneLocaleUtils.getPhoneNumber2(this);
            // A bare "+" is rejected as an invalid country code; an empty string is neither saved
            // nor rejected.
            if ("+".equals(phoneNumber)) {
                showErrorDialog(R.string.dmb_dialog_error_invalid_country_code);
                return false;
            } else if (!"".equals(phoneNumber)) {
                SessionHelper.saveEncryptedKey(phoneNumber);
            }
        } else if (simStatus == 4) {
            Log.d("DMBWeb", "ConfirmLoadImsi: LOAD_EMP_MSN");
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
            ImsiRequester imsiRequester = new ImsiTransitionHandler(this, this);
            String phoneNumber = PhoneLocaleUtils.getPhoneNumber2(this);
            if ("+".equals(phoneNumber)) {
                showErrorDialog(R.string.dmb_dialog_error_invalid_country_code);
                return false;
            }
            imsiRequester.startImsiRequest(phoneNumber);
        } else if (simStatus == 5) {
            Log.d("DMBWeb", "ConfirmLoadImsi: LOAD_INVALID_COUNTRY_CODE");
            showErrorDialog(R.string.dmb_dialog_error_invalid_country_code);
            return false;
        } else if (simStatus == 3) {
            Log.d("DMBWeb", "ConfirmLoadImsi: LOAD_OK_MSN");
        }
        return true;
    }

    /**
     * Returns to DMBIntegrateActivity, clearing the activities above it and reusing it if it is
     * already on top, then finishes this one.
     */
    public void backToTop() {
        Intent intent = new Intent(this, DMBIntegrateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Any open warning dialog is dismissed first. With nothing missing it runs ConfirmLoadImsi and
     * ignores its result. Otherwise the request is made only from DMBIntegrateActivity, with
     * request code 1; every other screen hands off to it and finishes.
     */
    public void confirmPermissions(Context context) {
        ArrayList shortagePermissionList = getShortagePermissionList(context);
        if (this.warningDialog != null) {
            this.warningDialog.dismiss();
            this.warningDialog = null;
        }
        if (shortagePermissionList.size() <= 0) {
            ConfirmLoadImsi();
        } else if (!(this instanceof DMBIntegrateActivity)) {
            Intent intent = new Intent(this, DMBIntegrateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            ActivityCompat.requestPermissions(this, (String[]) shortagePermissionList.toArray(new String[0]), 1);
        }
    }

    public boolean isAvailableSim() {
        return this.carrierMatches;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.userSerial = ((UserManager) getSystemService("user")).getSerialNumberForUser(Process.myUserHandle());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array is ignored, while null or non-empty arrays are handled.
        // requestCode is not checked.
        if (permissions == null || permissions.length != 0) {
            // Still-missing permissions reopen the warning dialog. When all are granted, a
            // ContactLoader of kind 0 runs on the main looper after 500 ms.
            if (isShortagePermission(this)) {
                showPermissionWarningDialog(isHiddenShortagePermissionExist(this), isVisibleShortagePermission(this));
                return;
            }
            new Handler(Looper.getMainLooper()).postDelayed(new ContactLoader(0, this), 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        int i = Build.VERSION.SDK_INT;
        // Below API 29 the operator must equal the compared code. A mismatch, including an empty
        // operator string, shows the carrier error and returns before the user-serial test.
        if (i < 29) {
            String simOperator = ((TelephonyManager) getSystemService("phone")).getSimOperator();
            if (simOperator.equals("44020")) {
                this.carrierMatches = true;
            } else {
                this.carrierMatches = false;
                showErrorDialog(R.string.dialog_error_different_carrier);
                return;
            }
        }
        // a non-zero serial means the app runs under a secondary user
        if (this.userSerial != 0L) {
            showErrorDialog(R.string.dialog_msg_invalid_user);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back from settings or another app checks the permissions
        // again.
        if (!(this instanceof ImsiAgreementActivity)) {
            confirmPermissions(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds a new error alert on each call and does not store it. A touch outside does not close
     * it; its OK button goes to DialogButtonListener kind 3 and any dismissal to DismissListener
     * kind 0.
     */
    public void showErrorDialog(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Material_Light_Dialog));
        builder.setTitle(R.string.dmb_dialog_title_error);
        builder.setIcon(R.drawable.ic_warning_black_24dp);
        builder.setMessage(messageId);
        builder.setPositiveButton(getString(R.string.dmb_common_dialog_button_pos), new DialogButtonListener(this, 3));
        builder.setOnDismissListener(new DismissListener(0, this));
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
