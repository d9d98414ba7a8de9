/*
 * Thread holding one directory for IssueManager.deleteRecursively; deletion starts only when
 * start() is called.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import java.io.File;

/**
 * Runs deleteRecursively for one directory on its own thread, off the caller's.
 */
final class FileDeleteThread extends Thread
{
	final IssueManager issueManager;
	final File directory;

	FileDeleteThread(IssueManager issueManager, File directory)
	{
		this.issueManager = issueManager;
		this.directory = directory;
	}

	@Override
	public final void run()
	{
		// Runs on this thread, so the caller does not wait for the deletion.
		issueManager.deleteRecursively(directory);
	}
}
