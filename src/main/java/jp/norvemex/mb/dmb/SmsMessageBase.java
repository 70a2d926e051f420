package jp.norvemex.mb.dmb;

import java.util.ArrayList;

/**
 * Parser of the voice service's SMS body, as SmsMessageReceiver hands it over ("\r" removed,
 * starting with the fixed head).
 * <pre>
 * Layout: the head "災害用音声お届け", then the kind and the fields, one per line ("\n"); the kind
 * may follow the head on its line; blank lines and the spaces around a line are ignored.
 *
 * 受信 (reception, ReceptionMessage): 4 fields, in insertReceptionMessage's order
 *   1 reception date   yyyy/MM/dd HH:mm  the message's date in the list; getReceptionDate() gives
 *                                        it as the rows keep it, yyyy/MM/ddTHH:mm (reception_table.date)
 *   2 phone number     digits            the sender (reception_table.msn)
 *   3 send date        yyyyMMddHHmmss    the server's time of the message (reception_table.server_date,
 *                                        the list order and the download's info)
 *   4 message id       no spaces         the server's id of the voice data (reception_table.id)
 *
 * 確認 (the addressee played it) / 削除 (the addressee deleted it) (SendMessage): 2 fields, in
 * updateTransmissionState's order
 *   1 phone number     digits            the addressee (transmission_table.msn)
 *   2 message id       yyyyMMddHHmmss    the send date the app sent the message with
 *                                        (transmission_table.send_date)
 *
 * Example:
 *   災害用音声お届け
 *   受信
 *   2026/12/16 10:30
 *   09012345678
 *   20261216103012
 *   A0001
 * </pre>
 * A body of another shape, or with a field out of its form, is not valid.
 */
abstract class SmsMessageBase
{
	static final String HEAD = "災害用音声お届け";

	/** the kind, then the fields */
	final String[] lines;

	SmsMessageBase(final String body)
	{
		final ArrayList<String> list = new ArrayList<String>();
		if (body != null && body.startsWith(HEAD))
		{
			for (String line : body.substring(HEAD.length()).split("\n"))
			{
				if (line.trim().length() != 0)
				{
					list.add(line.trim());
				}
			}
		}
		lines = list.toArray(new String[0]);
	}

	/** True when there is one line per pattern (the kind's first) and each line matches its own. */
	final boolean matches(final String... patterns)
	{
		if (lines.length != patterns.length)
		{
			return false;
		}
		for (int i = 0; i < patterns.length; i++)
		{
			if (!lines[i].matches(patterns[i]))
			{
				return false;
			}
		}
		return true;
	}

	/** Field i (1 = the first after the kind), or null. */
	final String field(final int i)
	{
		return i < lines.length ? lines[i] : null;
	}

	abstract String getPhoneNumber();
}
