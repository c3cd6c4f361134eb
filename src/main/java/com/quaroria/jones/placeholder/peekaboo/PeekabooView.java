/*
 * Draws one pane that describes a single entity's download and lifecycle state from its
 * PeekabooInfo. getColor picks the background: green once downloaded or completed, blue while
 * initialised or active, yellow when paused, red when failed or cancelled, and translucent black
 * otherwise. Text lines stack 30 pixels apart. setOperation moves a progress handler from the old
 * operation's signal to the new one; each dispatch stores a percentage and requests a redraw. When
 * bShowContent is set, the pane instead draws a snapshot of the controller's view, scaled into its
 * measured bounds.
 */
package com.quaroria.jones.placeholder.peekaboo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.collectionview.controller.ArticleViewController;
import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.signal.Signal;

public class PeekabooView extends View implements HasOnGestureListener
{
	private Dimension _maxDimension;
	private Paint _whiteTextPaint;
	private Rect _previewBitmapRect;
	private int _width;
	private int _height;
	private PeekabooInfo _info;
	private int _downloadProgress;
	private String _header;
	private Operation<OperationProgress> _operation;
	private Signal.Handler<Operation<OperationProgress>> _progressChangeHandler;
	private boolean bShowContent;

	/**
	 * Every colour has alpha 128, so each pane is half transparent.
	 */
	public static final int DEFAULT = Color.argb(128, 0, 0, 0);
	public static final int GREEN = Color.argb(128, 0, 255, 0);
	public static final int BLUE = Color.argb(128, 0, 0, 255);
	public static final int RED = Color.argb(128, 255, 0, 0);
	public static final int YELLOW = Color.argb(128, 255, 255, 0);

	public PeekabooView(Context context)
	{
		super(context);
		_whiteTextPaint = new Paint();
		_whiteTextPaint.setColor(Color.WHITE);
		_previewBitmapRect = new Rect();
		_header = "";
		// postInvalidate can be called from any thread, so the handler works whichever thread
		// fires the signal.
		_progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
		{
			@Override
			public void onDispatch(Operation<OperationProgress> operation)
			{
				OperationProgress progress = (operation != null) ? operation.getProgress() : null;
				// The value is scaled by 100 and truncated, so 0.456 gives 45. A null operation or
				// null progress resets it to 0.
				_downloadProgress = (progress != null) ? (int) (progress.getProgressPercent() * 100.0) : 0;
				postInvalidate();
			}
		};
	}

	public void setMaxSize(Dimension maxDimension)
	{
		_maxDimension = maxDimension;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		int y = 0;

		// Without an info or a controller, only the header is drawn, on the default colour.
		if ((_info == null) || (_info.viewController == null)) {
			canvas.drawColor(DEFAULT);
			y += 30;
			canvas.drawText(_header, 10, y, _whiteTextPaint);
			return;
		}

		if(bShowContent)
		{
			// The snapshot is sized by _maxDimension and scaled into _previewBitmapRect, so
			// setMaxSize must be called before this path runs.
			Bitmap bitmap = loadBitmapFromView(_info.viewController.getView(), _width, _height);
			canvas.drawBitmap(bitmap, null, _previewBitmapRect, null);
		}
		else
		{
			int color = getColor(_info);
			String line = null;

			if (_info.viewController instanceof ArticleViewController) {
				ArticleViewController avController = (ArticleViewController) _info.viewController;
				// An ArticleViewController's content element must be an Article, or this cast
				// throws ClassCastException.
				Article article = (Article) avController.getCollectionElement().getContentElement();
				int index = avController.getCollectionElement().getIndex();

				boolean isLegacy = article.isLegacyFolioFormat();
				String storageId = article.getLocalStorageId();
				int numTiles = 0;
				if(article.getTiles() != null) {
					numTiles = article.getTiles().size();
				}

				canvas.drawColor(color);

				canvas.drawText(_header, 10, y+=30, _whiteTextPaint);

				line = "isLegacy: " + (isLegacy ? "1" : "0");
				canvas.drawText(line, 10, y+=30, _whiteTextPaint);

				// Only the first eight characters are shown, so a non-null id must be at least
				// eight long.
				line = "storageID: " + (storageId != null ? storageId.substring(0,8) : "N/A");
				canvas.drawText(line, 10, y+=30, _whiteTextPaint);

				line = "index: " + Integer.toString(index) + " / " + Integer.toString(_info.currentCollectionSize);
				canvas.drawText(line, 10, y+=30, _whiteTextPaint);

				line = "numTiles: " + Integer.toString(numTiles);
				canvas.drawText(line, 10, y+=30, _whiteTextPaint);

				line = "lifecycleState: " + ((_info.state != null) ? _info.state.toString() : "N/A");
				canvas.drawText(line, 10, y+=30, _whiteTextPaint);

				line = "accessState: " + article.getAccessState();
				canvas.drawText(line, 10, y+=30, _whiteTextPaint);

				// A green pane always shows 100, whatever progress was last dispatched.
				line = "DL_Progress: " + Integer.toString((color == GREEN) ? 100 : _downloadProgress);
				canvas.drawText(line, 10, y+=30, _whiteTextPaint);

				// A present operation's state takes precedence over the downloaded flag.
				if (_info.operation != null)
					line = "DL_State: " + _info.operation.getState().toString();
				else
					line = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");

				canvas.drawText(line, 10, y+=30, _whiteTextPaint);

				if (color == GREEN) {
					// A duration of 0, the value PeekabooInfo starts with, prints as N/A.
					line = "DL_Dur: " + ((_info.downloadDuration == 0L) ? "N/A" : Long.toString(_info.downloadDuration));
					canvas.drawText(line, 10, y+=30, _whiteTextPaint);
				}
			}
			else {
				// Controllers other than article controllers get only the header, the download
				// state and, when green, the duration.
				canvas.drawColor(color);
				canvas.drawText(_header, 10, y+=30, _whiteTextPaint);

				if (_info.operation != null)
					line = "DL_State: " + _info.operation.getState().toString();
				else
					line = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");

				canvas.drawText(line, 10, y+=30, _whiteTextPaint);

				if (color == GREEN) {
					line = "DL_Dur: " + ((_info.downloadDuration == 0L) ? "N/A" : Long.toString(_info.downloadDuration));
					canvas.drawText(line, 10, y+=30, _whiteTextPaint);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// The sizes come straight from the specs. PeekabooController passes EXACTLY specs, so they
		// equal the pane's slot.
		_width = MeasureSpec.getSize(widthMeasureSpec);
		_height = MeasureSpec.getSize(heightMeasureSpec);
		
		_previewBitmapRect.set(0,0, _width, _height);
	}
	
	private Bitmap loadBitmapFromView(View v, int width, int height)
	{
		// A new RGB_565 bitmap of _maxDimension size is allocated on every draw, and the whole
		// view is painted into it.
		Bitmap b = Bitmap.createBitmap(_maxDimension.width, _maxDimension.height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);
		v.draw(c);
		return b;
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return null;
	}

	public void setOperation(Operation<OperationProgress> operation)
	{
		// This is an identity check, so passing the current operation again neither re-registers
		// the handler nor dispatches.
		if(_operation != operation)
		{
			if(_operation != null)
			{
				_operation.getProgressSignal().remove(_progressChangeHandler);
			}
			_operation = operation;
			if(_operation != null)
			{
				_operation.getProgressSignal().add(_progressChangeHandler);
			}
			
			// Dispatching once right away makes _downloadProgress reflect the new operation, or 0
			// for null, without waiting for its first signal.
			_progressChangeHandler.onDispatch(_operation);
		}
	}

	private int getColor(PeekabooInfo info)
	{
		int result = DEFAULT;
		// The downloaded flag takes precedence: the switch below runs only when not downloaded.
		// Any state not listed keeps DEFAULT.
		if(info.downloaded)
		{
			result = GREEN;
		}

		// Override with operation if exists
		if((!info.downloaded) && (info.operation != null))
		{
			switch(info.operation.getState())
			{
				case INITIALIZED:
				case ACTIVE:
					result = BLUE;
					break;
				case PAUSED:
					result = YELLOW;
					break;
				case FAILED:
				case CANCELLED:
					result = RED;
					break;
				case COMPLETED:
					result = GREEN;
					break;
			}
		}

		return result;
	}
}
