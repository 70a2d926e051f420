package jp.norvemex.mb.dmb;

import android.content.DialogInterface;

/**
 * "Discard the input?" after Back on DVSInputAddressActivity: closes the screen (request code 2).
 */
final class SaveAndExitListener extends DialogPositiveListener {
    final DVSInputAddressActivity screen;

    SaveAndExitListener(ConfirmDialog dialog, DVSInputAddressActivity screen) {
        super(dialog);
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);
        screen.finish();
    }
}
