/*
 * A FileDeleteTask callback that holds a service and a path and does nothing when the deletion
 * result arrives.
 */
package com.mivorio.dev430593.app453820;

/*package*/ final class MergedFileDeleteCallback implements FileDeleteTask.DeleteCallback
{
	final AudioCacheService service;
	final String path;

	/*package*/ MergedFileDeleteCallback(AudioCacheService service, String path)
	{
		this.service = service;
		this.path = path;
	}

	/**
	 * The result is ignored; the merged file is marked not found either way.
	 */
	@Override
	public final void onDeleteResult(boolean result) {
		// Nothing to do after deleting a merged cache file
	}
}
