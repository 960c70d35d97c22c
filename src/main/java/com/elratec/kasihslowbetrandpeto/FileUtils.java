package com.elratec.kasihslowbetrandpeto;

import android.os.Environment;

final class FileUtils {

    /**
     * True when the external storage that holds the downloaded files is mounted.
     */
    static boolean hasStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
