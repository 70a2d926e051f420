/*
 * Plays one stored voice message, received or sent, and lets the user resend it, delete it or move
 * it to external storage. onCreate reads the message keys from the launching intent, picks a
 * layout and routes every button to onClick, which hands off to startPlayback, stopPlayback,
 * resumePlayback and the save, delete and resend flows. Playback state is shared by the playing
 * and paused flags, the seek bar and the AudioPlayer; each stop path removes handler message 1,
 * which the start and resume paths post. Voice bytes kept in the database are first written to one
 * private temporary file, which onDestroy deletes. Results from other screens reach
 * onActivityResult, whose request codes choose resend, delete, relaunch or navigation.
 */
package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.norvemex.mb.dmb.audio.AudioPlayer;

public class DVSPlayMessageActivity extends DVSCommonActivity implements MediaPlayer.OnCompletionListener, View.OnClickListener, View.OnKeyListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Set to this activity in onCreate; used wherever a Context or an Activity is needed.
	 */
	Activity				context;
	/**
	 * Created in onCreate and kept for the life of the activity; every playback path goes through
	 * it.
	 */
	AudioPlayer				playbackController;
	/**
	 * Its checked state is kept opposite to the player's receiver mode: onResume sets it to
	 * !isReceiverMode(), and the speaker click restores that rule.
	 */
	DVSCustomToggleButton	speakerButton;
	/**
	 * Its progress is the playback position used by resumePlayback. startPlayback sets its max to
	 * the loaded duration, so progress and position share one unit.
	 */
	SeekBar					seekBar;
	boolean					usingLocalFile;

	/**
	 * Reused in onCreate for each button it wires up, so it ends up holding the SD card button, or
	 * null when the layout has none.
	 */
	private Button			actionButton;
	private ImageView		statePlate;
	/**
	 * True from a successful startPlayback call until stopAndReset, and still true while the user
	 * has paused. It is a Boolean that is unboxed in conditions, so onCreate must set it before
	 * any of them run.
	 */
	private Boolean			playing;
	/**
	 * Tracks the button's appearance, not the player: setPlayButtonState(false) shows the pause
	 * image and sets this true, so true means playback is meant to be running.
	 */
	private Boolean			paused;
	/**
	 * Starts true; onCreate sets it false only when the intent carries transmission_state. It
	 * chooses between the reception and transmission records and layouts.
	 */
	private boolean			isReception = true;
	/**
	 * Playback position passed to the player's startAt and resumeAt calls.
	 */
	private int				seekPosition;
	int						playbackOffset;
	private String			msn;
	private String			displayName;
	private String			date;
	private String			sendDate;
	/**
	 * Part of the reception record key with msn and date; transmission records use msn, date and
	 * sendDate instead.
	 */
	private String			downloadId;
	/**
	 * Holds reception_state or transmission_state from the intent. For a transmission, 0 shows the
	 * failed plate and 1 makes a resend add a new record rather than update the old one.
	 */
	private int				state;
	private int				arrivalState;
	private String			fileName;
	boolean					autoPlay;
	/**
	 * These three are set by updateSentRecord and read by launchSender, so a resend must run
	 * updateSentRecord first.
	 */
	private String			fileTimestamp;
	private String			sentDateTime;
	private String			convertedFilePath;

	/**
	 * Shared dialog for the resend confirmation; onPause tests it before dismissing all dialogs.
	 */
	ConfirmDialog			alertHelper = new ConfirmDialog(this);
	/**
	 * Set by onUserLeaveHint. With pendingFinish it lets returnToMain defer the move to the main
	 * screen until onResume.
	 */
	boolean					leftApp = false;
	private boolean			pendingFinish = false;
	/**
	 * Receives message 1, posted 100 ms after playback starts or resumes and removed by every stop
	 * path.
	 */
	final ProgressHandlerBase	progressHandler = new ProgressHandler(this);

	/**
	 * 再生処理を行います
	 */
	private void startPlayback() {
		// Stays empty unless one of the branches below finds or writes a playable file; result
		// guards its use.
		String		filePath = "";
		boolean		result = true;

		MessageDatabaseHelper	database = new MessageDatabaseHelper(this);

		ReceptionRecord			reception = null;
		MessageRecord			transmission = null;

		FileOutputStream		fos = null;

		// Each branch looks up the record, then takes one of two sources: voice bytes stored in
		// the database, or a file path kept in the record.
		if (isReception) {
			reception = database.getReception(downloadId, msn, date);
			if (reception != null) {
				// File save (InternalStrage)
				if (reception.voiceData != null) {
					usingLocalFile = false;
					String fileName = context.getString(R.string.dvs_temporary_voice_file_name);

					// Built with the same directory and name that openFileOutput uses on the next
					// line, so the player loads exactly the bytes written there. onDestroy deletes
					// this file.
					filePath = getFilesDir().getPath() + "/" + fileName;
					try {
						// File open
						fos = openFileOutput(fileName, Context.MODE_PRIVATE);
						fos.write(reception.voiceData);
					} catch (Exception e) {
						// Not written: nothing is played.
						result = false;
						ConfirmDialog alert = new ConfirmDialog(context);
						alert.show(-1, R.string.dvs_dialog_error_not_play, new DialogPositiveListener(alert), new DialogNegativeListener(alert));
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (Exception e) {
							}
						}
					}
				// File open (SD Card)
				} else {
					// A record with neither stored bytes nor a path cannot be played; an error
					// dialog is shown and nothing starts.
					if (reception.filePath == null) {
						ConfirmDialog alert = new ConfirmDialog(context);
						alert.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_occurred_error, new DialogPositiveListener(alert), new DialogNegativeListener(alert));
						result = false;
					} else {
						// Storage that is not mounted returns at once, while a mounted storage
						// with the file gone only clears result. Either way nothing plays.
						if (StorageUtil.isMounted(reception.filePath)) {
							if (new File(reception.filePath).exists()) {
								filePath = reception.filePath;
								if (StorageUtil.isExternalPath(filePath)) {
									usingLocalFile = true;
								}
							} else {
								result = false;
								ConfirmDialog alert = new ConfirmDialog(context);
								alert.show(-1, R.string.dvs_dialog_report_not_found_message, new DialogPositiveListener(alert), new DialogNegativeListener(alert));
							}
						} else {
							result = false;
							ConfirmDialog alert = new ConfirmDialog(context);
							alert.show(-1, R.string.dvs_dialog_error_not_inserted_sd, new DialogPositiveListener(alert), new DialogNegativeListener(alert));
							return;
						}
					}
				}
			} else {
				// No record matched the keys; playback is skipped without a dialog.
				result = false;
			}
		} else {
			// Transmission records are matched on msn, date and sendDate; the branch below mirrors
			// the reception one.
			transmission = database.getTransmission(msn, date, sendDate);
			if (transmission != null) {
				// File save (InternalStrage)
				if (transmission.voiceData != null) {
					usingLocalFile = false;
					String fileName = context.getString(R.string.dvs_temporary_voice_file_name);

					filePath = getFilesDir().getPath() + "/" + fileName;
					try {
						// File open
						fos = openFileOutput(fileName, Context.MODE_PRIVATE);
						fos.write(transmission.voiceData);
					} catch (Exception e) {
						// Not written: nothing is played.
						result = false;
						ConfirmDialog alert = new ConfirmDialog(context);
						alert.show(-1, R.string.dvs_dialog_error_not_play, new DialogPositiveListener(alert), new DialogNegativeListener(alert));
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (Exception e) {
							}
						}
					}
				// File open (SD Card)
				} else {
					if (transmission.filePath == null) {
						ConfirmDialog alert = new ConfirmDialog(context);
						alert.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_occurred_error, new DialogPositiveListener(alert), new DialogNegativeListener(alert));
						result = false;
					} else {
						if (StorageUtil.isMounted(transmission.filePath)) {
							if (new File(transmission.filePath).exists()) {
								filePath = transmission.filePath;
								if (StorageUtil.isExternalPath(filePath)) {
									usingLocalFile = true;
								}
							} else {
								result = false;
								ConfirmDialog alert = new ConfirmDialog(context);
								alert.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_report_not_found_message, new DialogPositiveListener(alert), new DialogNegativeListener(alert));
							}
						} else {
							result = false;
							ConfirmDialog alert = new ConfirmDialog(context);
							alert.show(-1, R.string.dvs_dialog_error_not_inserted_sd, new DialogPositiveListener(alert), new DialogNegativeListener(alert));
							return;
						}
					}
				}
			} else {
				result = false;
			}
		}

		// Play
		if (result != false) {
			// Set before the load so that a failed load or start is undone below, where it goes
			// back to false.
			playing = Boolean.valueOf(true);
			if (playbackController != null) {
				result = playbackController.load(filePath);
				if (result) {
					// The old progress is turned into a fraction before the max changes. Example:
					// progress 30 of max 100 gives 0.3; with a duration of 20000 the start point
					// is 6000. A bar resting at the end (progress equal to the duration) starts
					// again from 0.
					double ratio = (double)seekBar.getProgress() / (double)seekBar.getMax();
					int duration = playbackController.getDuration();
					seekBar.setMax(duration);
					if (seekBar.getProgress() != duration) {
						seekPosition = (int)(ratio * duration);
					} else {
						seekPosition = 0;
					}
					// The completion listener is attached only for a successful start and cleared
					// on failure, so onCompletion never fires for a start that failed.
					playbackController.setOnCompletionListener(this);
					result = playbackController.startAt(seekPosition);
					if (result) {
						// false gives the button its pause look and sets paused true, the state
						// onProgressChanged reads.
						setPlayButtonState(false);
						playbackOffset = 0;
						Message msg = progressHandler.obtainMessage(1);
						progressHandler.sendMessageAtTime(msg, SystemClock.uptimeMillis() + 100);
					} else {
						playbackController.setOnCompletionListener(null);
					}
				}
				if (!result) {
					playing = Boolean.valueOf(false);
					ConfirmDialog alert = new ConfirmDialog(context);
					alert.show(-1, R.string.dvs_dialog_error_not_play, new DialogPositiveListener(alert), new DialogNegativeListener(alert));
				}
			}
		}
	}

	/** Shows an error dialog with the specified message ID. */	
	private void showErrorDialog(int msgResId) {
		// Unlike the plain error dialogs, this one takes retry and close listeners bound to the
		// activity.
		ConfirmDialog alert = new ConfirmDialog(context);
		alert.show(R.string.dvs_dialog_title_error, msgResId, new RetryListener(this, alert), new CloseListener(this, alert));
	}

	/** Stops an ongoing playback. */
	private void stopPlayback(boolean keepResume) {
		// Cancels the pending progress message first so that no progress work runs after the
		// pause.
		progressHandler.removeMessages(1);
		// Only pauses, so playing stays true and a later resumePlayback can continue from the seek
		// bar.
		if (playbackController.isPlaying())
			playbackController.pause();
		// onProgressChanged passes false to keep the pause look and paused flag, so it can tell
		// that playback should go on after the seek.
		if (keepResume)
			setPlayButtonState(true);
	}

	/**
	 * Copies srFile to dtFile with one channel transfer of the whole source size. Returns false on
	 * any IOException, including a missing source or an unwritable destination, and closes both
	 * channels either way.
	 */
	private static boolean copyFile(String srFile, String dtFile) {
		boolean copied = false;
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		File src = new File(srFile);
		File dst = new File(dtFile);
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			copied = true;
		} catch (IOException e) {
		} finally {
			try {
				if (inChannel != null)   inChannel.close();
				if (outChannel != null) outChannel.close();
			} catch (IOException e) {
			}
		}
		return copied;
	}

	/** Switches the play button between its play and pause appearance. */
	private void setPlayButtonState(boolean play) {
		// true shows the play look and clears paused; false shows the pause look and sets paused.
		// Callers use it to record the intended state as well as to change the image.
		if (play) {
			Button btn = findViewById(R.id.dvs_play_message_play_button);
			btn.setBackgroundResource(R.drawable.dvs_play_message_play_button);
			btn.setContentDescription(getString(R.string.dvs_play_message_talk_play));
			paused = false;
		} else {
			Button btn = findViewById(R.id.dvs_play_message_play_button);
			btn.setBackgroundResource(R.drawable.dvs_play_message_mute_button);
			btn.setContentDescription(getString(R.string.dvs_play_message_talk_pause));
			paused = true;
		}
	}

	/** Resumes an ongoing (paused) playback. */
	private boolean resumePlayback() {
		// The progress message is posted before resuming and removed again if resumeAt fails, so
		// it is left queued only for a running resume.
		Message msg = progressHandler.obtainMessage(1);
		progressHandler.sendMessageAtTime(msg, SystemClock.uptimeMillis() + 100);
		// Resumes at the current seek bar position, which picks up any drag made while paused.
		seekPosition = seekBar.getProgress();
		if (playbackController.resumeAt(seekPosition)) {
			playbackController.setOnCompletionListener(this);
			setPlayButtonState(false);
			return true;
		} else {
			progressHandler.removeMessages(1);
			return false;
		}
	}

	/** Stops the playback (if this one is running) and restores the initial state. */
	final void stopAndReset() {
		// Does nothing unless a playback was started. Detaching the completion listener before
		// stop keeps onCompletion from running this again.
		if (playing) {
			progressHandler.removeMessages(1);
			playing = false;
			playbackController.setOnCompletionListener(null);
			playbackController.stop();
			setPlayButtonState(true);
		}
	}

	/** Execute an intent that will start you again. */
	final void relaunchSelf() {
		// Puts back the same extras that onCreate reads, so the new instance rebuilds this screen;
		// reception_state or transmission_state again selects the mode.
		Intent intent = new Intent(context, DVSPlayMessageActivity.class);
		intent.putExtra("msn", msn);
		intent.putExtra("date", date);
		intent.putExtra("file_name", fileName);
		intent.putExtra("display_name", displayName);
		if (isReception) {
			intent.putExtra("download_id", downloadId);
			intent.putExtra("reception_state", state);
			intent.putExtra("is_auto_play", autoPlay);
		} else {
			intent.putExtra("send_date", sendDate);
			intent.putExtra("transmission_state", state);
			intent.putExtra("arrival_state", arrivalState);
		}
		// CLEAR_TOP removes the activities above an existing instance of this activity in the
		// task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/** Updates the transmission record for a resend and starts the message sender. */
	final void updateSentRecord() {
		// sendFlag is cleared when the record or its file is missing, errorFlag when an update
		// fails; the sender starts only when sendFlag is set and errorFlag is not.
		boolean sendFlag = true;
		boolean errorFlag = false;
		MessageRecord message;

		Date date = new Date();
		// A 14-digit stamp that becomes the record's new send date and part of the new file name,
		// "s" + msn + stamp + ".3gp".
		fileTimestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
		String sendFile = "s" + msn + fileTimestamp + ".3gp";

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
		// The new date text joins date and time with "T", the same form onCreate shows by
		// replacing the T with a space.
		sentDateTime = dateFormat.format(date) + "T" + timeFormat.format(date);

		convertedFilePath = "";
		MessageDatabaseHelper	database = new MessageDatabaseHelper(context);

		// The record is found with the old date and sendDate fields; they change only after a
		// successful update on the stored-bytes path.
		message = database.getTransmission(msn, this.date, sendDate);
		if (message != null) {
			// Update database
			if (message.voiceData != null) {
				// null tells launchSender that the voice is stored in the database, while "" (set
				// above) means no file was found.
				convertedFilePath = null;

				// With state 1 the old record is kept and a new one is added with copied bytes;
				// otherwise the existing record's dates are rewritten in place.
				if (state == 1) {
					if (!database.addTransmission(msn, sentDateTime, fileTimestamp, 0, 0)) {
						errorFlag = true;
						showErrorDialog(R.string.dvs_dialog_error_failure_update);
					} else if (!database.updateTransmissionData(msn, sentDateTime, fileTimestamp, message.voiceData)) {
						errorFlag = true;
						showErrorDialog(R.string.dvs_dialog_error_failure_update);
					} else {
						this.date = sentDateTime;
						sendDate = fileTimestamp;
					}
				} else {
					if (!database.updateTransmissionDate(msn, this.date, sendDate, sentDateTime, fileTimestamp)) {
						errorFlag = true;
						showErrorDialog(R.string.dvs_dialog_error_failure_update);
					}
				}
			} else  {
				// A file-backed voice is copied under the new name in the same directory, so the
				// old and new records each keep their own file.
				if (message.filePath != null) {
					if (StorageUtil.isMounted(message.filePath)) {
						if (new File(message.filePath).exists()) {
							// Keeps the trailing slash: for a path "/a/b/old.3gp" the prefix is
							// "/a/b/" and the new file name is appended to it.
							int separator = message.filePath.lastIndexOf("/");
							if(separator != -1) {
								convertedFilePath = message.filePath.substring(0, ++separator) + sendFile;
							}

							if (!copyFile(message.filePath, convertedFilePath)) {
								errorFlag = true;
								showErrorDialog(R.string.dvs_dialog_error_failure_save);
							} else if (state == 1) {
								if (!database.addTransmission(msn, sentDateTime, fileTimestamp, 0, 0)) {
									errorFlag = true;
									showErrorDialog(R.string.dvs_dialog_error_failure_update);
								} else if (!database.updateTransmissionFilePath(msn, sentDateTime, fileTimestamp, convertedFilePath)) {
									errorFlag = true;
									showErrorDialog(R.string.dvs_dialog_error_failure_update);
								}
							} else {
								// Outside state 1 the record is moved to the new dates and the new
								// path, and only after both updates succeed is the old file
								// deleted, so a failed update leaves the old file in place.
								if (database.updateTransmissionDate(msn, this.date, sendDate, sentDateTime, fileTimestamp)) {
									if (database.updateTransmissionFilePath(msn, sentDateTime, fileTimestamp, convertedFilePath)) {
										new File(message.filePath).delete();
									} else {
										errorFlag = true;
										showErrorDialog(R.string.dvs_dialog_error_failure_update);
									}
								} else {
									errorFlag = true;
									showErrorDialog(R.string.dvs_dialog_error_failure_update);
								}
							}
						} else {
							sendFlag = false;
							ConfirmDialog alert = new ConfirmDialog(context);
							alert.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_occurred_error, new DialogPositiveListener(alert), new DialogNegativeListener(alert));
						}
					} else {
						// Storage that is not mounted returns here, so the sender is not started
						// even though neither flag was changed.
						ConfirmDialog alert = new ConfirmDialog(context);
						alert.show(-1, R.string.dvs_dialog_error_not_inserted_sd, new DialogPositiveListener(alert), new DialogNegativeListener(alert));
						return;
					}
				} else {
					sendFlag = false;
				}
			}
		} else {
			sendFlag = false;
		}

		if (sendFlag && !errorFlag) {
			// Start the message sender.
			launchSender();
		}
	}

	/** Starts sending the message. */
	private void launchSender() {
		// Uses the path and dates from the last updateSentRecord call; request 11 in
		// onActivityResult also calls it directly.
		new MessageSender(this, context).send(convertedFilePath, this.msn, sentDateTime, fileTimestamp);
	}

	/** Returns to the main activity. */
	final void returnToMain() {
		// Playback is stopped first in both branches, including the deferred one.
		stopAndReset();
		// When the user has left the app, finishing is postponed to onResume through
		// pendingFinish.
		if (!leftApp) {
			Intent intent = new Intent(context, DVSMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			finish();
		} else {
			pendingFinish = true;
		}
	}

	/** Deletes this message (after user confirmation). */
	final void deleteMessage() {
		Intent intent;
		// Stopping first releases the player before the record and file it may be using are
		// removed.
		stopAndReset();

		MessageDatabaseHelper	database = new MessageDatabaseHelper(context);

		ReceptionRecord			reception = null;
		MessageRecord			transmission = null;

		if (isReception) {
			reception = database.getReception(downloadId, msn, date);
			if (reception != null) {
				// Delete file (local file)
				if (reception.voiceData == null) {
					if (reception.filePath != null) {
						if (StorageUtil.isMounted(reception.filePath)) {
							File deleteFile = new File(reception.filePath);
							// A file that is already gone does not stop the record deletion; only
							// a failed delete does.
							if (deleteFile.exists()) {
								if (!deleteFile.delete()) {
									showErrorDialog(R.string.dvs_dialog_error_not_deleted);
									return;
								}
							}
						} else {
							// Storage that is not mounted returns before the record is deleted,
							// leaving the choice to the dialog's listeners.
							ConfirmDialog alert = new ConfirmDialog(context);
							alert.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_not_inserted_sd,
									new DeleteConfirmListener(this, alert), new DeleteCancelListener(this, alert));
							return;
						}
					}
				}
				// Delete record
				if (!database.deleteReception(downloadId, msn, date)) {
					showErrorDialog(R.string.dvs_dialog_error_failure_update);
					return;
				}
			}
			// Reached even when no record matched, so the list screen opens in that case too.
			intent = new Intent(context, DVSReceptionActivity.class);
		} else {
			transmission = database.getTransmission(msn, date, sendDate);
			if (transmission != null) {
				// Delete file (local file)
				if (transmission.voiceData == null) {
					if (transmission.filePath != null) {
						if (StorageUtil.isMounted(transmission.filePath)) {
							File deleteFile = new File(transmission.filePath);
							if (deleteFile.exists()) {
								if (!deleteFile.delete()) {
									showErrorDialog(R.string.dvs_dialog_error_not_deleted);
									return;
								}
							}
						} else {
							ConfirmDialog alert = new ConfirmDialog(context);
							alert.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_not_inserted_sd,
									new TransmissionDeleteListener(this, alert), new TransmissionCancelListener(this, alert));
							return;
						}
					}
				}
				// Delete record
				if (!database.deleteTransmission(msn, date, sendDate)) {
					showErrorDialog(R.string.dvs_dialog_error_failure_update);
					return;
				}
			}
			intent = new Intent(context, DVSTransmissionActivity.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/** "Called when an activity return a result", defined in {@link Activity#onActivityResult}. */ 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Routes request codes: 1 resend, 8 return to main, 3 delete, 4 and 5 list screens, 6
		// relaunch, 12 main, 0 and 13 background, 11 send. Codes 1, 3 and 11 act only on
		// RESULT_OK; the rest act on any result.
		switch (requestCode) {
		// Resend Message
		case 1:
			if (resultCode == RESULT_OK) {
				// Do send
				updateSentRecord();
			}
			break;
		// Return to Main
		case 8:
			// Transition to main screen
			returnToMain();
			break;
		// Delete
		case 3:
			if (resultCode == RESULT_OK) {
				deleteMessage();
			}
			break;
		// Codes 4, 5 and 12 start their screen with CLEAR_TOP but do not finish this activity
		// themselves.
		case 4:
			// Transitions to the reception list.
			Intent intent = new Intent(context, DVSReceptionActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			break;
		case 5:
			// Transitions to the transmission list.
			intent = new Intent(context, DVSTransmissionActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			break;
		case 6:
			relaunchSelf();
			break;
		// Transition to main
		case 12:
			// Transition to main screen
			stopAndReset();
			intent = new Intent(context, DVSMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			break;
		// Move the task to the background
		case 0:
		// Code 0 falls through to 13; both send the whole task to the background.
		case 13:
			moveTaskToBack(true);
			break;
		case 11:
			if (resultCode == RESULT_OK) {
				launchSender();
			}
			break;
		}
	}

	/** A listener invoked when some component is clicked, defined in {@link View.OnClickListener#onClick}. */
	@Override
	public void onClick(View view) {
		// Holds the error message picked for the save flow; 0 unless a failure code is mapped.
		int	dialogMessage = 0;

		super.onClick(view);

		// Clicks are handled only when the base class allows it.
		if (IsExecClick()) {
			switch (view.getId()) {
				// Speaker
				case R.id.dvs_play_message_SpeakerButton:
					if (playbackController != null) {
						boolean receiverMode = playbackController.isReceiverMode();
						// Acts only when the button's checked state differs from receiver mode. It
						// then sets checked to the old mode and flips the mode, so checked again
						// equals !isReceiverMode(), the rule onResume sets. The completion
						// listener is attached again after the mode change.
						if (receiverMode != speakerButton.isChecked()) {
							speakerButton.setChecked(receiverMode);
							playbackController.setReceiverMode(!receiverMode);
							AudioRouter.update();
							playbackController.setOnCompletionListener(this);
						}
					}
					break;
				// Play/Stop
				case R.id.dvs_play_message_play_button:
					// File playback state? (Not play)
					if (!playing) {
						startPlayback();
					// Playing
					} else {
						// This local shadows the field, so only the player's state decides between
						// pause and resume.
						boolean playing = playbackController.isPlaying();
						if (playing) {
							stopPlayback(true);
						} else {
							resumePlayback();
						}
					}
					break;
				// Resend Message (Delete for reception)
				case R.id.dvs_play_message_resend_m_button:
					stopPlayback(true);

					// For a received message this opens address entry for replying; for a sent one
					// it asks to confirm a resend, and the ResendListener carries it on.
					if (isReception) {
						stopPlayback(true);
						Intent intent = new Intent(context, DVSInputAddressActivity.class);
						intent.putExtra("input_address", new AddressResolver(this).getInputAddress(msn));
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(intent);
					} else {
						// alertHelper is reused here, the dialog onPause checks before dismissing.
						ResendListener positiveListener = new ResendListener(this, alertHelper);
						alertHelper.show(-1, R.string.dvs_dialog_confirm_resend_message, positiveListener, new DialogNegativeListener(alertHelper));
					}
					break;
				// Delete
				case R.id.dvs_dvs_play_message_DeleteButton:
					stopPlayback(true);

					ConfirmDialog alert = new ConfirmDialog(this);
					alert.show(-1, R.string.dvs_dialog_confirm_delete_message, new DeleteMessageListener(this, alert), new DialogNegativeListener(alert));
					break;
				// Save to SD card
				case R.id.dvs_dvs_play_message_sd_card_button:
					stopPlayback(true);

					// Can open to SD card? 
					String mediaState = StorageUtil.getStorageState();
					// Storage that is not mounted shows an error without touching the record.
					if (mediaState.equals(Environment.MEDIA_MOUNTED)) {
						String fileName = context.getString(R.string.dvs_temporary_voice_file_name);

						boolean		tempMade = false;
						// true when the voice data came from the database and was written to the temporary file
						boolean		fromDatabase = false;

						FileOutputStream	fos = null;

						// Temporary save file making
						MessageDatabaseHelper	database = new MessageDatabaseHelper(this);
						String sendFile = "";
						ReceptionRecord			reception;
						MessageRecord			transmission;

						String srFile = "";
						String dtFile = "";

						// Sets srFile to the voice source and sendFile to the target name.
						// tempMade stays false when the file is already external, when no record
						// matched or when the write failed, and then nothing is copied.
						if (isReception) {
							reception = database.getReception(downloadId, msn, date);
							if (reception != null && reception.voiceData == null) {
								// An internal file is moved: it is copied, and deleted after the
								// record points at the copy.
								if (!StorageUtil.isExternalPath(reception.filePath)) {
									srFile = reception.filePath;
									sendFile = new File(reception.filePath).getName();

									fromDatabase = false;
									tempMade = true;
								} else {
									tempMade = false;
								}
							} else {
								// Stored bytes are written to the temporary file, and the target
								// name is built from "r", msn and the record's serverDate.
								if (reception != null) {
									sendFile = "r" + msn + reception.serverDate + ".3gp";
									srFile = getFilesDir().getPath() + "/" + fileName;
									try {
										fos = openFileOutput(fileName, Context.MODE_PRIVATE);
										fos.write(reception.voiceData);
										tempMade = true;
										fromDatabase = true;
									} catch (Exception e) {
										// Not written: nothing is copied and the stored voice stays.
										tempMade = false;
										showErrorDialog(R.string.dvs_dialog_error_failure_save);
									} finally {
										if (fos != null) {
											try {
												fos.close();
											} catch (Exception e) {
											}
										}
									}
								} else {
									tempMade = false;
								}
							}
						} else {
							transmission = database.getTransmission(msn, date, sendDate);
							if (transmission != null && transmission.voiceData == null) {
								// Same as the reception branch; a sent message's target name uses
								// "s", msn and its sendDate.
								if (!StorageUtil.isExternalPath(transmission.filePath)) {
									srFile = transmission.filePath;
									sendFile = new File(transmission.filePath).getName();
									fromDatabase = false;
									tempMade = true;
								} else {
									tempMade = false;
								}
							} else {
								if (transmission != null) {
									sendFile = "s" + msn + transmission.sendDate + ".3gp";
									srFile = getFilesDir().getPath() + "/" + fileName;
									try {
										fos = openFileOutput(fileName, Context.MODE_PRIVATE);
										fos.write(transmission.voiceData);
										tempMade = true;
										fromDatabase = true;
									} catch (Exception e) {
										// Not written: nothing is copied and the stored voice stays.
										tempMade = false;
										showErrorDialog(R.string.dvs_dialog_error_failure_save);
									} finally {
										if (fos != null) {
											try {
												fos.close();
											} catch (Exception e) {
											}
										}
									}
								} else {
									tempMade = false;
								}
							}
						}

						// 0 means the copy and record updates succeeded, -2 a failed copy, -3 a
						// failed path update, -4 a failed clearing of the stored bytes.
						int saveResult = -2;

						if (tempMade) {
							// Directory making on SD card
							String externalPath = StorageUtil.getStorageDirectory().getPath();
							if (isReception) {
								externalPath += "/dvs/recieve/";
							} else {
								externalPath += "/dvs/send/";
							}
							
							// File copy
							try {
								// Directory making on SD card
								new File(externalPath).mkdirs();
								dtFile = externalPath + sendFile;
								if (!copyFile(srFile, dtFile)) {
									saveResult = -2;
								} else {
									saveResult = 0;
								}
							} catch (Exception e) {
								saveResult = -2;
							}

							// Update database
							if (saveResult == 0) {
								if (isReception) {
									// Record updating
									if (database.updateReceptionFilePath(downloadId, msn, date, dtFile)) {
										// Stored bytes are removed by nulling the local_data
										// column on the same key; the temporary file stays until
										// onDestroy.
										if (fromDatabase) {
											// Clear the stored voice data
											String[] args = {downloadId, msn, date};
											ContentValues values = new ContentValues();
											values.putNull("local_data");
											if (!database.update("reception_table",
													"id = ? and msn = ? and date = ?",
													args,
													values)) {
												saveResult = -4;
											}
										} else {
											// File deleting
											new File(srFile).delete();
										}
									} else {
										saveResult = -3;
									}
								} else {
									if (database.updateTransmissionFilePath(msn, date, sendDate, dtFile)) {
										if (fromDatabase) {
											// Clear the stored voice data
											String[] args = {msn, date, sendDate};
											ContentValues values = new ContentValues();
											values.putNull("local_data");
											if (!database.update("transmission_table",
													"msn = ? and date = ? and send_date = ?",
													args,
													values)) {
												saveResult = -4;
											}
										} else {
											// File deleting
											new File(srFile).delete();
										}
									} else {
										saveResult = -3;
									}
								}
							}

							// Finish process
							// Success
							if (saveResult == 0) {
								this.fileName = dtFile;
								ConfirmDialog sdcard = new ConfirmDialog(context);
								sdcard.showNotice(R.string.dvs_dialog_title_move_sd, R.string.dvs_dialog_report_save_sd_message, new DialogPositiveListener(sdcard), new DialogNegativeListener(sdcard), new MoveSdListener(this), new DismissListener(sdcard));
							// Failure
							} else {
								// Each failure code is mapped to its message; a code with no case
								// leaves dialogMessage at 0.
								switch (saveResult) {
								case -4:	dialogMessage = R.string.dvs_dialog_error_not_deleted;
											break;
								case -3:	dialogMessage = R.string.dvs_dialog_error_failure_update;
											break;
								case -2:	dialogMessage = R.string.dvs_dialog_error_failure_save;
											break;
								case -1:	dialogMessage = R.string.dvs_dialog_error_not_inserted_sd;
											break;
								}
								showErrorDialog(dialogMessage);
							}
						}
					} else {
						// Not inserted SD card
						alert = new ConfirmDialog(context);
						alert.show(R.string.dvs_dialog_title_error, R.string.dvs_dialog_error_not_inserted_sd, new DialogPositiveListener(alert), new DialogNegativeListener(alert));
					}
				break;
			}
		}
	}

	/**
	 * リスナー(Listener)処理 再生完了用リスナー
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Resetting the bar to 0 makes the next startPlayback begin at the start.
		seekBar.setProgress(0);
		stopAndReset();
	}

	/**
	 * 初期表示処理(Creates the activity)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		msn = "";
		displayName = "";
		date = "";
		sendDate = "";
		downloadId = "";
		state = 0;
		arrivalState = 0;
		fileName = "";
		autoPlay = false;

		// Missing extras keep the defaults set above: empty strings, state 0 and isReception true.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String strMsn = extras.getString("msn");
			if (strMsn != null) {
				msn = strMsn;
			}

			String strDisplayName = extras.getString("display_name");
			if (strDisplayName != null) {
				displayName = strDisplayName;
			}

			String strDate = extras.getString("date");
			if (strDate != null) {
				date = strDate;
			}

			String strSendDate = extras.getString("send_date");
			if (strSendDate != null) {
				sendDate = strSendDate;
			}

			String strDownloadId = extras.getString("download_id");
			if (strDownloadId != null) {
				downloadId = strDownloadId;
			}

			// transmission_state is read after reception_state, so if both are present the message
			// is treated as sent.
			int tempState = extras.getInt("reception_state", -1);
			if (tempState != -1) {
				state = tempState;
				isReception = true;
			}

			tempState = extras.getInt("transmission_state", -1);
			if (tempState != -1) {
				state = tempState;
				isReception = false;
			}

			tempState = extras.getInt("arrival_state", -1);
			if (tempState != -1) {
				arrivalState = tempState;
			}

			String strFileName = extras.getString("file_name");
			if (strFileName != null) {
				fileName = strFileName;
			}

			// When the extra is absent getBoolean returns false, so auto play runs only when asked
			// for.
			autoPlay = extras.getBoolean("is_auto_play");
		}

		// Messages whose file is external or cannot be saved get a 2-button layout without the SD
		// card button; the null check when wiring that button depends on this.
		if (isReception) {
			// Layout selection
			if (StorageUtil.isExternalPath(fileName) || StorageUtil.isUnsavablePath(fileName))
				if (isSeniorLayoutNeeded())
					setContentView(R.layout.dvs_play_message_receive_2button_activity_senior);
				else
					setContentView(R.layout.dvs_play_message_receive_2button_activity);
			else {
				if (isSeniorLayoutNeeded())
					setContentView(R.layout.dvs_play_message_receive_3button_activity_senior);
				else
					setContentView(R.layout.dvs_play_message_receive_3button_activity);
			}

			setTitle(R.string.dvs_screen_title_reception_play_message);
			statePlate = findViewById(R.id.play_message_StatePlate);
			statePlate.setImageResource(R.drawable.adr_l22_sts_diplay_a);
			statePlate.setContentDescription(getString(R.string.dvs_talk_state_plate_played));

			TextView txt = findViewById(R.id.dvs_play_message_text);
			txt.setVisibility(View.INVISIBLE);
		} else {
			// Layout selection
			if (StorageUtil.isExternalPath(fileName) || StorageUtil.isUnsavablePath(fileName))
				if (isSeniorLayoutNeeded())
					setContentView(R.layout.dvs_play_message_send_2button_activity_senior);
				else
					setContentView(R.layout.dvs_play_message_send_2button_activity);
			else {
				if (isSeniorLayoutNeeded())
					setContentView(R.layout.dvs_play_message_send_3button_activity_senior);
				else
					setContentView(R.layout.dvs_play_message_send_3button_activity);
			}

			setTitle(R.string.dvs_screen_title_transmission_play_message);
			statePlate = findViewById(R.id.play_message_StatePlate);

			TextView txt = findViewById(R.id.dvs_play_message_text);
			// State 0 marks a failed send and hides the text; any other state shows the sent plate
			// and the arrival text.
			if(state == 0) {
				statePlate.setImageResource(R.drawable.adr_l15_sts_misend);
				statePlate.setContentDescription(getString(R.string.dvs_talk_state_plate_failed));
				txt.setVisibility(View.INVISIBLE);
			} else {
				statePlate.setImageResource(R.drawable.adr_l15_sts_disend_a);
				statePlate.setContentDescription(getString(R.string.dvs_talk_state_plate_sent));

				// 0, 1 and 2 show unplayed, played and deleted text; any other value hides it.
				switch (arrivalState) {
				// Unplayed
				case 0:
					txt.setVisibility(View.VISIBLE);
					txt.setTextColor(getResources().getColor(R.color.FONT_BLACK));
					txt.setText(R.string.dvs_play_message_unplayed);
					break;

				// Played
				case 1:
					txt.setVisibility(View.VISIBLE);
					txt.setTextColor(getResources().getColor(R.color.FONT_BLACK));
					txt.setText(R.string.dvs_play_message_played);
					break;

				// Deleted
				case 2:
					txt.setVisibility(View.VISIBLE);
					txt.setTextColor(getResources().getColor(R.color.FONT_RED));
					txt.setText(R.string.dvs_play_message_delete);
					break;

				default:
					txt.setVisibility(View.INVISIBLE);
					break;
				}
			}
		}

		// In "STP" service mode the resend button is disabled.
		if (GetServiceMode(this).equals("STP")) {
			actionButton = findViewById(R.id.dvs_play_message_resend_m_button);
			actionButton.setEnabled(false);
		}

		// Set display specified name and msn
		TextView textDisplayName = findViewById(R.id.play_message_NameText);
		TextView textMsn = findViewById(R.id.play_message_MsnText);
		textDisplayName.setText("");
		textMsn.setText("");
		// A registered address shows the display name with the msn beneath it; otherwise the msn
		// takes the name line.
		if (new AddressResolver(this).isRegistered(msn)) {
			textDisplayName.setText(displayName);
			textMsn.setText(msn);
		} else {
			textDisplayName.setText(msn);
		}

		// Set date & time specified now
		TextView textDate = findViewById(R.id.play_message_DateText);
		textDate.setText("");
		// Dates are stored as date "T" time, so replacing T with a space gives a readable form.
		if (date.length() > 0) {
			textDate.setText(date.replace('T', ' '));
		}

		// Set here before any lifecycle or click path can unbox it.
		playing = Boolean.valueOf(false);
		playbackController = new AudioPlayer(this);

		paused = false;
		actionButton = findViewById(R.id.dvs_play_message_play_button);
		actionButton.setOnClickListener(this);
		actionButton.setOnTouchListener(this);
		actionButton.setOnKeyListener(this);

		actionButton = findViewById(R.id.dvs_play_message_resend_m_button);
		actionButton.setOnClickListener(this);
		actionButton.setOnTouchListener(this);
		actionButton.setOnKeyListener(this);

		actionButton = findViewById(R.id.dvs_dvs_play_message_DeleteButton);
		actionButton.setOnClickListener(this);
		actionButton.setOnTouchListener(this);
		actionButton.setOnKeyListener(this);

		actionButton = findViewById(R.id.dvs_dvs_play_message_sd_card_button);
		// Null with the 2-button layouts, which have no SD card button.
		if (actionButton != null) {
			actionButton.setOnClickListener(this);
			actionButton.setOnTouchListener(this);
			actionButton.setOnKeyListener(this);
		}

		speakerButton = findViewById(R.id.dvs_play_message_SpeakerButton);
		speakerButton.setOnClickListener(this);
		speakerButton.setOnTouchListener(this);
		speakerButton.setOnKeyListener(this);

		// The seek bar listener is this activity, so drags reach onProgressChanged.
		seekBar = findViewById(R.id.dvs_play_message_seekbar);
		seekBar.setOnSeekBarChangeListener(this);
		seekPosition = 0;
		playbackOffset = 0;
		// A player setting applied only on one device model.
		usingLocalFile = false;

		// Device-specific player setting for S42HW.
		if (android.os.Build.MODEL.equals("S42HW"))
			playbackController.applyModelWorkaround();
	}

	/** Deletes the temporary voice file, defined in {@link Activity#onDestroy}. */
	@Override
	public void onDestroy() {
		// Deletes the temporary file written for playback or saving; it holds only copies of
		// stored bytes.
		String fileName = getString(R.string.dvs_temporary_voice_file_name);
		File tempFile = new File(getFilesDir().getPath() + "/" + fileName);
		tempFile.delete();
		super.onDestroy();
	}

	/** Called when a key is dispatched to a view in the view hierarchy, defined in {@link View.OnKeyListener#onKey}. */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		super.onKey(v, keyCode, event);
		// super.onKeyUp skips this class's override, so keys delivered through the views do not
		// run the back handling below.
		return super.onKeyUp(keyCode, event);
	}

	/** Called when a key has been released., defined in {@link Activity#onKeyUp}. */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean			ret = true;

		// User defined processing
		switch(keyCode) {
		// Hardware back button
		case KeyEvent.KEYCODE_BACK:
			// Back stops playback before finishing, so nothing keeps playing after the screen
			// closes.
			stopAndReset();
			context.finish();
			break;
		// Do not consume other keys
		default:
			ret = super.onKeyUp(keyCode, event);
			break;
		}
		return ret;
	}

	/** Called when a menu item has been selected, defined in {@link Activity#onOptionsItemSelected}. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// User defined processing
		switch (item.getItemId()) {
		// action bar back UI button
		case android.R.id.home:
			stopAndReset();

			Intent intent = new Intent(this, DMBIntegrateActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/** Called as part of the activity lifecycle when an activity is going into the background. */
	@Override
	public void onPause() {
		// Pauses playback and sets the play look, so returning needs a press of play to resume.
		stopPlayback(true);

		// Closes every open ConfirmDialog, not just alertHelper.
		if (alertHelper != null) {
			ConfirmDialog.dismissAll();
		}
		if (playbackController != null) {
			playbackController.onActivityPause();
		}
		super.onPause();
	}

	/** Event raised when the progress of the Seek bar has changed, defined in {@link SeekBar.OnSeekBarChangeListener#onProgressChanged}. */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags are handled. A running playback is paused and, because paused is still
		// true, resumed at the new position; a playback the user paused only moves the bar, and
		// the next play resumes there.
		if (fromUser) {
			if (playing)
				stopPlayback(false);
			if (playing && paused)
				resumePlayback();
		}
	}

	/** Called after onRestoreInstanceState(android.os.Bundle), onRestart(), or onPause(), defined in {@link Activity#onResume}. */
	@Override
	public void onResume() {
		super.onResume();

		// A return to the main screen was requested while the user had left the activity.
		if (leftApp && pendingFinish) {
			// Carries out the return to main that returnToMain postponed while the user was away.
			Intent intent = new Intent(context, DVSMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			finish();
		} else {
			leftApp = false;
			// Cleared before starting, so auto play runs once even if onResume is called again.
			if (autoPlay) {
				autoPlay = false;
				startPlayback();
			}

			// Sets the speaker button to !isReceiverMode(), the rule the speaker click relies on.
			boolean checked = true;
			if (playbackController.isReceiverMode())
				checked = false;
			speakerButton.setChecked(checked);
		}
	}

	/** Event raised when the Seek bar tracking (incremental progress changes) starts, defined in {@link SeekBar.OnSeekBarChangeListener#onStartTrackingTouch}. */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/** Event raised when the Seek bar tracking (incremental progress changes) stops, defined in {@link SeekBar.OnSeekBarChangeListener#onStopTrackingTouch}. */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/** Records that the user is leaving the activity, defined in {@link Activity#onUserLeaveHint}. */
	@Override
	public void onUserLeaveHint() {
		// Lets returnToMain tell that the user left, so it defers finishing until onResume.
		leftApp = true;
	}
}
