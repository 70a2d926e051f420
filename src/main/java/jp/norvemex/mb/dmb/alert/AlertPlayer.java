package jp.norvemex.mb.dmb.alert;

import android.media.MediaPlayer;

import jp.norvemex.mb.dmb.AlertActivity;
import jp.norvemex.mb.dmb.R;

/**
 * Alert sound of AlertActivity: plays, repeating, from onResume until onPause. Mode 0 plays the
 * record-complete sound, any other mode the voice guide.
 */
public class AlertPlayer {
    private final AlertActivity activity;

    private final int mode;

    private MediaPlayer player = null;

    public AlertPlayer(int mode, AlertActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    public void start() {
        player = MediaPlayer.create(activity, mode == 0 ? R.raw.notify_record_complete : R.raw.voice_guide);
        // null when the sound cannot be played here
        if (player != null) {
            player.setLooping(true);
            player.start();
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
