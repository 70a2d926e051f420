package jp.norvemex.mb.dmb;

/**
 * One contact row: the contact's name, the label of its type and the phone number or e-mail
 * address. The list shows name, type and value; the filter searches name, number and type.
 */
class ContactItem {
	private final String name;
	private final String type;
	private final String value;

	ContactItem(String name, String type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public final String getName() {
		return name;
	}

	public final String getType() {
		return type;
	}

	public final String getValue() {
		return value;
	}

	public final String getNameJa() {
		return name == null ? "" : name;
	}

	public final String getNumber() {
		return value == null ? "" : value;
	}

	public final String getNumberHiragana() {
		return type == null ? "" : type;
	}
}
