/*
 * Reads the stored player type from private preferences, defaulting to STREAM; valueOf throws for
 * a stored name matching no PlayerType constant.
 */
package com.melrilia.chimbalaapps.apv;

import android.content.Context;

/** The stored player settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.melrilia.chimbalaapps.apv.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
