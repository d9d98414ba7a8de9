/*
 * Builds a plain list of titles from the "Badge New" prefs, mapping each flagged key to its
 * product through the IssueManager's issues adapter.
 */
package com.alvavex.svenbenny.applib.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import java.util.Map;

/**
 * Lists the new issues (flagged true in prefs "Badge New") by title.
 */
public class AlertsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.applib_list, container, false);
        ArrayAdapter<String> titles = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        // Mode 0 is Context.MODE_PRIVATE; every entry of the file is read.
        Map<String, ?> badges = getActivity().getSharedPreferences("Badge New", 0).getAll();
        // Titles are listed in the map's order, which is not sorted.
        for (Map.Entry<String, ?> badge : badges.entrySet()) {
            // Only Boolean true counts; false or non-boolean values are skipped, and the keys of
            // true entries must be numeric issue ids, since they go through Long.parseLong.
            if (Boolean.TRUE.equals(badge.getValue())) {
                // An issue not loaded (yet) is listed by its id
                ProductInfo product = IssueManager.getInstance().getIssuesAdapter().getProduct(Long.parseLong(badge.getKey()));
                titles.add(product != null ? product.getTitle() : badge.getKey());
            }
        }
        list.setAdapter(titles);
        return list;
    }
}
