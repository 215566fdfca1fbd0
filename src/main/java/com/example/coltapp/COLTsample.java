/*
 * Serializable holder for one sample's double readings, with package-private fields only.
 */
package com.example.coltapp;

import java.io.Serializable;

public class COLTsample implements Serializable {

    double Volt;
    double Temp;
    double AX;
    double AY;
    double AZ;
    double MODULO;
    double HSTF;
    double DEVI;

}
