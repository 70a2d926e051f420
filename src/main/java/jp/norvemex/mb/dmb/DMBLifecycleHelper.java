package jp.norvemex.mb.dmb;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Voice guide of a voice-service screen, one per screen (created in DVSCommonActivity.onCreate):
 * plays the screen's guide (res/raw/voice_guide) when the screen comes to the front and stops it
 * when the screen leaves. Whether the guide speaks is one app-wide setting, so every screen's
 * voice toggle shows the same state (checked means off).
 */
public class DMBLifecycleHelper {

    /** Default-preferences key of the app-wide voice-guide setting (on unless switched off). */
    static final String KEY_VOICE_GUIDE = "voice_guide_on";

    private final Context context;
    private MediaPlayer player;

    public DMBLifecycleHelper(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** @return true while the voice guide is switched on */
    public boolean isSpeakerOn() {
        return preferences().getBoolean(KEY_VOICE_GUIDE, true);
    }

    /**
     * Switches the voice guide on (and plays it) or off (and stops it) for every screen.
     * @return true if the guide started playing
     */
    public boolean setSpeakerOn(boolean on) {
        preferences().edit().putBoolean(KEY_VOICE_GUIDE, on).apply();
        if (on) {
            return play();
        }
        pause();
        return false;
    }

    /** Stops the guide if it is playing. */
    public void pause() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Plays the screen's guide from the start if the voice guide is on. */
    public void resume() {
        play();
    }

    private boolean play() {
        pause();
        if (!isSpeakerOn()) {
            return false;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.voice_guide));
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp == player) pause();
                }
            });
            player.start();
            return true;
        } catch (Exception e) {
            pause();
            return false;
        }
    }
}
