/*
 * Draws a half-dial gauge centered on the view's left edge, so only the right half of the circle,
 * its ticks and a red needle show, plus the formatted value as text. setValue shifts the value by
 * -90: a value of 90 points the needle up and 0 points it right. getFormattedValue adds the 90
 * back for display. Animation is a loop: setValue sets a target and a tenth-size step, each onDraw
 * calls getNeedleAngle to move one step, and a Handler posts invalidate 25 ms later until the
 * target is reached.
 */
package com.example.coltapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class DEVIGauge extends AbstractGauge {

    private float needleStart   = 125;
    private float needleEnd     = 180;
    /**
     * Needle angle in degrees as drawn now. 0 points up and positive angles turn counterclockwise,
     * per onDraw's sin/cos mapping. It is 30 until the first setValue.
     */
    private float currentAngle  = 30;
    private float needleAngleNext;
    /**
     * Per-frame increment toward needleAngleNext; 0 means no animation is running.
     */
    private float needleAngleStep;
    /**
     * Base and span in degrees, used only by the range-arc math, never by the needle.
     */
    private float startAngle    = 225;
    private float sweepAngle    = 45;
    private Handler handler     = new Handler();
    private boolean enableBackGroundShadow  = true;
    private boolean enableNeedleShadow      = true;
    private boolean enableAnimation         = true;

    private int minValueTextColor = Color.GRAY;
    private int maxValueTextColor = Color.GRAY;

    public DEVIGauge(Context context) {
        super(context);
        init();
    }

    public DEVIGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DEVIGauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DEVIGauge(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs after every constructor. It sets a 100-px background stroke, which getRangePaint copies
     * for range arcs, and padding of 20, which offsets the min and max labels.
     */
    private void init(){
        this.getGaugeBackGround().setStrokeWidth(100);
        this.setPadding(20f);
    }

    /**
     * Runs on every draw, so turning a flag on shows on the next frame. Each enabled shadow also
     * sets a hardware layer with that paint.
     */
    private void drawShadow(){
        if(enableBackGroundShadow) {
            getGaugeBackGround().setShadowLayer(15, 0, 5, 0x50000000);
            setLayerType(View.LAYER_TYPE_HARDWARE, getGaugeBackGround());
        }
        if(enableNeedleShadow){
            getNeedlePaint().setShadowLayer(10, 0, 5, 0x50000000);
            setLayerType(View.LAYER_TYPE_HARDWARE, getNeedlePaint());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (canvas == null) {
            return;
        }

        drawShadow();

        // fondo de circulo
        Paint pCirculo = new Paint();
        pCirculo.setColor(Color.BLACK);
        pCirculo.setAntiAlias(true);
        pCirculo.setStyle(Paint.Style.STROKE);
        pCirculo.setStrokeWidth(4);
        // fondo de figura
        Paint pFondo = new Paint();
        pFondo.setColor(Color.GRAY);
        pFondo.setAntiAlias(true);
        pFondo.setStyle(Paint.Style.FILL_AND_STROKE);
        pFondo.setStrokeWidth(4);
        // marcas finas de escala
        Paint pFino = new Paint();
        pFino.setColor(Color.BLACK);
        pFino.setAntiAlias(true);
        pFino.setStyle(Paint.Style.STROKE);
        pFino.setStrokeWidth(2);

        float Margen = 40;
        // The dial's center sits at x = 0, so at a width of 400 the radius is 400/2 - 40 = 160.
        float Radio = getWidth()/2f - Margen;
        float EscalaGrande = 30;
        float LargoGrande=(float) 0.05;
        float LargoChico=(float) 0.025;
        float EscalaChica=10;

        // Escala circular
        canvas.save();
        // The origin moves to the left edge at mid-height. The arc from -90 sweeping 180 (top,
        // clockwise to bottom) traces the right half. The line drawn next marks straight up, where
        // a value of 90 puts the needle.
        canvas.translate(0,getHeight()/2f);
        canvas.drawOval(-Radio , -Radio, Radio, Radio , pFondo);
        canvas.drawArc( -Radio , -Radio, Radio, Radio, -90 , 180, false, pCirculo);
        canvas.drawLine(0,0,0,-Radio-Margen/2,pCirculo);

        // Big ticks every 30 degrees from the positive x axis, spanning 0.95R to 1.05R, around the
        // full circle. Small ticks below go every 10 degrees, from 0.975R to 1.025R.
        for (float ANGULO = 0; ANGULO < Math.PI*2; ANGULO += EscalaGrande/180f*Math.PI)
            canvas.drawLine((float) Math.cos(ANGULO) * Radio * (1 - LargoGrande)
                          , (float) Math.sin(ANGULO) * Radio * (1 - LargoGrande)
                          , (float) Math.cos(ANGULO) * Radio * (1 + LargoGrande)
                          , (float) Math.sin(ANGULO) * Radio * (1 + LargoGrande)
                         , pCirculo);
        for (float ANGULO = 0; ANGULO < Math.PI*2; ANGULO += EscalaChica/180f*Math.PI)
            canvas.drawLine((float) Math.cos(ANGULO) * Radio * (1 - LargoChico)
                          , (float) Math.sin(ANGULO) * Radio * (1 - LargoChico)
                          , (float) Math.cos(ANGULO) * Radio * (1 + LargoChico)
                          , (float) Math.sin(ANGULO) * Radio * (1 + LargoChico)
                         , pFino);
        // The hub uses the shared needle paint, so it carries the needle shadow set above.
        canvas.drawOval( -10 , -10, 10, 10,  getNeedlePaint());

        // Aguja
        Paint pAguja = new Paint();
        pAguja.setColor(Color.RED);
        pAguja.setAntiAlias(true);
        pAguja.setStyle(Paint.Style.STROKE);
        pAguja.setStrokeWidth(4);
        // This call advances the animation one step and, while moving, schedules the next redraw.
        float ANGULO =getNeedleAngle();
        // The endpoint is (-sin a, -cos a) times 1.05R. At a = 0 it points up, at a = -90 right,
        // and at a = 30 about (-0.5, -0.87) of that length.
        canvas.drawLine(0,0 , (float) -Math.sin(ANGULO/180f*Math.PI) * Radio * (1+LargoGrande) , (float) -Math.cos(ANGULO/180f*Math.PI)* Radio * (1+LargoGrande) , pAguja);
        canvas.restore();

        canvas.save();
        // Shifts to the view center less half the scaled rect width, then scales, so the text at
        // (200, 240) uses the parent's layout space.
        canvas.translate((getWidth() / 2f) - (getRectRight() / 2f) * this.getScaleRatio(), (getHeight()/2f) - (this.getScaleRatio() * 50f));
        canvas.scale(getScaleRatio(), getScaleRatio());

        canvas.drawText("" + getFormattedValue(), 200f, 240F, getTextPaint());
        canvas.restore();

        drawValueText(canvas);
    }

    @Override
    protected String getFormattedValue(){
        // super holds value - 90 (see setValue), so setValue(120) stores 30 and this shows the
        // formatted 120.
        return getFormattedValue(getValue()+90);
    }

    private void drawValueText(Canvas canvas){

        canvas.save();
        canvas.translate((this.getWidth() / 2f) - (this.getRectRight() / 2f) * this.getScaleRatio(), (this.getHeight()/2f) - (this.getScaleRatio() * 50f));
        canvas.scale(getScaleRatio(), getScaleRatio());

        canvas.drawText("" + getFormattedValue(), 200f, 240F, getTextPaint());
        canvas.restore();

    }

    /**
     * The min label sits at (10 + padding, 130) in scaled space, rotated 26 degrees about (10,
     * 130). drawMaxValue mirrors it at 390 with -26 degrees.
     */
    private void drawMinValue(Canvas canvas){

        canvas.save();
        canvas.translate((this.getWidth() / 2f) - (this.getRectRight() / 2f) * this.getScaleRatio(), (this.getHeight()/2f) - (this.getScaleRatio() * 50f));
        canvas.scale(getScaleRatio(), getScaleRatio());
        canvas.rotate(26f, 10, 130);
        canvas.drawText("" + getFormattedValue(getMinValue()), 10 + getPadding(), 130, getRangeValue(getMinValueTextColor()));
        canvas.restore();
    }

    private void drawMaxValue(Canvas canvas){
        canvas.save();
        canvas.translate((this.getWidth() / 2f) - (this.getRectRight() / 2f) * this.getScaleRatio(), (this.getHeight()/2f) - (this.getScaleRatio() * 50f));
        canvas.scale(getScaleRatio(), getScaleRatio());
        canvas.rotate(-26f, 390, 130);
        canvas.drawText("" + getFormattedValue(getMaxValue()), 390 - getPadding(), 130, getRangeValue(getMaxValueTextColor()));
        canvas.restore();
    }

    private void drawRange(Canvas canvas){
        for(Range range : getRanges() ){

            float startAngle  = calculateStartAngle(range.getFrom());
            float sweepAngle  = calculateSweepAngle(range.getFrom(), range.getTo());

            canvas.drawArc(getRectF(), startAngle, sweepAngle, false, getRangePaint(range.getColor()));
        }
    }

    /**
     * Scales a getCalculateValuePercentage result onto 45 degrees from 225: a result of 50 gives
     * 225 + 0.45 * 50 = 247.5.
     */
    private float calculateStartAngle(double from){
        return startAngle + ((sweepAngle / 100) * getCalculateValuePercentage(from));
    }

    /**
     * The extra half degree makes touching ranges overlap slightly; 20 to 60 gives 0.45 * 40 + 0.5
     * = 18.5 degrees.
     */
    private float calculateSweepAngle(double from, double to){
        return (((sweepAngle / 100) * getCalculateValuePercentage(to)) - ((sweepAngle / 100) * getCalculateValuePercentage(from))) + 0.5f;
    }

    /**
     * Each call moves one step while more than 0.1 degree from the target, posting invalidate 25
     * ms later so onDraw calls it again. Once within 0.1 it zeroes the step and the loop ends.
     */
    public float getNeedleAngle() {

        if(needleAngleStep != 0 && enableAnimation){

            if(Math.abs( needleAngleNext - currentAngle ) > 0.1){
                currentAngle += needleAngleStep;
                handler.postDelayed(runnable, 25);
            }else{
                needleAngleStep = 0;
            }
        }

        return currentAngle;
    }

    @Override
    public void setValue(double value) {

        /*
        * If the new needle position is more than 270 away from the
        * current one, or animation is off, the needle jumps straight
        * to it instead of sweeping across the whole scale.
        * */

        needleAngleNext = (float) value - 90f;
        // In the jump case, current and target both take the new angle and a zero step stops
        // getNeedleAngle from stepping.
        if(Math.abs(needleAngleNext - currentAngle) > 270 || !enableAnimation){
            currentAngle        = (float) value - 90f;
            needleAngleNext     = currentAngle;
            needleAngleStep     = 0;
        }else {
            needleAngleNext = (float) value - 90f;
            // Ten steps to the target: from -90 to -30 the step is 6, about 250 ms at 25 ms per
            // frame.
            needleAngleStep = (needleAngleNext - currentAngle) / 10f;
        }
        super.setValue(value - 90);
    }

    /**
     * Sets the needle without animation and without the -90 shift, so the argument is the needle
     * angle itself. ForceValue(0) points up yet displays 90.
     */
    public void ForceValue(double value) {

            currentAngle        = (float) value;
            needleAngleNext     = currentAngle;
            needleAngleStep     = 0;

        super.setValue(value);
    }

    /**
     * Each call makes a new paint whose stroke width is copied from the background, 100 after
     * init.
     */
    protected Paint getRangePaint(int color){
        Paint range = new Paint();
        range.setColor(color);
        range.setAntiAlias(true);
        range.setStyle(Paint.Style.STROKE);
        range.setStrokeWidth(this.getGaugeBackGround().getStrokeWidth());
        return range;
    }

    /**
     * Text centered on its x anchor at size 15, so min and max labels center on their positions.
     */
    protected Paint getRangeValue(int color){
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(15f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        return textPaint;
    }

    public boolean isEnableBackGroundShadow() {
        return enableBackGroundShadow;
    }

    public void setEnableBackGroundShadow(boolean enableBackGroundShadow) {
        this.enableBackGroundShadow = enableBackGroundShadow;
    }

    public boolean isEnableNeedleShadow() {
        return enableNeedleShadow;
    }

    public void setEnableNeedleShadow(boolean enableNeedleShadow) {
        this.enableNeedleShadow = enableNeedleShadow;
    }

    /**
     * Turning this off mid-sweep freezes the needle where it is until the next setValue or
     * ForceValue.
     */
    public void enableAnimation(boolean enableAnimation){
        this.enableAnimation = enableAnimation;
    }

    public boolean isEnableAnimation() {
        return enableAnimation;
    }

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

    /**
     * Only requests a redraw; the motion itself happens in getNeedleAngle during that onDraw.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
}
