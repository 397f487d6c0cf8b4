/*
 * Builds a new loading indicator on each call: it inflates the loading_swing layout, starts one
 * animation on its tooth image and another on its shadow image, and returns the root.
 */
package com.wellelia.yyc_patient.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellelia.yyc_patient.R;

public class ViewLoader {
    public static View getLoadingView(Context context) {

        LinearLayout llLoadingLayout;
        // With a null parent the root's layout_ attributes are not applied, and the cast requires
        // the layout's root to be a LinearLayout or it throws ClassCastException.
        llLoadingLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.loading_swing, null);
        ImageView ivTooth = (ImageView) llLoadingLayout
                .findViewById(R.id.iv_tooth);
        ImageView ivShadow = (ImageView) llLoadingLayout
                .findViewById(R.id.iv_shadow);

        Animation animToothAnimation = AnimationUtils.loadAnimation(context,
                R.anim.loading_animation_tooth_swing);
        Animation animShadowAnimation = AnimationUtils.loadAnimation(context,
                R.anim.loading_animation_shadow_swing);

        // Animations start before the view is attached; each call loads new Animation objects, so
        // two loading views never share one.
        ivTooth.startAnimation(animToothAnimation);
        ivShadow.startAnimation(animShadowAnimation);

        return llLoadingLayout;
    }
}
