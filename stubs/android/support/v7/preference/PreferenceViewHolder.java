/*
 * Stand-in for the support library's preference-v7 PreferenceViewHolder, which no registry serves:
 * holds a preference's row view and finds its child views. Called members only.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {

    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    /**
     * Uncached here, unlike the library.
     */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
