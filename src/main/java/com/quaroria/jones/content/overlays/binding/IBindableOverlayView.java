package com.quaroria.jones.content.overlays.binding;

import com.quaroria.jones.articlemodel.MatchOverlayBinding;
import com.quaroria.jones.articlemodel.OnEventOverlayBinding;
import com.quaroria.jones.content.overlays.IOverlayView;
import com.quaroria.jones.signal.Signal;

/**
 * Implementations expose event and property-change signals that the binding action service
 * subscribes to through the register methods.
 */
public interface IBindableOverlayView extends IOverlayView
{
	void registerChildrenForBinding(OverlayBindingActionService service);
	void unregisterChildrenForBinding(OverlayBindingActionService service);

	/**
	 * The flag tells the view whether all bindings have been set up when the match is handled.
	 */
	void handleMatch(MatchOverlayBinding binding, boolean isBindingsSetupComplete);
	
	
	/**
	 * Payload for the event signal, naming the source view and the event type.
	 */
	public final static class Event
	{
		public IBindableOverlayView view;
		public OnEventOverlayBinding.Type type;
	}
	
	/**
	 * Payload for the property-change signal, with the property name and its new value as strings.
	 */
	public final static class PropertyChange
	{
		public IBindableOverlayView view;
		public String name;
		public String value;
	}
	
	/**
	 * Fired when an event occurs. E.g. when a button is clicked and released.
	 */
	public Signal<Event> getEventSignal();
	
	/**
	 * Fired when property values change. E.g. when the text of a text view is changed.
	 */
	public Signal<PropertyChange> getPropertyChangeSignal();
}
