package jp.norvemex.mb.dmb;

// "確認" / "削除" SMS: a sent message was played / deleted by its addressee (layout in SmsMessageBase)
final class SendMessage extends SmsMessageBase
{
	SendMessage(final SmsMessageReceiver receiver, final String body)
	{
		super(body);
	}

	final boolean isValid()
	{
		return matches("確認|削除", "\\d+", "\\d{14}");
	}

	@Override
	final String getPhoneNumber()
	{
		return field(1);
	}

	final String getMessageId()
	{
		return field(2);
	}
}
