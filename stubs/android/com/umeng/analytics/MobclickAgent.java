/* Stand-in for Umeng analytics (not served here): logs each page's start and end instead of reporting it. */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.i(TAG, "page start: " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "page end: " + context.getClass().getName());
    }
}
