package jp.norvemex.mb.dmb;

// "受信" SMS: a voice message waits on the server (layout in SmsMessageBase)
final class ReceptionMessage extends SmsMessageBase
{
	ReceptionMessage(final SmsMessageReceiver receiver, final String body)
	{
		super(body);
	}

	final boolean isValid()
	{
		return matches("受信", "\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}", "\\d+", "\\d{14}", "\\S+");
	}

	final String getReceptionDate()
	{
		return field(1) == null ? null : field(1).replace(' ', 'T');
	}

	@Override
	final String getPhoneNumber()
	{
		return field(2);
	}

	final String getSendDate()
	{
		return field(3);
	}

	final String getMessageId()
	{
		return field(4);
	}
}
