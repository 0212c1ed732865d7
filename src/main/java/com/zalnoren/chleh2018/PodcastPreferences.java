package com.zalnoren.chleh2018;

import android.content.Context;

public final class PodcastPreferences {
    /**
     * Nothing chooses another player, so this is always STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
