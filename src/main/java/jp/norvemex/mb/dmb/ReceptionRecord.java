package jp.norvemex.mb.dmb;

/**
 * One row of reception_table: a received voice message, identified by its download id, msn and
 * date. The voice is in the file at filePath or, once downloaded into the row, in voiceData.
 */
public final class ReceptionRecord {
	public String downloadId;
	public String msn;
	public String date;
	public String serverDate;
	public String filePath;
	public int state;
	public byte[] voiceData;
	/** What the download of this message needs besides id, msn and date: the row's server_date. */
	public String downloadInfo;

	/** The arguments after the helper the row comes from are the columns in table order. */
	ReceptionRecord(MessageDatabaseHelper database, String id, String msn, String date, String serverDate,
			String path, int state, byte[] localData) {
		this.downloadId = id;
		this.msn = msn;
		this.date = date;
		this.serverDate = serverDate;
		this.downloadInfo = serverDate;
		this.filePath = path;
		this.state = state;
		this.voiceData = localData;
	}
}
