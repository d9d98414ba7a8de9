/*
 * Posts every purchase result to the default EventBus as a ProductPurchasedEvent, whatever its
 * status. Only status 5 also makes the billing manager check whether the library is up to date.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.util.Log;

import de.greenrobot.event.EventBus;

import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;

final class PurchaseEventListener implements PurchaseListener
{
	final IssueManager issueManager;

	PurchaseEventListener(IssueManager issueManager)
	{
		this.issueManager = issueManager;
	}

	@Override
	public final void onPurchaseComplete(int status, ProductInfo productInfo)
	{
		Log.d(IssueManager.TAG, "onPurchaseComplete: " + status + " sku: " + productInfo.getSku());
		EventBus.getDefault().post(new ProductPurchasedEvent(status, productInfo));
		if (status == 5)
		{
			BillingManager.getInstance().checkLibraryUpToDate();
		}
	}
}
