package jp.norvemex.mb.dmb;

/**
 * One row of the address book's call-history and sent-message tabs: the name shown for the
 * number, the date of the call or message, and the number. The callers' type label (the third
 * argument, as ContactItem has one) is empty for these rows and not kept.
 */
final class AddressBookEntry {
	private final String name;
	private final String date;
	private final String number;

	AddressBookEntry(String name, String date, String type, String number) {
		this.name = name;
		this.date = date;
		this.number = number;
	}

	public final String getName() {
		return name;
	}

	public final String getDate() {
		return date;
	}

	public final String getNumber() {
		return number;
	}
}
