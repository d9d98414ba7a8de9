/*
 * Merges the subscription list from Service Plus into the manager's issues and downloaded
 * adapters, then asks the billing layer for store details. Subscriptions the library reports as
 * active are removed from the issues adapter instead of being offered. The rest are wrapped as
 * ProductInfo, added and collected for the details query. A featured subscription becomes the
 * current product and observers are notified. onError is empty, so a failed fetch leaves the
 * adapters unchanged.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.serviceplus.ServicePlusListener;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription;

import java.util.ArrayList;
import java.util.List;

/**
 * The callback that gets called after the subscriptions have been fetched from Service Plus.
 */
final class SubscriptionsLoadedCallback implements ServicePlusListener
{
	final IssueManager issueManager;

	SubscriptionsLoadedCallback(IssueManager issueManager)
	{
		this.issueManager = issueManager;
	}

	@Override
	public final void onSubscriptionsLoaded(List<ServicePlusSubscription> subscriptions)
	{
		// IssuesLoadedCallback creates these adapters the same lazy way, so neither callback
		// depends on the other having finished first.
		if (issueManager.issuesAdapter == null)
		{
			issueManager.issuesAdapter = new ProductAdapter(issueManager.context);
		}

		if (issueManager.downloadedAdapter == null)
		{
			issueManager.downloadedAdapter = new ProductAdapter(issueManager.context);
		}

		// Copy the subscription list to ProductInfo items.
		List<ProductInfo> infos = new ArrayList<>(subscriptions.size());

		Library library = ServicePlusManager.INSTANCE.getLibrary();

		List<Long> activeSubscriptions = library != null ? library.getActiveSubscriptionProducts() : null;

		// With no library, the featured id falls back to 0 and hasFeaturedContent is never
		// checked, so no subscription is featured.
		long featuredContentId = library != null ? library.getFeaturedContentId() : 0;

		for (ServicePlusSubscription subscription : subscriptions)
		{
			if (activeSubscriptions != null && activeSubscriptions.contains(subscription.getId()))
			{
				// The subscription is already active.
				issueManager.issuesAdapter.removeProduct(subscription.getId());
			}
			else
			{
				ProductInfo info = new ProductInfo(subscription);
				infos.add(info);
				issueManager.issuesAdapter.addProduct(info);

				if (info.isDownloaded())
				{
					issueManager.downloadedAdapter.addProduct(info);
				}

				if (library != null && library.hasFeaturedContent() && subscription.getId() == featuredContentId)
				{
					issueManager.currentProduct.setSubscription(subscription);
					for (ProductObserver observer : issueManager.listeners)
					{
						observer.onProductChanged();
					}
				}
			}
		}

		final BillingManager bm = BillingManager.getInstance();
		bm.queryProductDetails(infos, new SubscriptionProductDetailsListener(this, library, featuredContentId));
		issueManager.mainHandler.post(issueManager.refreshRunnable);
	}

	@Override
	public final void onError()
	{
	}
}
