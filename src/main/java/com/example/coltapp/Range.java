package com.example.coltapp;

/**
 * Un tramo coloreado de la escala de un instrumento, de "from" a "to".
 */
public class Range {

    private final double from;
    private final double to;
    private final int color;

    /**
     * Bounds are stored as given; nothing checks that from is below to.
     */
    public Range(double from, double to, int color) {
        this.from = from;
        this.to = to;
        this.color = color;
    }

    public double getFrom() {
        return from;
    }

    public double getTo() {
        return to;
    }

    public int getColor() {
        return color;
    }
}
