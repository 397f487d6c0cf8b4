/*
 * Two-method callback contract; onTackPhoto and onAlbumChoose take no arguments and return
 * nothing.
 */
package com.wellelia.yyc_patient.api;

public interface DialogClickListener {
    public void onTackPhoto();
    public void onAlbumChoose();
}
