/*
 * An abstract base for pushed screens that adds enter and exit animations and swipe-to-close.
 * Subclasses supply the view through createView and their setup through fragmentCreated.
 * onCreateView wraps that view in a SwipeBackView whose close swipe calls finish, and sets its
 * starting alpha and offset. onActivityCreated runs fragmentCreated and then animates the view in.
 * finish animates it out and then asks the host to remove the fragment. The host must implement
 * FragmentListener.
 */
package anton.polstianka.vkcustomstickers.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import anton.polstianka.vkcustomstickers.FragmentListener;
import anton.polstianka.vkcustomstickers.UI;
import anton.polstianka.vkcustomstickers.views.SwipeBackView;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment {

    private View view;
    public FragmentListener mListener;
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1.5f);
    /**
     * Static, so it is shared by every instance: the first enter animation waits 160 ms and lasts
     * 120 ms, and once that animation ends the value is set to 0, so later screens animate at once
     * over 180 ms.
     */
    private static int delayStart = 160;
    private float animationProgress = 0.0f;
    private long lastFrameTime;
    /**
     * Set in onCreateView; it is the starting offset of the enter slide and the end offset of the
     * exit slide.
     */
    private float startTranslationX;

    /**
     * Fades to 0 and slides to startTranslationX over 160 ms, then removes the fragment. If
     * setting up the animation throws, the fragment is removed at once without animation.
     */
    public void finish(){
        try {
            ArrayList<Animator> animators = new ArrayList<>();
            animators.add(ObjectAnimator.ofFloat(getView(), "alpha", 1, 0));
            animators.add(ObjectAnimator.ofFloat(getView(), "translationX", 0, startTranslationX));
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animators);
            animatorSet.setInterpolator(accelerateDecelerateInterpolator);
            animatorSet.setDuration(160);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    finishInternal();
                }
            });
            animatorSet.start();
        } catch (Throwable e) {
            finishInternal();
        }

    }

    private void finishInternal(){
        mListener.onFragmentRemove(BaseFragment.this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (FragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " error");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        Bundle arguments = getArguments();
        // Missing arguments become an empty Bundle, so fragmentCreated never receives null.
        if (arguments == null) arguments = new Bundle();
        // Subclass setup runs before the enter animation starts.
        fragmentCreated(arguments);
        try {
            ArrayList<Animator> animators = new ArrayList<>();
            animators.add(ObjectAnimator.ofFloat(getView(), "alpha", 0, 1));
            animators.add(ObjectAnimator.ofFloat(getView(), "translationX", startTranslationX, 0));
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animators);
            animatorSet.setInterpolator(accelerateDecelerateInterpolator);
            if (delayStart != 0) {
                animatorSet.setDuration(120);
                animatorSet.setStartDelay(delayStart);
            } else {
                animatorSet.setDuration(180);
            }
            animatorSet.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // view is the SwipeBackView wrapper from onCreateView. Its alpha, scale and
                    // offset are reset to resting values so it cannot stay half-faded or shifted.
                    view.setAlpha(1f);
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                    view.setTranslationX(0f);
                    if(delayStart != 0) delayStart = 0;
                }
            });
            animatorSet.start();
        } catch (Throwable ignored) {
            // The same reset on failure, so the screen is not left transparent or offset.
            view.setAlpha(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
            view.setTranslationX(0f);
        }
    }

    public abstract void fragmentCreated(Bundle arguments);

    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = createView(inflater, container, savedInstanceState);
        SwipeBackView swipeBackView = new SwipeBackView(container.getContext());
        // A white background and clickable content make empty areas consume taps, so they do not
        // reach the screen underneath.
        view.setBackgroundColor(Color.WHITE);
        view.setClickable(true);
        swipeBackView.setContent(view, new SwipeBackView.OnSwipeListener() {
            @Override
            public void onCloseScreen() {
                finish();
            }
        });
        // From here on, view and the value returned to the framework are the wrapper, which
        // getView later returns for the animations.
        view = swipeBackView;
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        animationProgress = 0.0f;
        // lastFrameTime and newTime are read back to back, so dt is near 0 and capped at 18. With
        // dt 0, progress is 0, alpha is 0 and the offset is the full dp(48). With dt 18, progress
        // is 0.12 and the interpolated value is 1-(0.88)^3 ≈ 0.32, giving alpha 0.32 and an offset
        // of about 0.68·dp(48).
        lastFrameTime = System.nanoTime() / 1000000;
        long newTime = System.nanoTime() / 1000000;
        long dt = (newTime - lastFrameTime);
        if (dt > 18) {
            dt = 18;
        }
        lastFrameTime = newTime;
        animationProgress += dt / 150.0f;
        if (animationProgress > 1.0f) animationProgress = 1.0f;
        float interpolated = decelerateInterpolator.getInterpolation(animationProgress);
        view.setAlpha(interpolated);
        startTranslationX = UI.dp(48) * (1.0f - interpolated);
        view.setTranslationX(startTranslationX);
        return view;
    }
}
