/*
 * Keeps a master list of products keyed by id and type, plus a filtered list, built separately,
 * that the grid reads. Every change to the products or to the filter text rebuilds that list
 * through show(); a change to any key in the view-state preferences only redraws. getView picks
 * each cell's label and click action from the download flag, the stored view state, the cached
 * library's entitlements, the sku and availability. It then sends the action as an EventBus event
 * or opens the issue.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.applib.StoreActivity;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.whitelabelapplication.events.DeleteIssueEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.DownloadMIBEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The products of a library grid, one cell each: the title and the one action the product's state
 * allows, drawn anew when a view state changes. The filter keeps the products whose title holds
 * the text.
 */
public class ProductAdapter extends BaseAdapter implements Filterable, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Used for the view-state preferences and to reach the application when a cell opens an issue.
     */
    private final Context context;
    /**
     * Kept in insertion order; a product's identity is its id together with its type.
     */
    private final List<ProductInfo> products = new ArrayList<>();
    /**
     * Replaced wholesale by show() and never changed in place, so getCount and getItem read it
     * without the lock.
     */
    private List<ProductInfo> shown = new ArrayList<>();
    /**
     * Lower-cased filter text; "" matches every title, because every string contains "".
     */
    private String query = "";
    /** The grids that show this adapter (they asked it for cells). */
    private final Set<GridView> grids = Collections.newSetFromMap(new WeakHashMap<GridView, Boolean>());

    public ProductAdapter(Context context) {
        this.context = context;
        // Registered for the adapter's whole life; any stored view state change redraws every
        // cell.
        context.getSharedPreferences("AlvaVexStoreItemViewStates", 0).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The key is not checked; all cells are redrawn, and the filtered list stays as it is.
        notifyDataSetChanged();
    }

    /** Adds the product, or replaces the one with the same id and type. */
    public synchronized void addProduct(ProductInfo product) {
        if (product == null) {
            return;
        }
        // A product with the same id but another type is kept as a separate entry.
        int i = indexOf(product.getId(), product.getType());
        if (i < 0) {
            products.add(product);
        } else {
            products.set(i, product);
        }
        // Rebuilds the list the grid reads; no change notice is sent from here.
        show();
    }

    public void addProducts(Collection<ProductInfo> list) {
        // Each add takes the lock on its own and rebuilds the list, so n products mean n rebuilds,
        // and other calls can run between them.
        for (ProductInfo p : list) {
            addProduct(p);
        }
    }

    public synchronized void removeProduct(ProductInfo product) {
        int i = indexOf(product.getId(), product.getType());
        if (i >= 0) {
            products.remove(i);
            show();
        }
    }

    public synchronized void removeProduct(long id) {
        // Locks are reentrant, so the nested synchronized calls do not block; this removes the
        // first product with that id, whatever its type.
        ProductInfo p = getProduct(id);
        if (p != null) {
            removeProduct(p);
        }
    }

    public synchronized ProductInfo getProduct(long id) {
        // Matches on id only, so with two types under one id the earlier added one wins.
        for (ProductInfo p : products) {
            if (p.getId() == id) {
                return p;
            }
        }
        return null;
    }

    /** Reads the product from an issue folder with an export.xml and adds it; null without one. */
    public ProductInfo loadProduct(String issueDirPath) {
        File dir = new File(issueDirPath);
        // A folder without export.xml is skipped and nothing is added.
        if (!new File(dir, "export.xml").isFile()) {
            return null;
        }
        // Built from the folder; it replaces any product with the same id and type.
        ProductInfo p = new ProductInfo(dir);
        addProduct(p);
        return p;
    }

    /** All products, filtered or not (a copy). */
    public synchronized Collection<ProductInfo> getProducts() {
        // Copied under the lock, so callers can iterate while other threads add or remove.
        return new ArrayList<>(products);
    }

    /** Sets the number of columns of the grids that show this adapter. */
    public void setGridColumns(int columns) {
        // Reaches only grids that have already asked for a cell.
        for (GridView grid : grids) {
            grid.setNumColumns(columns);
        }
    }

    /**
     * Linear search with no locking of its own; every caller holds the adapter lock.
     */
    private int indexOf(long id, int type) {
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getId() == id && products.get(i).getType() == type) {
                return i;
            }
        }
        return -1;
    }

    /** Rebuilds the shown list from the products and the filter text. */
    private synchronized void show() {
        List<ProductInfo> list = new ArrayList<>();
        for (ProductInfo p : products) {
            // Both sides are lower-cased with Locale.ROOT, so the query "ring" matches the title
            // "Spring Issue".
            if (p.getTitle().toLowerCase(Locale.ROOT).contains(query)) {
                list.add(p);
            }
        }
        // A new list is swapped in, so a reader still holding the old one is not affected.
        shown = list;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public ProductInfo getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused, so every property set below must be set on each call.
        View cell = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.product_cell, parent, false);
        // Lets setGridColumns reach this grid later.
        if (parent instanceof GridView) {
            grids.add((GridView) parent);
        }
        final ProductInfo p = getItem(position);
        ((TextView) cell.findViewById(R.id.product_title)).setText(p.getTitle());
        Button action = (Button) cell.findViewById(R.id.product_action);
        // Reset because a recycled cell may still carry the previous product's disabled state or
        // long-press listener.
        action.setEnabled(true);
        cell.setOnLongClickListener(null);
        // View states are stored per product id as a string key; a missing key gives 0, and 2
        // shows the downloading label.
        int state = context.getSharedPreferences("AlvaVexStoreItemViewStates", 0)
                .getInt(String.valueOf(p.getId()), 0);
        final boolean read = p.isDownloaded();
        final Object event;
        // Checks run in this order: downloaded, then downloading, then download, unavailable and
        // buy. For example, a product that is not downloaded, has state 0, has sku "x", is not
        // entitled and is available gets Buy.
        if (read) {
            action.setText(R.string.product_read);
            event = null;
            cell.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press is set only on downloaded products and asks for the issue to be
                    // deleted.
                    EventBus.getDefault().post(new DeleteIssueEvent(p));
                    return true;
                }
            });
        } else if (state == 2) {
            action.setText(R.string.product_downloading);
            action.setEnabled(false);
            event = null;
        } else if (isEntitled(p) || p.getSku() == null || p.getSku().isEmpty()) {
            DownloadMIBEvent download = new DownloadMIBEvent();
            // The event carries the product id as a string.
            download.mMIBId = String.valueOf(p.getId());
            action.setText(R.string.product_download);
            event = download;
        } else if (p.isUnavailable()) {
            action.setText(R.string.product_unavailable);
            action.setEnabled(false);
            event = null;
        } else {
            action.setText(R.string.product_buy);
            event = new PurchaseProductEvent(p);
        }
        // No listener is set when there is nothing to send; the read case has no event but still
        // needs one to open the issue.
        action.setOnClickListener(event == null && !read ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (read) {
                    // The current activity must be a StoreActivity, or this cast throws
                    // ClassCastException.
                    WhiteLabelApplication app = (WhiteLabelApplication) context.getApplicationContext();
                    ((StoreActivity) app.getCurrentActivity()).openIssue(p.getPath());
                } else if (event instanceof DownloadMIBEvent) {
                    // Sticky: the library takes it when it is shown.
                    EventBus.getDefault().postSticky(event);
                } else {
                    // The purchase event is posted plainly, so only subscribers registered right
                    // now receive it.
                    EventBus.getDefault().post(event);
                }
            }
        });
        return cell;
    }

    private static boolean isEntitled(ProductInfo p) {
        // Null before ServicePlusManager has a cached or fetched library, and then nothing counts
        // as entitled.
        Library lib = ServicePlusManager.INSTANCE.getLibrary();
        // contains boxes the long id to Long, which equals the Long values in the list.
        return lib != null && lib.getEntitlements() != null && lib.getEntitlements().contains(p.getId());
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call, but all of them write the same adapter query.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Runs on the filter's background thread and only lower-cases the text; null
                // becomes "", which shows everything.
                results.values = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, so the query and the list are swapped before the grid is
                // told to redraw.
                query = (String) results.values;
                show();
                notifyDataSetChanged();
            }
        };
    }
}
