/*
 * Applies store details to subscription entries once the subscription billing query answers. Only
 * type 1 entries of the full issues adapter are updated. Ids missing from the map are left
 * unchanged, and the magazines and news adapters are not touched.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.store.ProductDetails;
import com.alvavex.svenbenny.serviceplus.pojos.Library;

import java.util.Map;

final class SubscriptionProductDetailsListener implements ProductDetailsListener
{
	final SubscriptionsLoadedCallback outer;
	final Library library;
	final long featuredContentId;

	SubscriptionProductDetailsListener(SubscriptionsLoadedCallback outer, Library library, long featuredContentId)
	{
		this.outer = outer;
		this.library = library;
		this.featuredContentId = featuredContentId;
	}

	@Override
	public final void onProductsLoaded(int status, Map<Long, ProductDetails> products)
	{
		// A status other than 1, or a missing or empty map, leaves every entry unchanged.
		if (status != 1 || products == null || products.isEmpty())
		{
			return;
		}

		for (ProductInfo info : outer.issueManager.issuesAdapter.getProducts())
		{
			// Only subscriptions (type 1).
			if (info.getType() == 1)
			{
				ProductDetails product = products.get(info.getId());
				if (product != null)
				{
					info.setStoreProduct(product);

					// library can be null here, since the loading callback passes on whatever
					// Service Plus returned.
					if (library != null && library.hasFeaturedContent() && info.getId() == featuredContentId)
					{
						outer.issueManager.currentProduct.setStoreProduct(product);

						for (ProductObserver observer : outer.issueManager.listeners)
						{
							observer.onProductChanged();
						}
					}
				}
			}
		}
	}
}
