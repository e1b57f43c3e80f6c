/*
 * Shows a dialog whose title mixes two colours in one typeface and whose OK button opens a link
 * from a string resource, then closes. The base class takes the layout from getLayout and calls
 * loadUI to wire the views. loadUI must find the title before loadTitle runs, because loadTitle
 * writes into it. Back presses go only to the optional listener.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.customviews.CustomTypefaceSpan;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;
import com.prironia.malta_a2b.ui.fontableviews.abs.CustomFontGenerator;

public class NewAppDialog extends TransparentDialog
{
    private TextView title;
    /**
     * Optional. When it is null, back presses are ignored.
     */
    private OnNewAppDialogListener listener;

    public interface OnNewAppDialogListener
    {
        void onBackPressed();
    }

    public NewAppDialog(Context context)
    {
        super(context);
    }

    public void setListener(OnNewAppDialogListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected int getLayout()
    {
        return R.layout.new_app_dialog;
    }

    @Override
    protected void loadUI()
    {
        title = (TextView) findViewById(R.id.new_app_dialog_title);

        TextView ok = (TextView) findViewById(R.id.ok_btn);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // ACTION_VIEW on the parsed URI lets the system choose an activity that can show
                // it. The dialog dismisses right after starting that activity.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.new_app_dialog_link)));
                getContext().startActivity(i);
                dismiss();
            }
        });

        loadTitle();
    }

    /**
     * Does not call super, so a back press never closes this dialog by itself. Closing is left to
     * the listener.
     */
    @Override
    public void onBackPressed()
    {
        if (listener != null)
            listener.onBackPressed();
    }

    private void loadTitle()
    {
        Typeface medium = CustomFontGenerator.getFont(1, getContext());
        int blue = ContextCompat.getColor(getContext(), R.color.dark_blue);
        int pink = ContextCompat.getColor(getContext(), R.color.lipstick_pink);
        String part1 = getContext().getString(R.string.new_app_dialog_title_part_one);
        String part2 = getContext().getString(R.string.new_app_dialog_title_part_two);
        String part3 = getContext().getString(R.string.new_app_dialog_title_part_tree);

        // The first two parts, joined by a line break and followed by a space, get the pink span.
        // For parts "A", "B" and "C" this gives "A\nB " (length 4), pink over 0–4, and then "C" in
        // blue over 4–5.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(part1 + "\n" + part2 +" ");
        spannableStringBuilder.setSpan(new CustomTypefaceSpan("", medium,
                pink), 0, spannableStringBuilder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Exclusive-exclusive spans do not grow over text appended at their edges, so the pink
        // span stays at 0–4 when part3 is added.
        int spannableStart = spannableStringBuilder.length();
        spannableStringBuilder.append(part3);
        spannableStringBuilder.setSpan(new CustomTypefaceSpan("", medium, blue),spannableStart , spannableStringBuilder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannableStringBuilder);
    }
}
