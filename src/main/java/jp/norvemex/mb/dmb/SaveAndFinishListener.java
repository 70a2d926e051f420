package jp.norvemex.mb.dmb;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * "Discard the input?" after Home on DVSAddressBookActivity or DVSInputAddressActivity: returns to
 * the main screen, as their request codes 0 and 3 do.
 */
final class SaveAndFinishListener extends DialogPositiveListener {
    final DVSCommonActivity screen;

    SaveAndFinishListener(ConfirmDialog dialog, DVSCommonActivity screen) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        Intent intent = new Intent(screen, DVSMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        screen.startActivity(intent);
    }
}
