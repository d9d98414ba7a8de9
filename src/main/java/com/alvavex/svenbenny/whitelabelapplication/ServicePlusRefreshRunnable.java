/*
 * Runnable that asks the Service Plus manager to fetch the app configuration; run never reads the
 * stored IssueManager.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.serviceplus.ServicePlusManager;

final class ServicePlusRefreshRunnable implements Runnable
{
	final IssueManager issueManager;

	ServicePlusRefreshRunnable(IssueManager issueManager)
	{
		this.issueManager = issueManager;
	}

	@Override
	public final void run()
	{
		ServicePlusManager.INSTANCE.fetchAppConfig();
	}
}
