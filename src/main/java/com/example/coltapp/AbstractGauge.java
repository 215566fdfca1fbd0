/*
 * Keeps the state shared by the gauge views: the value with its minimum and maximum, the coloured
 * ranges, three paints and a padding. All of it is measured in a fixed 400 by 400 design space,
 * and getScaleRatio gives the factor from that space to the real view size. setValue and
 * setPadding call invalidate, so the next draw sees the change. getCalculateValuePercentage places
 * a value on a 0 to 100 scale between the bounds.
 */
package com.example.coltapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base de los instrumentos (FullGauge, HSTFGauge, DEVIGauge): valor, minimo y maximo, tramos,
 * pinturas, margen y escala. Los instrumentos dibujan en un espacio de 400 x 400 que
 * getScaleRatio lleva al tamano de la vista.
 */
public abstract class AbstractGauge extends View {

    /**
     * Side of the square design space; getRectF and getScaleRatio both derive from it.
     */
    private static final float TAMANO_DISENO = 400f;

    private double value = 0;
    private double minValue = 0;
    /**
     * With the default bounds 0 and 100, a value in range reads directly as its own percentage.
     */
    private double maxValue = 100;
    private float padding = 0;
    /**
     * getRanges hands out this same list, so callers add or remove ranges in place, and no
     * invalidate follows such edits.
     */
    private final List<Range> ranges = new ArrayList<>();
    private final Paint gaugeBackGround = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * getRectF reuses this one object on every call instead of allocating during drawing, so a
     * caller holding the result sees it overwritten by the next call.
     */
    private final RectF rectF = new RectF();

    public AbstractGauge(Context context) {
        super(context);
        init();
    }

    public AbstractGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbstractGauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AbstractGauge(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * All four constructors call this, so every way of creating the view gets the same default
     * paint styles.
     */
    private void init() {
        gaugeBackGround.setStyle(Paint.Style.STROKE);
        gaugeBackGround.setColor(Color.LTGRAY);
        needlePaint.setStyle(Paint.Style.FILL);
        needlePaint.setColor(Color.DKGRAY);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(40f);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setValue(double value) {
        this.value = value;
        invalidate();
    }

    public double getValue() {
        return value;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public List<Range> getRanges() {
        return ranges;
    }

    public Paint getGaugeBackGround() {
        return gaugeBackGround;
    }

    public Paint getNeedlePaint() {
        return needlePaint;
    }

    public Paint getTextPaint() {
        return textPaint;
    }

    public void setPadding(float padding) {
        this.padding = padding;
        invalidate();
    }

    public float getPadding() {
        return padding;
    }

    // Rectangulo del arco dentro del espacio de diseno, recortado por el margen
    public RectF getRectF() {
        // With padding 20 the arc box runs from (20, 20) to (380, 380) in design units.
        rectF.set(padding, padding, TAMANO_DISENO - padding, TAMANO_DISENO - padding);
        return rectF;
    }

    public float getRectRight() {
        return getRectF().right;
    }

    /**
     * Takes the shorter side so the square design fits: an 800 by 600 view gives 600 / 400 = 1.5.
     * Before layout both sizes are 0 and the ratio is 0.
     */
    public float getScaleRatio() {
        return Math.min(getWidth(), getHeight()) / TAMANO_DISENO;
    }

    // Porcentaje (0..100) del valor entre el minimo y el maximo
    public float getCalculateValuePercentage(double value) {
        // Guards the division below: an empty or inverted span would divide by zero or flip the
        // sign, so 0 is returned instead.
        if (maxValue <= minValue) {
            return 0;
        }
        // Clamps first so out-of-range values pin to the ends: with min 0 and max 200, a value of
        // 250 gives 100 and a value of 50 gives 25.
        double v = Math.max(minValue, Math.min(maxValue, value));
        return (float) ((v - minValue) / (maxValue - minValue) * 100);
    }

    protected String getFormattedValue() {
        return getFormattedValue(value);
    }

    protected String getFormattedValue(double value) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale is, so 3.14159
        // becomes "3.1".
        return String.format(Locale.US, "%.1f", value);
    }
}
