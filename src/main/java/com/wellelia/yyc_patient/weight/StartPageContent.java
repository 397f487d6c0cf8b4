/*
 * Builds one full-size image page for a start-screen pager. The constructor creates an ImageView
 * and has Universal Image Loader show the given drawable resource in it. It then stretches the
 * image to fill this layout.
 */
package com.wellelia.yyc_patient.weight;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.wellelia.yyc_patient.util.ImageOption;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

/**
 * StartPageContent the view which is add in view page which is in start page
 */
public class StartPageContent extends RelativeLayout {
	public StartPageContent(Activity context, int imageResource) {
		super(context);
		setGravity(14);
		/** imageview **/
		ImageView startimage = new ImageView(context);
		startimage.setScaleType(ImageView.ScaleType.FIT_XY);
		// Wrapping the id in the loader's drawable scheme makes the loader read it from app
		// resources instead of a network URL.
		String imageUri = ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(imageResource));
		ImageLoader.getInstance().displayImage(imageUri, startimage,
				ImageOption.getDisplayImageOptions());
		/** add view **/
		addView(startimage);
		/** set image layoutParams **/
		RelativeLayout.LayoutParams layoutParams_image = (LayoutParams) startimage
				.getLayoutParams();
		layoutParams_image.width = LayoutParams.MATCH_PARENT;
		layoutParams_image.height = LayoutParams.MATCH_PARENT;
		// The params exist only after addView, so they are read back, set to MATCH_PARENT and
		// applied again.
		startimage.setLayoutParams(layoutParams_image);
	}
}
