package cl.pelbeto.micro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a filled circle with a 32-pixel radius at the view's centre, with a white forward chevron
 * over it. The circle takes whatever colour is passed to setBackgroundColor.
 */
public class BigCircle extends View
{

	/**
	 * This is the circle's fill colour, and it stays transparent until setBackgroundColor is
	 * called.
	 */
	private int mBackgroundColor=getResources().getColor(android.R.color
			.transparent);

	public BigCircle(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int width=getWidth();
		int height=getHeight();
		Paint paint=new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		// clear the canvas
		paint.setColor(Color.TRANSPARENT);
		canvas.drawPaint(paint);
		// draw a filled circle
		paint.setColor(mBackgroundColor);
		canvas.drawCircle(width/2, height/2, 32, paint);
		// draw a forward sign
		paint.setColor(Color.WHITE);
		// The chevron spans 40% to 65% of the width, with its tip at mid-height. In a 100x100
		// view, lines run from (40,65) and (40,35) to (65,50).
		float startX=(float)(width*.4);
		float endX=(float)(width*.65);
		float startY=(float)(height*.65);
		float endY=(float)(height*.35);
		float midY=(float)(height*.5);
		canvas.drawLine(startX, startY, endX, midY, paint);
		canvas.drawLine(startX, endY, endX, midY, paint);
	}

	@Override
	public void setBackgroundColor(int color)
	{
		// The real view background is kept transparent, so only the circle shows the colour.
		// invalidate() then redraws it.
		super.setBackgroundColor(Color.TRANSPARENT);
		mBackgroundColor=color;
		invalidate();
	}
}
