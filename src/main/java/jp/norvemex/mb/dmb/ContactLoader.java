/*
 * Runnable whose kind decides how owner is used. Kind 0 has a BaseActivity run ConfirmLoadImsi.
 * Kind 1 fills a DMBPickContact's contacts from the phone or email provider and then signals its
 * handler. Kind 2 passes an ImsiWorker's result to its request's onPostExecute. Any other kind
 * scrolls a WebViewEx to its pending ratio. The owner must have the type its kind expects, or the
 * cast throws.
 */
package jp.norvemex.mb.dmb;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

final class ContactLoader
implements Runnable {

	public final int kind;

	final Object owner;

	@Override
	public final void run() {

		switch (kind) {
			default:
				WebViewEx view = (WebViewEx)owner;

				// Turns the stored ratio back into pixels as content height times density times
				// ratio. For example, a height of 2000, density 2.0 and ratio 0.25 give a scrollY
				// of 1000.
				int scrollY =
						Math.round(view.getContentHeight() * view.getResources().getDisplayMetrics().density * view.pendingScrollRatio);
				view.scrollTo( 0, scrollY );
				// Reset so the same ratio is not applied a second time.
				view.pendingScrollRatio = 0;
				break;

			case 2:
				((ImsiWorker)owner).owner.onPostExecute( ((ImsiWorker)owner).result );
				break;

			case 1:
				DMBPickContact activity = (DMBPickContact)owner;

				activity.contacts = new ArrayList();
				// Contactの抽象オブジェクト.
				ContentResolver resolver = activity.getContentResolver();
				Cursor cur;
				String name;
				String type;
				String label;
				String value;
				// The intent's MIME type picks phone numbers or email addresses; any other type
				// leaves contacts empty but still signals the handler below.
				String mimetype = activity.getIntent().getType();

				if (Phone.CONTENT_TYPE.equals(mimetype)) {
					// 電話番号情報を取得.
					cur = resolver.query(Phone.CONTENT_URI, null, null, null,
							Phone.DISPLAY_NAME);
					// The phone query uses a null projection, so it returns all columns, sorted by
					// display name.
					if (cur.getCount() > 0) {
						while (cur.moveToNext()) {
							name = cur.getString( cur.getColumnIndex(Phone.DISPLAY_NAME));
							value = cur.getString(cur.getColumnIndex(Phone.NUMBER));
							type = cur.getString(cur.getColumnIndex(Phone.TYPE));
							// A missing type gets a fixed label. Otherwise the numeric type is
							// turned into the provider's localized label, with contact_other as
							// the text for a custom type.
							if (type == null) {
								label = "その他";
							} else {
								label = Phone.getTypeLabel( activity.getResources(),
										Integer.parseInt(type),
										activity.getResources().
												getString(R.string.contact_other)).toString();
							}

							ContactItem item = new ContactItem(name, label, value);
							activity.contacts.add(item);
						}
					}
					cur.close();

				} else if (Email.CONTENT_TYPE.equals(mimetype)) {
					// メールアドレス情報を取得.

					String[] projection = {Email.DISPLAY_NAME_PRIMARY,
							Email.DATA,
							Email.TYPE};

					cur = resolver.query(Email.CONTENT_URI, projection, null, null, Email.DISPLAY_NAME_PRIMARY);
					if (cur.getCount() > 0) {
						while (cur.moveToNext()) {
							name = cur.getString(cur.getColumnIndex(Email.DISPLAY_NAME_PRIMARY));
							value = cur.getString(cur.getColumnIndex(Email.DATA));
							// Rows with a null or empty address are skipped, while the phone
							// branch keeps every row.
							if (value == null || "".equals(value)) {
								continue;
							}

							type = cur.getString(cur.getColumnIndex(Email.TYPE));
							if (type == null) {
								label = "その他";
							} else {
								label = Email.getTypeLabel( activity.getResources(),
										Integer.parseInt(type),
										activity.getResources().
												getString(R.string.contact_other)).toString();
							}

							ContactItem item = new ContactItem(name, label, value);
							activity.contacts.add(item);
						}
					}

					cur.close();
				}

				// Sent on every path through kind 1, including when no rows matched.
				activity.handler.sendEmptyMessage(0);

				break;

			case 0:
				((BaseActivity) owner).ConfirmLoadImsi();
				break;
		}

		return;
	}

	public ContactLoader(int kind, Object owner) {
		this.kind = kind;
		this.owner = owner;
	}
}
