/*
 * True only when shared external storage is mounted with read and write access.
 */
package com.music.samed;

import android.os.Environment;

public class StorageChecker {

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
