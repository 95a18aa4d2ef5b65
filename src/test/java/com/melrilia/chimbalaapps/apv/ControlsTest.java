/*
 * Checks two widgets from other screens against a 1080 px wide display. spanCountFor builds an
 * activity holding a 2000 px RecyclerView with a ColumnGridLayoutManager created for 3 columns,
 * under a context whose resources answer R.bool.adaptive_columns with the given flag, and reads
 * the span count after layout. Optionally the view is detached and attached again first. The
 * checkbox test binds a CustomCheckboxPreference to a bare row and checks that its title is set
 * and not held to one line.
 */
package com.melrilia.chimbalaapps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The two controls for other screens: ColumnGridLayoutManager and CustomCheckboxPreference. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080 px wide display
public class ControlsTest {

    private int spanCountFor(boolean adaptive, boolean reattached) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The wrapper returns Resources built on the same assets, metrics and configuration, so
        // every lookup behaves as before except adaptive_columns, which gives the test's flag
        // without a separate resource qualifier.
        Context context = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                Resources real = super.getResources();
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == R.bool.adaptive_columns ? adaptive : real.getBoolean(id);
                    }
                };
            }
        };
        RecyclerView recycler = new RecyclerView(context);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(context, 3);
        recycler.setLayoutManager(layout);
        FrameLayout root = new FrameLayout(activity);
        // The view is made wider than the 1080 px display, so a count fitted to 2000 px differs
        // from one taken from the display width.
        root.addView(recycler, new FrameLayout.LayoutParams(2000, 500));
        activity.setContentView(root);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Confirms that layout really gave the view 2000 px, so the span count read below was
        // fitted to that width.
        assertEquals(2000, recycler.getWidth());
        // Removing the view and adding it back with the same parameters forces another attach and
        // layout at an unchanged width.
        if (reattached) {
            root.removeView(recycler);
            root.addView(recycler, new FrameLayout.LayoutParams(2000, 500));
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return layout.getSpanCount();
    }

    @Test
    public void gridFitsItsColumnsToTheViewWidthOnlyWhenAdaptive() {
        // Target cell 1080 / 3 = 360 px; in 2000 px, 6 columns of 333 px come closest.
        assertEquals(6, spanCountFor(true, false));
        // With the flag off, the count of 3 passed to the constructor stands even at 2000 px.
        assertEquals(3, spanCountFor(false, false));
        assertEquals(6, spanCountFor(true, true)); // a re-attach at the same width keeps the count
    }

    @Test
    public void checkboxPreferenceTitleSpansSeveralLines() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The title is supplied as a string resource reference through the attribute set, the way
        // a layout file would supply it.
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.title, "@string/write_settings_permission_request").build());
        // The row holds only a view with the id android.R.id.title, the one view whose text and
        // line limit are checked after binding.
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        row.addView(title);

        preference.onBindViewHolder(new PreferenceViewHolder(row));

        assertEquals(activity.getString(R.string.write_settings_permission_request), title.getText().toString());
        // Only the single-line limit is ruled out; no particular line count is required.
        assertFalse(title.getMaxLines() == 1);
    }
}
