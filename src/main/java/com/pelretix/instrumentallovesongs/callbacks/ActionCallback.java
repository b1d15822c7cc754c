/*
 * A no-argument callback that library actions run on success or failure.
 */
package com.pelretix.instrumentallovesongs.callbacks;

public interface ActionCallback
{
	void execute();
}
