/*
 * Inflates a single TextView and fills it with the about text, built from the brand app name and
 * the installed version name.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ironlifemag.ironlife.R;

/**
 * Shows the app's name and version.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of the about layout must be a TextView for this cast to hold.
        TextView text = (TextView) inflater.inflate(R.layout.about, container, false);
        String version;
        try {
            // Version name of the running package; if the lookup throws, "?" takes its place.
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        text.setText(getString(R.string.applib_about, getString(R.string.brand_app_name), version));
        return text;
    }
}
