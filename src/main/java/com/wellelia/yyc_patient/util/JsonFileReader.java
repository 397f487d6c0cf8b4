/*
 * Reads a text file from the app's assets as UTF-8 and returns it as one string.
 */
package com.wellelia.yyc_patient.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 读取assets下的JSON文件
 */
public class JsonFileReader {

    /**
     * @param fileName assets下的文件名
     * @return 文件的全部内容，读取失败时为已读到的部分（可能为""）
     */
    public static String getJson(Context context, String fileName) {
        StringBuilder sbJson = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(fileName), "UTF-8"));
            String strLine;
            while ((strLine = reader.readLine()) != null) {
                // readLine drops line breaks, so the lines are joined with nothing between them,
                // which leaves JSON structure intact.
                sbJson.append(strLine);
            }
            reader.close();
        } catch (IOException e) {
            // The exception is only logged, so a missing file yields "" and the caller cannot tell
            // it from an empty file.
            e.printStackTrace();
        }
        return sbJson.toString();
    }
}
