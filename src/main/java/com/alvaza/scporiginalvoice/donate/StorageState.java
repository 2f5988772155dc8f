/*
 * A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so isWritable returns false for it.
 */
package com.alvaza.scporiginalvoice.donate;

import android.os.Environment;

public class StorageState {

	/**
	 * True when external storage is mounted for reading and writing.
	 */
	public static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
