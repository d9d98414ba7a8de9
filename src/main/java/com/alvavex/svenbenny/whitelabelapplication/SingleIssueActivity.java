/*
 * Gets, unpacks and opens a single bundled issue. onCreate sets two variant flags from resources
 * and records the issue folder path in preferences. For the download variant, it either stops with
 * a dialog when the archive is missing and the device is offline, or starts a license check;
 * onLicenseValid then unpacks a delivered archive or offers a download, while showLicenseFailure
 * shows a dialog. The download service's callbacks drive a progress dialog and start unpacking
 * once the archive is delivered. Unpacking runs on the inherited decompressor, whose
 * DecompressEvents update a progress dialog, chain the issue's unpack after the start content's,
 * open the unpacked issue, or delete files and finish on failure.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.a.n;
import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.applib.fragment.ProgressDialogFragment;
import com.alvavex.svenbenny.applib.fragment.RetainedFragment;
import com.alvavex.svenbenny.applib.network.NetworkUtils;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.utils.LogUtil;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;
import com.alvavex.svenbenny.whitelabelapplication.expansion.DownloadProgressDialog;
import com.alvavex.svenbenny.whitelabelapplication.expansion.ExpansionFileHelper;
import com.alvavex.svenbenny.whitelabelapplication.expansion.SingleIssueDownloaderService;

import java.io.File;
import java.io.IOException;

public class SingleIssueActivity extends WhiteLabelActivity implements IDownloaderClient {
    static final String TAG = SingleIssueActivity.class.getSimpleName();

    /**
     * Download progress dialog, found again by its tag after recreation. It stays null unless
     * onCreate took the download-variant path without the offline dialog.
     */
    private DownloadProgressDialog singleIssueProgressDialog;
    /**
     * Unpack progress dialog, reused by its tag "decompress_progress" so a recreated activity
     * finds the one still showing.
     */
    private ProgressDialogFragment decompressProgressDialog;
    /**
     * Kept in a retained fragment under "downloader_client_stub" so it survives recreation. It is
     * null until a download was started or the fragment already held one.
     */
    private IStub downloaderClient;
    /**
     * Built in onServiceConnected from the messenger the service hands over.
     */
    private IDownloaderService downloaderService;

    /**
     * Starts unpacking the downloaded single issue if its folder is missing or empty.
     */
    private void decompressSingleIssueIfNeeded() {
        File issueDir = new File(ServicePlusManager.INSTANCE.getIssuePath());
        // Unpacks only when the folder is missing, not a directory or empty, and the decompressor
        // exists and is idle. While an unpack of an absent or empty folder is running, neither
        // branch acts, so no second run starts and nothing opens too early.
        if ((!issueDir.exists() || !issueDir.isDirectory() || issueDir.listFiles().length == 0)
                && decompressor != null && !decompressor.isRunning()) {
            decompressor.decompress(ExpansionFileHelper.getExpansionFilePath(this),
                    ServicePlusManager.INSTANCE.getIssuePath(), false);
        } else if (issueDir.isDirectory() && issueDir.listFiles().length > 0) {
            // Already unpacked: open it where the reader left off.
            new Handler().post(new OpenIssueWithFlagRunnable(this, ServicePlusManager.INSTANCE.getIssuePath()));
        }
    }

    /**
     * Called when the licence check allowed the app. It unpacks when the file is already
     * delivered, otherwise it asks to download.
     */
    void onLicenseValid() {
        // The delivery check decides between unpacking now and asking the user to download first.
        if (ExpansionFileHelper.isExpansionFileDelivered(this)) {
            decompressSingleIssueIfNeeded();
        } else {
            showDownloadDialog();
        }
    }

    /**
     * Tells the user that the licence check refused the app.
     */
    void showLicenseFailure() {
        // Positive and negative buttons share one LicenseDialogListener type and the neutral
        // button uses LicenseDialogCancelListener. Because the dialog is not cancelable, only a
        // button can close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.single_license_fail_title);
        builder.setMessage(R.string.single_license_fail_message);
        builder.setPositiveButton(R.string.single_license_fail_continue, new LicenseDialogListener(this));
        builder.setNegativeButton(R.string.single_issue_download_dialog_negative_button, new LicenseDialogListener(this));
        builder.setNeutralButton(R.string.single_license_fail_cancel, new LicenseDialogCancelListener(this));
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Opens the issue on a later pass of the main loop.
     */
    @Override
    public void openIssue(String path) {
        // Posting to a Handler made on the calling thread defers opening to a later pass of that
        // thread's loop, after the current event handling returns.
        new Handler().post(new OpenIssueRunnable(this, path));
    }

    /**
     * Asks the user whether the single issue should be downloaded now.
     */
    private void showDownloadDialog() {
        // Only the positive button starts the download; any other button finishes the activity.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startExpansionDownload();
                } else {
                    finish();
                }
            }
        };
        // The format gets the archive size as whole megabytes with the remainder dropped, so
        // 157286400 bytes shows as 150 and a file below 1048576 bytes shows as 0.
        String message = getString(R.string.single_issue_download_dialog_text);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.single_issue_download_dialog_title);
        // size in megabytes
        builder.setMessage(String.format(message, ExpansionFileHelper.getExpansionFileSize(this) / 1048576L));
        builder.setPositiveButton(getString(R.string.dialog_button_YES), listener);
        builder.setNegativeButton(getString(R.string.single_issue_download_dialog_negative_button), listener);
        // Not cancelable, so the back key cannot leave the activity waiting with neither a
        // download nor a finish.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate runs. Later, only inclusiveIssueShown picks the
        // license and download path, while inclusiveIssuePending acts when the start content's
        // unpack finishes.
        Resources resources = getResources();
        if (resources.getBoolean(R.bool.is_single_issue_app_google)) {
            inclusiveIssueShown = true;
        }
        if (resources.getBoolean(R.bool.is_single_issue_app_amazon)) {
            inclusiveIssuePending = true;
        }

        // The path is rewritten only when none is stored or it differs from ServicePlusManager's
        // issue path.
        SharedPreferences mPrefs = getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", MODE_PRIVATE);
        String str = mPrefs.getString("issue", null);
        if (str == null || !str.equals(ServicePlusManager.INSTANCE.getIssuePath())) {
            String issuePath;
            // Uses the external files download folder when storage is mounted, else the internal
            // files folder, with "my_single_issue/" appended. commit writes synchronously, so the
            // value is stored before super.onCreate runs.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                issuePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/my_single_issue" +
                        File.separator;
            } else {
                issuePath = getFilesDir() + "/my_single_issue" + File.separator;
            }
            // Pfad im Preference speichern
            mPrefs.edit().putString("issue", issuePath).commit();
        }
        super.onCreate(savedInstanceState);

        // Set the window background after "super.onCreate"
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.brand_color)));

        // Reuses a dialog that is already attached under its tag, so a recreated activity does not
        // stack a second one.
        decompressProgressDialog = (ProgressDialogFragment) mStartFragmentManager.findFragmentByTag("decompress_progress");
        if (decompressProgressDialog == null) {
            decompressProgressDialog = new ProgressDialogFragment();
        }

        if (inclusiveIssueShown) {
            // Stops only when both conditions hold: a delivered archive can be used offline, and
            // an online device can still download.
            if (!ExpansionFileHelper.isExpansionFileDelivered(this) && !NetworkUtils.isOnline(this)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK is the only button and the dialog cannot be cancelled, so the
                        // activity always finishes here.
                        finish();
                    }
                };
                // alert if the issue is not downloaded and there is no network connection
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.single_issue_no_internet_title);
                builder.setMessage(R.string.single_issue_no_internet_message);
                builder.setNeutralButton(R.string.dialog_button_OK, listener);
                builder.setCancelable(false);
                builder.show();
            } else {
                // Get the stub from the fragment on recreation.
                downloaderClient = (IStub) RetainedFragment.obtain(mStartFragmentManager, "downloader_client_stub").getObject();

                // The stub fetched above may be null on a first start; startExpansionDownload
                // creates and stores it then.
                singleIssueProgressDialog = (DownloadProgressDialog) mStartFragmentManager.findFragmentByTag("single_issue_download_progress");
                if (singleIssueProgressDialog == null) {
                    singleIssueProgressDialog = new DownloadProgressDialog();
                }

                // The device's ANDROID_ID goes, together with the downloader service's salt and
                // the package name, into the policy built below.
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                // Construct the policy with an obfuscator.
                com.google.android.vending.a.b_2 policy = new com.google.android.vending.a.b_2(this,
                        new com.google.android.vending.a.a_2(SingleIssueDownloaderService.SALT, getPackageName(), deviceId));

                // The editor for the "Single_issue_file" preferences is handed to the license
                // callback together with the policy.
                final SharedPreferences myPrefs = getSharedPreferences("Single_issue_file", MODE_PRIVATE);
                final SharedPreferences.Editor editor = myPrefs.edit();

                // Built from this activity, the policy and the public key string from resources.
                // It is given an ExpansionFileHelper.LicenseCallback that holds the policy, the
                // editor and a SingleIssueLicenseListener for this activity.
                new com.google.android.vending.a.j(this, policy,
                        getResources().getString(R.string.brand_google_public_key))
                        .a(new ExpansionFileHelper.LicenseCallback(policy, editor, new SingleIssueLicenseListener(this)));
            }
        }
    }

    @Override
    protected void onStart() {
        // Runs before super.onStart and closes dialogs left showing by an earlier instance whose
        // work has ended: the unpack dialog once the decompressor is idle, and the download dialog
        // once the archive is delivered.
        if (inclusiveIssueShown) {
            if (decompressProgressDialog != null) {
                Dialog someDialog = decompressProgressDialog.getDialog();
                if (someDialog != null && someDialog.isShowing() && !decompressor.isRunning()) {
                    decompressProgressDialog.dismiss();
                }
            }

            if (singleIssueProgressDialog != null) {
                Dialog someDialog = singleIssueProgressDialog.getDialog();
                if (someDialog != null && someDialog.isShowing() && ExpansionFileHelper.isExpansionFileDelivered(this)) {
                    singleIssueProgressDialog.dismiss();
                }
            }
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Skipped until a stub exists, either created by startExpansionDownload or recovered from
        // the retained fragment.
        if (downloaderClient != null) {
            // Resuming the client will restart the connection.
            downloaderClient.a(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (downloaderClient != null) {
            // Stopping the client will stop the connection.
            downloaderClient.b(this);
        }
        super.onStop();
    }

    @Override
    public void onEventMainThread(DecompressEvent evt) {
        // Events come in three kinds: a started event shows the dialog, a done event closes it and
        // decides what comes next, and any other event is a progress update.
        if (evt.isStarted) {
            Bundle bundle = new Bundle();
            // The entry count is narrowed to int to become the dialog's maximum.
            bundle.putInt("max", (int) evt.mNumOfEntries);
            decompressProgressDialog.setArguments(bundle);
            decompressProgressDialog.show(mStartFragmentManager, "decompress_progress");
        } else if (evt.isDone) {
            // Closed after every unpack, the start content's too, so the issue's can show it again.
            // A dialog that is not attached is dismissed defensively, and a
            // NullPointerException from that is ignored.
            if (decompressProgressDialog != null) {
                // An attached dialog is closed normally; otherwise a plain dismiss is tried, as
                // the existing note explains.
                if (decompressProgressDialog.isAdded()) {
                    decompressProgressDialog.close();
                } else {
                    try {
                        decompressProgressDialog.dismiss();
                    } catch (NullPointerException npe) {
                        // Don't care: Fragment ist null
                    }
                }
            }
            // Base content is unpacked, now unpack the single issue.
            if (evt.mDecompressPath.equals(getLocalStartPath())) {
                // This branch is reached only when the finished path equals the start content
                // path, so the issue's own unpack is chained from here. In the download variant,
                // nothing is chained if the archive is not yet delivered, and the download path
                // starts it later.
                if (inclusiveIssueShown) {
                    if (ExpansionFileHelper.isExpansionFileDelivered(this)) {
                        // Captured before posting, so the delayed run uses the path read now.
                        final String currentIssue = ExpansionFileHelper.getExpansionFilePath(this);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                decompressor.decompress(currentIssue, ServicePlusManager.INSTANCE.getIssuePath(), false);
                            }
                        }, 1000); // immer 1 Sekunde Zeit geben
                    }
                } else if (inclusiveIssuePending) {
                    // With no issue file name, the user sees a toast and the activity finishes
                    // without unpacking.
                    String singleIssueMib = ExpansionFileHelper.getSingleIssueMibName(this);
                    if (singleIssueMib != null) {
                        try {
                            copySingleIssueMib(singleIssueMib);
                        } catch (IOException e) {
                            LogUtil.error(TAG, "Unrecoverable error, failed to copy singleIssueMib");
                            e.printStackTrace();
                        }
                        // The unpack reads the copy from the files folder, as files folder,
                        // separator, then the name.
                        final String currentIssue = getFilesDir() + File.separator + singleIssueMib;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                decompressor.decompress(currentIssue, ServicePlusManager.INSTANCE.getIssuePath(), false);
                            }
                        }, 1000); // immer 1 Sekunde Zeit geben
                    } else {
                        Toast.makeText(this, R.string.single_issue_amazon_mib_missing, Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            } else {
                // Any other path is the issue itself: success opens it through openIssue, and
                // failure cleans up and finishes.
                if (evt.result) {
                    openIssue(evt.mDecompressPath);
                } else {
                    LogUtil.error(TAG, "Failed to decompress singleIssue - no recovery");
                    // Only the download variant deletes its archive here.
                    if (inclusiveIssueShown) {
                        // delete .zip file
                        File zipFile = new File(ExpansionFileHelper.getExpansionFilePath(this));
                        if (zipFile.exists()) {
                            zipFile.delete();
                        }
                    }
                    // delete unzipped directory
                    deleteRecursive(new File(ServicePlusManager.INSTANCE.getIssuePath()));
                    // The unpacked folder was removed above, so on the next start
                    // decompressSingleIssueIfNeeded finds it missing and unpacks again.
                    Toast.makeText(this, R.string.single_issue_decompress_failed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } else {
            // Progress is applied only while the dialog is attached.
            if (decompressProgressDialog != null && decompressProgressDialog.isAdded()) {
                decompressProgressDialog.setProgress(evt.mProgress);
            }
        }
    }

    private boolean deleteRecursive(File fileOrDirectory) {
        // Children are deleted first, because File.delete fails on a directory that is not empty.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        // Only the top-level delete result is returned; the children's results are ignored.
        return fileOrDirectory.delete();
    }

    @Override
    public final void onServiceConnected(Messenger m) {
        downloaderService = new com.google.android.vending.expansion.downloader.f(m);
        // Tells the service the client's messenger so that state and progress callbacks reach this
        // activity.
        downloaderService.onClientUpdated(downloaderClient.getMessenger());
    }

    @Override
    public final void onDownloadStateChanged(int newState) {
        // State 5 unpacks only if the delivery check passes. States 15 through 19 delete any
        // archive file and show a toast. Every other state is ignored. Both handled branches hand
        // orientation back to the system.
        switch (newState) {
            case 5:
                // Download complete, reenabling rotations
                if (ExpansionFileHelper.isExpansionFileDelivered(this)) {
                    if (singleIssueProgressDialog != null) {
                        try {
                            // Dismissing a dialog that is not attached may throw a
                            // NullPointerException, which is ignored so the unpack below still
                            // starts.
                            singleIssueProgressDialog.dismiss();
                        } catch (NullPointerException npe) {
                            // Don't care: Fragment ist null
                        }
                    }
                    // The unpack is started directly, without the folder check done in
                    // decompressSingleIssueIfNeeded.
                    decompressor.decompress(ExpansionFileHelper.getExpansionFilePath(this),
                            ServicePlusManager.INSTANCE.getIssuePath(), false);
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // remove the .zip file
                File file = new File(ExpansionFileHelper.getExpansionFilePath(this));
                if (file.exists()) {
                    file.delete();
                }
                Toast.makeText(this, R.string.single_issue_download_failed, Toast.LENGTH_SHORT).show();
                // Download failed, reenabling rotations
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onDownloadProgress(DownloadProgressInfo progress) {
        if (singleIssueProgressDialog != null) {
            // The value is cast to int, just as the maximum set in startExpansionDownload is.
            singleIssueProgressDialog.setProgress((int) progress.b);
        }
    }

    /**
     * Starts the expansion file download service if a download is required, connects the stub
     * and shows the download progress dialog.
     */
    public final void startExpansionDownload() {
        // The pending intent built here is passed to the start call below. It reopens this
        // activity class, clearing activities above it, and FLAG_UPDATE_CURRENT reuses request
        // code 0.
        Intent launchIntent = new Intent(this, getClass());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Stays 0 when the package lookup throws, so no stub is connected and no dialog is shown.
        int startResult = 0;

        try {
            startResult = n.a(this, pendingIntent, SingleIssueDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error(TAG, "Can't find our own package name.. Something has gone seriously wrong here.");
            e.printStackTrace();
        }

        if (startResult != 0) { // a download is required

            // Connect Stub with downloaderClient
            RetainedFragment stubFragment = RetainedFragment.obtain(mStartFragmentManager, "downloader_client_stub");
            downloaderClient = (IStub) stubFragment.getObject();
            // If no stub was found, we'll assume the fragment was just created and we'll use our new client for now.
            if (downloaderClient == null) {
                downloaderClient = new com.google.android.vending.expansion.downloader.d(this, SingleIssueDownloaderService.class);
                // Store it for later.
                stubFragment.setObject(downloaderClient);
            }
            // Link the stub to this activity.
            if (downloaderClient != null) downloaderClient.a(this);

            // Create a dialog that indicates our progress
            if (singleIssueProgressDialog != null) {
                // Shown only when not already attached, with the archive size narrowed to int as
                // its maximum.
                if (!singleIssueProgressDialog.isAdded()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("max", (int) ExpansionFileHelper.getExpansionFileSize(this));
                    singleIssueProgressDialog.setArguments(bundle);
                    singleIssueProgressDialog.show(mStartFragmentManager, "single_issue_download_progress");
                }
            }
        }
    }

    @Override
    protected final void setWindowBackgroundNone(String backgroundPictureFilePath, int startScreenOrientation) {
        // Clears the brand color background set in onCreate before the base class handles the
        // start picture.
        getWindow().setBackgroundDrawable(null);
        super.setWindowBackgroundNone(backgroundPictureFilePath, startScreenOrientation);
    }
}
