/*
 * Lays out five PeekabooView panes side by side in one horizontal strip: far left, near left, in
 * view, near right and far right. onMeasure sizes the strip to the full width and a fifth of the
 * given height. It gives each pane an exact fifth of the width less two pixels. onLayout places
 * each pane in its own fifth with a one-pixel inset on each side. setMaxSize passes one dimension
 * to all five panes.
 */
package com.quaroria.jones.placeholder.peekaboo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.quaroria.jones.articlemodel.Dimension;

public class PeekabooController extends ViewGroup
{
	private PeekabooView _inView;
	private PeekabooView _nearLeft;
	private PeekabooView _nearRight;
	private PeekabooView _farLeft;
	private PeekabooView _farRight;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		// The strip takes the full width and a fifth of the available height
		height = height / 5;

		this.setMeasuredDimension(width, height);

		// For example, width 1000 and height 1000 give panes of 198 by 200. This matches the 1 to
		// 199 slot that onLayout assigns to the first fifth.
		int itemWidth = (int) (width / 5) - 2;
		int itemHeight = height;
		widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY);
		heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(itemHeight, View.MeasureSpec.EXACTLY);

		if(_inView != null)
		{
			_inView.measure(widthMeasureSpec, heightMeasureSpec);
		}
		
		if(_nearLeft != null)
		{
			_nearLeft.measure(widthMeasureSpec, heightMeasureSpec);
		}
		
		if(_nearRight != null)
		{
			_nearRight.measure(widthMeasureSpec, heightMeasureSpec);
		}

		if(_farLeft != null)
		{
			_farLeft.measure(widthMeasureSpec, heightMeasureSpec);
		}
		
		if(_farRight != null)
		{
			_farRight.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if(_inView != null)
		{
			// Slot k runs from 1 + k*W/5 to -1 + (k+1)*W/5. For W = 1000, the centre pane covers
			// 401 to 599.
			int left = 1 + ((this.getMeasuredWidth() * 2) / 5);
			int right = -1 + ((this.getMeasuredWidth() * 3) / 5);
			_inView.layout(left, 0, right, this.getMeasuredHeight());
		}
		
		if(_nearRight != null)
		{
			int left = 1 + ((this.getMeasuredWidth() * 3) / 5);
			int right = -1 + ((this.getMeasuredWidth() * 4) / 5);
			_nearRight.layout(left, 0, right, this.getMeasuredHeight());
		}
		
		if(_nearLeft != null)
		{
			int left = 1 + ((this.getMeasuredWidth() * 1) / 5);
			int right = -1 + ((this.getMeasuredWidth() * 2) / 5);
			_nearLeft.layout(left, 0, right, this.getMeasuredHeight());
		}
		
		if(_farLeft != null)
		{
			int left = 1;
			int right = -1 + ((this.getMeasuredWidth() * 1) / 5);
			_farLeft.layout(left, 0, right, this.getMeasuredHeight());
		}
		
		if(_farRight != null)
		{
			int left = 1 + ((this.getMeasuredWidth() * 4) / 5);
			int right = -1 + (this.getMeasuredWidth());
			_farRight.layout(left, 0, right, this.getMeasuredHeight());
		}
	}
	
	public void setMaxSize(Dimension maxDimension)
	{
		// The constructor is the only place these private fields are set, so all five are non-null
		// here.
		_inView.setMaxSize(maxDimension);
		_nearRight.setMaxSize(maxDimension);
		_nearLeft.setMaxSize(maxDimension);
		_farRight.setMaxSize(maxDimension);
		_farLeft.setMaxSize(maxDimension);
	}
	
	protected PeekabooController(Context context)
	{
		super(context);
		_farLeft = new PeekabooView(context);
		_nearLeft = new PeekabooView(context);
		_inView = new PeekabooView(context);
		_nearRight = new PeekabooView(context);
		_farRight = new PeekabooView(context);
		// Children are added left to right. onLayout places each pane by its field, not by its
		// child index.
		addView(_farLeft);
		addView(_nearLeft);
		addView(_inView);
		addView(_nearRight);
		addView(_farRight);
	}
}
