package net.hockeyapp.android;

/**
 * Stand-in for HockeyApp's crash listener: the callbacks the app overrides.
 */
public abstract class CrashManagerListener {
    public boolean shouldAutoUploadCrashes() {
        return false;
    }
}
