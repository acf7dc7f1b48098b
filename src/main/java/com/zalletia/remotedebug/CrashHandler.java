/*
 * Installs a process-wide uncaught-exception handler. On a crash it logs the throwable, writes the
 * stack trace and its cause chain to a timestamped file, and starts RemoteServer with that trace
 * plus app and device details as intent extras. init must run first. It fills context, packageName
 * and the version and device strings that handleException later reads. It also saves the previous
 * default handler before replacing it. After handling, a separate looper thread shows a toast, the
 * crashing thread sleeps three seconds, and the process is killed.
 */
package com.zalletia.remotedebug;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Singleton created on the first getInstance call, with no locking around the null check.
     */
    private static CrashHandler instance;

    /**
     * The default handler that was in place before init replaced it, kept so uncaughtException can
     * delegate to it when handleException reports false.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private Context context;
    private String packageName;
    private String appName;
    /**
     * The integer version code kept as a decimal string, because it travels as a String intent
     * extra and form field; it is "0" when the package lookup fails.
     */
    private String versionCode;
    /**
     * Built once in init as "<manufacturer> <model>, Android <release>, version <versionName>".
     */
    private String deviceMsg;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }

    /**
     * Looks up the stored packageName, so init must assign that field before calling here; returns
     * 0 if the package is not found.
     */
    private int getVersionCode(Context ctx) {
        int versionCode = 0;
        try {
            versionCode = ctx.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns an empty string when the package is not found, so deviceMsg then ends in "version ".
     */
    private String getVersionName(Context ctx) {
        String versionName = "";
        try {
            versionName = ctx.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Returns true on both paths, including a null throwable, so uncaughtException takes its
     * sleep-and-kill branch.
     */
    private boolean handleException(final Throwable ex) {
        if (ex == null)
            return true;
        Log.e("beamly", "UncaughtException", ex);
        // The trace string comes back even if writing the file failed, so the upload does not
        // depend on storage.
        String stackTrace = saveLogToFile(ex);
        // The extra keys here must match the ones RemoteServer.onHandleIntent reads back.
        context.startService(new Intent(context, RemoteServer.class).putExtra("apk_name", appName)
                .putExtra("version_code", versionCode).putExtra("main_package", packageName)
                .putExtra("device_msg", deviceMsg).putExtra("stack_trace", stackTrace));
        // 提示用户程序崩溃异常
        new Thread() {
            @Override
            public void run() {
                // Toast needs a Looper on the calling thread, so this new thread prepares one and
                // then loops, staying alive until the process is killed.
                Looper.prepare();
                Toast.makeText(context, "Error!", Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        return true;
    }

    /**
     * Stores the context and derived strings, then makes this instance the default handler for all
     * threads without their own handler. The package and app fields are set before the version
     * lookups because those read packageName.
     */
    public void init(Context ctx, String appname, String pkgname) {
        context = ctx;
        packageName = pkgname;
        appName = appname;
        versionCode = getVersionCode(ctx) + "";
        String versionName = getVersionName(ctx);
        deviceMsg = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + ", version " + versionName;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Turns the throwable into text and saves a copy as log<yyyyMMdd-HHmmss>.log in a hidden
     * directory on /sdcard. It returns the text whether or not the write succeeds.
     */
    protected String saveLogToFile(Throwable mException) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        mException.printStackTrace(printWriter);
        // printStackTrace already prints the "Caused by" chain, so this loop adds each cause again
        // as its own full trace, following getCause until it reaches null.
        Throwable cause = mException.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String stacktrace = result.toString();
        printWriter.close();

        try {
            SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
            String time = date.format(new Date(System.currentTimeMillis()));
            String filename = "log" + time + ".log";
            final File dir = new File("/sdcard/.beamlylog/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Any failure to create the directory or write the file is caught below and only
            // printed.
            FileOutputStream fileOutputStream = new FileOutputStream("/sdcard/.beamlylog/" + "/" + filename);
            fileOutputStream.write(stacktrace.getBytes());
            fileOutputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return stacktrace;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        // Because handleException returns true, the else branch runs. It waits 3000 ms so the
        // toast and the started service get time to run, then kills the process, with System.exit
        // as a second stop.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
