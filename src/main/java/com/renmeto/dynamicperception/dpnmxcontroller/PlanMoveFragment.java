/*
 * Container screen for planning a move: a ViewPager shows a timelapse page and a video page
 * supplied by PlanMovePagerAdapter, and a shared Next button forwards to whichever page is
 * selected. The selected index is tracked from page-change callbacks, and setVideoLength and
 * setInitialExposure let other code push values into a specific page. These methods use the
 * adapter created in onCreateView, so they need the view to have been created first.
 */
package com.renmeto.dynamicperception.dpnmxcontroller;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PlanMoveFragment extends MainFragment {
    /**
     * Page indices must match the order in which PlanMovePagerAdapter builds its pages.
     */
    static final int PAGE_TIMELAPSE = 0;
    static final int PAGE_VIDEO = 1;

    private PlanMovePagerAdapter _adapter;
    /**
     * Starts at 0, the timelapse page, which is also the pager's initial page.
     */
    private int _currentPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_plan_move, container, false);

        final ViewPager pager = (ViewPager) view.findViewById(R.id.move_view_pager);
        _adapter = new PlanMovePagerAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(_adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the selected page is tracked; scroll callbacks are not needed for routing
                // Next.
                _currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        view.findViewById(R.id.plan_move_joystick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().goToJoystick();
            }
        });
        view.findViewById(R.id.plan_move_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast works because getItem returns the adapter's own page instances; an
                // index outside the two cases does nothing.
                switch (_currentPage) {
                    case PAGE_TIMELAPSE:
								((PlanTimelapseFragment) _adapter.getItem(_currentPage)).onNextClicked();
								break;
                    case PAGE_VIDEO:
								((PlanVideoFragment) _adapter.getItem(_currentPage)).onNextClicked();
								break;
                }
            }
        });

        return view;
    }

    void setVideoLength(int milliseconds, int pageToSet) {
        // Timelapse receives the length through onVideoLengthChanged, video through
        // setVideoLength; any other page value is ignored.
        switch (pageToSet) {
            case PAGE_TIMELAPSE:
				((PlanTimelapseFragment) _adapter.getItem(pageToSet)).onVideoLengthChanged(milliseconds);
                break;
            case PAGE_VIDEO:
				((PlanVideoFragment) _adapter.getItem(pageToSet)).setVideoLength(milliseconds);
                break;
        }
    }

    void setInitialExposure() {
        ((PlanTimelapseFragment) _adapter.getItem(PAGE_TIMELAPSE)).setInitialExposure();
    }

    @Override
    public int getTitleId() {
        return R.string.plan_move;
    }
}
