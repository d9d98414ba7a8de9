package com.alvavex.svenbenny.whitelabelapplication;

import java.io.File;

/**
 * Runs scanIssues for one directory on its own thread, off the caller's.
 */
final class IssueScanThread extends Thread
{
	final IssueManager issueManager;
	final File directory;

	IssueScanThread(IssueManager issueManager, File directory)
	{
		this.issueManager = issueManager;
		this.directory = directory;
	}

	@Override
	public final void run()
	{
		issueManager.scanIssues(directory);
	}
}
