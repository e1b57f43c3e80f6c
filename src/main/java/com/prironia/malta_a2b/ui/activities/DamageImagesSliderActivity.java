/*
 * Shows a damage record's pictures as a full-screen swipeable pager. start() puts the record id
 * and a starting position into the intent, and onCreate looks the record up in DamageRecordCache
 * by that id. The inner adapter shows the picture URLs in reverse order, so onCreate mirrors the
 * requested position to match. The close button finishes the screen.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.caches.DamageRecordCache;
import com.prironia.malta_a2b.framework.models.damage_report.DamageRecord;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public class DamageImagesSliderActivity extends Activity {
    /**
     * Intent extra keys written by start() and read in onCreate; a missing record id reads as -1
     * and a missing position as 0.
     */
    public static final String DAMAGE_RECORD_ID = "damage_record_id";
    public static final String POSITION = "position";

    //views
    private ViewPager viewPager;

    //data
    private ImagesSliderPagerAdapter adapter;
    private DamageRecord damageRecord;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_damage_images_slider);

        long damageRecordId = getIntent().getLongExtra(DAMAGE_RECORD_ID, -1);
        damageRecord = DamageRecordCache.getInstance().getObjectById(damageRecordId);

        int pos = getIntent().getIntExtra(POSITION, 0);
        // The adapter is created here, so this must run before the position is mirrored against
        // adapter.getCount().
        loadUi();
        // images are shown in reverse order, so mirror the requested position
        pos = (adapter.getCount() -1) - pos;
        // With 5 pictures, requested position 1 becomes 4 - 1 = 3 and position 0 becomes 4; an
        // out-of-range result such as 4 - 7 = -3, or -1 when there are no pictures, falls back to
        // page 0. Passing false jumps to the page without a scroll animation.
        viewPager.setCurrentItem(pos >= 0 && pos < adapter.getCount() ? pos : 0, false);
    }

    private void loadUi() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        adapter = new ImagesSliderPagerAdapter(this, damageRecord);
        viewPager.setAdapter(adapter);

        findViewById(R.id.x_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Passes only the record's id, so the record must be in DamageRecordCache when the new screen
     * is created.
     */
    public static void start(Context context, DamageRecord damageRecord, int pos) {
        Intent intent = new Intent(context, DamageImagesSliderActivity.class);
        intent.putExtra(DAMAGE_RECORD_ID, damageRecord.getId());
        intent.putExtra(POSITION, pos);
        context.startActivity(intent);
    }


    /**
     * Pages are plain inflated views, one per picture URL, added to the pager when shown and
     * removed when dropped.
     */
    class ImagesSliderPagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater layoutInflater;
        private ArrayList<String> imageUrls;
        private DamageRecord damageRecord;

        public ImagesSliderPagerAdapter(Context context, DamageRecord damageRecord) {
            this.context = context;
            this.damageRecord = damageRecord;

            // Copying first means the reversal only reorders this adapter's list, not the record's
            // own list; getPicsUrls() must not return null, because the ArrayList copy constructor
            // throws on null.
            ArrayList<String> reversedImagesLinks = new ArrayList<>(damageRecord.getPicsUrls());
            Collections.reverse(reversedImagesLinks);
            imageUrls = reversedImagesLinks;

            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key object, so a view and its
            // key are the same object.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View v = layoutInflater.inflate(R.layout.item_image_slider, container, false);

            ImageView imageView = (ImageView) v.findViewById(R.id.damage_image);

            // Picasso fetches the image in the background and sets it on the view when it arrives.
            Picasso.with(context).load(imageUrls.get(position)).into(imageView);

            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast needs the root view of item_image_slider to be a FrameLayout.
            container.removeView((FrameLayout) object);
        }
    }
}
