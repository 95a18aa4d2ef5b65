package com.melrilia.chimbalaapps.apv;

/** How the audio screens play their tracks. */
public enum PlayerType {
    /**
     * Stored by name in preferences, and getPlayerType reads it back with valueOf, so renaming a
     * constant breaks stored values.
     */
    STREAM
}
