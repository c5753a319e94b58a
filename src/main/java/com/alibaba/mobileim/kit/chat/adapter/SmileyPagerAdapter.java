/*
 * Shows a fixed list of layouts as pager pages. Each page's object is the layout itself; it is
 * added to the container when the page is instantiated and removed when it is destroyed.
 */
package com.alibaba.mobileim.kit.chat.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Pages of the smiley panel: one page per smiley set outside, one page of smileys inside.
 */
public class SmileyPagerAdapter extends PagerAdapter {

    private List<LinearLayout> mPages;

    public SmileyPagerAdapter(List<LinearLayout> pages) {
        mPages = pages;
    }

    @Override
    public int getCount() {
        // Read from the list each time, so the list may change only together with a
        // notifyDataSetChanged call.
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout page = mPages.get(position);
        // A page taken from an inflated layout may still sit in that layout.
        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
