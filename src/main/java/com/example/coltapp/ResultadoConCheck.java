/*
 * Plain holder pairing an int check value with result fields of several numeric types.
 */
package com.example.coltapp;

public class ResultadoConCheck {
    int Check;
    short[] ResultadoShortArray;
    int ResultadoInt;
    double ResultadoDouble;
    float ResultadoFloat;
    long ResultadoLong;
}
