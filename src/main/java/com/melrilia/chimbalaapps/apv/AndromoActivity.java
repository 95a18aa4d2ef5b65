package com.melrilia.chimbalaapps.apv;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's screens: the content view comes from the setContentView() hook, the title goes to the
 * action bar, and the bar's colours are handed to onToolbarSwatchReady once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Whether a screen can navigate up to a parent; the first answer is kept. */
    public static class ParentChecker {
        /**
         * Null until the first call; later calls return that first answer, even for another
         * activity or style.
         */
        private Boolean reachable;

        public boolean isReachable(Activity activity, String style) {
            if (reachable == null) {
                reachable = NavUtils.getParentActivityName(activity) != null;
            }
            return reachable;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Whether the screen paints its own window colour; the screens here don't. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content hook runs before the action bar is read, so a bar it installs is the one
        // configured here.
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Null when the theme gives the screen no action bar; then neither up navigation nor
        // hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs after onCreate and onStart, so a subclass's views already exist when the
        // swatch arrives.
        int toolbarColor = DisplayUtils.getAttrColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(toolbarColor, DisplayUtils.getContrastColor(toolbarColor));
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called once the action bar's colour and a text colour readable on it are known. */
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
    }

    /** Called when ads may load late; the ad loader here loads none. */
    public void onDelayedAdLoad() {
    }

    /** The screen's options menu, after the screen has inflated its own items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        // The result is whatever the platform's onCreateOptionsMenu gives for this menu.
        return super.onCreateOptionsMenu(menu);
    }
}
