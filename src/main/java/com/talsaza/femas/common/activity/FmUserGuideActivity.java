/*
 * Shows a full-screen pager of guide images passed in as an array of drawable resource ids, and
 * reports RESULT_OK when the user finishes. The start button and a tap on the last image both end
 * the guide through onClick, and the button is hidden once the last page is selected. Back moves
 * to the previous page and leaves only from the first.
 */
package com.talsaza.femas.common.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talsaza.femas.common.R;

public class FmUserGuideActivity extends FmBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Intent extra key for the int array of drawable resource ids; onCreate requires it to be
     * present, since it reads the array's length directly.
     */
    public static final String PARAMS_KEY_IMAGE_RES = "image_res_ids";

    private ViewPager viewPager;

    private int[] imageResIds;

    @Override
    protected int getLayoutId() {
        return R.layout.fm_activity_user_guide;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected boolean isKeepScreenOn() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageResIds = getIntent().getIntArrayExtra(PARAMS_KEY_IMAGE_RES);
        viewPager = findViewById(R.id.fm_viewpager);
        viewPager.setAdapter(pagerAdapter);
        // Setting the offscreen limit to the image count lets the pager keep every page alive
        // instead of rebuilding pages as the user swipes.
        viewPager.setOffscreenPageLimit(imageResIds.length);
        viewPager.addOnPageChangeListener(this);
        startButton = findViewById(R.id.fm_user_guide_start);
        startButton.setOnClickListener(this);
    }

   PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return imageResIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            ImageView imageView = new ImageView(FmUserGuideActivity.this);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(imageResIds[position]);
            // Only the last image takes taps, acting like the start button.
            if (position == imageResIds.length - 1) {
                imageView.setOnClickListener(FmUserGuideActivity.this);
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Recycles the page's bitmap when the pager drops it, skipping drawables that are not
            // bitmaps and bitmaps already recycled.
            if (object instanceof ImageView) {
                Drawable drawable = ((ImageView) object).getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
            super.destroyItem(container, position, object);
        }
    };

    private Button startButton;

    @Override
    public void onClick(View v) {
        // Handles both the start button and the last image; the splash screen goes on to its main
        // page whatever result it receives.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The button is hidden only on the last page, where tapping the image finishes instead;
        // the first page keeps the layout's visibility, because this listener is not called for
        // the initial page.
        if (position == imageResIds.length - 1) {
            startButton.setVisibility(View.GONE);
        } else {
            startButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDestroy() {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back from index 2 animates to index 1; at index 0 the default back behavior closes the
        // guide.
        int index = viewPager != null ? viewPager.getCurrentItem() : 0;
        if (index > 0) {
            viewPager.setCurrentItem(index - 1, true);
        } else {
            super.onBackPressed();
        }
    }
}
