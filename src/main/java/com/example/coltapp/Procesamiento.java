/*
 * Turns raw three-axis readings into calibrated values and angles, and grades a sample against its
 * neighbours. Each calculation subtracts the per-axis offset, divides by the per-axis gain, then
 * multiplies by the 3×3 matrix, which starts as the identity. The offsets and gains must be set
 * before any calculation, since gains start at zero and dividing a double by zero gives Infinity
 * or NaN instead of an exception.
 */
package com.example.coltapp;

import android.util.Log;

import java.io.Serializable;
import java.util.Locale;

public class Procesamiento implements Serializable {

    /**
     * Offsets are in raw units; gains convert offset-corrected raw counts to calibrated units,
     * e.g. raw 1100 with offset 100 and gain 1000 gives 1.0.
     */
    private long AXoffset;
    private long AYoffset;
    private long AZoffset;
    private double AXgain;
    private double AYgain;
    private double AZGain;

    private double HSTFrel;

    private double [][] Matriz = {
                                  { 1.0 , 0.0 , 0.0 },
                                  { 0.0 , 1.0 , 0.0 },
                                  { 0.0 , 0.0 , 1.0 } };

    public double getAXgain() {
        return AXgain;
    }
    public void setAXgain(double AXgain) {
        this.AXgain = AXgain;
    }

    public double getHSTFrel() {
        return HSTFrel;
    }
    public void setHSTFrel(double HSTFrel) {
        this.HSTFrel = HSTFrel;
    }
    public double getAYgain() {
        return AYgain;
    }
    public void setAYgain(double AYgain) {
        this.AYgain = AYgain;
    }

    public double getAZGain() {
        return AZGain;
    }
    public void setAZGain(double AZGain) {
        this.AZGain = AZGain;
    }

    public long getAXoffset() {
        return AXoffset;
    }
    public void setAXoffset(long AXoffset) {
        this.AXoffset = AXoffset;
    }

    public long getAYoffset() {
        return AYoffset;
    }
    public void setAYoffset(long AYoffset) {
        this.AYoffset = AYoffset;
    }

    public long getAZoffset() {
        return AZoffset;
    }
    public void setAZoffset(long AZoffset) {
        this.AZoffset = AZoffset;
    }

    /**
     * Returns the three corrected axes followed by their Euclidean length; with the identity
     * matrix, raw (1100, 100, 100), offsets 100 and gains 1000 give [1.0, 0.0, 0.0, 1.0].
     */
    public double[] CalcularMecanicos (long AX, long AY, long AZ){

        double [] Amecanicos = new double [4];

        double AXCAL;
        double AYCAL;
        double AZCAL;

        double AXmec;
        double AYmec;
        double AZmec;

        double MODULO;

        AXCAL = AX - AXoffset;
        AYCAL = AY - AYoffset;
        AZCAL = AZ - AZoffset;

        AXCAL = AXCAL / AXgain;
        AYCAL = AYCAL / AYgain;
        AZCAL = AZCAL / AZGain;

        AXmec = (Matriz[0][0] * AXCAL) + (Matriz[0][1] * AYCAL) + (Matriz[0][2] * AZCAL);
        AYmec = (Matriz[1][0] * AXCAL) + (Matriz[1][1] * AYCAL) + (Matriz[1][2] * AZCAL);
        AZmec = (Matriz[2][0] * AXCAL) + (Matriz[2][1] * AYCAL) + (Matriz[2][2] * AZCAL);

        MODULO = Math.sqrt((AXmec * AXmec) + (AYmec * AYmec) + (AZmec * AZmec));

        Amecanicos[0] = AXmec;
        Amecanicos[1] = AYmec;
        Amecanicos[2] = AZmec;
        Amecanicos[3] = MODULO;

        return Amecanicos;
    }

    /**
     * Returns minus the arctangent of the Z axis over the X-Y length, in radians: Z 0 gives 0, Z 1
     * with X-Y length 1 gives −π/4, and a zero X-Y length with positive Z gives −π/2 through an
     * infinite quotient. The corrected axes are only logged.
     */
    public double CalcularDEVI(long AX, long AY, long AZ){

        double[] Amecanicos = new double[3];

        double AXCAL;
        double AYCAL;
        double AZCAL;

        double AXmec;
        double AYmec;
        double AZmec;

        double MODULO;

        double DEVI;

        AXCAL = AX - AXoffset;
        AYCAL = AY - AYoffset;
        AZCAL = AZ - AZoffset;

        AXCAL = AXCAL / AXgain;
        AYCAL = AYCAL / AYgain;
        AZCAL = AZCAL / AZGain;

        AXmec = (Matriz[0][0] * AXCAL) + (Matriz[0][1] * AYCAL) + (Matriz[0][2] * AZCAL);
        AYmec = (Matriz[1][0] * AXCAL) + (Matriz[1][1] * AYCAL) + (Matriz[1][2] * AZCAL);
        AZmec = (Matriz[2][0] * AXCAL) + (Matriz[2][1] * AYCAL) + (Matriz[2][2] * AZCAL);

        MODULO = Math.sqrt((AXmec * AXmec) + (AYmec * AYmec));

        DEVI = - Math.atan(AZmec/MODULO);

        Log.d("INFOJOSE", "Calcular DEVI");

        Amecanicos[0] = AXmec;
        Amecanicos[1] = AYmec;
        Amecanicos[2] = AZmec;

        Log.d("INFOJOSE", String.format(Locale.US, "D:%.3f , %.3f , %.3f", Amecanicos[0], Amecanicos[1], Amecanicos[2]));

        return DEVI;
    }






    /**
     * Starts at 100 and takes away penalties for how far this sample's angles differ from the
     * previous and next samples and for how far the next sample's length is from 1, never going
     * below 0.
     */
    public float CalcularQC(COLTsample CSample, COLTsample CSamplePRE, COLTsample CSamplePOST){

        float QC = (float) 100.00;

        double errorHSTF1;
        double errorHSTF2;
        double errorDEVI1;
        double errorDEVI2;
        double errorMOD;

        double errorHSTF;
        double errorDEVI;

        errorHSTF1 = Math.abs(CSample.HSTF - CSamplePRE.HSTF);
        errorDEVI1 = Math.abs(CSample.DEVI - CSamplePRE.DEVI);

        errorHSTF2 = Math.abs(CSample.HSTF - CSamplePOST.HSTF);
        errorDEVI2 = Math.abs(CSample.DEVI - CSamplePOST.DEVI);

        // Only the next sample's length is checked: a length of 0.995 gives an error of 5.
        errorMOD   = Math.abs(1-CSamplePOST.MODULO)*1000;

        // Son seleccionados los de HSTF para "manejar" Angulos entres grados 359 y 2 (que estan juntos)

        if (errorHSTF1 > 180){ errorHSTF1 = Math.abs(errorHSTF1 - 360); }

        if (errorHSTF2 > 180){ errorHSTF2 = Math.abs(errorHSTF2 - 360); }

        // After the folds above, a difference between 359 and 2 counts as 3, not 357; the larger
        // of the two neighbour errors is kept.
        if (errorHSTF1 > errorHSTF2) {
            errorHSTF = errorHSTF1;
        }
        else {
            errorHSTF = errorHSTF2;
        }

        if (errorDEVI1 > errorDEVI2) {
            errorDEVI = errorDEVI1;
        }
        else {
            errorDEVI = errorDEVI2;
        }


        // Each angle costs 10 points per unit beyond 0.5, e.g. an HSTF error of 3 removes 25,
        // leaving 75; a length error over 2 is subtracted in full.
        if (errorHSTF > 0.5) { QC = (float) (QC - ((errorHSTF - 0.5) * 10)); }
        if (errorDEVI > 0.5) { QC = (float) (QC - ((errorDEVI - 0.5) * 10)); }
        if (errorMOD  > 2)   { QC = (float) (QC - (errorMOD))      ;  }
        if (QC < 0) {QC = 0;}


        return QC;
    }


    /**
     * Returns atan(Y/X) in radians, adding π when X is negative so the result covers the full
     * circle from −π/2 to 3π/2; e.g. X −1, Y 0 gives π. With X zero the quotient is infinite and
     * the result is ±π/2.
     */
    public double CalcularHSTF (long AX, long AY, long AZ){

        double HSTF;

        double AXCAL;
        double AYCAL;
        double AZCAL;

        double AXmec;
        double AYmec;
        double AZmec;

        AXCAL = AX - AXoffset;
        AYCAL = AY - AYoffset;
        AZCAL = AZ - AZoffset;

        AXCAL = AXCAL / AXgain;
        AYCAL = AYCAL / AYgain;
        AZCAL = AZCAL / AZGain;

        AXmec = (Matriz[0][0] * AXCAL) + (Matriz[0][1]  * AYCAL) + (Matriz[0][2] * AZCAL);
        AYmec = (Matriz[1][0] * AXCAL) + (Matriz[1][1]  * AYCAL) + (Matriz[1][2] * AZCAL);
        AZmec = (Matriz[2][0] * AXCAL) + (Matriz[2][1]  * AYCAL) + (Matriz[2][2] * AZCAL);

        HSTF = Math.atan (AYmec / AXmec);

        if (AXmec<0){
            HSTF = HSTF + Math.PI;
        }

        return HSTF;
    }

    /**
     * Returns the stored array itself, not a copy, so changing it changes later calculations.
     */
    public double[][]getMatriz() {
        return Matriz;
    }
    /**
     * Keeps the caller's array by reference; it must be 3×3 or the calculations fail on indexing.
     */
    public void setMatriz(double[][] matriz) {
        Matriz = matriz;
    }
}
