/*
 * Builds image-service addresses by appending resize or crop parameters after an "@" to a file
 * name on a fixed image host, and supplies Universal Image Loader display options for remote and
 * local images. It also grabs one frame of a video as a thumbnail: getThumbnail hands the frame to
 * compressImage, which re-encodes it as JPEG at falling quality and then decodes it back into a
 * Bitmap. All methods are static and keep no state.
 */
package com.wellelia.yyc_patient.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class ImageOperator {

	/**
	 * Returns the base address plus the name unchanged, with no processing parameters.
	 */
	public static String getOrgImageUrl(String orgFilename){
		return "http://img.example/" + orgFilename;

	}

	/**
	 * 圆形截取图,裁剪中心到图峰
	 */
	public static String getCircleCropImageUrl(String orgFileName,int  radius){
		// Width and height both take radius, and the later value is radius/2 with integer
		// division, so radius 101 appends 101w_101h_1e_1c_2o_50-2ci.png after the name and "@".
		return "http://img.example/" + orgFileName
				+ "@" + radius + "w_"
				+ radius + "h_1e_"
				+ "1c_2o_"
				+ radius/2+"-"
				+ "2ci.png";
	}
	/**
	 * 矩形等比例缩放,长宽固定
	 */
	public static String getRectZoomImageUrl(String orgFileName,int  wide,int height){
		return "http://img.example/" + orgFileName
				+ "@" + height + "h_"
				+ wide + "w_"
				+ "0e.png";
	}

	/**
	 * 矩形等比例缩放，长固定
	 */
	public static String getRectZoomImageUrl(String orgFileName,int  wide){
		return "http://img.example/" + orgFileName
				+ "@" + wide + "h_"
				+ wide + "w_"
				+ "0e.png";
	}
	/**
	 * 矩形截取图 短边裁剪中心到图峰
	 */
	public static String getRectCropImageUrl(String orgFileName, int wide, int height){
		return "http://img.example/" + orgFileName
				+ "@" + height + "h_"
				+ wide + "w_"
				+ "1e_"
				+ "1c.png";
	}

	/**
	 * 矩形截取图 短边裁剪中心到图峰
	 */
	public static String getRectCropImageUrl(String orgFileName, int wide){
		// As with the one-size zoom overload, wide fills both h and w, so the crop is always
		// square.
		return "http://img.example/" + orgFileName
				+ "@" + wide + "h_"
				+ wide + "w_"
				+ "1e_"
				+ "1c.png";
	}

	public static DisplayImageOptions getDisplayImageOptions(int img){
		// One drawable serves as both the loading and the failure placeholder; RGB_565 stores two
		// bytes per pixel and drops alpha.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnFail(img)
				.showImageOnLoading(img)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		return options;
	}

	public static DisplayImageOptions getLocalDisplayImageOptions(){
		// No placeholder and no memory or disk caching, for images read from local files.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		return options;
	}
	// 截取视频一帧
	public static Bitmap getThumbnail(String path){

		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(path, new HashMap<String, String>());
			//获取视频中一帧图像的bitmap对象
			Bitmap bitmap = mmr.getFrameAtTime();
			return compressImage(bitmap);
		} finally {
			// Release runs whether or not setDataSource or the frame grab throws, and an exception
			// from release itself is swallowed so it cannot replace the one already in flight.
			try {
				mmr.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 压缩图片
	 */
	private static Bitmap compressImage(Bitmap image) {
		// image must not be null, since compress is called on it directly.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，把压缩后的数据存放到baos中 (100表示不压缩，0表示压缩到最小)
		int options = 100;
		// length/1024 is integer division, so re-encoding continues only while the output is at
		// least 52224 bytes; quality steps 90, 80 and so on down to 0, so there are at most ten
		// re-encodes, and the quality-0 result is kept even if still larger.
		while ( baos.toByteArray().length / 1024>50 && options > 0) {  //循环判断压缩后的图片是否大于50kb,大于继续压缩
			baos.reset();//清空baos
			options -= 10;//每次都减少10
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
		// The result is a fresh decode of the final JPEG bytes, so it carries the quality loss
		// while the input bitmap is not changed.
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
		return bitmap;
	}
}
