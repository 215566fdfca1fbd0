package com.example.coltapp;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Registro implements Serializable {
    // Los siguientes atributos necesitan ser guardados
    String Nombre;
    double PasoProf;
    String Operador;
    String Latitud;
    String Longitud;
    boolean ubicacion;



    ArrayList<Marcador> Marcadores = new ArrayList<>();
    String NombreArchivo;

    // Fechas en milisegundos, para guardar en el .json
    long FechaInicioMillis;
    long UltimaFechaMillis;

    // Estos son para la aplicación
    transient Date FechaInicio;
    transient Date UltimaFecha;




    /**
     * Throws if FechaInicio is null, for example after loading and before Long2Date.
     */
    public String GetFechaInicio() {
        // Instanciar el objeto SimpleDateFormat con el formato deseado
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatear la fecha según el formato especificado
        return sdf1.format(FechaInicio);
    }
    public String GetUltimaFecha() {
        // Instanciar el objeto SimpleDateFormat con el formato deseado
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatear la fecha según el formato especificado
        return sdf1.format(UltimaFecha);
    }
    public Registro(String nombre, double pasoProf) {
        Nombre = nombre;
        PasoProf = pasoProf;
        FechaInicio = Calendar.getInstance().getTime();
        UltimaFecha = Calendar.getInstance().getTime();
        Operador = "";
        Latitud="";
        Longitud="";
        ubicacion =false;
        // The file name follows the log name, so two logs with the same name share a file.
        NombreArchivo = nombre + ".json";
    }

    /**
     * Returns 0 when there are no markers or all depths are 0 or negative.
     */
    public double BuscarProMaxima() {
        double MaxProf = 0;
        for (Marcador M : Marcadores) {
            if (M.Profundidad > MaxProf) MaxProf = M.Profundidad;
        }
        return MaxProf;
    }

    public void Date2Long(){
        // Null dates are stored as 0, which reads back as the epoch rather than null. Call this
        // before writing the .json, since the Date fields are transient and are not saved.
        FechaInicioMillis = FechaInicio!=null?FechaInicio.getTime():0;
        UltimaFechaMillis = UltimaFecha!=null?UltimaFecha.getTime():0;
        for(Marcador M:Marcadores){
            M.TiempoTagMillis= M.TiempoTag!=null?M.TiempoTag.getTime():0;
            M.TiempoOrientacionMillis= M.TiempoOrientacion!=null?M.TiempoOrientacion.getTime():0;
        }
    }
    /**
     * Call after loading the .json to rebuild the transient dates. A date saved as 0 comes back as
     * the epoch, not null.
     */
    public void Long2Date() {
        FechaInicio = new Date(FechaInicioMillis);
        UltimaFecha = new Date(UltimaFechaMillis);
        for(Marcador M:Marcadores){
            M.TiempoTag = new Date(M.TiempoTagMillis);
            M.TiempoOrientacion = new Date(M.TiempoOrientacionMillis);
        }
    }
}
