/*
 * A small working stand-in for the MPAndroidChart library (com.github.mikephil.charting), written for
 * this project because no registry here serves it. Only the members the app calls (and those the
 * stand-in PieChart needs to draw) are here.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Draws one slice per PieEntry, clockwise from the rotation angle, in the data set's colours, with an
 * optional hole, the values on the slices, a legend underneath and the description in the bottom
 * right corner. A tap on a slice selects it (it stands out by the selection shift) and tells the
 * listener, with a Highlight whose x is the slice's index; a tap beside the pie or in the hole
 * selects nothing. With rotation enabled a drag turns the pie.
 */
public class PieChart extends View {

    private static final float LEGEND_TEXT_SP = 11f;
    private static final float LEGEND_FORM_DP = 8f;
    private static final float DESCRIPTION_TEXT_SP = 10f;
    private static final float MARGIN_DP = 8f;

    private PieData data;
    /**
     * The default description here has empty text, so nothing is drawn in the corner until a text
     * is set; MPAndroidChart's default description instead shows the text "Description Label".
     */
    private Description description = new Description();
    private final Legend legend = new Legend();
    private OnChartValueSelectedListener listener;

    private boolean usePercentValues = false;
    private boolean drawHole = true;
    private float holeRadius = 50f;              // percent of the pie's radius
    private float transparentCircleRadius = 55f; // percent of the pie's radius
    private float rotationAngle = 270f;          // degrees, 0 = 3 o'clock, clockwise
    private boolean rotationEnabled = true;
    private int highlighted = -1;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint descriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float density;
    private final int touchSlop;

    // Geometry of the last layout pass (see measureChart).
    private float centerX, centerY, radius;
    private float[] legendX = new float[0];
    private float[] legendY = new float[0];

    // Touch state.
    private float downX, downY;
    private boolean dragging;
    private float dragStartAngle, dragStartRotation;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        slicePaint.setStyle(Paint.Style.FILL);
        holePaint.setStyle(Paint.Style.FILL);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        legendPaint.setTextSize(sp(LEGEND_TEXT_SP));
        descriptionPaint.setTextSize(sp(DESCRIPTION_TEXT_SP));
        descriptionPaint.setTextAlign(Paint.Align.RIGHT);
        descriptionPaint.setColor(Color.BLACK);
    }

    public void setData(PieData data) {
        this.data = data;
        highlighted = -1;
        invalidate();
    }

    public void setUsePercentValues(boolean enabled) {
        this.usePercentValues = enabled;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        this.drawHole = enabled;
    }

    /** Radius of the hole, in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        this.holeRadius = percent;
    }

    /** Radius of the half-transparent ring around the hole, in percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        this.transparentCircleRadius = percent;
    }

    /** Where the first slice starts, in degrees clockwise from 3 o'clock. */
    public void setRotationAngle(float angle) {
        this.rotationAngle = normalize(angle);
    }

    /** Whether a drag turns the pie. */
    public void setRotationEnabled(boolean enabled) {
        this.rotationEnabled = enabled;
    }

    /** Marks the slices at the highlights' x as selected; null or empty clears it. The listener is not told. */
    public void highlightValues(Highlight[] highs) {
        highlighted = (highs == null || highs.length == 0) ? -1 : (int) highs[0].getX();
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        measureChart();
        PieDataSet set = data != null ? data.getDataSet() : null;
        float total = total(set);

        if (set != null && total > 0) {
            float shift = dp(set.getSelectionShift());
            int count = set.getEntryCount();
            float gap = count > 1 ? (float) Math.toDegrees(dp(set.getSliceSpace()) / radius) : 0f;
            float start = rotationAngle;
            for (int i = 0; i < count; i++) {
                float sweep = value(set.getEntryForIndex(i)) / total * 360f;
                if (sweep > 0) {
                    float r = i == highlighted ? radius + shift : radius;
                    oval.set(centerX - r, centerY - r, centerX + r, centerY + r);
                    slicePaint.setColor(set.getColor(i));
                    float space = sweep > gap ? gap : 0f;
                    canvas.drawArc(oval, start + space / 2, sweep - space, true, slicePaint);
                }
                start += sweep;
            }

            if (drawHole) {
                holePaint.setColor(Color.WHITE);
                holePaint.setAlpha(100);
                canvas.drawCircle(centerX, centerY, radius * transparentCircleRadius / 100f, holePaint);
                holePaint.setAlpha(255);
                canvas.drawCircle(centerX, centerY, radius * holeRadius / 100f, holePaint);
            }

            // Only the values are written on the slices, and entry labels appear only in the
            // legend; MPAndroidChart by default also writes each entry's label on its slice.
            drawValues(canvas, set, total);
        }

        drawLegend(canvas, set);

        String text = description != null ? description.getText() : null;
        if (text != null && !text.isEmpty()) {
            canvas.drawText(text, getWidth() - getPaddingRight() - dp(MARGIN_DP),
                    getHeight() - getPaddingBottom() - dp(MARGIN_DP), descriptionPaint);
        }
    }

    private void drawValues(Canvas canvas, PieDataSet set, float total) {
        valuePaint.setTextSize(sp(data.getValueTextSize()));
        valuePaint.setColor(data.getValueTextColor());
        float inner = drawHole ? radius * holeRadius / 100f : 0f;
        float distance = drawHole ? (radius + inner) / 2f : radius * 0.6f;
        float start = rotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float v = value(set.getEntryForIndex(i));
            float sweep = v / total * 360f;
            if (sweep > 0) {
                double middle = Math.toRadians(start + sweep / 2);
                float r = i == highlighted ? distance + dp(set.getSelectionShift()) / 2 : distance;
                float x = centerX + (float) (r * Math.cos(middle));
                float y = centerY + (float) (r * Math.sin(middle)) - (valuePaint.ascent() + valuePaint.descent()) / 2;
                String label = usePercentValues ? format(v / total * 100f) + " %" : format(v);
                canvas.drawText(label, x, y, valuePaint);
            }
            start += sweep;
        }
    }

    private void drawLegend(Canvas canvas, PieDataSet set) {
        if (set == null) {
            return;
        }
        float form = dp(LEGEND_FORM_DP);
        legendPaint.setColor(legend.getTextColor());
        Paint.FontMetrics fm = legendPaint.getFontMetrics();
        for (int i = 0; i < set.getEntryCount() && i < legendX.length; i++) {
            float lineTop = legendY[i];
            float lineHeight = fm.descent - fm.ascent;
            float formTop = lineTop + (lineHeight - form) / 2;
            slicePaint.setColor(set.getColor(i));
            canvas.drawRect(legendX[i], formTop, legendX[i] + form, formTop + form, slicePaint);
            String label = set.getEntryForIndex(i).getLabel();
            canvas.drawText(label != null ? label : "", legendX[i] + form + form / 2, lineTop - fm.ascent, legendPaint);
        }
    }

    /** Lays out the legend (wrapped into lines at the bottom) and the pie in the space left above it. */
    private void measureChart() {
        PieDataSet set = data != null ? data.getDataSet() : null;
        int count = set != null ? set.getEntryCount() : 0;
        float margin = dp(MARGIN_DP);
        float left = getPaddingLeft() + margin;
        float right = getWidth() - getPaddingRight() - margin;
        float form = dp(LEGEND_FORM_DP);
        float xSpace = dp(legend.getXEntrySpace());
        float ySpace = dp(legend.getYEntrySpace());
        Paint.FontMetrics fm = legendPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;

        legendX = new float[count];
        legendY = new float[count];
        float x = left;
        int line = 0;
        for (int i = 0; i < count; i++) {
            String label = set.getEntryForIndex(i).getLabel();
            float width = form + form / 2 + legendPaint.measureText(label != null ? label : "");
            if (x > left && x + width > right) {
                line++;
                x = left;
            }
            legendX[i] = x;
            legendY[i] = line;
            x += width + xSpace;
        }
        float legendHeight = count > 0 ? (line + 1) * lineHeight + line * ySpace + margin : 0f;
        float legendTop = getHeight() - getPaddingBottom() - legendHeight;
        for (int i = 0; i < count; i++) {
            legendY[i] = legendTop + legendY[i] * (lineHeight + ySpace);
        }

        float top = getPaddingTop() + margin;
        float bottom = getHeight() - getPaddingBottom() - margin - legendHeight;
        float shift = set != null ? dp(set.getSelectionShift()) : 0f;
        centerX = (left + right) / 2f;
        centerY = (top + bottom) / 2f;
        radius = Math.max(1f, Math.min(right - left, bottom - top) / 2f - shift);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                measureChart();
                downX = x;
                downY = y;
                dragging = false;
                dragStartAngle = angleAt(x, y);
                dragStartRotation = rotationAngle;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (rotationEnabled) {
                    if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                        dragging = true;
                        ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (dragging) {
                        rotationAngle = normalize(dragStartRotation + angleAt(x, y) - dragStartAngle);
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                    selectAt(x, y);
                }
                // A drag stops turning the pie as soon as the finger lifts; MPAndroidChart by
                // default lets the pie keep turning after release and slow down gradually.
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Selects the slice under (x, y) and tells the listener; beside the pie or in the hole nothing is selected. */
    private void selectAt(float x, float y) {
        measureChart();
        PieDataSet set = data.getDataSet();
        float total = total(set);
        double distance = Math.hypot(x - centerX, y - centerY);
        int index = -1;
        if (total > 0 && distance <= radius && !(drawHole && distance < radius * holeRadius / 100f)) {
            float angle = normalize(angleAt(x, y) - rotationAngle);
            float start = 0f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                float sweep = value(set.getEntryForIndex(i)) / total * 360f;
                if (sweep > 0 && angle >= start && angle < start + sweep) {
                    index = i;
                    break;
                }
                start += sweep;
            }
        }
        // A tap on the slice that is already selected keeps it selected and calls onValueSelected
        // again; MPAndroidChart instead clears the selection and calls onNothingSelected when the
        // same slice is tapped twice.
        highlighted = index;
        invalidate();
        if (listener == null) {
            return;
        }
        if (index >= 0) {
            listener.onValueSelected(set.getEntryForIndex(index), new Highlight(index));
        } else {
            listener.onNothingSelected();
        }
    }

    /** Angle of (x, y) seen from the centre, in degrees clockwise from 3 o'clock. */
    private float angleAt(float x, float y) {
        return normalize((float) Math.toDegrees(Math.atan2(y - centerY, x - centerX)));
    }

    private static float total(PieDataSet set) {
        float total = 0f;
        if (set != null) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                total += value(set.getEntryForIndex(i));
            }
        }
        return total;
    }

    // Negative values get no slice.
    private static float value(PieEntry entry) {
        return Math.max(0f, entry.getY());
    }

    private static float normalize(float angle) {
        float a = angle % 360f;
        return a < 0 ? a + 360f : a;
    }

    private static String format(float v) {
        if (v == Math.rint(v)) {
            return String.valueOf((long) v);
        }
        return String.format(java.util.Locale.US, "%.1f", v);
    }

    private float dp(float value) {
        return value * density;
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
