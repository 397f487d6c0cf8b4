/*
 * Decides whether a file name is an image by its extension alone, ignoring case.
 */
package com.wellelia.yyc_patient.util;

/**
 * 文件类型判断
 */
public class FileHandler {

    /**
     * 按扩展名判断是否为图片（jpg、jpeg、png）
     */
    public static boolean isImage(String fileName) {
        String strName = fileName.toLowerCase();
        // "Photo.JPG" passes after lowercasing; ".gif" and a name with no extension return false.
        return strName.endsWith(".jpg") || strName.endsWith(".jpeg") || strName.endsWith(".png");
    }
}
