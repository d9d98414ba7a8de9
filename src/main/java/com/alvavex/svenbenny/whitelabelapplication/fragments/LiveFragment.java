/*
 * Shows the magazines in a grid backed by the magazines adapter of the IssueManager singleton;
 * this fragment only inflates the grid and attaches that adapter.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;

/**
 * The magazines (issues the user is entitled to).
 */
public class LiveFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of the product_grid layout must be a GridView for this cast.
        GridView grid = (GridView) inflater.inflate(R.layout.product_grid, container, false);
        grid.setAdapter(IssueManager.getInstance().getMagazinesAdapter());
        return grid;
    }
}
