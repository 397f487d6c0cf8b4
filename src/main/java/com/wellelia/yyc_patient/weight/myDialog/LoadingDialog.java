/*
 * Shows a loading dialog in which the tooth and shadow images each run their own animation while
 * the dialog is visible. onCreate inflates the layout and loads both animations, show starts them
 * after the superclass shows the dialog, and dismiss clears them. createLoadingDialog builds an
 * instance and fixes its window size before it is shown.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.wellelia.yyc_patient.R;

/**
 *
 * 牙齿摆动的加载界面
 */

public class LoadingDialog  extends Dialog {
	
	private Animation animToothAnimation;
	private Animation animShadowAnimation;
	private ImageView ivTooth;
	private ImageView ivShadow;
	/**
	 * Used to load both animations in initView.
	 */
	private Context context;

	public LoadingDialog(Context context) {
		super(context, R.style.dialog);
		this.context = context;
		setCanceledOnTouchOutside(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 这里才真正加载
		setContentView(R.layout.loading_dialog_swing);
		initView();
	}

	private void initView(){
        ivTooth = (ImageView) findViewById(R.id.iv_tooth);
        ivShadow = (ImageView) findViewById(R.id.iv_shadow);
        animToothAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation_tooth_swing);
        animShadowAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation_shadow_swing);
	}

	public void clearAnimation(){
		ivTooth.clearAnimation();
		ivShadow.clearAnimation();
	}
	public void startAnimation(){
		ivTooth.startAnimation(animToothAnimation);
		ivShadow.startAnimation(animShadowAnimation);
	}
	@Override
	public void show() {
		// The first super.show() runs onCreate, so the views and animations exist before
		// startAnimation uses them; each later show restarts both animations.
		super.show();
		startAnimation();
	}
	@Override
	public void dismiss() {
		super.dismiss();
		// The views are set only once onCreate has run, so a dialog dismissed before it was ever
		// shown skips the clearing.
		if (ivTooth != null) {
			clearAnimation();
		}
	}
	/**
	 * 得到自定义的加载Dialog
	 */
	public static LoadingDialog createLoadingDialog(Context context) {
		LoadingDialog loadingDialog = new LoadingDialog(context);
		Window dialogWindow = loadingDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// These sizes are fixed pixel values, not scaled to the screen, and they are applied to
		// the window before show.
		lp.width = (int) 1500;
		lp.height = (int) 300;
		dialogWindow.setAttributes(lp);
		return loadingDialog;
	}
}
