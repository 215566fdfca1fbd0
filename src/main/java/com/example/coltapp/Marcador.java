package com.example.coltapp;

import java.io.Serializable;
import java.util.Date;

/**
 * One marking record. Time fields exist twice: the transient Date objects are used at runtime, and
 * the millisecond longs are what actually gets serialized.
 */
public class Marcador implements Serializable {

    /**
     * Fixed version ID, so saved records still deserialize after changes that keep the field
     * layout compatible.
     */
    private static final long serialVersionUID = 1L; // Cambia esto si cambias la estructura de la clase

    // Enum para los marcadores de estado
    public enum EstadoOrientacion {
        ESPERA,
        OK,
        SALTADO,
        INVALIDO,
        VERTICAL,
        NULO
    }

    // Atributos
    transient Date TiempoTag;          // Marca el tiempo de llegada (no serializable)
    transient Date TiempoOrientacion;  // Marca cuando el dato luz es escuchado (no serializable)

    // Campos que almacenan el tiempo en milisegundos (serializable)
    public long TiempoTagMillis;
    public long TiempoOrientacionMillis;

    double Devi;         // Tag Devi para marcado
    double Profundidad;  // Profundidad registrada
    double Temperatura;
    double QC;
    int Nmarcado, COLTsn;     // Contador de marcaciones
    Marcador.EstadoOrientacion Estado = Marcador.EstadoOrientacion.ESPERA; // Estado del marcador


        /**
         * Deep copy. New Date objects are created so changing a timestamp on the copy does not
         * change the original. The Estado enum is shared, which is safe for enum constants.
         */
        public Marcador clone() {
            Marcador nuevoMarcador = new Marcador();

            // Copiar las fechas
            nuevoMarcador.TiempoTag = TiempoTag != null ? new Date(TiempoTag.getTime()) : null;
            nuevoMarcador.TiempoOrientacion = TiempoOrientacion != null ? new Date(TiempoOrientacion.getTime()) : null;

            // Copiar los milisegundos de las fechas
            nuevoMarcador.TiempoTagMillis = this.TiempoTagMillis;
            nuevoMarcador.TiempoOrientacionMillis = this.TiempoOrientacionMillis;

            nuevoMarcador.Devi = this.Devi;
            nuevoMarcador.Profundidad = this.Profundidad;
            nuevoMarcador.Temperatura = this.Temperatura;
            nuevoMarcador.QC = this.QC;
            nuevoMarcador.COLTsn = this.COLTsn;
            nuevoMarcador.Nmarcado = this.Nmarcado;
            nuevoMarcador.Estado = this.Estado;

            // El estado y otros atributos primitivos se copian directamente
            return nuevoMarcador;
        }

    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        // A null Date leaves its millis field untouched, so an earlier value can still be written.
        if (TiempoTag != null) {
            TiempoTagMillis = TiempoTag.getTime(); // Guarda el Date como milisegundos
        }
        if (TiempoOrientacion != null) {
            TiempoOrientacionMillis = TiempoOrientacion.getTime(); // Guarda el Date como milisegundos
        }
        out.defaultWriteObject();
    }

    // Método personalizado para deserializar los campos del Marcador
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A value of 0 is treated as "not set" and leaves the Date null. A timestamp of exactly
        // the epoch would therefore not be restored.
        if (TiempoTagMillis != 0) {
            TiempoTag = new Date(TiempoTagMillis); // Recrea el Date desde los milisegundos
        }
        if (TiempoOrientacionMillis != 0) {
            TiempoOrientacion = new Date(TiempoOrientacionMillis); // Recrea el Date desde los milisegundos
        }
    }

}
