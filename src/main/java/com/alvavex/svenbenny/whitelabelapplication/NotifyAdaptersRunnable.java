/*
 * Runnable that only calls the manager's notifyAdapters, so that call can be handed over wherever
 * a Runnable is needed.
 */
package com.alvavex.svenbenny.whitelabelapplication;

final class NotifyAdaptersRunnable implements Runnable
{
	final IssueManager issueManager;

	NotifyAdaptersRunnable(IssueManager issueManager)
	{
		this.issueManager = issueManager;
	}

	@Override
	public final void run()
	{
		issueManager.notifyAdapters();
	}
}
