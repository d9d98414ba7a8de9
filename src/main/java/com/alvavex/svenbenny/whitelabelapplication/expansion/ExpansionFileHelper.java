/*
 * Static helpers that locate the single issue: the expected path and size of the main expansion
 * file, a delivery check comparing the two, and a search of the assets for the bundled issue zip.
 * A nested callback receives the three outcomes of the licence check. The first two store the
 * licensed flag as true or false. Each outcome is passed to the listener as code 0, 1 or 2.
 */
package com.alvavex.svenbenny.whitelabelapplication.expansion;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.google.android.vending.a.b_2;
import com.google.android.vending.a.i;
import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.whitelabelapplication.LicenseChecker;
import com.alvavex.svenbenny.whitelabelapplication.LicenseListener;

import java.io.File;
import java.io.IOException;

/**
 * Where the single issue comes from: the main expansion file of the Google app, or the issue zip
 * bundled in the assets of the Amazon app.
 */
public final class ExpansionFileHelper {
    /** The start content, also a zip in the assets. */
    private static final String START_ASSET = "start.zip";

    private ExpansionFileHelper() {
    }

    /**
     * The main expansion file, where the downloader saves it:
     * "Android/obb/&lt;package&gt;/main.&lt;versionCode&gt;.&lt;package&gt;.obb" on the external storage.
     */
    public static String getExpansionFilePath(Context context) {
        String pkg = context.getPackageName();
        // If the package lookup throws, version 0 goes into the file name.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always there.
        }
        // For example, package pkg at version 12 gives "<external
        // storage>/Android/obb/pkg/main.12.pkg.obb".
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main." + versionCode + "." + pkg + ".obb").getPath();
    }

    /** The size in bytes of the expansion file uploaded with this version. */
    public static long getExpansionFileSize(Context context) {
        // Read from an integer resource, so the value stays within int range even though the
        // method returns long.
        return context.getResources().getInteger(R.integer.single_issue_expansion_file_size);
    }

    /** True when the expansion file is there with its full size. */
    public static boolean isExpansionFileDelivered(Context context) {
        File file = new File(getExpansionFilePath(context));
        // The length must match exactly, so a partly downloaded file or a file of another size
        // counts as not delivered.
        return file.exists() && file.length() == getExpansionFileSize(context);
    }

    /** The first zip in the assets other than the start content, or null. */
    public static String getSingleIssueMibName(Context context) {
        try {
            // When several zips are bundled, the first one in the listing is returned.
            for (String name : context.getAssets().list("")) {
                if (name.endsWith(".zip") && !name.equals(START_ASSET)) {
                    return name;
                }
            }
        } catch (IOException e) {
            // No assets to read: no bundled issue.
        }
        return null;
    }

    /**
     * Takes the licence check's answer: stores whether the app is licensed in the prefs
     * "Single_issue_file" (LicenseChecker reads it) and hands the result on to the listener.
     */
    public static class LicenseCallback implements i {
        private final SharedPreferences.Editor editor;
        private final LicenseListener listener;

        /** The policy is the one the check runs with; the checker applies it, so it is not kept. */
        public LicenseCallback(b_2 policy, SharedPreferences.Editor editor, LicenseListener listener) {
            this.editor = editor;
            this.listener = listener;
        }

        @Override
        public void a(int reason) {
            // commit writes the flag synchronously before the listener runs, so a read that
            // follows sees the new value.
            editor.putBoolean(LicenseChecker.KEY_LICENSED, true).commit();
            listener.onLicenseResult(0);
        }

        @Override
        public void b(int reason) {
            editor.putBoolean(LicenseChecker.KEY_LICENSED, false).commit();
            listener.onLicenseResult(1);
        }

        @Override
        public void c(int errorCode) {
            // On error the stored flag is left as it was, so the earlier result still applies.
            listener.onLicenseResult(2);
        }
    }
}
