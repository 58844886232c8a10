// Stand-in for HockeyApp's crash manager listener (no registry here serves the SDK).
package net.hockeyapp.android;

public abstract class CrashManagerListener {
    public String getUserID() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public boolean shouldAutoUploadCrashes() {
        return false;
    }
}
