/*
 * A confirmation screen for a recorded voice message: it shows the recipient resolved from msn,
 * plays the recording back, and leads to sending, re-recording or discarding through confirm
 * dialogs. The record is always found with getTransmission(msn, recordDate, sendDate), so those
 * three fields form the shared key that every database step depends on. Results of the dialog and
 * child screens come back through onActivityResult, where request codes dispatch to
 * saveTransmission (rename, then date and path update, then startSending), deleteVoiceFile or a
 * return to DVSMainActivity. The leaving and pendingMainReturn flags hold a return to the main
 * screen requested while the user is away until onResume.
 */
package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.norvemex.mb.dmb.audio.AudioPlayer;

public class DVSConfirmTransmissionActivity extends DVSCommonActivity 
                                            implements MediaPlayer.OnCompletionListener,
                                                       View.OnClickListener,
                                                       View.OnKeyListener {
    /**
     * Set to this in onCreate and used as the Context for intents, dialogs and database helpers.
     */
    Activity activity = null;
    
    /**
     * Shared by the send and re-record buttons; its isShowing check keeps a second tap from
     * opening a second dialog over the first.
     */
    ConfirmDialog confirmDialog = new ConfirmDialog(this);
    
    /** Set when the user leaves the screen (onUserLeaveHint).
     * While set, goToMain only reserves the return to the main screen,
     * which onResume then carries out. */
    boolean leaving = false;
    /**
     * Set only by goToMain while leaving is true; onResume acts on it only when both flags are
     * true.
     */
    private boolean pendingMainReturn = false;
    
    /**
     * Recipient id; together with recordDate and sendDate it is the lookup key passed to every
     * getTransmission, updateTransmission* and clearVoiceFile call.
     */
    private String msn;
    private String sessionId;
    private String domainId;
    /**
     * Replaced by saveTransmission after a successful date update, so every later lookup must use
     * the new values.
     */
    private String recordDate;
    private String sendDate;
    
    /**
     * True from the start of playback until onCompletion or stopPlayback; it decides whether the
     * check button starts or stops playback.
     */
    private Boolean playing;
    AudioPlayer audioPlayer;    

    DVSCustomToggleButton voiceGuideToggle;
    DVSCustomToggleButton speakerToggle;
    
    boolean tempFileUsed; 
    
    /**
     * Obtained from the address lookup in startSending; onDestroy sends it an empty Message when
     * it is set.
     */
    MessageHandler2 handler = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two layouts are used, but both must provide every view id looked up below.
        if (isSeniorLayoutNeeded()) {
	    setContentView(R.layout.dvs_confirm_transmission_activity_senior);
	} else {
	    setContentView(R.layout.dvs_confirm_transmission_activity);
	}
		activity = this;
		
		// msn defaults to an empty string so resolveNames and the file name built in
		// saveTransmission never get null; the other key fields stay null when their extras are
		// missing.
		msn        = "";
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String obtained = extras.getString("extra_msn");
            if (obtained != null) {
                msn = obtained;
            }
            obtained = extras.getString("extra_session_id");
            if (obtained != null) {
            	sessionId = obtained;
            }
            obtained = extras.getString("extra_domain_id");
            if (obtained != null) {
            	domainId = obtained;
            }
            obtained = extras.getString("extra_date");
            if (obtained != null) {
                recordDate = obtained;
            }
            obtained = extras.getString("extra_send_date");
            if (obtained != null) {
                sendDate = obtained;
            }
        }

        TextView textView = findViewById(R.id.dvs_confirm_transmission_text);
        AddressResolver resolver = new AddressResolver(this);
        String format = getString(R.string.dvs_confirm_transmission_address);
        String[] names = resolver.resolveNames(msn);
        // resolveNames is expected to return at least one element; names[0] fills the placeholder
        // of the format string.
        String text = String.format(format, names[0]);
        textView.setText(text);
        
        playing = false;
        
        Button sendButton = findViewById(R.id.dvs_confirm_transmission_send_m_button);
        sendButton.setOnClickListener(this);
        // setOnTouchListener(this) compiles only because DVSCommonActivity supplies the touch
        // listener; this class implements click and key listeners itself.
        sendButton.setOnTouchListener(this);
        sendButton.setOnKeyListener(this);
        
        Button mcheckButton = findViewById(R.id.dvs_confirm_transmission_mcheck_m_button);
        mcheckButton.setOnClickListener(this);
        mcheckButton.setOnTouchListener(this);
        mcheckButton.setOnKeyListener(this);
        
        Button rerecButton = findViewById(R.id.dvs_confirm_transmission_rerec_m_button);
        rerecButton.setOnClickListener(this);
        rerecButton.setOnTouchListener(this);
        rerecButton.setOnKeyListener(this);
        
        audioPlayer = new AudioPlayer(this);
        
        voiceGuideToggle = findViewById(R.id.dvs_confirm_transmission_VoiceGuideButton);
        voiceGuideToggle.setOnClickListener(this);
        voiceGuideToggle.setOnTouchListener(this);
        voiceGuideToggle.setOnKeyListener(this);
        
        speakerToggle = findViewById(R.id.dvs_confirm_transmission_SpeakerButton);
        speakerToggle.setOnClickListener(this);
        speakerToggle.setOnTouchListener(this);
        speakerToggle.setOnKeyListener(this);
        
        tempFileUsed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // When the user left and goToMain ran meanwhile, the deferred return happens now and this
        // screen finishes instead of refreshing its toggles.
        if ( (leaving == true) && (pendingMainReturn == true) ) {
            Intent intent = new Intent(activity, DVSMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            finish();
        }
        else {
            leaving = false;
            // Both toggles show the inverse of the current state: with the speaker on,
            // voiceGuideToggle is unchecked; with receiver mode on, speakerToggle is unchecked.
            // onClick relies on this pairing.
            voiceGuideToggle.setChecked(!lifecycleHelper.isSpeakerOn());
            speakerToggle.setChecked(!audioPlayer.isReceiverMode());
        }
    }
    
    @Override
    public void onUserLeaveHint() {
        // a return to the main screen requested from now on is deferred to onResume
        leaving = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // Runs after onCreate, so these saved dates override the intent extras; this keeps the key
        // current after saveTransmission changed it, while msn, sessionId and domainId are read
        // again from the intent.
        recordDate = savedInstanceState.getString("instance_state_record_date");
        sendDate   = savedInstanceState.getString("instance_state_send_date");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putString("instance_state_record_date", recordDate);
        outState.putString("instance_state_send_date", sendDate);
    }

    @Override
    public void onPause() {
        // Playback and dialogs are ended before leaving, and the temporary file written for
        // database-held voice data is removed; File.delete just returns false when no such file
        // was written.
        stopPlayback();
        if (confirmDialog != null) {
            ConfirmDialog.dismissAll();
        }
        
        String filesPath = getFilesDir().getPath();
        File tmpFile = new File(filesPath + "/" + getString(R.string.dvs_temporary_voice_file_name));
        tmpFile.delete();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (this.handler != null) {
            // The empty message tells the sending handler that this screen is going away.
            handler.sendMessage(new Message());
        }
        super.onDestroy();
    }

    // onKeyUp/onKey callback function
    // - onKeyUp:
    // + This method is called when the user key release event is occurred.
    // - onKey:
    // + This method is called when the user key event is occurred.
    //     (include the user key down event)
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Key events on the buttons, key down included, are routed to the parent's onKeyUp, not to
        // the override below.
        super.onKey(v, keyCode, event);
        return super.onKeyUp(keyCode, event);
    }       
    // onKeyUp
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        switch(keyCode) {
            // back key
            case KeyEvent.KEYCODE_BACK:
                // stop playback and confirm discarding the edited data
                stopPlayback();
                // Replaces the default back behaviour with a discard confirmation; returning true
                // marks the key as consumed.
                ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.show(-1,
                                      R.string.dvs_dialog_confirm_editing_data,
                                      new EditingDiscardBackListener(this, dialog),
                                      new DialogNegativeListener(dialog));
                break;
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        return result;
    }
    
    // onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            // when "HOME" button is selected on the screen header
            case android.R.id.home:
                // same confirmation as for the back key
                stopPlayback();
                // The header home button gets the same discard confirmation, with a listener of
                // its own.
                ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.show(-1,
                                      R.string.dvs_dialog_confirm_editing_data,
                                      new EditingDiscardHomeListener(this, dialog),
                                      new DialogNegativeListener(dialog));
                break;
            default :
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Codes 0, 2, 6, 10 and 15 move the task to the back without finishing; 3 and 9 re-record
        // on OK; 4 deletes then returns to main on OK; 5 saves and sends on OK; 12 and 14 leave
        // for main whatever the result, 12 by way of goToMain.
        switch (requestCode) {
            case 0:
            case 2:
            case 6:
            case 10:
            case 15:
                moveTaskToBack(true);
                break;
            case 3:
            case 9:
                if (resultCode == RESULT_OK) {
                    openRecordScreen();
                }
                break;
            case 4:
                // Returns to the main screen only if the voice file and its database entry were
                // removed; otherwise deleteVoiceFile has already shown an error dialog.
                if (resultCode == RESULT_OK) {
                    if (deleteVoiceFile()) {
                        Intent intent = new Intent(activity, DVSMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        finish();
                    }
                }
                break;
            case 5:
            	if (resultCode == RESULT_OK) {
            		saveTransmission();
            	}
                break;
            case 12:
            	goToMain();
            	break;
            case 13:
                if (resultCode == RESULT_OK) {
                	startSending();
                }
                break;
            case 14:
                Intent intent = new Intent(activity, DVSMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                finish();
                break;
            default:
            	break;
        }
    }
    
    /**
     * Renames the recorded file and updates the dates of the matching
     * record in the database, then starts sending.
     */
    final void saveTransmission() {
        // One Date feeds all three formats so the new file name and the record dates agree;
        // Locale.US keeps the digits ASCII on any device locale.
        Date date = new Date();
        String _sendDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
        // The new name is "s", then msn, then the 14 digits of yyyyMMddHHmmss, then ".3gp";
        // recordDate takes the form yyyy/MM/dd, "T", HH:mm.
        String fileName = "s" + msn + _sendDate + ".3gp";
        String dateYMD = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date);
        String dateHM = new SimpleDateFormat("HH:mm", Locale.US).format(date);
        String _recordDate = dateYMD + "T" + dateHM;
        boolean sendFlag = false;
        boolean errorFlag = false;
        MessageDatabaseHelper oDBHelper = new MessageDatabaseHelper(activity);
        Boolean find = true;
        // look up the record being sent
        MessageRecord _dbRecord = null;
        _dbRecord = oDBHelper.getTransmission(msn, recordDate, sendDate);
        // nothing is sent if no matching record exists
        if (_dbRecord == null) {
        	find = false; 
        }
        if (find) {
            // Three cases follow: voice bytes in the database get only a date update; a file path
            // gets a rename plus a date and path update; no bytes and no path leave both flags
            // false, so the method ends without sending or showing an error.
            if (_dbRecord.voiceData == null) {
                if (_dbRecord.filePath != null) {
                    // show the sd insert dialog if storage is not available
                    if (!StorageUtil.isMounted(_dbRecord.filePath)) {
                        ConfirmDialog dialog = new ConfirmDialog(activity);
                        dialog.show(-1, 
                                         R.string.dvs_dialog_error_not_inserted_sd,
                                         new SaveSdRetryListener(this, dialog),
                                         new SaveSdCancelListener(this, dialog));
                        return;
                    }
                    else {
                    	File file = new File(_dbRecord.filePath);
                    	if (file.exists()) {
                    		String newSavePath = ""; 
                    		// The renamed file keeps the directory of the old path: everything up
                    		// to and including the last '/' is reused.
                    		int index = _dbRecord.filePath.lastIndexOf("/");
                    		if (index != -1) {
                    			String temp = _dbRecord.filePath.substring(0, index + 1);
                    			StringBuilder builder = new StringBuilder();
                    			builder.append(temp);
                    			builder.append(fileName);
                    			newSavePath = builder.toString(); 
                    		}
                    		file = new File(_dbRecord.filePath);
                    		File renamedFile = new File(newSavePath);
                    		// The file is renamed before the database is touched; sending starts
                    		// only if both later updates succeed, and a failed update names the
                    		// file back so that the record still finds it.
                    		boolean bRet = file.renameTo(renamedFile);
                    		if (bRet == false) {
                    	        ConfirmDialog dialog = new ConfirmDialog(activity);
                    	        dialog.show(-1,
                    	                         R.string.dvs_dialog_error_failure_save,
                    	                         new RenameRetryListener(this, dialog),
                    	                         new RenameCancelListener(this, dialog));
                                return;
                    		} else {
                    			// sendFlag only records that the rename happened; sending still
                    			// waits for errorFlag to stay false.
                    			sendFlag = true;
                    			// update the dates, then the path of the renamed file
                    			if (false == oDBHelper.updateTransmissionDate(msn,
                    					recordDate, sendDate, _recordDate,
                    					_sendDate)) {
                    				errorFlag = true;
                    				renamedFile.renameTo(file);
                    			} else {
                    				// The fields take the new dates before the path update because
                    				// updateTransmissionFilePath looks the record up by its new
                    				// dates.
                    				recordDate = _recordDate;
                    				sendDate = _sendDate;
                    				if (!oDBHelper.updateTransmissionFilePath(msn, recordDate,
                    						sendDate, newSavePath)) {
                    					errorFlag = true;
                    					renamedFile.renameTo(file);
                    				}
                    			}
                    		}
                        } else {
                            // the recorded file is missing
                            ConfirmDialog dialog = new ConfirmDialog(activity);
                            dialog.show(R.string.dvs_dialog_title_error, 
                                             R.string.dvs_dialog_error_occurred_error,
                                             new DialogPositiveListener(dialog),
                                             new DialogNegativeListener(dialog));
                        }
                    }
                }
            }
            else {
                // voice data is held in the database: only update the dates
                if (true == oDBHelper.updateTransmissionDate(msn, recordDate, sendDate,
                								  _recordDate, _sendDate)) {
                    recordDate = _recordDate;
                    sendDate   = _sendDate;
                    sendFlag   = true;
                }
                else {
                    errorFlag = true;
                }
            }
        }
    	// Sending starts only after every step succeeded; any database failure shows the
    	// retry/cancel update error instead.
    	if (sendFlag && !errorFlag) {
    		startSending();
    	}
    	if (errorFlag) {
    		showUpdateError();
    	}
    }
    private void startSending() {
        // The record is read again with the current key, so saveTransmission must have stored the
        // new dates first; record.filePath is passed as is even when the voice data lives in the
        // database.
        MessageDatabaseHelper dbHelper = new MessageDatabaseHelper(activity);
        MessageRecord record = dbHelper.getTransmission(msn, recordDate, sendDate);
        
        AddressLookup lookup = new CustomAddressLookup(this, activity);
        // Kept so that onDestroy can signal the handler that belongs to this send.
        handler = lookup.getHandler();
        lookup.send(record.filePath, msn, recordDate, sendDate, sessionId, domainId);
    }
            
    // Return to the main screen
    final void goToMain() { 
        // Outside the leaving state the return happens at once; otherwise it is only recorded and
        // onResume performs it.
        if (leaving == false) {
            Intent intent = new Intent(activity, DVSMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            finish();
        }
        else {
            pendingMainReturn = true;
        }
    }

    /** Opens the recording screen once the current voice file is deleted */
    final void openRecordScreen() {
    	// Only msn, sessionId and domainId go to the record screen; the old dates are not passed
    	// on, and nothing opens when deletion showed an error.
    	if (deleteVoiceFile()) {
    		Intent intent = new Intent(activity, DVSRecordMessageActivity.class);
    		intent.putExtra("extra_msn", msn);
    		intent.putExtra("extra_session_id", sessionId);
    		intent.putExtra("extra_domain_id", domainId);
    		startActivity(intent);
    		finish();
    	}
    }
    
    /**
     * Deletes the voice file of the matching record from storage and clears
     * the voice file in the database.
     * @return false if an error dialog was shown
     */
    final boolean deleteVoiceFile() {
        MessageDatabaseHelper oDBHelper = new MessageDatabaseHelper(activity);
        // look up the matching record
        MessageRecord _dbRecord = null; 
        // With no matching record the method returns true, treating the voice file as already
        // gone.
        _dbRecord = oDBHelper.getTransmission(msn, recordDate, sendDate);
        if (_dbRecord != null) {
            // show the sd insert dialog if storage is not available
            if (_dbRecord.voiceData == null && _dbRecord.filePath != null) {
                if (!StorageUtil.isMounted(_dbRecord.filePath)) {
                    ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.show(R.string.dvs_dialog_title_error,
                                     R.string.dvs_dialog_error_not_inserted_sd,
                                     new SdCardSaveRetryListener(this, dialog),
                                     new SdCardSaveCancelListener(this, dialog));
                    
                    return false;
                }
                else {
                    // when the file exists in the transfer history 
                    // delete it
                    File file = new File(_dbRecord.filePath);
                    if (file.exists() == true) {
                        if (file.delete() == false) {
                            ConfirmDialog dialog = new ConfirmDialog(activity);
                            dialog.show(R.string.dvs_dialog_title_error,
                                             R.string.dvs_dialog_error_not_deleted,
                                             new DeleteRetryListener(this, dialog),
                                             new DeleteCancelListener(this, dialog));
                            return false;
                        }
                    }
                }
            }
            // clear the voice file of the record in the database
            if (false == oDBHelper.clearVoiceFile(msn, recordDate, sendDate)) {
            	showUpdateError();
            	return false;
            }
        }
        
        return true;
    }
    
    private void showUpdateError() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.show(R.string.dvs_dialog_title_error,
                         R.string.dvs_dialog_error_failure_update,
                         new UpdateFailRetryListener(this, dialog),
                         new UpdateFailCancelListener(this, dialog));
    }

    // OnClickListener
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Clicks are handled only when IsExecClick returns true.
        if (IsExecClick() == false) {
            return;
        }
        switch (v.getId()) {
            // transmit button
            case R.id.dvs_confirm_transmission_send_m_button: {
                // confirm dialog
                if (confirmDialog.isShowing()) {
                    return;
                }
                // confirm dialog show
                if (lifecycleHelper != null) {
                    lifecycleHelper.pause();
                }
                stopPlayback();
                SendConfirmListener sendListener =
                    new SendConfirmListener(this, confirmDialog);
                confirmDialog.show(-1,
                                     R.string.dvs_dialog_confirm_send_message,
                                     sendListener,
                                     new DialogNegativeListener(confirmDialog));
                break;
            }
            case R.id.dvs_confirm_transmission_VoiceGuideButton: {
                if (lifecycleHelper != null) {
                    boolean isVoice = lifecycleHelper.isSpeakerOn();
                    // switch only while the toggle shows the current state
                    if (isVoice != voiceGuideToggle.isChecked()) {
                        voiceGuideToggle.setChecked(isVoice);
                        if (lifecycleHelper.setSpeakerOn(!isVoice)) {
                            stopPlayback();
                        }
                    }
                }
                break;
            }
            case R.id.dvs_confirm_transmission_SpeakerButton: {
                if (audioPlayer != null) {
                    // switch only while the toggle shows the current state
                    boolean receiverMode = audioPlayer.isReceiverMode();
                    // Same pairing as the voice guide toggle; after the mode change the audio
                    // route is updated and the completion listener attached again.
                    if (receiverMode != speakerToggle.isChecked()){
                        speakerToggle.setChecked(receiverMode);
                        audioPlayer.setReceiverMode(!receiverMode);
                        AudioRouter.update();
                        audioPlayer.setOnCompletionListener(this);
                    }
                }
                break;
            }
            // re-record button
            case R.id.dvs_confirm_transmission_rerec_m_button: {
                // confirm dialog
                if (confirmDialog.isShowing()) {
                    return;
                }
                // confirm dialog show
                if (lifecycleHelper != null) {
                    lifecycleHelper.pause();
                }
                stopPlayback();
                RerecConfirmListener rerecListener =
                    new RerecConfirmListener(this, confirmDialog);
                confirmDialog.show(-1,
                                     R.string.dvs_dialog_confirm_rerec_message,
                                     rerecListener,
                                     new DialogNegativeListener(confirmDialog));
                break;
            }
            // check button
            case R.id.dvs_confirm_transmission_mcheck_m_button: {
                if (lifecycleHelper != null) {
                    lifecycleHelper.pause();
                }
                // The same button starts playback when idle and stops it while playing.
                if (playing == false) {
                    MessageDatabaseHelper oDBHelper = new MessageDatabaseHelper(this);
                    
                    // look up the record to play
                    MessageRecord _dbRecord = null;
                    _dbRecord = oDBHelper.getTransmission(msn, recordDate, sendDate);
                    
                    if (_dbRecord != null) {
                        String audioFileName = "";
                        boolean fileProcess = true;
                        // voice data stored as a file
                        if (_dbRecord.voiceData == null) {
                            if (_dbRecord.filePath != null) {
                                // no sd Insert dialog Storage is not available
                                if (!StorageUtil.isMounted(_dbRecord.filePath)) {
                                    fileProcess = false;
                                    ConfirmDialog dialog = new ConfirmDialog(activity);
                                    dialog.show(-1,
                                                     R.string.dvs_dialog_error_not_inserted_sd,
                                                     new DialogPositiveListener(dialog),
                                                     new DialogNegativeListener(dialog));
                                }
                                else {
                                    File file  = new File(_dbRecord.filePath);
                                    if (file.exists() == false) {
                                        fileProcess = false;
                                        // the recorded file is missing
                                        ConfirmDialog dialog = new ConfirmDialog(activity);
                                        dialog.show(-1,
                                                         R.string.dvs_dialog_report_not_found_message,
                                                         new DialogPositiveListener(dialog),
                                                         new DialogNegativeListener(dialog));
                                    }
                                    else {
                                        audioFileName = _dbRecord.filePath;
                                        // when the file is playable
                                        if (StorageUtil.isPlayable(audioFileName)) {
                                            tempFileUsed = true;
                                            fileProcess = true;
                                        }
                                        else {
                                            fileProcess = true;
                                        }
                                    }
                                }
                            }
                            else {
                                // A record without bytes and without a path plays nothing and
                                // shows no dialog.
                                fileProcess = false;
                            }

                        }
                        // voice data held in the database:
                        // write it to a temporary file
                        else {
                            // The database bytes are written to the private files directory under
                            // the temporary name, so audioFileName built from getFilesDir points
                            // at the file openFileOutput writes; onPause deletes it.
                            tempFileUsed = false;
                            // set the file name for the temporary save
                            String tmpFileName = getString(R.string.dvs_temporary_voice_file_name);
                            StringBuilder tempFileNameBuilder = new StringBuilder();
                            tempFileNameBuilder.append(getFilesDir().getPath());
                            tempFileNameBuilder.append("/");
                            tempFileNameBuilder.append(tmpFileName);
                            audioFileName = tempFileNameBuilder.toString();
                            byte[] audioData = _dbRecord.voiceData;
                            FileOutputStream fileStream = null;
                            try {
                                // overwrite the temporary file
                                fileStream = openFileOutput(tmpFileName, MODE_PRIVATE);
                                fileStream.write(audioData);
                            }
                            catch (Exception e) {
                                // not written: nothing is played
                                fileProcess = false;
                                ConfirmDialog dialog = new ConfirmDialog(activity);
                                dialog.show(-1,
                                                 R.string.dvs_dialog_error_not_play,
                                                 new DialogPositiveListener(dialog),
                                                 new DialogNegativeListener(dialog));
                            } finally {
                                try {
                                    if (fileStream != null) {
                                        fileStream.close();
                                    }
                                }
                                catch (Exception e) {
                                }
                            }
                        }
                        if (fileProcess == true) {
                            // playing is set before loading so the failure branch below can reset
                            // it and show an error.
                            playing = true;
                            // access voice data files
                            if (audioPlayer != null) {
                                boolean resultTemp = false;
                                resultTemp = audioPlayer.load(audioFileName);
                                if (resultTemp) {
                                    audioPlayer.setOnCompletionListener(this);
                                    // playback start
                                    resultTemp = audioPlayer.startAt(0);	// always seek at beginning
                                    if (resultTemp) {
                                        // change of button
                                        updateMcheckButton(false);
                                        // Message 1 is posted 500 ms ahead to playbackHandler;
                                        // onCompletion and stopPlayback remove any pending message
                                        // 1 so nothing arrives after playback ends.
                                        Message msg = playbackHandler.obtainMessage(1);
                                        // send message 500ms later
                                        playbackHandler.sendMessageAtTime(msg,
                                                                          SystemClock.uptimeMillis() + 500);
                                    } else {
                                        // remove completion listener
                                        // if playback has not started so far
                                        audioPlayer.setOnCompletionListener(null);
                                    }
                                }
                                // in the event of a failed file 
                                // audio playback
                                if (resultTemp == false) {
                                    playing = false;
                                    ConfirmDialog dialog = new ConfirmDialog(activity);
                                    dialog.show(-1,
                                                     R.string.dvs_dialog_error_not_play,
                                                     new DialogPositiveListener(dialog),
                                                     new DialogNegativeListener(dialog));
                                }
                            }
                        }	// of if (fileProcess == true)
                    }
                }
                else {
                    stopPlayback();
                }
                break;
            }
            default :
                break;
        }
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Pending handler messages are removed before stopping, and the listener is cleared before
        // stop so the player can't report completion again.
        playbackHandler.removeMessages(1);
        playing = false;
        audioPlayer.setOnCompletionListener(null);
        audioPlayer.stop();
        updateMcheckButton(true);
    }

    /**
     * Stops voice playback in progress.
     */
    final void stopPlayback() {
        // Does nothing when not playing, so onPause, the back key and the buttons can call it
        // unconditionally.
        if (playing == true) {
            playbackHandler.removeMessages(1);
            playing = false;
            audioPlayer.setOnCompletionListener(null);
            audioPlayer.stop();
            // change button
            updateMcheckButton(true);
        }
    }

    /**
     * Update check button behaviors.
     * @param isOkForPlay  stopped player, and it should do "start" behavior.
     */
    private void updateMcheckButton(boolean isOkForPlay) {
        // true shows the play image and spoken description; false shows the stop image while
        // playback runs.
        Button mcheckButton = findViewById(R.id.dvs_confirm_transmission_mcheck_m_button);
        if (isOkForPlay) {
            mcheckButton.setBackgroundResource(R.drawable.dvs_confirm_transmission_mcheck_m_button);
            mcheckButton.setContentDescription(getString(R.string.dvs_confirm_transmission_talk_mcheck));
        } else {
            mcheckButton.setBackgroundResource(R.drawable.dvs_confirm_transmission_stop_m_button);
            mcheckButton.setContentDescription(getString(R.string.dvs_confirm_transmission_talk_stop));
        }
    }
    
    /**
     * Created with the activity, before onCreate, so it exists for every playback start and stop.
     */
    final PlaybackHandler playbackHandler = new PlaybackHandlerImpl(this); 
}
