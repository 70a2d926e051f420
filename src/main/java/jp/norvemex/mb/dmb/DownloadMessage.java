package jp.norvemex.mb.dmb;

import java.io.Serializable;

/**
 * One row of the received-message list. Serializable: the list travels to the deletion screen in
 * an extra, and the download target is kept in the saved instance state.
 */
final class DownloadMessage implements Serializable {
	private String downloadId;
	private String msn;
	private String date;
	private int state;
	private boolean checked;

	public final String getDownloadId() {
		return downloadId;
	}

	public final void setDownloadId(String downloadId) {
		this.downloadId = downloadId;
	}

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

	/** The row's state; 0 is a message not yet played. */
	public final int getStatus() {
		return state;
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final boolean isChecked() {
		return checked;
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;
	}
}
