/*
 * Builds the sliding menu from the SlidingMenuEvent values in declaration order. Each label is
 * taken from a string array by the value's ordinal, and Import/Export is skipped unless the
 * activity enables it. The entries list and the labels adapter are filled together, so a clicked
 * position indexes the matching event, which is then posted on the EventBus.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.applib.events.SlidingMenuEvent;
import com.alvavex.svenbenny.applib.events.SlidingMenuEvent.EVENT;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The sliding menu's entries; choosing one posts its SlidingMenuEvent.
 */
public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Kept parallel to labels, with the same order and length.
     */
    private final List<EVENT> entries = new ArrayList<EVENT>();
    private ArrayAdapter<String> labels;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.applib_list, container, false);
        labels = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(labels);
        list.setOnItemClickListener(this);
        refreshMenu();
        return list;
    }

    /** Rebuilds the entries; Library shows the number of new issues. Import/Export only when enabled. */
    public void refreshMenu() {
        // Before onCreateView there is no adapter to fill, so a call at that point does nothing.
        if (labels == null) {
            return;
        }
        String[] names = getResources().getStringArray(R.array.applib_menu);
        int unread = IssueManager.getInstance().getUnreadCount();
        entries.clear();
        labels.clear();
        for (EVENT entry : EVENT.values()) {
            if (entry != EVENT.IMPORT_EXPORT || WhiteLabelActivity.importExportEnabled) {
                entries.add(entry);
                // The array needs an item for every value, including hidden ones, because the
                // index is the ordinal. When Import/Export is hidden, later positions shift by one
                // in entries but not in names.
                String name = names[entry.ordinal()];
                // With 3 unread issues the Library entry uses the count format with its name and
                // 3; with 0 it shows the plain name.
                labels.add(entry == EVENT.STORELIBRARY && unread > 0 ? getString(R.string.applib_library_count, name, unread) : name);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EventBus.getDefault().post(new SlidingMenuEvent(entries.get(position)));
    }
}
