package com.zalnoren.chleh2018;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad, and the ad
 * layout stays empty and hidden.
 */
public final class AdManager {
    public static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null)
            layout.setVisibility(View.GONE);
    }

    public static void onActivityRestart() {
    }
}
