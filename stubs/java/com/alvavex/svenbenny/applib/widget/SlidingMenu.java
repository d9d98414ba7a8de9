package com.alvavex.svenbenny.applib.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Stand-in for the sliding menu library: the menu is shown over the activity's content (leaving
 * the behind offset of it in view) or hidden, at once; no drag, no slide animation.
 */
public class SlidingMenu extends FrameLayout {

    private final LinearLayout behind;
    private final View shadow;
    private View content;
    private boolean contentFadeEnabled;
    private float contentFadeDegree;

    public SlidingMenu(Context context) {
        super(context);
        behind = new LinearLayout(context);
        behind.setVisibility(GONE);
        behind.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        shadow = new View(context);
        behind.addView(shadow, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
    }

    /** Moves the activity's content view into this widget and puts the widget in its place. */
    public void attachToActivity(Activity activity) {
        // The library's attachToActivity also takes a slide style (whole window or content only);
        // this one always moves just the content view.
        ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
        content = frame.getChildAt(0);
        frame.removeView(content);
        addView(content);
        addView(behind);
        frame.addView(this);
    }

    public void setMenu(int layout) {
        View menu = LayoutInflater.from(getContext()).inflate(layout, behind, false);
        behind.addView(menu, 0, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public void setShadowDrawable(int drawable) {
        shadow.setBackgroundResource(drawable);
    }

    public void setShadowWidthRes(int dimen) {
        shadow.getLayoutParams().width = getResources().getDimensionPixelSize(dimen);
    }

    /** The width of content left uncovered by the open menu. */
    public void setBehindOffset(int offset) {
        ((MarginLayoutParams) behind.getLayoutParams()).rightMargin = offset;
    }

    /** Fading the menu in needs the slide, which this stand-in does not have. */
    public void setFadeEnabled(boolean enabled) {
    }

    /**
     * Ignored in this stub; the library fades the menu by this degree (0 to 1) as it slides open.
     */
    public void setFadeDegree(float degree) {
    }

    public void setContentFadeEnabled(boolean enabled) {
        contentFadeEnabled = enabled;
    }

    /** How much the content fades while the menu is shown (0 none, 1 all). */
    public void setContentFadeDegree(float degree) {
        contentFadeDegree = degree;
    }

    /** Shows the content (closes the menu). */
    public void showContent() {
        show(false);
    }

    /** Toggles the menu. */
    public void toggle() {
        show(!isMenuShowing());
    }

    public boolean isMenuShowing() {
        return behind.getVisibility() == VISIBLE;
    }

    private void show(boolean menu) {
        behind.setVisibility(menu ? VISIBLE : GONE);
        content.setAlpha(menu && contentFadeEnabled ? 1 - contentFadeDegree : 1);
    }
}
