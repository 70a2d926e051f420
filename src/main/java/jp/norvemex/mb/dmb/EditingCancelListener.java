package jp.norvemex.mb.dmb;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * "Discard the recording?" after Home on DVSRecordMessageActivity: returns to the main screen, as
 * request code 4 does.
 */
final class EditingCancelListener extends DialogPositiveListener {
    final DVSRecordMessageActivity screen;

    EditingCancelListener(DVSRecordMessageActivity screen, ConfirmDialog dialog) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        Intent intent = new Intent(screen.hostActivity, DVSMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        screen.hostActivity.startActivity(intent);
    }
}
