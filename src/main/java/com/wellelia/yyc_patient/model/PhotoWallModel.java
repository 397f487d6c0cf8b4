/*
 * Pairs one photo path with whether it is currently chosen, for a grid of selectable photos.
 */
package com.wellelia.yyc_patient.model;

public class PhotoWallModel {

    private String strPhotoPath;
    private boolean booIsChoose;

    public PhotoWallModel(String path, boolean isChoose) {
        // The stored path ends up as the argument itself, null included, because the next two
        // assignments replace these defaults.
        strPhotoPath = "";
        booIsChoose = false;
        strPhotoPath = path;
        booIsChoose = isChoose;
    }

    public String getStrPhotoPath() {
        return strPhotoPath;
    }

    public void setStrPhotoPath(String strPhotoPath) {
        this.strPhotoPath = strPhotoPath;
    }

    public boolean isBooIsChoose() {
        return booIsChoose;
    }

    public void setBooIsChoose(boolean booIsChoose) {
        this.booIsChoose = booIsChoose;
    }
}
