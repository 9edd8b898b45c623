/*
 * True only when external storage is mounted with read and write access.
 */
package com.zalsano.autolocator.utils;

import android.os.Environment;

public class SdCardDetector {

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
