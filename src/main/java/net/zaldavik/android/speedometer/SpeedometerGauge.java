package net.zaldavik.android.speedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Half-dial speed gauge used by the speed limit dialogs. 0 sits on the left end of the dial and
 * maxSpeed on the right end, over the top. The dial shows the coloured ranges along its rim, a
 * major tick (with its label) every majorTickStep, minorTicks evenly spaced ticks between two
 * major ticks, the needle at the current speed and the units text under the needle's pivot.
 * Every setter redraws the gauge.
 */
public class SpeedometerGauge extends View {

    /**
     * Turns a major tick's speed into the text drawn beside it.
     */
    public interface LabelConverter {
        String toLabel(double speed);
    }

    private static final int DIAL_COLOR = 0xFF424242;
    private static final int NEEDLE_COLOR = 0xFF212121;

    private double speed = 0;
    private int maxSpeed = 100;
    private int majorTickStep = 20;
    private int minorTicks = 1;
    private String unitsText = "";
    private LabelConverter labelConverter;
    private final ArrayList<ColoredRange> ranges = new ArrayList<>();

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private static class ColoredRange {
        final int color;
        final int begin;
        final int end;

        ColoredRange(int color, int begin, int end) {
            this.color = color;
            this.begin = begin;
            this.end = end;
        }
    }

    public SpeedometerGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(DIAL_COLOR);
        rangePaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setColor(DIAL_COLOR);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        labelPaint.setColor(DIAL_COLOR);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        needlePaint.setColor(NEEDLE_COLOR);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        unitsPaint.setColor(NEEDLE_COLOR);
        unitsPaint.setTextAlign(Paint.Align.CENTER);
        unitsPaint.setFakeBoldText(true);
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
        invalidate();
    }

    /**
     * The speed the gauge shows when its dialog opens.
     */
    public void setInitialSpeed(int speed) {
        setSpeed(speed);
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
        invalidate();
    }

    public void setUnitsText(String unitsText) {
        this.unitsText = unitsText;
        invalidate();
    }

    /**
     * Speed between two major ticks, e.g. 20 puts major ticks at 0, 20, 40, ...
     */
    public void setMajorTickStep(int majorTickStep) {
        this.majorTickStep = majorTickStep;
        invalidate();
    }

    /**
     * Number of minor ticks drawn between two neighbouring major ticks.
     */
    public void setMinorTicks(int minorTicks) {
        this.minorTicks = minorTicks;
        invalidate();
    }

    /**
     * Colours the rim of the dial from begin to end (in speed units).
     */
    public void addColoredRange(int color, int begin, int end) {
        ranges.add(new ColoredRange(color, begin, end));
        invalidate();
    }

    public void setLabelConverter(LabelConverter labelConverter) {
        this.labelConverter = labelConverter;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = resolveSize((int) (250 * density), widthMeasureSpec);
        // The half dial is as high as its radius; the units text needs room below the pivot.
        float radius = (width - getPaddingLeft() - getPaddingRight()) / 2f;
        int height = resolveSize((int) (radius * 1.3f) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Canvas angle, in degrees, of a speed: 180 (left) for 0, 270 (top) for half of maxSpeed, 360
     * (right) for maxSpeed.
     */
    private float angleOf(double value) {
        return (float) (180 + 180 * value / maxSpeed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(contentWidth / 2f, contentHeight / 1.3f);
        if (radius <= 0 || maxSpeed <= 0) {
            return;
        }
        float cx = getPaddingLeft() + contentWidth / 2f;
        float cy = getPaddingTop() + radius;

        // Coloured ranges, as a band just inside the rim
        float bandWidth = radius * 0.08f;
        float bandRadius = radius - bandWidth / 2f;
        rangePaint.setStrokeWidth(bandWidth);
        oval.set(cx - bandRadius, cy - bandRadius, cx + bandRadius, cy + bandRadius);
        for (ColoredRange range : ranges) {
            rangePaint.setColor(range.color);
            float start = angleOf(range.begin);
            canvas.drawArc(oval, start, angleOf(range.end) - start, false, rangePaint);
        }

        // Rim
        rimPaint.setStrokeWidth(radius * 0.02f);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(oval, 180, 180, false, rimPaint);

        // Ticks and labels
        labelPaint.setTextSize(radius * 0.11f);
        float labelRadius = radius * 0.72f;
        if (majorTickStep > 0) {
            float minorStep = majorTickStep / (float) (minorTicks + 1);
            for (int major = 0; major <= maxSpeed; major += majorTickStep) {
                tickPaint.setStrokeWidth(radius * 0.02f);
                drawTick(canvas, cx, cy, radius, radius * 0.14f, major);
                if (labelConverter != null) {
                    double angle = Math.toRadians(angleOf(major));
                    float lx = cx + (float) (labelRadius * Math.cos(angle));
                    float ly = cy + (float) (labelRadius * Math.sin(angle))
                            - (labelPaint.ascent() + labelPaint.descent()) / 2f;
                    canvas.drawText(labelConverter.toLabel(major), lx, ly, labelPaint);
                }
                tickPaint.setStrokeWidth(radius * 0.01f);
                for (int i = 1; i <= minorTicks; i++) {
                    float minor = major + i * minorStep;
                    if (minor >= maxSpeed) {
                        break;
                    }
                    drawTick(canvas, cx, cy, radius, radius * 0.07f, minor);
                }
            }
        }

        // Needle and its pivot
        double needleAngle = Math.toRadians(angleOf(speed));
        float needleLength = radius * 0.8f;
        needlePaint.setStrokeWidth(radius * 0.03f);
        canvas.drawLine(cx, cy, cx + (float) (needleLength * Math.cos(needleAngle)),
                cy + (float) (needleLength * Math.sin(needleAngle)), needlePaint);
        canvas.drawCircle(cx, cy, radius * 0.06f, needlePaint);

        // Units text under the pivot
        if (unitsText != null) {
            unitsPaint.setTextSize(radius * 0.13f);
            canvas.drawText(unitsText, cx, cy + radius * 0.24f, unitsPaint);
        }
    }

    private void drawTick(Canvas canvas, float cx, float cy, float radius, float length, double value) {
        double angle = Math.toRadians(angleOf(value));
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        canvas.drawLine(cx + radius * cos, cy + radius * sin,
                cx + (radius - length) * cos, cy + (radius - length) * sin, tickPaint);
    }
}
