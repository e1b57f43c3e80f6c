/*
 * A two-state toggle drawn from a background frame with a TransitionDrawable, a sliding text label
 * and a sliding knob image. A tap on an enabled view animates all three parts according to the
 * value before the flip, flips isChecked and then passes the new value to the registered listener.
 * setChecked stores the value first and then runs the same three handlers, without calling the
 * listener. The initial value comes from the first styleable attribute, and a false value is
 * applied by simulating one tap during construction.
 */
package com.prironia.malta_a2b.ui.customviews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prironia.malta_a2b.R;

public class AutoTelSwitchView extends LinearLayout {
    /**
     * Starts true; the handlers read it to pick their targets, and on a tap it is flipped only
     * after they run.
     */
    private boolean isChecked = true;
    /**
     * 200 ms, shared by the translation animators and the background transition so all three parts
     * move together.
     */
    private static int ANIMATION_DURATION = 200;

    private OnCheckChanged onCheckChanged;

    public AutoTelSwitchView(Context mContext, @Nullable AttributeSet attrs) {
        super(mContext, attrs);
        initUi(mContext, attrs);
    }


    public AutoTelSwitchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUi(context, attrs);
    }

    private void initUi(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.autotel_switch_view, this, true);

        final FrameLayout back = (FrameLayout) view.findViewById(R.id.switch_back);
        final TextView text = (TextView) view.findViewById(R.id.switch_text);
        final ImageView btn = (ImageView) view.findViewById(R.id.switch_btn);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AutoTelSwitchViewValues);
        // Index 0 is the first attribute of the styleable set; true is used when the attribute is
        // absent.
        final boolean checked = typedArray.getBoolean(0, true);
        typedArray.recycle();

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled()) {
                    handleBackground(back);
                    handleText(text);
                    handleBtn(btn);
                    // The handlers above animate away from the old state; only the value flips
                    // here. The listener is called after, so it receives the new value. Only taps
                    // notify it.
                    isChecked = !isChecked;
                    Log.d("testChecked", "" + isChecked());
                    if (onCheckChanged != null)
                        onCheckChanged.onCheckChanged(isChecked());
                }
            }
        });
        // performClick runs the listener above once, so false ends with isChecked false and the
        // matching look; no callback fires because no listener can be set before the constructor
        // returns.
        if (checked == false) performClick();

    }

    /**
     * With the value before the flip, true slides the label to 60 px and sets "OFF ", false slides
     * it back to 0 and sets "ON".
     */
    private void handleText(TextView view) {
        if (isChecked()) moveRight(view);
        else moveLeft(view);
    }

    /**
     * The knob moves the opposite way from the label: true sends it to -95 px, false back to 0.
     */
    private void handleBtn(ImageView view) {
        if (isChecked()) moveLeft(view);
        else moveRight(view);
    }

    private void moveLeft(ImageView imageView) {

        // ofFloat with one value animates from the current translation to an absolute target, so
        // repeated taps swap between two fixed positions instead of adding up.
        ObjectAnimator anim = ObjectAnimator.ofFloat(imageView, "translationX", -95.0f);
        anim.setDuration(ANIMATION_DURATION);

        AnimatorSet set = new AnimatorSet();
        set.play(anim);
        set.start();
    }

    private void moveRight(ImageView imageView) {

        ObjectAnimator anim = ObjectAnimator.ofFloat(imageView, "translationX", 0f);
        anim.setDuration(ANIMATION_DURATION);

        AnimatorSet set = new AnimatorSet();
        set.play(anim);
        set.start();
    }

    private void moveRight(final TextView textView) {

        ObjectAnimator anim = ObjectAnimator.ofFloat(textView, "translationX", 60f);
        anim.setDuration(ANIMATION_DURATION);

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The text changes as soon as the slide starts, not when it ends.
                textView.setText("OFF ");
                Log.d("wow", "offfff");
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        AnimatorSet set = new AnimatorSet();
        set.play(anim);
        set.start();
    }

    private void moveLeft(final TextView textView) {

        ObjectAnimator anim = ObjectAnimator.ofFloat(textView, "translationX", 0f);
        anim.setDuration(ANIMATION_DURATION);

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                textView.setText("ON");
                Log.d("wow", "onnnnnn");
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        AnimatorSet set = new AnimatorSet();
        set.play(anim);
        set.start();
    }

    private void handleBackground(View view) {
        // The switch_back background must be a TransitionDrawable or this cast throws;
        // startTransition moves toward its second layer and reverseTransition back toward the
        // first.
        TransitionDrawable drawable = (TransitionDrawable) view.getBackground();
        if (isChecked) drawable.startTransition(ANIMATION_DURATION);
        else drawable.reverseTransition(ANIMATION_DURATION);
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Stores the new value before running the handlers, so they read it rather than the old one;
     * the listener is not called.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;

        FrameLayout layout = (FrameLayout) this.findViewById(R.id.switch_back);
        TextView textView = (TextView) this.findViewById(R.id.switch_text);
        ImageView imageView = (ImageView) this.findViewById(R.id.switch_btn);
        handleBackground(layout);
        handleText(textView);
        handleBtn(imageView);
    }

    public void setOnCheckChanged(OnCheckChanged onCheckChanged) {
        this.onCheckChanged = onCheckChanged;
    }

    /**
     * Declared without public, so only classes in this package can implement it and register
     * through setOnCheckChanged.
     */
    interface OnCheckChanged {
        void onCheckChanged(boolean isChecked);
    }
}
