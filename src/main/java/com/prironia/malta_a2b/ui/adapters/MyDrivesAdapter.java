/*
 * Lists reservations as trip rows, each showing start and end address, formatted start and end
 * dates, total cost with the euro symbol, and an order number. The given list is reversed in place
 * both on construction and on every update, so rows appear in the opposite order to the one
 * received. Taps hand the row's reservation to the optional callback. getloadedReservations
 * returns the list in its reversed form.
 */
package com.prironia.malta_a2b.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.utils.DateFormat;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyDrivesAdapter extends BaseAdapter {

    private final Context context;
    private List<Reservation> reservations;
    private TAction<Reservation> reservationClickAction;

    public MyDrivesAdapter(Context context, ArrayList<Reservation> reservations, TAction<Reservation> reservationClickAction) {
        this.context = context;
        this.reservationClickAction = reservationClickAction;
        // Keeps the caller's own list rather than a copy and reverses it in place, so the caller's
        // list is reordered too. Passing the same list again to updateReservationList reverses it
        // back.
        this.reservations = reservations;
        Collections.reverse(this.reservations);
    }

    @Override
    public int getCount() {
        return reservations != null ? reservations.size() : 0;
    }

    @Override
    public Reservation getItem(int position) {
        return reservations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Filled only on first inflation; recycled rows take the holder from the tag.
        BaseViewHolder baseViewHolder = new BaseViewHolder();

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Reservation reservation = getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_trip_report, parent, false);

            baseViewHolder.infoLayout = (FrameLayout) convertView.findViewById(R.id.info_layout);
            baseViewHolder.startTextView = (FontableTextView) convertView.findViewById(R.id.start_text_view);
            baseViewHolder.fromTextView = (FontableTextView) convertView.findViewById(R.id.from_text_view);
            baseViewHolder.endTextView = (FontableTextView) convertView.findViewById(R.id.end_text_view);
            baseViewHolder.tilTextView = (FontableTextView) convertView.findViewById(R.id.til_text_view);
            baseViewHolder.priceTextView = (FontableTextView) convertView.findViewById(R.id.price_text_view);
            baseViewHolder.orderNumTextView = (FontableTextView) convertView.findViewById(R.id.order_num_text_view);

            convertView.setTag(baseViewHolder);
        } else {
            baseViewHolder = (BaseViewHolder) convertView.getTag();
        }

        baseViewHolder.startTextView.setText(reservation.getStartAddress());
        baseViewHolder.endTextView.setText(reservation.getEndAddress());

        // Formats with the app's own DateFormat helper, not java.text.DateFormat.
        baseViewHolder.fromTextView.setText(DateFormat.format(reservation.getStartDate()));
        baseViewHolder.tilTextView.setText(DateFormat.format(reservation.getEndDate()));

        // Joins the cost and the currency symbol resource with a space; a total of 12.5, for
        // example, becomes 12.5, a space, then the symbol.
        baseViewHolder.priceTextView.setText(reservation.getTotalCost() + " " + context.getResources().getString(R.string.euro_currency_symbol));

        // The id is turned into a string with + "" before being passed as the format argument of
        // the order-number resource.
        baseViewHolder.orderNumTextView.setText(context.getResources().getString(R.string.order_num_text, reservation.getId() + ""));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reservationClickAction != null)
                    reservationClickAction.execute(reservation);
            }
        });

        return convertView;
    }

    /**
     * Same in-place reversal as the constructor: a received list of A, B, C is shown as C, B, A.
     */
    public void updateReservationList(ArrayList<Reservation> reservations) {
        this.reservations = reservations;
        Collections.reverse(this.reservations);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so any change the caller makes to it shows up in the rows after the
     * next notify.
     */
    public List<Reservation> getloadedReservations() {
        return reservations;
    }

    public static class BaseViewHolder {
        private FrameLayout infoLayout;
        private FontableTextView startTextView;
        private FontableTextView fromTextView;
        private FontableTextView endTextView;
        private FontableTextView tilTextView;
        private FontableTextView priceTextView;
        private FontableTextView orderNumTextView;
    }
}
