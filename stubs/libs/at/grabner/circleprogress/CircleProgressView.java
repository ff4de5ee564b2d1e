// Stand-in for the CircleProgressView library (at.grabner): a ring that shows a value out of a maximum.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private float value;
    private float maxValue = 100;

    /**
     * The custom XML attributes such as bar colour and width are ignored here, so the ring is
     * always grey on light grey with an 8dp stroke, whereas the library reads them.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    public float getCurrentValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = paint.getStrokeWidth() / 2;
        box.set(half, half, getWidth() - half, getHeight() - half);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(box, 0, 360, false, paint);
        paint.setColor(Color.DKGRAY);
        float sweep = maxValue > 0 ? 360 * Math.max(0, Math.min(value, maxValue)) / maxValue : 0;
        canvas.drawArc(box, -90, sweep, false, paint);
    }
}
