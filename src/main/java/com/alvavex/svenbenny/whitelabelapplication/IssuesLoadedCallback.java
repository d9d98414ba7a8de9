/*
 * Takes the issue list from Service Plus, sorts it into the manager's product adapters and then
 * asks the billing layer for store details. Each issue gets two separate ProductInfo objects. One
 * goes to magazines or news, depending on entitlement. The other goes to the full issues list, and
 * to downloaded if already downloaded. The featured issue, if the library names one, becomes the
 * current product and observers are told. IssuesProductDetailsListener later reads every adapter
 * created here, so they must all exist before the query returns.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.serviceplus.ServiceCallback;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;

import java.util.ArrayList;
import java.util.List;

/**
 * The callback that is called when the issues have been loaded from Service Plus.
 */
final class IssuesLoadedCallback implements ServiceCallback
{
	final IssueManager issueManager;

	IssuesLoadedCallback(IssueManager issueManager)
	{
		this.issueManager = issueManager;
	}

	@Override
	public final void onIssuesLoaded(List<ServicePlusIssue> issues)
	{
		// Get the library info.
		final Library library = ServicePlusManager.INSTANCE.getLibrary();
		List<Long> entitlements = library.getEntitlements();

		// Each adapter is created only when absent, so a later load adds to the same adapter
		// instances.
		if (issueManager.magazinesAdapter == null)
		{
			issueManager.magazinesAdapter = new ProductAdapter(issueManager.context);
		}

		if (issueManager.newsAdapter == null)
		{
			issueManager.newsAdapter = new ProductAdapter(issueManager.context);
		}

		for (ServicePlusIssue issue : issues)
		{
			// An issue whose id is in the library's entitlements goes to magazines. With no
			// entitlement list, every issue goes to news.
			if (entitlements != null && entitlements.contains(issue.getId()))
			{
				issueManager.magazinesAdapter.addProduct(new ProductInfo(issue));
			}
			else
			{
				issueManager.newsAdapter.addProduct(new ProductInfo(issue));
			}
		}

		if (issueManager.issuesAdapter == null)
		{
			issueManager.issuesAdapter = new ProductAdapter(issueManager.context);
		}

		if (issueManager.downloadedAdapter == null)
		{
			issueManager.downloadedAdapter = new ProductAdapter(issueManager.context);
		}

		long featuredContentId = library.getFeaturedContentId();

		// Copy the issue list to ProductInfo items.
		List<ProductInfo> infos = new ArrayList<>(issues.size());

		for (ServicePlusIssue issue : issues)
		{
			ProductInfo info = new ProductInfo(issue);
			infos.add(info);
			issueManager.issuesAdapter.addProduct(info);

			if (info.isDownloaded())
			{
				issueManager.downloadedAdapter.addProduct(info);
			}

			// Set the featured product.
			if (library.hasFeaturedContent() && issue.getId() == featuredContentId)
			{
				issueManager.currentProduct.setIssue(issue);

				for (ProductObserver observer : issueManager.listeners)
				{
					observer.onProductChanged();
				}
			}
		}

		issueManager.refreshProducts();

		// Get the product details.
		final BillingManager bm = BillingManager.getInstance();
		// infos holds the same objects that were added to issuesAdapter, which is the list the
		// details listener walks.
		bm.queryProductDetails(infos, new IssuesProductDetailsListener(this, library, featuredContentId));

		issueManager.mainHandler.post(issueManager.refreshRunnable);
	}
}
