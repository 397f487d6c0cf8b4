/*
 * Holds the path of a package-named folder at the root of external storage, ending in a separator,
 * and creates that folder with any missing parents when the class is first initialized.
 */
package com.wellelia.yyc_patient.util;

import android.os.Environment;

import java.io.File;

public class SDCard {
    public static final String DB_DIR
            = Environment.getExternalStorageDirectory() + File.separator + "com.wellelia.yyc_patient" + File.separator;

    static {
        File dbFolder = new File(DB_DIR);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
    }

}
