package com.example.coltapp;

/**
 * Un operador de la lista de Operadores.json.
 */
public class OPERListItem {

    private final String nombre;

    /**
     * The name is fixed at creation and cannot change afterwards.
     */
    public OPERListItem(String nombre) {
        this.nombre = nombre;
    }

    public String getName() {
        return nombre;
    }
}
