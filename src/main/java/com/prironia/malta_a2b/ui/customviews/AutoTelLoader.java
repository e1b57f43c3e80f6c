/*
 * Shows a loader image inside a frame and spins it with an endlessly repeating rotation while the
 * frame is visible. The rotation starts when setVisibility switches the frame to VISIBLE, stops
 * when it switches away, and is also cleared when the frame leaves its window.
 */
package com.prironia.malta_a2b.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prironia.malta_a2b.R;

public class AutoTelLoader extends FrameLayout {

    private Context context;
    private ImageView loader;

    public AutoTelLoader(Context c) {
        super(c);
        this.context = c;
        initUi();
    }

    public AutoTelLoader(Context c, AttributeSet attrs) {
        super(c, attrs);
        this.context = c;
        initUi();
    }

    public AutoTelLoader(Context c, AttributeSet attrs, int defStyleAttr) {
        super(c, attrs, defStyleAttr);
        this.context = c;
        initUi();
    }


    /**
     * Inflates the layout into this frame and then looks up the image; if no inflater is returned,
     * loader stays null and both startAnim and stopAnim do nothing.
     */
    private void initUi() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) inflater.inflate(R.layout.custom_view_progress_bar, this);
        loader = (ImageView) findViewById(R.id.loader);

    }

    @Override
    public void setVisibility(int visibility) {
        // Only a switch between visible and not visible starts or stops the animation. Going
        // from INVISIBLE to GONE, or back, only changes the visibility.
        if (getVisibility() == View.VISIBLE && visibility != View.VISIBLE) {
            super.setVisibility(visibility);
            stopAnim();
        } else if (getVisibility() != View.VISIBLE && visibility == View.VISIBLE) {
            super.setVisibility(View.VISIBLE);
            startAnim();
        } else {
            super.setVisibility(visibility);
        }
    }

    /**
     * Clears any running animation and starts a freshly loaded one, so each call restarts the
     * rotation from its beginning.
     */
    public void startAnim() {
        if (loader == null) return;

        Animation anim = AnimationUtils.loadAnimation(context, R.anim.infinite_rotation);
        loader.clearAnimation();

        loader.startAnimation(anim);
    }

    public void stopAnim() {

        if (loader == null) return;

        loader.clearAnimation();
    }

    /**
     * Clearing here does not change visibility, so a later setVisibility(VISIBLE) on a frame that
     * is still VISIBLE takes the plain branch and does not restart the rotation.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnim();
    }
}
