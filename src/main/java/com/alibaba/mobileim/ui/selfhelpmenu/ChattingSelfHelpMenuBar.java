/*
 * A horizontal bar made of a keyboard button followed by one equal-width button per menu entry,
 * rebuilt whenever the menu list is replaced. show() and the keyboard button's hide() move the bar
 * along the Y axis by its own height over the same duration. Only hiding reports to the listener:
 * first when it starts and then after the bar is gone and reset.
 */
package com.alibaba.mobileim.ui.selfhelpmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The self help menu bar of a chat, shown in place of the reply bar: a keyboard button, then one
 * button per menu entry (numbered: a menu item carries no name). show() slides it in; the keyboard
 * button slides it out and hands back to the reply bar, which its animation listener is told of.
 */
public class ChattingSelfHelpMenuBar extends LinearLayout {

    /** Told when the bar starts to slide out and when it is gone. */
    public interface OnAnimationListener {
        void onAnimationStart();

        void onAnimationEnd();
    }

    /**
     * In milliseconds; used for both slides and exposed through getDuration so callers can time
     * their own views to match.
     */
    private static final long DURATION = 150;

    private OnAnimationListener mOnAnimationListener;
    /**
     * Never null: the setter turns null into an empty list.
     */
    private List<ChattingSelfHelpMenu> mMenus = new ArrayList<ChattingSelfHelpMenu>();

    public ChattingSelfHelpMenuBar(Context context) {
        this(context, null);
    }

    public ChattingSelfHelpMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Runs with no menus yet, so a new bar holds only the keyboard button.
        rebuild();
    }

    public long getDuration() {
        return DURATION;
    }

    public OnAnimationListener getOnAnimationListener() {
        return mOnAnimationListener;
    }

    public void setOnAnimationListener(OnAnimationListener listener) {
        mOnAnimationListener = listener;
    }

    public void setMenuArrayList(ArrayList<ChattingSelfHelpMenu> menus) {
        // The caller's list is kept as it is, so later changes to it show only after the next
        // setMenuArrayList.
        mMenus = menus == null ? new ArrayList<ChattingSelfHelpMenu>() : menus;
        rebuild();
    }

    private void rebuild() {
        // Everything is removed first, so repeated calls never stack buttons.
        removeAllViews();
        ImageButton keyboard = new ImageButton(getContext());
        keyboard.setImageResource(android.R.drawable.ic_menu_edit);
        keyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        addView(keyboard, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        for (int i = 0; i < mMenus.size(); i++) {
            Button button = new Button(getContext());
            // Labels run from 1, so three entries read "1", "2" and "3".
            button.setText(String.valueOf(i + 1));
            // Width 0 with weight 1 splits the room left after the keyboard button equally among
            // the entries.
            addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    /** Slides the bar in from the bottom. */
    public void show() {
        setVisibility(View.VISIBLE);
        // Starts one bar height below its place; if the bar has not been laid out yet, that height
        // is 0 and it appears without sliding.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", getHeight(), 0);
        animator.setDuration(DURATION);
        animator.start();
    }

    private void hide() {
        // Called before the animation starts, so the listener can show the reply bar during the
        // slide.
        if (mOnAnimationListener != null) {
            mOnAnimationListener.onAnimationStart();
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", 0, getHeight());
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
                // Reset while gone, so the bar does not stay shifted down when it is next made
                // visible.
                setTranslationY(0);
                if (mOnAnimationListener != null) {
                    mOnAnimationListener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }
}
