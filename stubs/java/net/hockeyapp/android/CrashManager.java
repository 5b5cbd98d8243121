package net.hockeyapp.android;

import android.content.Context;

/**
 * Stand-in for HockeyApp's crash reporting, whose service is gone: registering does nothing.
 */
public class CrashManager {
    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
    }
}
