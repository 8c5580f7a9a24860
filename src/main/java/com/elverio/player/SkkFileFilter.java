/*
 * Accepts file names ending exactly in ".skk". CacheCleaner passes it to listFiles to pick the
 * files to delete.
 */
package com.elverio.player;

import java.io.File;
import java.io.FilenameFilter;

class SkkFileFilter implements FilenameFilter 
{
	final CacheCleaner owner;
	
	SkkFileFilter(CacheCleaner owner) 
	{
		this.owner = owner;
	}

	@Override
	public boolean accept(File dir, String name) 
	{
		return name.endsWith(".skk");
	}
}
