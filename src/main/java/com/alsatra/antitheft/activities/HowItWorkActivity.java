/*
 * Shows a paged guide in a ViewPager with a row of bullet indicators that is rebuilt on every page
 * change. The finish button is shown and enabled only on the last of six positions. Pressing it
 * records the "howItWork" flag in the "sharedTrack" preferences the first time, then closes the
 * activity.
 */
package com.alsatra.antitheft.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import adapters.SliderAdapter;
import antitheft.core.BannerAdHelper;

import com.alsatra.antitheft.R;

/**
 * Activity to show application instructions for beginners
 */
public class HowItWorkActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private SliderAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private Button finishButton;
    /**
     * Rebuilt on every page change; its length is also used to find the last page.
     */
    private TextView[] dots;
    private SharedPreferences prefs;

    /**
     * Create and update dots on viewpager
     */
    private void updateDots(int position) {
        // The indicator count is fixed at six, so position must be 0 to 5; a larger position
        // throws ArrayIndexOutOfBoundsException at the highlight step.
        dots = new TextView[6];

        // Old dots are removed first, so the row does not grow by six on each page change.
        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            // &#8226 is the HTML entity for a bullet character.
            dots[i].setText(Html.fromHtml("&#8226"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(R.color.grayLight));
            dotsLayout.addView(dots[i]);
        }

        // Only the dot for the current page is white; the others stay light gray.
        if (dots.length > 0)
            dots[position].setTextColor(getResources().getColor(R.color.white));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_it_work);

        prefs = getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Read once when the activity is created; the click handler uses this captured value.
        final Boolean howItWorkShown = prefs.getBoolean("howItWork", false);

        new BannerAdHelper().loadBannerAd(this);
        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.dots_layout);
        finishButton = findViewById(R.id.finish_slide_btn);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is written only the first time, so later visits finish without writing.
                if (!howItWorkShown) {
                    // first-time users, set preference
                    editor.putBoolean("howItWork", true);
                    editor.apply();
                }
                // close the guide
                finish();
            }
        });
        pagerAdapter = new SliderAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // The first page gets its dots here, since the listener added next reports only later page
        // changes.
        updateDots(0);
        viewPager.addOnPageChangeListener(pageChangeListener);

    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            updateDots(position);

            // With six dots the last index is 5, so the button appears only on the sixth page; for
            // example, position 4 hides and disables it.
            if (position == dots.length - 1) {
                finishButton.setVisibility(View.VISIBLE);
                finishButton.setEnabled(true);
            } else {
                finishButton.setVisibility(View.INVISIBLE);
                finishButton.setEnabled(false);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };
}
