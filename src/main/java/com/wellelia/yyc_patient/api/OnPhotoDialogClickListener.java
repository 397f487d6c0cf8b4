package com.wellelia.yyc_patient.api;

/**
 * Photo dialog click interface
 */
public interface OnPhotoDialogClickListener {
	/** tack photo action */
	void onTackPhoto();

	/** choose photo from album */
	void onAlbumChoose();
}
