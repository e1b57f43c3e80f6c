/*
 * A frame that inflates the timer layout into itself and keeps references to its background,
 * arrow, state text and clock text. Its methods only show, hide, fill or restyle those parts. It
 * keeps no time itself, so callers supply every text it shows.
 */
package com.prironia.malta_a2b.ui.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prironia.malta_a2b.R;

/**
 * The reservation timer bar: a state text, a clock text and an arrow on a coloured background.
 */
public class TimerView extends FrameLayout {

    private View timerLayout;
    private View timerArrow;
    private TextView stateText;
    private TextView clockText;

    /**
     * Only the constructor with attributes exists, the one used when the view is inflated from
     * XML.
     */
    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.custom_view_timer, this);
        timerLayout = findViewById(R.id.timer_view_layout);
        timerArrow = findViewById(R.id.timer_view_arrow);
        stateText = (TextView) findViewById(R.id.timer_view_state_text);
        clockText = (TextView) findViewById(R.id.timer_view_clock_text);
    }

    public void showTimerView() {
        // Hides or shows the whole bar, unlike the arrow methods, which touch only the arrow.
        setVisibility(View.VISIBLE);
    }

    public void hideTimerView() {
        setVisibility(View.GONE);
    }

    public void showTimerArrow() {
        timerArrow.setVisibility(View.VISIBLE);
    }

    public void hideTimerArrow() {
        timerArrow.setVisibility(View.GONE);
    }

    public void setTimerStateText(String text) {
        stateText.setText(text);
    }

    public void setTimerClockText(String text) {
        clockText.setText(text);
    }

    /**
     * Takes a colour value, not a resource id.
     */
    public void setTimerViewColor(int color) {
        timerLayout.setBackgroundColor(color);
    }

    public void setTimerViewTypeface(Typeface typeface) {
        stateText.setTypeface(typeface);
        clockText.setTypeface(typeface);
    }
}
