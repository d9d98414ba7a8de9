/*
 * Unpacks issue zips on background threads and reports through the default EventBus. Each
 * decompress call starts its own thread, which runs unzip, optionally deletes the zip after
 * success, and always posts a done event with the result. unzip posts a started event with the
 * entry count and a progress event after each entry. A shared counter tracks the unpacks under
 * way, so isRunning is true while any thread of this instance is still working.
 */
package com.alvavex.svenbenny.mibkit.utils;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks an issue zip (MIB) on a worker thread and posts DecompressEvents: one started event
 * with the entry count, one progress event per entry and one done event with the result.
 */
public class Decompressor {
    /**
     * Names both the worker threads and the log entries.
     */
    private static final String TAG = Decompressor.class.getSimpleName();

    /**
     * Atomic because decompress increments it on the caller's thread while workers decrement it on
     * their own.
     */
    private final AtomicInteger running = new AtomicInteger();

    /**
     * Same as decompress(zipPath, destPath, true): the zip is deleted after a successful unpack.
     */
    public void decompress(String zipPath, String destPath) {
        decompress(zipPath, destPath, true);
    }

    /**
     * A null destPath means the library path plus the zip's name without ".zip".
     */
    public void decompress(final String zipPath, String destPath, final boolean deleteZip) {
        // A null destPath is derived from the zip's name: "issue.zip" becomes the library path
        // followed by "issue".
        if (destPath == null) {
            String name = new File(zipPath).getName();
            // Only a lowercase ".zip" suffix is stripped; "ISSUE.ZIP" is kept whole.
            if (name.endsWith(".zip")) {
                name = name.substring(0, name.length() - 4);
            }
            // The name is appended directly, so the library path must end with a separator.
            destPath = ServicePlusManager.INSTANCE.getLibraryPath() + name;
        }
        final String dest = destPath;
        // Counted before the thread starts, so isRunning is already true when decompress returns.
        running.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // unzip reports I/O failure as false instead of throwing.
                boolean result = unzip(zipPath, dest);
                if (result && deleteZip) {
                    // The zip is deleted only after a successful unpack, so a failed unpack leaves
                    // it in place for another attempt.
                    new File(zipPath).delete();
                }
                // The done event is posted on failure too, with result false, so listeners always
                // hear the end.
                DecompressEvent done = event(zipPath, dest);
                done.isDone = true;
                done.result = result;
                EventBus.getDefault().post(done);
                // Decremented after posting, so a listener reacting to the done event still sees
                // isRunning true for this unpack.
                running.decrementAndGet();
            }
        }, TAG).start();
    }

    /**
     * True while any unpack of this decompressor is under way.
     */
    public boolean isRunning() {
        return running.get() > 0;
    }

    /**
     * The event type posted; subclasses may post their own kind.
     */
    protected DecompressEvent newEvent() {
        // Every event, started, progress or done, is created here, so a subclass's type is used
        // for all three.
        return new DecompressEvent();
    }

    /**
     * Fills the paths every event carries, so listeners can tell concurrent unpacks apart.
     */
    private DecompressEvent event(String zipPath, String dest) {
        DecompressEvent e = newEvent();
        e.mMIBPath = zipPath;
        e.mDecompressPath = dest;
        return e;
    }

    private boolean unzip(String zipPath, String dest) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipPath);
            // Posted only after the zip opens; if opening fails, listeners get just the done
            // event.
            DecompressEvent started = event(zipPath, dest);
            started.isStarted = true;
            // Directory entries count too, and each one posts a progress event, so the last
            // progress equals mNumOfEntries.
            started.mNumOfEntries = zip.size();
            EventBus.getDefault().post(started);

            File root = new File(dest);
            int done = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved under dest, keeping the zip's folder layout.
                File out = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are made for each file because a zip need not list its
                    // directories as entries.
                    out.getParentFile().mkdirs();
                    // copy closes both the entry stream and the file stream.
                    copy(zip.getInputStream(entry), new FileOutputStream(out));
                }
                DecompressEvent progress = event(zipPath, dest);
                // The count starts at 1 for the first finished entry.
                progress.mProgress = ++done;
                EventBus.getDefault().post(progress);
            }
            return true;
        } catch (IOException e) {
            LogUtil.logException(TAG, "Unable to unpack " + zipPath, e);
            return false;
        } finally {
            if (zip != null) {
                try {
                    // Close errors are ignored so they don't change the result already returned.
                    zip.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Copies the stream into out and closes both. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks, so memory use does not grow with file size.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed even when a read or write fails.
            in.close();
            out.close();
        }
    }
}
