/*
 * Gathers the package's fixed values in one holder that cannot be instantiated: device command
 * codes, boot codes, protocol framing bytes, colour selectors, a vertical threshold, and
 * notification and intent identifiers.
 */
package com.example.coltapp;

class Constants {
    private Constants() {
        // constants holder, not instantiable
    }

    /**
     * The command and boot codes in this class are all distinct, ranging from 54 to 253, so one
     * code never stands for two commands.
     */
    final static int COMANDO_PEDIRSAMPLE = 102;
    final static int COMANDO_PEDIRPARAM = 103;
    final static int COMANDO_ORIENTAR = 104;
    final static int COMANDO_SETOBJ = 105;
    final static int COMANDO_GETOBJ = 106;
    final static int COMANDO_GETHSTFREL = 108;
    final static int COMANDO_GETRTC = 54;
    final static int COMANDO_SETRTC = 55;
    final static int COMANDO_LEEFAT = 112;
    final static int COMANDO_BORRAFAT = 113;
    final static int COMANDO_LEECADENA = 74;
    final static int COMANDO_LEERFLASH = 193;
    final static int COMANDO_LEEREEPROM = 161;
    final static int COMANDO_GETID = 240;
    final static int COMANDO_PARAMLEER = 195;
    final static int COMANDO_SETCOLOR = 252;
    final static int COMANDO_POWERDOWN = 253;
    final static int COMANDO_RESET = 248;

    final static int COMANDO_LOGGING = 119;
    final static int COMANDO_SETPAGINA = 122;
    final static int COMANDO_GETPAGINA = 123;
    final static int COMANDO_BUSCARSAMPLE = 121;
    final static int COMANDO_MODONORMAL = 186;

    final static int BOOT_LEER = 177;
    final static int BOOT_ESCRIBIR = 178;
    final static int BOOT_BORRAR = 179;
    final static int BOOT_CHKSUM = 184;

    final static int PROTOCOLO_PING = 7;

    final static double UMBRAL_VERTICAL = 88;

    /**
     * The start and end framing values both fit in an unsigned byte (0 to 255).
     */
    final static int PROTOCOLO_INIBYTE = 170;
    final static int PROTOCOLO_ENDBYTE = 187;

    final static int COLOR_ROJO = 1;
    final static int COLOR_AZUL = 0;

    static final int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1001;

    /**
     * These are built from APPLICATION_ID, so "com.example.coltapp" becomes
     * "com.example.coltapp.Channel", and they change whenever the id changes.
     */
    static final String NOTIFICATION_CHANNEL = BuildConfig.APPLICATION_ID + ".Channel";
    static final String INTENT_CLASS_MAIN_ACTIVITY = BuildConfig.APPLICATION_ID + ".BLEActivity";
    // values have to be globally unique
    static final String INTENT_ACTION_DISCONNECT = BuildConfig.APPLICATION_ID + ".Disconnect";

}
