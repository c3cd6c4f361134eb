/*
 * Serializable base for scroll positions; declaring equals abstract makes each subclass replace
 * Object's identity comparison.
 */
package com.quaroria.jones.model;

import java.io.Serializable;

/**
 * Represents a scroll position.
 * 
 *
 */
public abstract class ScrollPosition implements Serializable {
	
	@Override
	public abstract boolean equals(Object o);

	public abstract boolean equalsIntervalIndexWindow(ScrollPosition scrollPosition);

}
