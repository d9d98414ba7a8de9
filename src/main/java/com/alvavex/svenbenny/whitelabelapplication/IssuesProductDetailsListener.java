/*
 * Applies store product details for issues once the billing query answers. It walks the full
 * issues adapter and skips subscriptions. Each matching ProductDetails is copied onto that entry
 * and onto the entry with the same id in the magazines and news adapters, which hold their own
 * ProductInfo objects. Ids the store did not return are marked unavailable in all three adapters.
 * The captured library and featured id decide whether the current product also gets the details.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.store.ProductDetails;
import com.alvavex.svenbenny.serviceplus.pojos.Library;

import java.util.Map;

final class IssuesProductDetailsListener implements ProductDetailsListener
{
	final IssuesLoadedCallback outer;
	final Library library;
	final long featuredContentId;

	IssuesProductDetailsListener(IssuesLoadedCallback outer, Library library, long featuredContentId)
	{
		this.outer = outer;
		this.library = library;
		this.featuredContentId = featuredContentId;
	}

	@Override
	public final void onProductsLoaded(int status, Map<Long, ProductDetails> products)
	{
		// A status other than 1, or a missing or empty map, returns at once, so no entry is
		// updated or marked unavailable.
		if (status != 1 || products == null || products.isEmpty())
		{
			return;
		}

		for (ProductInfo info : outer.issueManager.issuesAdapter.getProducts())
		{
			// Subscriptions (type 1) are not handled here.
			if (info.getType() != 1)
			{
				long itemId = info.getId();
				if (products.containsKey(itemId))
				{
					ProductDetails product = products.get(itemId);
					info.setStoreProduct(product);

					// Update the matching entries in the other adapters.
					ProductInfo adapterInfo = outer.issueManager.magazinesAdapter.getProduct(itemId);

					if (adapterInfo != null)
					{
						adapterInfo.setStoreProduct(product);
					}

					adapterInfo = outer.issueManager.newsAdapter.getProduct(itemId);

					if (adapterInfo != null)
					{
						adapterInfo.setStoreProduct(product);
					}

					// Update the featured product if this is it.
					if (library.hasFeaturedContent() && itemId == featuredContentId)
					{
						outer.issueManager.currentProduct.setStoreProduct(product);

						for (ProductObserver observer : outer.issueManager.listeners)
						{
							observer.onProductChanged();
						}
					}
				}
				else
				{
					info.setUnavailable(true);

					ProductInfo adapterInfo = outer.issueManager.magazinesAdapter.getProduct(itemId);

					if (adapterInfo != null)
					{
						adapterInfo.setUnavailable(true);
					}

					adapterInfo = outer.issueManager.newsAdapter.getProduct(itemId);

					if (adapterInfo != null)
					{
						adapterInfo.setUnavailable(true);
					}
				}
			}
		}
	}
}
