/*
 * Records one voice message for the msn passed in the intent and hands a saved take to the
 * transmission confirmation screen. The talk button toggles between start and stop: starting keeps
 * the screen on and posts a first tick message to the handler after delayMillis, stopping cancels
 * ticks, stops the recorder and saves under msn. The recorder reports errors through onError and
 * the time limit through onInfo, which saves the take, plays a completion sound and leaves the
 * next step to a completion listener. onResume creates a fresh recorder and resets the UI, while
 * onPause stops and releases it and deletes the temporary voice file, so the recording flag,
 * recorder and progress are shared state that each lifecycle pass rebuilds.
 */
package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import jp.norvemex.mb.dmb.audio.VoicePlayer;
import jp.norvemex.mb.dmb.audio.VoiceRecorder;

public class DVSRecordMessageActivity extends DVSCommonActivity implements
        MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener, View.OnClickListener, View.OnKeyListener
{
    private Button talkButton;
    private DVSCustomToggleButton voiceGuideButton;
	/**
	 * Set to this in onCreate; used for intents, the error dialog and the player.
	 */
	Activity hostActivity;
	/**
	 * Delay before the first tick; onCreate sets it to 100 ms.
	 */
	int delayMillis;
	/**
	 * Replaced after each failed start or save and in each onResume; null between onPause and
	 * onResume.
	 */
	VoiceRecorder recorder;
	/**
	 * True from the start request until a stop, a failed start or resetUi; it decides whether back
	 * and home are blocked and whether a stop is needed.
	 */
	boolean recording;
    String msn;
    String sessionId;
    String domainId;
    int recordSeconds;
    /**
     * Receives message code 1 as the progress tick; the stop click, onError and onPause remove
     * pending code 1 messages.
     */
    final MessageHandler handler = new RecordMessageHandler(this);
	ProgressBar progressBar;
	/**
	 * Reset to 0 at each start and in resetUi; the bar's maximum is 295.
	 */
	int progress;
    VoicePlayer player;

    final void resetUi()
    {
        // Returns the screen to idle: recording off, record text, time label, idle button, empty
        // progress, visible footer, and a reset of the recorder if one exists.
        this.recording = false;
        // send button
        ((TextView)findViewById(R.id.dvs_record_message_text)).setText(getString(R.string.dvs_record_message_record));            

        // Limit shown to the user; the recorder itself reports the limit through onInfo.
        this.recordSeconds = 30;
        ((TextView)findViewById(R.id.dvs_record_message_time_text)).setText(String.format(getString(R.string.dvs_record_message_time), this.recordSeconds));

        updateTalkButton(true);

        // The range is set again on each reset, so progress runs from 0 to 295.
        this.progressBar.setMax(295);

        this.progress = 0;
        this.progressBar.setProgress(this.progress);

        if (this.recorder != null)
        {
            this.recorder.reset();
        }

        // The footer is hidden while recording and shown again here.
        findViewById(R.id.dvs_record_message_footer).setVisibility(View.VISIBLE);

        return;
    }
  
    final void updateTalkButton(boolean idle)
    {
        // idle true shows the record look and description; false shows the end look for a running
        // take.
        if (idle == true)
        {
            this.talkButton.setBackgroundResource(R.drawable.dvs_record_m_button);
            this.talkButton.setContentDescription(this.getString(R.string.dvs_record_message_talk_record));
        }
        else // boolean parameter equals false
        {
            this.talkButton.setBackgroundResource(R.drawable.dvs_record_end_m_button);
            this.talkButton.setContentDescription(this.getString(R.string.dvs_record_message_talk_finish));
        }

        return;

    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 0, 1 and 5 reset to an idle screen whatever the result; 4 returns to the main
        // screen only on RESULT_OK; 2 moves the whole task to the back.
        switch (requestCode)
        {
            case 0:
            case 1:
            case 5:
                resetUi();
                return;
            case 4:
                if (resultCode == RESULT_OK)
                {
                    Intent localIntent = new Intent(this.hostActivity, DVSMainActivity.class);
                    // Returns to an existing main screen.
                    localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.hostActivity.startActivity(localIntent);
                }
                return;
            case 2:
                {
                    moveTaskToBack(true);
                    return;
                }
        }
        return;
    }

    public void onClick(View view)
    {
        super.onClick(view);

        // Clicks count only when IsExecClick allows them after super.onClick.
        if (true == IsExecClick())
        {
            boolean speakerOn = false;
            int viewId = view.getId();
            switch (viewId)
            {
                default:
                        // Any id other than the two handled buttons returns without action.
                        if (viewId != R.id.dvs_record_message_VoiceGuideButton)
                        {
                                return;
                        }
                        else
                        {
                                if (this.lifecycleHelper != null)
                                {
                                    speakerOn = this.lifecycleHelper.isSpeakerOn();
                                    // Equal values mean there is nothing to toggle. Otherwise the
                                    // button takes the current setting and the helper flips.
                                    if (speakerOn == this.voiceGuideButton.isChecked())
                                    {
                                            return;
                                    }
                                    this.voiceGuideButton.setChecked(speakerOn);
                                    this.lifecycleHelper.setSpeakerOn(!speakerOn);
                                }
                        }
                        break;
                case R.id.dvs_record_message_button:
                    // With no recorder, from onPause until onResume, the talk button does nothing.
                    if (this.recorder != null)
                    {
                        if (this.recording)
                        {
                            // stop recording
                            this.handler.removeMessages(1);
                    
                            if (this.recording)
                            {
                                this.recorder.stop();
                                // Set only while recording.
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }

                            // save returns 0 on success; -1 gives the capacity dialog, -3 the
                            // update dialog and any other value the save dialog.
                            int saveResult = this.recorder.save(this.msn);
                            if (saveResult == 0)
                            {
                                // pass parameter and open the record confirmation intent
                                Intent localIntent = new Intent(this, DVSConfirmTransmissionActivity.class);
        
                                // Send date and date are read from the recorder after save and
                                // travel with msn, session and domain to the confirmation screen.
                                localIntent.putExtra("extra_send_date", this.recorder.getSendDate());
        
                                localIntent.putExtra("extra_msn", this.msn);
        
                                localIntent.putExtra("extra_session_id", this.sessionId);
        
                                localIntent.putExtra("extra_domain_id", this.domainId);
        
                                localIntent.putExtra("extra_date", this.recorder.getDate());
        
                                startActivity(localIntent);
                            }
                            else
                            {
                                ConfirmDialog localConfirmDialog = new ConfirmDialog(this);
                                if (saveResult == -1)
                                {
                                    localConfirmDialog.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_capacity_error, new CapacityErrorPositiveListener(this, localConfirmDialog), new CapacityErrorNegativeListener(this, localConfirmDialog));
                                }
                                else if (saveResult == -3)
                                {
                                    localConfirmDialog.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_failure_update, new UpdateErrorPositiveListener(this, localConfirmDialog), new UpdateErrorNegativeListener(this, localConfirmDialog));
                                }
                                else
                                {
                                    localConfirmDialog.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_failure_save, new SaveErrorPositiveListener(this, localConfirmDialog), new SaveErrorNegativeListener(this, localConfirmDialog));
                                }
        
                                // After a failed save the recorder is released and replaced, with
                                // listeners attached, so the user can record again.
                                if (this.recorder != null)
                                {
                                    this.recorder.release();
                                    this.recorder = null;
                                }
        
                                this.recorder = new VoiceRecorder(this);
        
                                this.recorder.setOnInfoListener(this);
                                this.recorder.setOnErrorListener(this);
                            }

                            this.recording = false;
        
                            // Only a successful save finishes this screen, after the confirmation
                            // screen was started.
                            if (saveResult == 0)
                            {
                                finish();
                            }
                        }
                        else // if (!this.recording)
                        {
                            // The helper is paused and progress cleared before the recorder
                            // starts.
                            this.lifecycleHelper.pause();
        
                            this.progress = 0;
                            this.progressBar.setProgress(this.progress);
        
                            // recording is set before start and cleared again if start reports
                            // false.
                            this.recording = true;
        
                            boolean started = this.recorder.start();
        
                            if (started == true)
                            {
                                ((TextView)findViewById(R.id.dvs_record_message_text)).setText(getString(R.string.dvs_record_message_recoding));

                                updateTalkButton(false);

                                findViewById(R.id.dvs_record_message_footer).setVisibility(View.INVISIBLE);
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                                // Only the first tick is posted here, delayMillis after now on the
                                // uptime clock; with 100 ms it arrives 100 ms later.
                                Message tickMessage = this.handler.obtainMessage(1);
                                this.handler.sendMessageAtTime(tickMessage, SystemClock.uptimeMillis() + this.delayMillis);
                            }
                            else // !(started == true)
                            {
                                this.recording = false;

                                ConfirmDialog localDialog = new ConfirmDialog(this);

                                localDialog.show(-1
                                        , R.string.dvs_dialog_error_not_record
                                        , new DialogPositiveListener(localDialog)
                                        , new DialogNegativeListener(localDialog)
                                );

                                if (this.recorder != null)
                                {
                                    this.recorder.release();
                                    this.recorder = null;
                                }

                                // The listeners are attached again, so the next take can end at
                                // the limit and report errors.
                                this.recorder = new VoiceRecorder(this);

                                this.recorder.setOnInfoListener(this);
                                this.recorder.setOnErrorListener(this);
                            }
                        }
                    }
            }
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both the senior and the standard layout must provide the ids used below.
        if (isSeniorLayoutNeeded())
        {
            setContentView(R.layout.dvs_record_message_activity_senior);
        }
        else
        {
            setContentView(R.layout.dvs_record_message_activity);
        }
        this.hostActivity = this;
        // msn defaults to empty so the name lookup and the later save get no null; session and
        // domain ids stay null when the extras lack them.
        this.msn = "";

        Bundle localBundle = getIntent().getExtras();
        if (localBundle != null)
        {
                String str = localBundle.getString("extra_msn");
                if (str != null)
                {
                    this.msn = str;
                }

                str = localBundle.getString("extra_session_id");
                if (str != null)
                {
                    this.sessionId = str;
                }

                str = localBundle.getString("extra_domain_id");
                if (str != null)
                {
                    this.domainId = str;
                }
        }

        AddressResolver helper = new AddressResolver(this);

        // The first resolved name fills the address text.
        String displayName = helper.resolveNames(this.msn)[0];
        ((TextView)findViewById(R.id.dvs_record_message_text_address)).setText(String.format( getString(R.string.dvs_record_message_address), displayName));

        this.talkButton = findViewById(R.id.dvs_record_message_button);

        this.talkButton.setOnClickListener(this);
        this.talkButton.setOnTouchListener(this);
        this.talkButton.setOnKeyListener(this);

        this.progressBar = findViewById(R.id.dvs_record_message_progressBar);
        this.voiceGuideButton = findViewById(R.id.dvs_record_message_VoiceGuideButton);
        this.voiceGuideButton.setOnClickListener(this);
        this.voiceGuideButton.setOnTouchListener(this);
        this.voiceGuideButton.setOnKeyListener(this);

        this.delayMillis = 100;

        return;
    }

    public void onError(MediaRecorder mr, int what, int extra)
    {
        // While recording, ticks stop, the recorder stops and the keep-screen-on flag is cleared;
        // the error dialog shows in every case.
        if (this.recording)
        {
            this.handler.removeMessages(1);
            if (this.recorder != null)
            {
                this.recorder.stop();
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        ConfirmDialog localConfirmDialog = new ConfirmDialog(this.hostActivity);
        localConfirmDialog.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_not_record, new RecordErrorPositiveListener(this, localConfirmDialog), new RecordErrorNegativeListener(this, localConfirmDialog));

        return;
    }

    public void onInfo(MediaRecorder mr, int what, int extra)
    {
        // Only the max duration event is handled; other info codes are ignored.
        switch (what)
        {
        // The limit ended the take, so it is saved automatically.
        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
            if (this.recording)
            {
                if (this.recorder != null)
                {
                    this.recorder.stop();
                }

                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // The save result and both dates are read right after save and handed to
            // RecordCompletionListener, which the player calls when the completion sound ends.
            int saveResult = this.recorder.save(this.msn);
            String sendDate = this.recorder.getSendDate();
            String date = this.recorder.getDate();
            this.player = new VoicePlayer(this.hostActivity);
            player.load(R.raw.notify_record_complete);
            this.player.play(0);
            this.player.mediaPlayer.setOnCompletionListener(new RecordCompletionListener(this, saveResult, sendDate, date));
            break;
        }
        return;
    }

    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        // The key goes to super.onKey, and the return value comes from super.onKeyUp with the same
        // code and event.
        super.onKey(view, keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        // During recording it returns false without calling super; otherwise the address input
        // screen opens for this msn.
        case KeyEvent.KEYCODE_BACK:
            if (this.recording)
            {
                return false;
            }
            else
            {
                Intent localIntent = new Intent(this.hostActivity, DVSInputAddressActivity.class);
                localIntent.putExtra("input_address", new AddressResolver(this).getInputAddress(msn));
                startActivity(localIntent);
            }
        }
        // Other keys, and back when not recording once the address screen has started, go on to
        // super.onKeyUp.
        return super.onKeyUp(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        // Ignored while recording; otherwise the user confirms before leaving the edit.
        case android.R.id.home:
            if (this.recording)
            {
                return false;
            }
            else
            {
                ConfirmDialog localConfirmDialog = new ConfirmDialog(this);
                localConfirmDialog.show(-1
                        , R.string.dvs_dialog_confirm_editing_data
                        , new EditingCancelListener(this, localConfirmDialog)
                        , new DialogNegativeListener(localConfirmDialog)
                );
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause()
    {
        // Pending ticks are removed, a running take is stopped, then the recorder is released and
        // nulled, which leaves the talk button inert until onResume.
        this.handler.removeMessages(1);
        if (this.recording == true)
        {
            if (this.recorder != null)
            {
                this.recorder.stop();
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (this.recorder != null)
        {
            this.recorder.release();
            this.recorder = null;
        }

        // The temporary voice file in the app's files directory is deleted, so a take cut off by
        // pausing is removed.
        File localFile = new File(getFilesDir().getPath() + "/" + getString(R.string.dvs_temporary_voice_file_name));
        localFile.delete();

        super.onPause();
    }

    public void onResume()
    {
        super.onResume();
        // A new recorder is created before resetUi so its reset reaches this instance; resetUi
        // also clears a recording flag left true by onPause.
        this.recorder = new VoiceRecorder(this);
        resetUi();
        boolean checked = false;
        // The guide toggle is checked when the speaker is off.
        if (!this.lifecycleHelper.isSpeakerOn())
        {
            checked = true; 
        }
        this.voiceGuideButton.setChecked(checked);
        // Listeners are attached to each new recorder so the limit and errors of the next take
        // reach onInfo and onError.
        this.recorder.setOnInfoListener(this);
        this.recorder.setOnErrorListener(this);
        return;
    }
}
