/*
 * Custom view that paints either one solid dot or two half-transparent dots stacked vertically, in
 * a colour passed through setBackgroundColor instead of the view's own background.
 */
package cl.pelbeto.micro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class Dots extends View
{
    /**
     * A value of 1 draws one centred dot; any other value, including the default 0, draws two.
     */
    private int dots;
    /**
     * Starts transparent, so nothing visible is drawn until setBackgroundColor supplies a colour.
     */
    private int mBackgroundColor = this.getResources().getColor(android.R.color.transparent);

    public Dots(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int w = this.getWidth();
        int h = this.getHeight();
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.TRANSPARENT);
        canvas.drawPaint(paint);
        paint.setColor(this.mBackgroundColor);
        if (this.dots == 1) {
            // The radius is a fixed 12 pixels, and w/2 uses integer division, so a width of 101
            // centres the dot at x=50.
            canvas.drawCircle(w/2, h/2, 12, paint);
        } else {
            // Alpha 120 out of 255 gives about 47 percent opacity.
            paint.setAlpha(120);
            // For a height of 100 the two dots sit at y=75 and y=25.
            canvas.drawCircle(w/2, (float)(h*0.75), 12, paint);
            canvas.drawCircle(w/2, (float)(h*0.25), 12, paint);
        }
    }

    @Override
    public void setBackgroundColor(int color)
    {
        // The real view background stays transparent; the colour is only stored for the dots, and
        // invalidate forces a redraw with it.
        super.setBackgroundColor(Color.TRANSPARENT);
        this.mBackgroundColor = color;
        this.invalidate();
    }

    public void setDots(int dots)
    {
        // There is no invalidate here, so a new count shows only on the next redraw, for example
        // after setBackgroundColor.
        this.dots = dots;
    }
}
