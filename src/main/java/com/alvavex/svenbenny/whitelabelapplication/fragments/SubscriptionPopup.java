/*
 * A dialog listing every product of type 1 from the issues adapter by title, rebuilt each time its
 * view is created. The subscriptions list and the titles adapter are filled in the same loop, so a
 * clicked position indexes the matching product. That product is posted in a PurchaseProductEvent,
 * and then the dialog closes.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the subscriptions to buy; choosing one asks for its purchase and closes the popup.
 */
public class SubscriptionPopup extends DialogFragment implements AdapterView.OnItemClickListener {

    private final List<ProductInfo> subscriptions = new ArrayList<ProductInfo>();

    /** A new popup. */
    public static SubscriptionPopup getInstance() {
        return new SubscriptionPopup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.applib_subscriptions);
        ListView list = (ListView) inflater.inflate(R.layout.applib_list, container, false);
        ArrayAdapter<String> titles = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        // Cleared so that a recreated view does not add duplicates to the list left from before.
        subscriptions.clear();
        for (ProductInfo product : IssueManager.getInstance().getIssuesAdapter().getProducts()) {
            // Only subscriptions pass. If there are none, the list is empty and no click can
            // arrive.
            if (product.getType() == 1) {
                subscriptions.add(product);
                titles.add(product.getTitle());
            }
        }
        list.setAdapter(titles);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EventBus.getDefault().post(new PurchaseProductEvent(subscriptions.get(position)));
        dismiss();
    }
}
