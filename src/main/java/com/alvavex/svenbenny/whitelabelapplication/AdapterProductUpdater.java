/*
 * Runnable that adds one ProductInfo to the manager's purchased adapter and then calls
 * notifyDataSetChanged on it so its views update.
 */
package com.alvavex.svenbenny.whitelabelapplication;

final class AdapterProductUpdater implements Runnable
{
	final IssueManager issueManager;
	final ProductInfo info;

	AdapterProductUpdater(IssueManager issueManager, ProductInfo info)
	{
		this.issueManager = issueManager;
		this.info = info;
	}

	@Override
	public final void run()
	{
		issueManager.purchasedAdapter.addProduct(info);
		issueManager.purchasedAdapter.notifyDataSetChanged();
	}
}
