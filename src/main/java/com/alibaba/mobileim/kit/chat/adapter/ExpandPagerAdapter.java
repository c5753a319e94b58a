/*
 * Shows a fixed list of grid views as pager pages. Each page's object is its grid view, which
 * isViewFromObject matches by identity; the grid is added to the container when the page is
 * instantiated and removed when it is destroyed.
 */
package com.alibaba.mobileim.kit.chat.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

/**
 * Pages of the reply bar's expand panel, one grid of items per page.
 */
public class ExpandPagerAdapter extends PagerAdapter {

    private List<GridView> mGridViews;

    public ExpandPagerAdapter(List<GridView> gridViews) {
        mGridViews = gridViews;
    }

    @Override
    public int getCount() {
        return mGridViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GridView gridView = mGridViews.get(position);
        // The grid must have no parent at this point; destroyItem removes it before the pager can
        // add it again.
        container.addView(gridView);
        return gridView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
