package jp.norvemex.mb.dmb;

import android.os.Environment;

import java.io.File;

/**
 * Storage locations. getSdCardDirectory gives the removable card's directory, or a File with an
 * empty path when no removable card is mounted.
 */
final class StorageUtil {
	static File getSdCardDirectory() {
		if (Environment.isExternalStorageRemovable()
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory();
		}
		return new File("");
	}
}
