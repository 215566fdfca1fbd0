/*
 * Draws a round dial: a gray disc with a black rim, a reference line straight up from the center,
 * tick marks all the way round, a center pin, a red needle and the formatted value text. The
 * needle is animated: setValue stores a target angle and a per-frame step, and each onDraw calls
 * getNeedleAngle, which moves one step and posts a redraw 25 ms later until the needle is within
 * 0.1 degree of the target. ForceValue and a disabled animation skip the stepping. Shadow settings
 * are applied to the base-class paints at the start of every draw.
 */
package com.example.coltapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class HSTFGauge extends AbstractGauge {

    private float needleStart = 125f;
    private float needleEnd = 180f;
    /**
     * Angle in degrees at which the needle is drawn now; getNeedleAngle moves it toward
     * needleAngleNext.
     */
    private float currentAngle = 30f;
    /**
     * startAngle and sweepAngle map a value percentage p to an arc through calculateStartAngle and
     * calculateSweepAngle.
     */
    private float startAngle = 225f;
    private float sweepAngle = 45f;
    /**
     * A Handler built with no arguments uses the looper of the thread that creates the view, so
     * the posted redraws run on that thread.
     */
    private Handler handler = new Handler();
    private boolean enableBackGroundShadow = true;
    private boolean enableNeedleShadow = true;
    private boolean enableAnimation = true;
    private int minValueTextColor = Color.GRAY;
    private int maxValueTextColor = Color.GRAY;
    /**
     * Degrees added per animation frame; zero means no animation is pending and getNeedleAngle
     * returns currentAngle unchanged.
     */
    private float needleAngleStep;
    private float needleAngleNext;


    /**
     * Only invalidates, so the next onDraw calls getNeedleAngle again; that call advances the
     * needle and may post this runnable again, which keeps the animation loop going.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public HSTFGauge(Context context) {
        super(context);
        init();
    }

    public HSTFGauge(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HSTFGauge(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public HSTFGauge(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * Sets a 100-pixel stroke on the base-class background paint, which getRangePaint copies so
     * that range arcs cover the same band.
     */
    private void init(){
        getGaugeBackGround().setStrokeWidth(100f);
        setPadding(20f);
    }

    /**
     * When both flags are on, the second setLayerType call replaces the layer paint from the
     * first, so the view's layer uses the needle paint.
     */
    private void drawShadow(){
        if(enableBackGroundShadow){
            getGaugeBackGround().setShadowLayer(15f, 0f, 5f, 0x50000000);
            setLayerType(View.LAYER_TYPE_HARDWARE, getGaugeBackGround());
        }
        if(enableNeedleShadow){
            getNeedlePaint().setShadowLayer(10f, 0f, 5f, 0x50000000);
            setLayerType(View.LAYER_TYPE_HARDWARE, getNeedlePaint());
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null)
            return;
        // Runs on every frame, so a change to the shadow flags takes effect on the next redraw,
        // but turning a flag off does not clear a shadow layer that is already set.
        drawShadow();
        // *****************************************************
        // Dibujo del Instrumento
        final float Margen = 40;
        float ANGULO;
        // Only the width sets the disc size; for example, a width of 400 gives a radius of 200 -
        // 40 = 160.
        float Radio = (getWidth()/2f) - Margen;

        final float LargoGrande = 0.05f;
        final float LargoChico = 0.025f;
        final float EscalaGrande = 30f;
        final float EscalaChica = 10f;


        // TAPA
        Paint pCirculo = new Paint();
        pCirculo.setColor(Color.BLACK);
        pCirculo.setAntiAlias(true);
        pCirculo.setStyle(Paint.Style.STROKE);
        pCirculo.setStrokeWidth(4);

        // FONDO
        Paint pFondo = new Paint();
        pFondo.setColor(Color.GRAY);
        pFondo.setAntiAlias(true);
        pFondo.setStyle(Paint.Style.FILL_AND_STROKE); // FILL_AND_STROKE
        pFondo.setStrokeWidth(4);

        Paint pFino = new Paint();
        pFino.setColor(Color.BLACK);
        pFino.setAntiAlias(true);
        pFino.setStyle(Paint.Style.STROKE);
        pFino.setStrokeWidth(2);

        canvas.save();

        // Setea el centro
        canvas.translate(getWidth() / 2f ,getHeight() / 2f);

        // FONDO
        canvas.drawOval(-Radio,-Radio, Radio, Radio,pFondo);
        // TAPA
        canvas.drawArc(-Radio,-Radio, Radio, Radio,0f, 360f,false,pCirculo);
        // LINEA CENTRAL
        canvas.drawLine(0,0,0,-Radio - Margen/2f,pCirculo);

        // Marcas Grandes
        for (ANGULO=0; ANGULO< 2 * Math.PI; ANGULO+=EscalaGrande/180f* Math.PI) {
            canvas.drawLine((1f-LargoGrande)*Radio*(float)Math.cos(ANGULO),(1f-LargoGrande)*Radio*(float) Math.sin(ANGULO),(1f+LargoGrande)*Radio*(float)Math.cos(ANGULO),(1f+LargoGrande)*Radio*(float)Math.sin(ANGULO),pCirculo);
        }

        // Marcas Chicas
        for (ANGULO=0; ANGULO< 2 * Math.PI; ANGULO+=EscalaChica/180f* Math.PI) {
            canvas.drawLine((1f-LargoChico)*Radio*(float)Math.cos(ANGULO),(1f-LargoChico)*Radio*(float) Math.sin(ANGULO),(1f+LargoChico)*Radio*(float)Math.cos(ANGULO),(1f+LargoChico)*Radio*(float)Math.sin(ANGULO),pFino);
        }
        // PINCHE
        canvas.drawOval(-10,-10, 10, 10,getNeedlePaint());
        // AGUJA

        Paint pAguja = new Paint();
        pAguja.setColor(Color.RED);
        pAguja.setAntiAlias(true);
        pAguja.setStyle(Paint.Style.STROKE);
        pAguja.setStrokeWidth(4);
        // getNeedleAngle also advances the animation, so each frame must call it exactly once.
        ANGULO = getNeedleAngle();
        // The needle is 1.05 radius long and ends at the outer end of the major ticks. Angle 0
        // points straight up and larger angles turn counterclockwise on screen: at 30 degrees the
        // tip is at about (-0.53R, -0.91R), up and to the left.
        canvas.drawLine(0, 0, -Radio * (float) Math.sin(ANGULO / 180f * Math.PI) * (1f+LargoGrande), -Radio * (float) Math.cos(ANGULO / 180f * Math.PI) * (1f+LargoGrande), pAguja);


        canvas.restore();

            // EL VALOR
            // -----------------------------------------------------------
            canvas.save();

            // Centrado en X
            canvas.translate(
                (getWidth() / 2f) - getRectRight() / 2f * getScaleRatio(),

                // Centrado por debajo
                (getHeight() / 2f) - getScaleRatio() * 50
            );
            // Text coordinates are given after scaling, so (200, 240) is multiplied by
            // getScaleRatio on screen.
            canvas.scale(getScaleRatio(), getScaleRatio());
            canvas.drawText("" + getFormattedValue(), 200, 240, getTextPaint());

            canvas.restore();
            // -----------------------------------------------------------
        drawValueText(canvas);
    }

    // Solo El VALOR
    private void drawValueText(Canvas canvas) {
        canvas.save();
        float ratio = getScaleRatio();
        // centrado en X

        canvas.translate(
                (getWidth() / 2f) - getRectRight() / 2f * getScaleRatio(),
                (getHeight() / 2f) - getScaleRatio() * 50
        );
        canvas.scale(getScaleRatio(), getScaleRatio());
        canvas.drawText("" + getFormattedValue(), 200, 240, getTextPaint());
        canvas.restore();
    }

    /**
     * The text paint is centered, so the label is centered on x = 10 + padding in the scaled space
     * after a 26-degree rotation about (10, 130).
     */
    private void drawMinValue(Canvas canvas) {
        canvas.save();
        canvas.translate(
                (getWidth() / 2f) - getRectRight() / 2f * getScaleRatio(),
                (getHeight() / 2f) - getScaleRatio() * 50
        );
        canvas.scale(getScaleRatio(), getScaleRatio());
        canvas.rotate(26f, 10f, 130f);
        canvas.drawText("" + getFormattedValue(getMinValue()), 10 + getPadding(), 130f, getRangeValue(getMinValueTextColor()));
        canvas.restore();
    }

    private void drawMaxValue(Canvas canvas) {
        canvas.save();
        canvas.translate(
                (getWidth() / 2f) - getRectRight() / 2f * getScaleRatio(),
                (getHeight() / 2f) - getScaleRatio() * 50
        );
        canvas.scale(getScaleRatio(), getScaleRatio());
        // Mirrors drawMinValue: it rotates the other way about (390, 130) and places the label
        // padding units in from 390.
        canvas.rotate(-26f, 390f, 130f);
        canvas.drawText("" + getFormattedValue(getMaxValue()), 390f - getPadding(), 130f, getRangeValue(getMaxValueTextColor()));
        canvas.restore();
    }

    private void drawRange(Canvas canvas){

        // Each range gets a fresh paint in its own color, with a stroke as wide as the background
        // band.
        for (Range range : getRanges()){
            float startAngle = calculateStartAngle(range.getFrom());
            float sweepAngle = calculateSweepAngle(range.getFrom(), range.getTo());
            canvas.drawArc(getRectF(), startAngle, sweepAngle, false, getRangePaint(range.getColor()));
        }
    }

    private float calculateStartAngle(double from){
        // For example, p = 50 gives 45/100 × 50 + 225 = 247.5 degrees.
        return (this.sweepAngle / 100f) * getCalculateValuePercentage(from) + this.startAngle;
    }

    private float calculateSweepAngle(double from, double to){
        // For example, a range from p = 20 to p = 60 sweeps 0.45 × 60 - 0.45 × 20 = 18 degrees
        // plus 0.5, giving 18.5, so each arc runs half a degree past its end.
        return ((this.sweepAngle / 100f) * getCalculateValuePercentage(to) - (this.sweepAngle / 100f) * getCalculateValuePercentage(from))+0.5f;
    }

    /**
     * Has a side effect: when animating, each call adds one step and schedules a redraw. Trace
     * from 30 to 80 with step 5: the calls return 35, 40 and so on up to 80, and the next call
     * finds a difference of 0, sets the step to 0 and stops posting.
     */
    public float getNeedleAngle(){
        if (needleAngleStep == 0 || !enableAnimation) return currentAngle;

        if (Math.abs(needleAngleNext - currentAngle) > .1) {
            currentAngle += needleAngleStep;
            handler.postDelayed(runnable,25);
        } else {
            needleAngleStep = 0;
        }
        return currentAngle;
    }


    /**
     * The value is used directly as the needle angle in degrees. A jump of more than 270 degrees,
     * or any change with animation off, snaps the needle there instead of animating.
     */
    @Override
    public void setValue(double value) {
        needleAngleNext = (float)value;

        if (Math.abs(needleAngleNext - currentAngle) > 270f || !enableAnimation) {
            currentAngle = (float)value;
            needleAngleNext = currentAngle;
            needleAngleStep = 0;
        } else {
            needleAngleNext = (float)value;
            // One tenth of the distance per frame, so a change takes about ten frames of at least
            // 25 ms each. For example, going from 30 to 80 gives a step of 5.
            needleAngleStep = ((float) needleAngleNext - currentAngle)/10f;
        }
        super.setValue(value);
    }

    /**
     * Jumps even when animation is on and the distance is small, and clears the step; a redraw
     * that was already posted only invalidates the view.
     */
    public void ForceValue(double value){
        currentAngle = (float)value;
        needleAngleNext = currentAngle;
        needleAngleStep = 0;
        super.setValue(value);
    }

    /**
     * Creates a new Paint on each call; its stroke width follows the background paint, which is
     * 100 after init.
     */
    protected Paint getRangePaint(int color){
        Paint range = new Paint();
        range.setColor(color);
        range.setAntiAlias(true);
        range.setStyle(Paint.Style.STROKE);
        range.setStrokeWidth(getGaugeBackGround().getStrokeWidth());
        return range;
    }

    /**
     * The alignment is centered, so callers pass the horizontal center of the text, not its left
     * edge.
     */
    protected Paint getRangeValue(int color){
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(15f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        return textPaint;
    }

    public boolean isEnableBackGroundShadow(){
        return enableBackGroundShadow;
    }

    public void setEnableBackGroundShadow(boolean enableBackGroundShadow){
        this.enableBackGroundShadow = enableBackGroundShadow;
    }

    public boolean isEnableNeedleShadow(){
        return enableNeedleShadow;
    }

    public void setEnableNeedleShadow(boolean enableNeedleShadow){
        this.enableNeedleShadow = enableNeedleShadow;
    }

    /**
     * Turning this off mid-animation makes getNeedleAngle return the current angle, so the needle
     * stays where it is until the next setValue call, which then jumps straight to the new value.
     */
    public void enableAnimation(boolean enableAnimation){
        this.enableAnimation = enableAnimation;
    }

    public boolean isEnableAnimation(){
        return this.enableAnimation;
    }

    /**
     * The min and max colors are only read by drawMinValue and drawMaxValue to color their range
     * labels.
     */
    public void setMinValueTextColor(int minValueTextColor) {
        this.minValueTextColor = minValueTextColor;
    }

    public void setMaxValueTextColor(int maxValueTextColor) {
        this.maxValueTextColor = maxValueTextColor;
    }

    public int getMinValueTextColor() {
        return minValueTextColor;
    }

    public int getMaxValueTextColor() {
        return maxValueTextColor;
    }
}
