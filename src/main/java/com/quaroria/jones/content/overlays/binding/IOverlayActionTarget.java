package com.quaroria.jones.content.overlays.binding;

import com.quaroria.jones.articlemodel.OnEventOverlayBinding;
import com.quaroria.jones.articlemodel.OverlayAction;

public interface IOverlayActionTarget
{
	/**
	 * The execution delegate must be called when processing is complete. Once executed the delegate's
	 * methods must not be called again.
	 */
	public interface ExecutionDelegate
	{
		void done();
		void cancel();
	}
	
	/**
	 * Implementations must call exactly one of the delegate's methods, once, when processing ends.
	 */
	void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType);
}
