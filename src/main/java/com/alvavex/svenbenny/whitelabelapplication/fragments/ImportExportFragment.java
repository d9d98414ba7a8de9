/*
 * A single button opens the system picker for zip files. On a successful result, the picked uri
 * becomes a local file path, which a Decompressor unpacks while posting import events. The picker
 * and the unpacking are linked only by the request code. Read or copy failures are logged and not
 * shown to the user.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.utils.Decompressor;
import com.alvavex.svenbenny.mibkit.utils.LogUtil;
import com.alvavex.svenbenny.whitelabelapplication.events.ImportWizardDecompressEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Imports an issue zip picked from storage: it is unpacked into the library, and the
 * ImportWizardDecompressEvent it posts adds the issue there.
 */
public class ImportExportFragment extends Fragment implements View.OnClickListener {

    static final String TAG = ImportExportFragment.class.getSimpleName();
    /**
     * Request code checked in onActivityResult; results carrying any other code are ignored.
     */
    private static final int PICK_ISSUE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.import_export, container, false);
        view.findViewById(R.id.import_issue).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("application/zip");
        // CATEGORY_OPENABLE limits the picker to items that can be opened as a stream, which
        // toFile needs for non-file uris.
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(pick, PICK_ISSUE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_ISSUE && resultCode == Activity.RESULT_OK && data != null) {
            try {
                // Overriding newEvent makes every event posted during this unpacking an
                // ImportWizardDecompressEvent, so listeners can tell an import from other
                // unpacking.
                Decompressor importer = new Decompressor() {
                    @Override
                    protected DecompressEvent newEvent() {
                        return new ImportWizardDecompressEvent();
                    }
                };
                importer.decompress(toFile(data.getData()), null, false);
            } catch (IOException e) {
                LogUtil.e(TAG, "Unable to read the picked issue", e);
            }
        }
    }

    /** The path of a file uri; other uris are first copied to a file of the same name in the cache. */
    private String toFile(Uri uri) throws IOException {
        // A file uri already names a path on disk, so no copy is made.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = uri.getLastPathSegment();
        // ".zip" is appended when missing, so a last segment "1234" gives cache/1234.zip. A later
        // pick with the same name overwrites the earlier copy.
        File file = new File(getActivity().getCacheDir(), name.endsWith(".zip") ? name : name + ".zip");
        Decompressor.copy(getActivity().getContentResolver().openInputStream(uri), new FileOutputStream(file));
        return file.getPath();
    }
}
