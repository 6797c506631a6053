package com.norrilia.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.norrilia.android.appintro.AppIntro;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.views.TourSlide;

import java.util.ArrayList;

/**
 * This is actually the intro/tour
 */
public class Tour extends AppIntro {

    Context context;

    boolean firstPageDisplayed = false;

    //we use this for the analytics name of the page
    private final ArrayList<String> slides = new ArrayList<String>() {{
        add("intro");
        add("checklists");
        add("templates");
        add("reminders");
        add("wizard");
        add("share");
        add("sync");
    }};

    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        /**
         * position is the page offset from the center: 0 is centered, and -1 or 1 is one full page
         * away.
         */
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // This shifts the shrunk page back toward the center. Example: width 1000, height
                // 2000, scale 0.9 gives horzMargin 50 and vertMargin 100, so the translation is 50
                // - 50 = 0.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    @Override
    public void init(Bundle savedInstanceState) {

        context = this;

        addSlide(TourSlide.newInstance(R.layout.intro, "intro"));
        addSlide(TourSlide.newInstance(R.layout.intro2, "checklist"));
        addSlide(TourSlide.newInstance(R.layout.intro3, "templates"));
        addSlide(TourSlide.newInstance(R.layout.intro4, "reminders"));
        addSlide(TourSlide.newInstance(R.layout.intro5, "wizard"));
        addSlide(TourSlide.newInstance(R.layout.intro6, "share"));
        addSlide(TourSlide.newInstance(R.layout.intro7, "sync"));

        setCustomTransformer(new ZoomOutPageTransformer());

        // Show Skip/Done button.
        showSkipButton(true);
        showDoneButton(true);

        setVibrate(false);

        //save that we saw the tour, so that if the screen is rotated
        //we don't keep displaying the tour
        Globals.saveBoolean("tour_seen", true, context);

    }

    private void loadMainActivity(){

        Intent intent = new Intent(this, Home.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        finish();

    }

    @Override
    public void onSkipPressed(int currentItem) {

        // currentItem indexes the slides list, so adding a slide without a matching name throws an
        // IndexOutOfBoundsException here.
        String slideName = slides.get(currentItem);
        ChecklistLogger.event(context, "tour", "skip", slideName, null);
        loadMainActivity();

    }

    @Override
    public void onDonePressed() {

        ChecklistLogger.event(context, "tour", "done", null, null);
        loadMainActivity();

    }

    @Override
    public void onPageChange(String slide) {
        //the init event triggers an onPageChange event, but we don't want to track that one
        if(firstPageDisplayed) {
            ChecklistLogger.screen(context, "Tour "+slide);
        }
        firstPageDisplayed = true;
    }

}
