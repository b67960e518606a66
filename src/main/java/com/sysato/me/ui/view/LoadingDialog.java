/*
 * Shows a dialog whose only content is an ImageView playing a frame animation. The
 * AnimationDrawable is loaded and started once, kept in a static field, and handed to every later
 * dialog, so all instances share one running animation.
 */
package com.sysato.me.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import cn.intracircle.cnt.R;

public class LoadingDialog extends Dialog {
    
    /**
     * Null until the first dialog's onCreate runs; after that it is reused as is and never started
     * again.
     */
    private static AnimationDrawable loadingAnimation = null;
    
    private static AnimationDrawable startLoadingAnimation(Context context) {
        if (loadingAnimation == null) {
            loadingAnimation = (AnimationDrawable) context.getResources().
                    getDrawable(R.anim.wz_loading_dialog);
            loadingAnimation.start();
        }
       return loadingAnimation; 
    }
    
    private Context context;
    
    private ImageView imageView;
    
    /**
     * theme is a style resource passed straight to Dialog; the context is kept to build the
     * ImageView in onCreate.
     */
    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = new ImageView(this.context);
        imageView.setImageDrawable(startLoadingAnimation(this.getContext()));
        setContentView(imageView);
    }
}
