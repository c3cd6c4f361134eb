/*
 * Defines a gesture callback contract with tap, press, long-press, fling, up and cancel callbacks
 * that take MotionEvents. It also has three scroll hooks, canScroll, allowScroll and doScroll,
 * which work in integer Vector2D offsets. Vector2D is a Point subclass with a copy constructor and
 * its own Parcelable creator, and ScrollDescriptor pairs a requested delta with the part of it
 * that was consumed. SimpleOnGestureListener is a do-nothing base that also implements the
 * platform double-tap callbacks and returns false from every boolean callback.
 */
package com.quaroria.jones.collectionview.gesture;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener {

	public static class Vector2D extends Point {

		public Vector2D(final Vector2D copy) {
			super(copy.x, copy.y);
		}

		public Vector2D(final int x, final int y) {
			super(x, y);
		}

		/**
		 * Hides Point's creator, so unparcelling yields a Vector2D: it builds a zero vector, then
		 * fills x and y through the inherited readFromParcel.
		 */
		public static final Parcelable.Creator<Vector2D> CREATOR = new Parcelable.Creator<Vector2D>() {
			@Override
			public Vector2D createFromParcel(final Parcel in) {
				final Vector2D dim = new Vector2D(0, 0);
				dim.readFromParcel(in);
				return dim;
			}

			@Override
			public Vector2D[] newArray(final int size) {
				return new Vector2D[size];
			}
		};

	}

	/**
	 * Both fields start as separate (0, 0) vectors and are public and mutable, so a callee can
	 * fill them in place.
	 */
	public static class ScrollDescriptor {
		public Vector2D delta = new Vector2D(0, 0);
		public Vector2D consumed = new Vector2D(0, 0); // (consumed.x / delta.x) is the fraction of the x vector used; 
	}

	public boolean onDown(MotionEvent e);

	public void onShowPress(MotionEvent e);

	public boolean onSingleTapUp(MotionEvent e);

	public boolean onUp(MotionEvent ev);

	public void onCancel();

	public void onLongPress(MotionEvent e);

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

	public ScrollDescriptor canScroll(Vector2D scroll);

	public Vector2D allowScroll(Vector2D scroll);

	public Vector2D doScroll(Vector2D scroll, Vector2D absolute, ScrollDescriptor scrollDescriptor);

	public static class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener {

		@Override
		public boolean onDoubleTap(final MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(final MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDown(final MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(final MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(final MotionEvent e) {
			return false;
		}

		@Override
		public boolean onUp(final MotionEvent ev) {
			return false;
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onLongPress(final MotionEvent e) {
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
			return false;
		}

		/**
		 * Returns null rather than an empty descriptor.
		 */
		@Override
		public ScrollDescriptor canScroll(final Vector2D scroll) {
			return null;
		}

		/**
		 * Hands back the same requested vector unchanged, not a copy, so the whole scroll is
		 * allowed.
		 */
		@Override
		public Vector2D allowScroll(final Vector2D scroll) {
			return scroll;
		}

		@Override
		public Vector2D doScroll(final Vector2D scroll, final Vector2D absolute, final ScrollDescriptor scrollDescriptor) {
			return null;
		}
	}
}
