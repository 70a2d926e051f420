package jp.norvemex.mb.dmb;

/**
 * One row of transmission_table: a recorded voice message to msn, sent or not yet sent. The voice
 * is in the file at filePath or, when the row holds it, in voiceData.
 */
public final class MessageRecord {
	public String msn;
	/** "yyyy/MM/ddTHH:mm" */
	public String date;
	/** "yyyyMMddHHmmss"; also the digits of the voice file's name */
	public String sendDate;
	public String serverDate;
	public String filePath;
	public byte[] voiceData;
	public int transmissionState;
	public int arrivalState;
}
