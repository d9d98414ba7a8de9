/*
 * Runnable that only tells the purchased adapter its data changed, without adding or removing any
 * product.
 */
package com.alvavex.svenbenny.whitelabelapplication;

final class PurchasedAdapterRefresher implements Runnable
{
	final IssueManager issueManager;

	PurchasedAdapterRefresher(IssueManager issueManager)
	{
		this.issueManager = issueManager;
	}

	@Override
	public final void run()
	{
		issueManager.purchasedAdapter.notifyDataSetChanged();
	}
}
