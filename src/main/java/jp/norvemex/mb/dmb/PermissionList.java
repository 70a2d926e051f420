/*
 * List holding two permission names, READ_CONTACTS and READ_PHONE_STATE, added in the constructor.
 */
package jp.norvemex.mb.dmb;

import java.util.ArrayList;

/**
 * アプリで使用するPermissionnの情報を保持する
 *
 */
final class PermissionList
    extends ArrayList
{
    PermissionList() {
        add("android.permission.READ_CONTACTS");
		add("android.permission.READ_PHONE_STATE");
    }
}
