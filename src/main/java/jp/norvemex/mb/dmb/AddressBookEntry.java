package jp.norvemex.mb.dmb;

/**
 * One row of the address book's call-history and sent-message tabs, shown and filtered as a
 * contact row: the name shown for the number, the date of the call or message in the type's
 * place, and the number. The callers' empty type label (the third argument) is not kept.
 */
final class AddressBookEntry extends ContactItem {
	AddressBookEntry(String name, String date, String type, String number) {
		super(name, date, number);
	}
}
