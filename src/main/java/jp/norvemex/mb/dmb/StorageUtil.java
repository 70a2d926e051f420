package jp.norvemex.mb.dmb;

import android.os.Environment;

import java.io.File;

/**
 * Storage locations. getSdCardDirectory gives the removable card's directory, or a File with an
 * empty path when no removable card is mounted. The path checks treat a path outside the storage
 * directory (the app's own files) as always there.
 */
final class StorageUtil {
	static File getSdCardDirectory() {
		if (Environment.isExternalStorageRemovable()
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory();
		}
		return new File("");
	}

	/** The device's shared storage, used when no removable card is mounted. */
	static File getDefaultDirectory() {
		return Environment.getExternalStorageDirectory();
	}

	/** Where voice files are saved: the removable card, else the default directory. */
	static File getStorageDirectory() {
		File card = getSdCardDirectory();
		return card.getPath().equals("") ? getDefaultDirectory() : card;
	}

	static String getStorageState() {
		return Environment.getExternalStorageState();
	}

	/** The path lies in the storage directory. */
	static boolean isExternalPath(String path) {
		return path != null && path.startsWith(getStorageDirectory().getPath() + "/");
	}

	/** The file is not in the storage directory yet, and that storage can't be written now. */
	static boolean isUnsavablePath(String path) {
		return !isExternalPath(path) && !Environment.MEDIA_MOUNTED.equals(getStorageState());
	}

	/** The storage holding the path can be read. */
	static boolean isPlayable(String path) {
		String state = getStorageState();
		return !isExternalPath(path) || Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** The storage holding the path is mounted (read and write). */
	static boolean isMounted(String path) {
		return !isExternalPath(path) || Environment.MEDIA_MOUNTED.equals(getStorageState());
	}
}
