package com.example.coltapp;

import android.content.Context;

import java.util.Calendar;

// Esta clase es para escribir en los log cualquier cosa que desee en tiempo de ejecucion.
public class ArchivosLOG {
    /**
     * Both names must be set before EscribirLOG is called; LogGeneral is the file name passed to
     * FileHelper.
     */
    public String LogPozo, LogGeneral;
    public Context Lcontext;


    /**
     * Modo 0 prefixes the current date and time; any other value writes the data alone. Each call
     * ends the entry with a newline.
     */
    public void EscribirLOG(int modo,String data){
        // Obtenemos una referencia a la clase Calendar
        Calendar c = Calendar.getInstance();

        //REGISTRO DE lA FECHA Y HORA ----------------------------------------
        if (modo == 0) { //Anteponer fecha y hora?
            FileHelper.writeToFile(LogGeneral, c.getTime() + ": ", Lcontext);
        }
        FileHelper.writeToFile(LogGeneral, data, Lcontext);
        FileHelper.writeToFile(LogGeneral, "\n", Lcontext);
    }




}
