/*
 * Injectable singleton that builds OverlayActionTaskScheduler instances for a given executor and
 * concurrency limit.
 */
package com.quaroria.jones.content.overlays.binding;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BindingsFactory
{
	@Inject
	public BindingsFactory()
	{}

	
	/**
	 * Each call returns a new scheduler; a limit below 1 makes its constructor throw.
	 */
	OverlayActionTaskScheduler getOverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks)
	{
		return new OverlayActionTaskScheduler(executor, maxSimultaneousTasks);
	}
}
