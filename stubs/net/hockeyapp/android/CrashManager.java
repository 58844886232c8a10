// Stand-in for HockeyApp's crash manager (no registry here serves the SDK): a crash is saved as a
// report in the app's files dir, then handed on to the handler that was default before; nothing is
// uploaded, since its server can't be had.
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.UUID;

public class CrashManager {
    public static void register(Context context, final String appId, final CrashManagerListener listener) {
        final File dir = context.getFilesDir();
        final UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                File report = new File(dir, UUID.randomUUID() + ".stacktrace");
                try (PrintWriter out = new PrintWriter(report, "UTF-8")) {
                    out.println("App-Id: " + appId);
                    out.println("User: " + listener.getUserID());
                    out.println("Description: " + listener.getDescription());
                    out.println();
                    ex.printStackTrace(out);
                } catch (IOException e) {
                    Log.e("CrashManager", "could not save " + report, e);
                }
                if (previous != null)
                    previous.uncaughtException(thread, ex);
            }
        });
    }
}
