/*
 * Holds one sent message as plain get/set pairs with no checks. TransmissionListAdapter reads the
 * states to choose a label and shows the date, and the deletion screen's check box follows
 * checked.
 */
package jp.norvemex.mb.dmb;

import java.io.Serializable;

/**
 * One row of the sent-message list. Serializable: the list travels to the deletion screen in an
 * extra.
 */
final class TransmissionItem implements Serializable {
	private String msn;
	private String date;
	private String sendDate;
	/**
	 * 0 means not sent and outranks arrivalState; otherwise arrivalState 0, 1 or 2 picks the
	 * unplayed, played or deleted label.
	 */
	private int transmissionState;
	private int arrivalState;
	private boolean checked;

	public final String getMsn() {
		return msn;
	}

	public final void setMsn(String msn) {
		this.msn = msn;
	}

	public final String getDate() {
		return date;
	}

	public final void setDate(String date) {
		this.date = date;
	}

	public final String getSendDate() {
		return sendDate;
	}

	public final void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}

	public final int getTransmissionState() {
		return transmissionState;
	}

	public final void setTransmissionState(int transmissionState) {
		this.transmissionState = transmissionState;
	}

	public final int getArrivalState() {
		return arrivalState;
	}

	public final void setArrivalState(int arrivalState) {
		this.arrivalState = arrivalState;
	}

	public final boolean isChecked() {
		return checked;
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;
	}
}
