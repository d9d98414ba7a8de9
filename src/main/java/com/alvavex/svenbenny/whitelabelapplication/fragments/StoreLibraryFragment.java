/*
 * Shows the library grid using IssueManager's issues adapter and passes every edit of the search
 * field to IssueManager.filter. It listens for events only between onResume and onPause, so sticky
 * preview and download requests posted while it is hidden are handled when it returns. Each
 * handler removes its sticky event so that it runs only once. A preview can replace the grid's
 * adapter with one that holds a single product. A download queues the issue zip with the system
 * DownloadManager and records its state in shared preferences.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import de.greenrobot.event.EventBus;

import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductAdapter;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.events.DownloadMIBEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;

/**
 * The library: a grid of all issues and subscriptions with a search field. While shown it takes
 * the (sticky) preview and download requests.
 */
public class StoreLibraryFragment extends Fragment implements TextWatcher {

    private GridView grid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_library, container, false);
        grid = (GridView) view.findViewById(R.id.library_grid);
        grid.setAdapter(IssueManager.getInstance().getIssuesAdapter());
        ((EditText) view.findViewById(R.id.library_search)).addTextChangedListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // registerSticky also delivers sticky events posted earlier, which is how requests made
        // while the fragment was hidden reach it.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /** Shows only the previewed product, or the whole library when it is not asked for or not known. */
    public void onEventMainThread(IssuePreviewEvent event) {
        // Removed first so the same request is not delivered again on the next resume.
        EventBus.getDefault().removeStickyEvent(event);
        ProductAdapter issues = IssueManager.getInstance().getIssuesAdapter();
        // Looked up by id in the full adapter, so the entry shown is the library's own object. An
        // id not found in the library falls back to showing the whole grid.
        ProductInfo product = issues.getProduct(event.mProduct.getId());
        if (event.mOnlyThisProduct && product != null) {
            // A new adapter holding only the found product, used in place of the shared one until
            // the next preview event.
            ProductAdapter only = new ProductAdapter(getActivity());
            only.addProduct(product);
            grid.setAdapter(only);
        } else {
            grid.setAdapter(issues);
        }
    }

    /** Downloads the issue's zip with the DownloadManager; WhiteLabelActivity unpacks it when done. */
    public void onEventMainThread(DownloadMIBEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        String id = event.mMIBId;
        // The id must be numeric text, because Long.parseLong throws on anything else.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ServicePlusManager.INSTANCE.getMibUrl(Long.parseLong(id))));
        // Saved as "<id>.zip" in the app's external Downloads folder.
        request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, id + ".zip");
        long downloadId = ((DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);

        ProductInfo product = IssueManager.getInstance().getIssuesAdapter().getProduct(Long.parseLong(id));
        // Writes three keys for each issue: "<id>_downloadID" holds the DownloadManager id,
        // "<id>_MibId" holds the MIB id (or the issue id when the product is not in the library),
        // and "<id>" holds 2. For example, id "42" gives keys 42_downloadID, 42_MibId and 42.
        getActivity().getSharedPreferences("AlvaVexStoreItemViewStates", 0).edit()
                .putLong(id + "_downloadID", downloadId)
                .putInt(id + "_MibId", product != null ? product.getMibId() : Integer.parseInt(id))
                .putInt(id, 2)
                .apply();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Called on every change, so each keystroke filters again.
        IssueManager.getInstance().filter(s);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
