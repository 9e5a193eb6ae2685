/*
 * Shows a swipeable help tutorial in a ViewPager, with a row of indicator dots and Skip, Previous
 * and Next/Done controls. onCreate connects the pager to HelpPagerAdapter. A page-change listener
 * then keeps the dots and buttons in step with the selected page, while the button listeners move
 * the pager or finish the activity. NUM_PAGES drives both the dot count and the page positions at
 * which Done appears or the tutorial ends. Phones are locked to portrait; tablets keep automatic
 * rotation.
 */
package biz.welvatra.connectivity.sender;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.welvatra.connectivity.sender.util.ThemeUtils;

public class HelpActivity extends AppCompatActivity {
    /**
     * Threshold for the page logic below; the dot row holds NUM_PAGES - 1 dots, so with 4 there
     * are 3 dots, for positions 0 to 2.
     */
    static final int NUM_PAGES = 4;
    PagerAdapter mPagerAdapter;
    ViewPager mViewPager;
    LinearLayout mCircles;
    TextView mTextViewSkip;
    LinearLayout mLinearLayoutPrevious;
    LinearLayout mLinearLayoutNext;
    TextView mTextViewNext;
    ImageView mImageViewArrowNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        mViewPager = findViewById(R.id.view_pager_help);

        mPagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
        // The adapter's getCount, not NUM_PAGES, decides how many pages can be swiped to.
        mViewPager.setAdapter(mPagerAdapter);

        // Listener for the View changing
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            // The callback reads mLinearLayoutPrevious, mTextViewSkip and the Next views, which
            // are assigned further down in onCreate.
            @Override
            public void onPageSelected(int position) {
                setIndicator(position);

                // Show/hide "Previous" button
                if (position == 0) {
                    // GONE collapses Previous on the first page, whereas Skip below is made
                    // INVISIBLE and keeps its slot.
                    mLinearLayoutPrevious.setVisibility(View.GONE);
                } else {
                    mLinearLayoutPrevious.setVisibility(View.VISIBLE);
                }

                // Show/hide "Skip" button, "Done" button
                if (position == NUM_PAGES - 2) {
                    // Display "Done" button
                    mTextViewSkip.setVisibility(View.INVISIBLE);
                    // Worked for NUM_PAGES 4: position 2 hides Skip and turns Next into Done,
                    // positions 0 and 1 show Skip and Next, and position 3 closes the activity.
                    doneButtonVisible(true);
                } else if (position < NUM_PAGES - 2) {
                    // Display "Skip" button
                    mTextViewSkip.setVisibility(View.VISIBLE);
                    doneButtonVisible(false);
                } else if (position == NUM_PAGES - 1) {
                    // Finish to show Help
                    endTutorial();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Skip button
        mTextViewSkip = findViewById(R.id.text_view_skip);
        mTextViewSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish to show Help
                endTutorial();
            }
        });

        // Previous button
        mLinearLayoutPrevious = findViewById(R.id.linear_layout_previous);
        mLinearLayoutPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Animated step back one page; onPageSelected then updates the dots and buttons.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
            }
        });

        // Next/Done button
        mLinearLayoutNext = findViewById(R.id.linear_layout_next);
        mLinearLayoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nextPos = mViewPager.getCurrentItem() + 1;

                // Trace: on page 2, nextPos is 3 and 3 + 1 equals NUM_PAGES 4, so the activity
                // finishes instead of paging; on page 0, nextPos 1 is shown with animation.
                if (nextPos + 1 == NUM_PAGES) {
                    // Finish to show Help
                    endTutorial();
                } else {
                    mViewPager.setCurrentItem(nextPos, true);
                }
            }
        });

        mImageViewArrowNext = findViewById(R.id.image_view_arrow_next);

        mTextViewNext = findViewById(R.id.text_view_next);

        // Builds the dots and highlights dot 0 for the page shown at start.
        buildCircles();

        // Tablet displays the screen by automatic rotation, but only Portrait orientation for smartphones.
        if (!ThemeUtils.isTablet(this)) {
            // Only phones are locked to portrait; on tablets the requested orientation is left
            // unchanged, so rotation follows the device.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause; the Wi-Fi state is checked again on every resume.
        AppUtilities.activityResumed();

        AppUtilities.checkWifiOnOff(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtilities.activityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mViewPager != null) {
            // Drops the page-change listener, whose anonymous class holds a reference to this
            // activity.
            mViewPager.clearOnPageChangeListeners();
        }
    }

    /**
     * Adds the page indicator circles.
     */
    private void buildCircles() {
        mCircles = findViewById(R.id.circles);
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 8 dp to pixels, with +0.5f rounding the cast to the nearest value: at density
        // 2.0, 8 * 2 + 0.5 = 16.5, giving 16 px on each side.
        int padding = (int) (8 * scale + 0.5f);

        // One dot per page index from 0 to NUM_PAGES - 2, so setIndicator can find each dot by its
        // child index.
        for (int i = 0; i < NUM_PAGES - 1; i++) {
            ImageView circle = new ImageView(this);
            circle.setImageResource(R.drawable.dot_1);
            circle.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            circle.setAdjustViewBounds(true);
            circle.setPadding(padding, 0, padding, 0);
            mCircles.addView(circle);
        }

        // Needs the loop above to have added every dot, because setIndicator casts each child by
        // index.
        setIndicator(0);
    }

    /**
     * Highlights the indicator circle of the given page.
     *
     * @param index index of the selected page
     */
    private void setIndicator(int index) {
        // Indexes at or above NUM_PAGES change nothing; an in-range index with no dot, such as 3,
        // matches no i in 0..2 and leaves every dot unselected.
        if (index < NUM_PAGES) {
            for (int i = 0; i < NUM_PAGES - 1; i++) {
                ImageView circle = (ImageView)mCircles.getChildAt(i);
                if (i == index) {
                    circle.setColorFilter(getResources().getColor(R.color.circle_selected));
                } else {
                    circle.setColorFilter(getResources().getColor(R.color.circle_unselected));
                }
            }
        }
    }

    /**
     * Finishes to show Help, and closes this Activity.
     */
    private void endTutorial() {
        // Finish this Activity
        finish();
    }

    /**
     * Switches the next button between "Next" with arrow icon and "Done".
     *
     * @param show true to show "Done"
     */
    private void doneButtonVisible(boolean show) {
        if (show) {
            // INVISIBLE rather than GONE keeps the arrow's space in the layout.
            mImageViewArrowNext.setVisibility(View.INVISIBLE);
            mTextViewNext.setText(R.string.label_done);
            mTextViewNext.setTextColor(Color.parseColor("#FF8500"));
            mTextViewNext.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            mImageViewArrowNext.setVisibility(View.VISIBLE);
            mTextViewNext.setText(R.string.label_next);
            mTextViewNext.setTextColor(getResources().getColor(android.R.color.black));
            mTextViewNext.setTypeface(Typeface.DEFAULT);
        }
    }
}
