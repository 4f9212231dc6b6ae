/*
 * Answers every player type query with the same fixed value, whatever context it is given.
 */
package com.rensalia.janetjacksonmadefornow;

import android.content.Context;

/**
 * Stand-in for the player settings: there is one player type.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
