/*
 * Loads the info animator set from resources, aims it at the given view and starts it at once from
 * the constructor, so creating an instance is all a caller does. A listener makes the view visible
 * when the animation starts and invisible, still taking layout space, when it ends. Repeat and
 * cancel leave the visibility as it is.
 */
package com.lm.artifex.mupdfdemo;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.ps.journal.activity.R;

/**
 * Plays the info animator on a view, showing it while the animation runs
 * and hiding it when the animation ends.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("NewApi")
public class SafeAnimatorInflater
{
    /**
     * Held so the listener callbacks, which run after the constructor returns, can change this
     * view's visibility.
     */
    private View mView;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressLint("NewApi")
    public SafeAnimatorInflater(Activity activity, int id, View view) {
        AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.anim.info);
        mView = view;
        set.setTarget(view);
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                mView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                
            }
        });
        // The listener is attached before start so the start callback is not missed.
        set.start();
    }

}
