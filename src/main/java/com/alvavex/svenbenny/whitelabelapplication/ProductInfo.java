/*
 * Holds one library product, filled either from an issue folder's export.xml or from a Service
 * Plus issue or subscription. The folder constructor parses attributes of the XML root element. It
 * then marks the product owned when no Service Plus library is loaded or when the library's
 * available issues lack the id. The Service Plus setters all go through set, which builds the
 * folder path from the library path and the id and clears owned. Whether the issue is downloaded
 * is checked on disk at each call, while unavailable and the store product are set by other code.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.mibkit.utils.LogUtil;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription;
import com.alvavex.svenbenny.store.ProductDetails;

import org.w3c.dom.Element;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One product of the library: an issue (type 0) or a subscription (type 1), from Service Plus or
 * from an issue folder on the device.
 */
public class ProductInfo {
    private long id;
    /**
     * 0 for an issue and 1 for a subscription when setIssue or setSubscription fills it; the
     * folder constructor takes whatever export.xml holds.
     */
    private int type;
    private String sku = "";
    private String title = "";
    /**
     * Null only for an object made by the no-argument constructor, which is why isDownloaded
     * checks it.
     */
    private String path;
    private int mibId;
    /** A local issue with no Service Plus entry (imported): deleting it removes it from the lists. */
    private boolean owned;
    private boolean unavailable;
    private ProductDetails storeProduct;

    public ProductInfo() {
    }

    /**
     * Reads the product from the export.xml of an issue folder.
     */
    public ProductInfo(File issueDir) {
        path = issueDir.getAbsolutePath();
        try {
            Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(issueDir, "export.xml")).getDocumentElement();
            // Any failure jumps to the catch, so fields after the failing one keep their old
            // values. For example, a non-numeric type leaves type 0 and title and sku as empty
            // strings, while id already holds its value.
            id = Long.parseLong(e.getAttribute("id"));
            type = Integer.parseInt(e.getAttribute("type"));
            title = e.getAttribute("title");
            sku = e.getAttribute("sku");
            mibId = Integer.parseInt(e.getAttribute("mib-id"));
        } catch (Exception ex) {
            LogUtil.logException(IssueManager.TAG, "Unable to read export.xml of " + path, ex);
        }
        // Runs even when parsing failed, in which case id is 0.
        Library library = ServicePlusManager.INSTANCE.getLibrary();
        owned = library == null || !library.getAvailableIssues().contains(id);
    }

    public ProductInfo(ServicePlusIssue issue) {
        setIssue(issue);
    }

    public ProductInfo(ServicePlusSubscription subscription) {
        setSubscription(subscription);
    }

    public final void setIssue(ServicePlusIssue issue) {
        set(issue.getId(), 0, issue.getTitle(), issue.getProductIdentifier(BillingManager.getStoreKey()));
        // Only issues carry a MIB id; setSubscription leaves mibId as it was.
        mibId = issue.getMibId();
    }

    public final void setSubscription(ServicePlusSubscription subscription) {
        set(subscription.getId(), 1, subscription.getTitle(),
                subscription.getProductIdentifier(BillingManager.getStoreKey()));
    }

    private void set(long id, int type, String title, String sku) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.sku = sku;
        // No separator is added between the two parts, so a library path ending in "/" and id 42
        // give ".../42".
        this.path = ServicePlusManager.INSTANCE.getLibraryPath() + id;
        // Service Plus products are never owned, and calling a setter on a product read from a
        // folder clears the flag.
        this.owned = false;
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public int getMibId() {
        return mibId;
    }

    public boolean isOwned() {
        return owned;
    }

    /** The issue folder holds an issue.xml. */
    public boolean isDownloaded() {
        // Not cached: each call checks the file again.
        return path != null && new File(path, "issue.xml").exists();
    }

    public boolean isUnavailable() {
        return unavailable;
    }

    /**
     * Changes only the id; path and sku keep the values derived from the old id.
     */
    public void setProductId(long id) {
        this.id = id;
    }

    public void setProductType(int type) {
        this.type = type;
    }

    public void setStoreProduct(ProductDetails storeProduct) {
        this.storeProduct = storeProduct;
    }

    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    @Override
    public String toString() {
        // For example, "ProductInfo{0:42 abc 'Title'}".
        return "ProductInfo{" + type + ":" + id + " " + sku + " '" + title + "'}";
    }
}
