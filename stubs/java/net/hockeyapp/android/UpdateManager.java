package net.hockeyapp.android;

import android.app.Activity;

/**
 * Stand-in for HockeyApp's update checks, whose service is gone: registering does nothing.
 */
public class UpdateManager {
    public static void register(Activity activity, String appIdentifier) {
    }
}
