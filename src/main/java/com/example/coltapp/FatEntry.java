/*
 * Serializable page range with start and end times; the transient Dates are dropped, leaving only
 * the millisecond longs.
 */
package com.example.coltapp;

import java.io.Serializable;
import java.util.Date;

public class FatEntry implements Serializable {
    int PaginaInicio;
    int PaginaFinal;

    public long FechaInicioMillis;
    public long FechaFinMillis;

    transient Date FechaInicio;
    transient Date FechaFin;
    boolean Valida=false;
}
