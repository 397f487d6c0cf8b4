/*
 * Describes one entry in an album picker: a folder path, how many files it holds and the path of
 * its first image, all supplied together through the constructor.
 */
package com.wellelia.yyc_patient.model;

/**
 * Des: 用于相册选择的一个item的POJO对象
 * Fun: getters and setters
 */
public class PhotoAlbumLVItemModel {

    private String strPathName;
    /**
     * Kept exactly as passed to the constructor or setter; nothing here checks it against the
     * folder's contents.
     */
    private int intFileCount;
    private String strFirstImagePath;

    public PhotoAlbumLVItemModel(String strPathName, int intFileCount, String strFirstImagePath) {
        this.strPathName = strPathName;
        this.intFileCount = intFileCount;
        this.strFirstImagePath = strFirstImagePath;
    }

    @Override
    public String toString() {
        // The label printed is SelectImgGVItem, not this class's name, so searches through log
        // output should look for that text.
        return "SelectImgGVItem{" +
                "pathName='" + strPathName + '\'' +
                ", fileCount=" + intFileCount +
                ", firstImagePath='" + strFirstImagePath + '\'' +
                '}';
    }

    public int getIntFileCount() {
        return intFileCount;
    }

    public void setIntFileCount(int intFileCount) {
        this.intFileCount = intFileCount;
    }

    public String getStrPathName() {
        return strPathName;
    }

    public void setStrPathName(String strPathName) {
        this.strPathName = strPathName;
    }

    public String getStrFirstImagePath() {
        return strFirstImagePath;
    }

    public void setStrFirstImagePath(String strFirstImagePath) {
        this.strFirstImagePath = strFirstImagePath;
    }
}
