/*
 * Stand-in for the device framework's com.lge.lgdynamicactionbar.AppBarLayout: a plain vertical
 * LinearLayout that shows the title in a TextView below its children. It never expands or
 * collapses, so the expand setters do nothing, and it has no subtitle.
 */
package com.lge.lgdynamicactionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppBarLayout extends LinearLayout {
    private TextView mTitleView;

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAppBarTitle(CharSequence title) {
        // Created on first use, after inflation has added the layout's own children.
        if (mTitleView == null) {
            mTitleView = new TextView(getContext());
            addView(mTitleView);
        }
        mTitleView.setText(title);
    }

    public void setAppBarGone(boolean gone) {
        setVisibility(gone ? View.GONE : View.VISIBLE);
    }

    public void setAppBarSubTitleVisible(boolean visible) {
    }

    public void setExpanded(boolean expanded) {
    }

    public void setAppBarExpandEnable(boolean enable) {
    }
}
