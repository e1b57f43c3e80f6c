/*
 * Shows all damage types from DamageTypeCache as rows of three slots and tracks one selected type.
 * getCount counts rows while getItem takes a type index, so getView maps row r to types 3r, 3r+1
 * and 3r+2 and hides any slot past the end. Tapping an unselected type makes it the selection,
 * tells the registered listener and redraws every row. The redraw is how the old selection turns
 * gray and the new one is highlighted.
 */
package com.prironia.malta_a2b.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.caches.DamageTypeCache;
import com.prironia.malta_a2b.framework.models.damage_report.DamageType;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DamageTypeAdapter extends BaseAdapter {

    private final Context context;
    /**
     * A copy of the cache's objects taken at construction, so later cache changes do not show
     * here.
     */
    private ArrayList<DamageType> damages;
    private OnAdpaterItemClick onAdpaterItemClick;
    /**
     * Compared with equals, so an equal but distinct DamageType object still counts as selected.
     * Setting it through the setter does not trigger a redraw by itself.
     */
    private DamageType selectedDamageType;

    public void setSelectedDamageType(DamageType selectedDamageType) {
        this.selectedDamageType = selectedDamageType;
    }

    public DamageTypeAdapter(Context context) {
        this.context = context;
        this.damages = new ArrayList<>(DamageTypeCache.getInstance().getAllObjects());
    }

    @Override
    public int getCount() {
        // Each row shows up to three damage types
        if(damages != null && !damages.isEmpty()){
            // Rounds the row count up: 7 types give (7-1)/3+1 = 3 rows, the last holding one type;
            // 6 types give 5/3+1 = 2 rows; 3 types give 1 row.
            return ((damages.size()-1) / 3) + 1/*1 for remainder*/;
        }else{
            return 0;
        }
    }


    @Override
    public DamageType getItem(int position) {
        // Returns null past the end instead of throwing, which lets getView detect the empty slots
        // of the last row; the index counts types, not rows.
        if(damages.size() > position)
            return this.damages.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setOnAdpaterItemClick(OnAdpaterItemClick onAdpaterItemClick) {
        this.onAdpaterItemClick = onAdpaterItemClick;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder viewHolder = new BaseViewHolder();

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The nine slot views are inflated and looked up only for new rows; recycled rows take the
        // holder from their tag.
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.item_3_damage_type, parent, false);
            viewHolder.damageType1 = (LinearLayout) convertView.findViewById(R.id.damage_type_1);
            viewHolder.damageTypeIcon1 = (ImageView) convertView.findViewById(R.id.damage_type_icon_1);
            viewHolder.damageTypeText1 = (FontableTextView) convertView.findViewById(R.id.damage_type_text_1);

            viewHolder.damageType2 = (LinearLayout) convertView.findViewById(R.id.damage_type_2);
            viewHolder.damageTypeIcon2 = (ImageView) convertView.findViewById(R.id.damage_type_icon_2);
            viewHolder.damageTypeText2 = (FontableTextView) convertView.findViewById(R.id.damage_type_text_2);

            viewHolder.damageType3 = (LinearLayout) convertView.findViewById(R.id.damage_type_3);
            viewHolder.damageTypeIcon3 = (ImageView) convertView.findViewById(R.id.damage_type_icon_3);
            viewHolder.damageTypeText3 = (FontableTextView) convertView.findViewById(R.id.damage_type_text_3);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (BaseViewHolder) convertView.getTag();

        // For row 2 these are indexes 6, 7 and 8. With 7 types only index 6 exists, so slots 2 and
        // 3 get null and are hidden below.
        final DamageType damageType1 = getItem(3 * position);
        final DamageType damageType2 = getItem(3 * position + 1);
        final DamageType damageType3 = getItem(3 * position + 2);

        if(damageType1 != null) {
            // The selected type loads its selected picture and gets font 2; every other type loads
            // its gray picture and gets font 4.
            Picasso.with(context).load(selectedDamageType != null && selectedDamageType.equals(damageType1) ? damageType1.getTypePicUrlBigSelected() : damageType1.getTypePicUrlBigGray()).into(viewHolder.damageTypeIcon1);
            viewHolder.damageTypeText1.setText(damageType1.getName());
            viewHolder.damageTypeText1.setFont(selectedDamageType != null && selectedDamageType.equals(damageType1) ? 2 : 4);
            viewHolder.damageType1.setVisibility(View.VISIBLE);
            viewHolder.damageType1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the type that is already selected does nothing, so tapping can
                    // change the selection but never clear it.
                    if(selectedDamageType == null || !selectedDamageType.equals(damageType1)) {
                        selectedDamageType = damageType1;
                        if (onAdpaterItemClick != null)
                            onAdpaterItemClick.onClick(damageType1);
                        // The whole list is redrawn because the previously selected slot may sit
                        // in another row.
                        notifyDataSetChanged();
                    }
                }
            });
        }else{
            // The listener is cleared as well as the view hidden, because a recycled row may still
            // carry the listener from an earlier type.
            viewHolder.damageType1.setVisibility(View.GONE);
            viewHolder.damageType1.setOnClickListener(null);
        }

        // The second slot follows the same steps as the first, for index 3r+1.
        if(damageType2 != null) {
            Picasso.with(context).load(selectedDamageType != null && selectedDamageType.equals(damageType2) ? damageType2.getTypePicUrlBigSelected() : damageType2.getTypePicUrlBigGray()).into(viewHolder.damageTypeIcon2);
            viewHolder.damageTypeText2.setText(damageType2.getName());
            viewHolder.damageTypeText2.setFont(selectedDamageType != null && selectedDamageType.equals(damageType2) ? 2 : 4);
            viewHolder.damageType2.setVisibility(View.VISIBLE);
            viewHolder.damageType2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(selectedDamageType == null || !selectedDamageType.equals(damageType2)) {
                        selectedDamageType = damageType2;
                        if (onAdpaterItemClick != null)
                            onAdpaterItemClick.onClick(damageType2);
                        notifyDataSetChanged();
                    }
                }
            });
        }else{
            viewHolder.damageType2.setVisibility(View.GONE);
            viewHolder.damageType2.setOnClickListener(null);
        }

        // The third slot follows the same steps, for index 3r+2.
        if(damageType3 != null) {
            Picasso.with(context).load(selectedDamageType != null && selectedDamageType.equals(damageType3) ? damageType3.getTypePicUrlBigSelected() : damageType3.getTypePicUrlBigGray()).into(viewHolder.damageTypeIcon3);
            viewHolder.damageTypeText3.setText(damageType3.getName());
            viewHolder.damageTypeText3.setFont(selectedDamageType != null && selectedDamageType.equals(damageType3) ? 2 : 4);
            viewHolder.damageType3.setVisibility(View.VISIBLE);
            viewHolder.damageType3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(selectedDamageType == null || !selectedDamageType.equals(damageType3)) {
                        selectedDamageType = damageType3;
                        if (onAdpaterItemClick != null)
                            onAdpaterItemClick.onClick(damageType3);
                        notifyDataSetChanged();
                    }
                }
            });
        }else{
            viewHolder.damageType3.setVisibility(View.GONE);
            viewHolder.damageType3.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Receives the newly selected type. It is called only when the selection changes, and before
     * the redraw.
     */
    public interface OnAdpaterItemClick{
        void onClick(DamageType damageType);
    }

    /**
     * The container, icon and text of each of the row's three slots, kept in the row view's tag.
     */
    public static class BaseViewHolder{
        private LinearLayout damageType1;
        private ImageView damageTypeIcon1;
        private FontableTextView damageTypeText1;
        private LinearLayout damageType2;
        private ImageView damageTypeIcon2;
        private FontableTextView damageTypeText2;
        private LinearLayout damageType3;
        private ImageView damageTypeIcon3;
        private FontableTextView damageTypeText3;
    }
}
