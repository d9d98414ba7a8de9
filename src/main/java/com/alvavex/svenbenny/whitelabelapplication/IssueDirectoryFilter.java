/*
 * File filter that accepts only existing directories that directly contain a file named issue.xml.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import java.io.File;
import java.io.FileFilter;

final class IssueDirectoryFilter implements FileFilter
{
	@Override
	public final boolean accept(File file)
	{
		return file.exists() && file.isDirectory() && new File(file.getPath() + File.separator + "issue.xml").exists();
	}
}
