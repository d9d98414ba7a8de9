/*
 * Checks each subscription listed by Service Plus against the billing layer's purchase record. It
 * asks Service Plus to remove any the store does not report as purchased. If at least one removal
 * succeeds, the library is marked out of date and a single refresh is requested after the loop,
 * not one per item.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.store.ProductDetails;
import com.alvavex.svenbenny.mibkit.utils.LogUtil;
import com.alvavex.svenbenny.serviceplus.ServicePlusListener;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription;

import java.util.List;

final class OwnedSubscriptionsCallback implements ServicePlusListener
{
	final IssueManager issueManager;

	OwnedSubscriptionsCallback(IssueManager issueManager)
	{
		this.issueManager = issueManager;
	}

	@Override
	public final void onSubscriptionsLoaded(List<ServicePlusSubscription> subscriptions)
	{
		if (subscriptions == null || subscriptions.isEmpty())
		{
			return;
		}

		boolean shouldInvalidate = false;

		for (ServicePlusSubscription subscription : subscriptions)
		{
			String key = subscription.getProductIdentifier(BillingManager.getInstance().getStoreKey());
			// The product uses the store-specific identifier with type 1, the value other files
			// here use for subscriptions.
			ProductDetails product = new ProductDetails(key, 1);

			try
			{
				if (!BillingManager.getInstance().isProductPurchased(product))
				{
					if (ServicePlusManager.INSTANCE.removeSubscription(product.getProductId()))
					{
						shouldInvalidate = true;
					}
					else
					{
						LogUtil.logError(IssueManager.TAG, "Unable to remove invalid google subscription.");
					}
				}
			}
			catch (UnsupportedOperationException uoe)
			{
				LogUtil.logException(IssueManager.TAG, "Unable to check if product is owned", uoe);
			}
		}

		if (shouldInvalidate)
		{
			Library library = ServicePlusManager.INSTANCE.getLibrary();
			if (library != null)
			{
				library.setUpToDate(false);
			}
			ServicePlusManager.INSTANCE.refreshLibrary();
		}
	}

	@Override
	public final void onError()
	{
		LogUtil.logWarning(IssueManager.TAG, "Unable to verify owned subscriptions.");
	}
}
