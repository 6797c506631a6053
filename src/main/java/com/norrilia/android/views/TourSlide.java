/*
 * newInstance stores the layout resource id and the name in the fragment's argument bundle.
 * getName and onCreateView both read them back from there, so the values outlive a recreation of
 * the fragment by the system.
 */
package com.norrilia.android.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the tour: shows the given layout and carries the page name for analytics.
 */
public class TourSlide extends Fragment {

    private static final String ARG_LAYOUT = "layout";
    private static final String ARG_NAME = "name";

    public static TourSlide newInstance(int layoutResId, String name) {
        TourSlide slide = new TourSlide();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutResId);
        args.putString(ARG_NAME, name);
        slide.setArguments(args);
        return slide;
    }

    /**
     * Needs a slide built by newInstance; any other slide has no arguments here.
     */
    public String getName() {
        return getArguments().getString(ARG_NAME);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves it to the fragment manager to add the returned
        // view to the container.
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT), container, false);
    }
}
