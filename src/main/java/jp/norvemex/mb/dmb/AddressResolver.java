package jp.norvemex.mb.dmb;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;

/**
 * Phone numbers and contact names, through the platform contacts provider. A number that no
 * contact has stands for itself. The address field shows a contact as "name<number>".
 */
final class AddressResolver {
	private final Context context;

	AddressResolver(Context context) {
		this.context = context;
	}

	/** The display names of the contacts with this number; the number itself when there are none. */
	String[] resolveNames(String number) {
		ArrayList<String> names = find(PhoneLookup.CONTENT_FILTER_URI, number, false);
		if (names.isEmpty()) {
			names.add(number);
		}
		return names.toArray(new String[0]);
	}

	String lookupName(String number) {
		return resolveNames(number)[0];
	}

	boolean isRegistered(String number) {
		return !find(PhoneLookup.CONTENT_FILTER_URI, number, false).isEmpty();
	}

	/** The address field's text for a number: "name<number>" for a contact, else the number. */
	String getInputAddress(String number) {
		ArrayList<String> names = find(PhoneLookup.CONTENT_FILTER_URI, number, false);
		return names.isEmpty() ? number : names.get(0) + "<" + number + ">";
	}

	/** "name<number>" for each number of the contacts whose name or number matches; null for none. */
	String[] suggest(String text) {
		ArrayList<String> rows = find(Phone.CONTENT_FILTER_URI, text, true);
		return rows.isEmpty() ? null : rows.toArray(new String[0]);
	}

	private ArrayList<String> find(Uri filterUri, String text, boolean withNumber) {
		ArrayList<String> result = new ArrayList<String>();
		if (text == null || text.length() == 0) {
			return result;
		}
		String[] projection = withNumber ? new String[] {Phone.DISPLAY_NAME, Phone.NUMBER}
				: new String[] {PhoneLookup.DISPLAY_NAME};
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Uri.withAppendedPath(filterUri, Uri.encode(text)),
					projection, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				result.add(withNumber ? cursor.getString(0) + "<" + cursor.getString(1) + ">" : cursor.getString(0));
			}
		} catch (Exception exception) {
			// no contacts provider or no permission to read it: no contact matches
			exception.getStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
