/*
 * Stand-in for the support library's preference-v7 CheckBoxPreference, which no registry serves:
 * a titled preference that binds its title into the row's android.R.id.title as a single line.
 * Called members only.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

public class CheckBoxPreference {

    private CharSequence title;

    public CheckBoxPreference(Context context) {
        this(context, null);
    }

    /**
     * Ignores defStyleAttr and defStyleRes, which the library's constructor applies.
     */
    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        TypedArray values = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title});
        title = values.getText(0);
        values.recycle();
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setText(title);
            titleView.setSingleLine(true);
        }
    }
}
