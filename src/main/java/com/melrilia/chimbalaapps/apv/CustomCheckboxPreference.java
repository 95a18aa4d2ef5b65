/*
 * Extends the support-library checkbox preference only so its title can wrap onto several lines.
 * The four constructors pass straight through, and onBindViewHolder turns off single-line mode on
 * the title view after the normal binding.
 */
package com.melrilia.chimbalaapps.apv;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A checkbox preference whose title may span more than one line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs after the superclass binding, so single-line mode is turned off on a view that is
     * already set up. A layout without android.R.id.title is left unchanged.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView v = (TextView) holder.findViewById(android.R.id.title);
        if (v != null) {
            v.setSingleLine(false);
        }
    }
}
