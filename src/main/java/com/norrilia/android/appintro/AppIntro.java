/*
 * Hosts a swipeable series of slide fragments with Skip, Next and Done buttons, leaving the slides
 * and the reactions to subclasses. onCreate wires the pager, adapter and button listeners first,
 * then calls init, where the subclass adds slides through addSlide; only after that are the
 * buttons laid out and the first page reported. The fragments list is the shared state:
 * SlidesAdapter pages over it and updateButtons compares the current page with its size.
 */
package com.norrilia.android.appintro;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.norrilia.android.base.R;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.views.TourSlide;

import java.util.ArrayList;
import java.util.List;

/**
 * A paged intro: subclasses add their slides in init and hear about skip, done and page changes.
 * Skip shows on every page; Next moves on, and Done replaces it on the last page.
 */
public abstract class AppIntro extends AppCompatActivity {

    /**
     * Length in milliseconds of the buzz given on each button press while vibration is on.
     */
    private static final int VIBRATE_MILLIS = 20;

    /**
     * Only addSlide changes this list, and it then tells the adapter so the pager recounts its
     * pages.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private SlidesAdapter adapter;
    private ViewPager pager;
    private Button skipButton, nextButton, doneButton;
    private boolean skipShown = true;
    private boolean doneShown = true;
    private boolean vibrate = true;

    public abstract void init(Bundle savedInstanceState);

    public abstract void onSkipPressed(int currentItem);

    public abstract void onDonePressed();

    /**
     * slide is null when the page's fragment is not a TourSlide.
     */
    public abstract void onPageChange(String slide);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the content view is set, so it comes
        // ahead of super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_intro);

        pager = (ViewPager) findViewById(R.id.pager);
        skipButton = (Button) findViewById(R.id.skip);
        nextButton = (Button) findViewById(R.id.next);
        doneButton = (Button) findViewById(R.id.done);

        adapter = new SlidesAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                onSkipPressed(pager.getCurrentItem());
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                onDonePressed();
            }
        });
        // Both steps run on every selection, so the buttons follow the page whether it changed
        // through Next or a swipe.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
                onPageChange(getSlideName(position));
            }
        });

        // addSlide needs the adapter created above, so a subclass adds its slides from init or
        // later, never before onCreate.
        init(savedInstanceState);

        updateButtons();
        // The first page is reported once the slides are in.
        if (!fragments.isEmpty()) {
            // The empty check matters because getSlideName indexes the list and would throw when
            // there are no slides.
            onPageChange(getSlideName(pager.getCurrentItem()));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ChecklistLogger.onStart(this);
    }

    public void addSlide(Fragment fragment) {
        fragments.add(fragment);
        adapter.notifyDataSetChanged();
    }

    public void setCustomTransformer(ViewPager.PageTransformer transformer) {
        pager.setPageTransformer(true, transformer);
    }

    public void showSkipButton(boolean show) {
        skipShown = show;
        updateButtons();
    }

    public void showDoneButton(boolean show) {
        doneShown = show;
        updateButtons();
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    private void vibrate() {
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_MILLIS);
            }
        }
    }

    private String getSlideName(int position) {
        Fragment fragment = fragments.get(position);
        return (fragment instanceof TourSlide) ? ((TourSlide) fragment).getName() : null;
    }

    private void updateButtons() {
        // With 3 slides, page 2 gives 2 >= 2, so it is last; with no slides, page 0 gives 0 >= -1,
        // so it is last too. Next then disappears and Done appears only if doneShown.
        boolean last = pager.getCurrentItem() >= fragments.size() - 1;
        // Skip is hidden as INVISIBLE so it keeps its space in the bar, while Next and Done use
        // GONE.
        skipButton.setVisibility(skipShown ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last && doneShown ? View.VISIBLE : View.GONE);
    }

    class SlidesAdapter extends FragmentPagerAdapter {

        SlidesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
