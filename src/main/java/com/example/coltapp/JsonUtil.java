/*
 * Reads and writes JSON objects kept as files in the app's private files directory, pretty-printed
 * with four-space indentation. loadConfig and loadJson return null on any failure. The single-key
 * helpers JsonAgregar, BorrarJson and BorrarJsonREG load a file, change one key and write the
 * whole object back. A record is split across two files: JsonAgregarReg writes its summary under
 * its name in one file and its markers to the file named by ArchivoMarcadores, and JsonLeerReg
 * reads the summary and then loads that marker file. Dates are stored as Date.toString text and
 * parsed back with the matching English pattern.
 */
package com.example.coltapp;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonUtil {
    // Cargar configuración existente
    static JSONObject loadConfig(Context context) {
        // Reads config.json line by line and joins the lines with no separator, which JSON allows
        // because line breaks only sit as whitespace between tokens. Any failure, including a
        // missing file or text that is not a JSON object, is printed and gives null, so callers
        // must check for null.
        File configFile = new File(context.getFilesDir(), "config.json");

        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            return new JSONObject(stringBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Inicializar configuración por defecto
    static void initializeConfig(Context context) {
        // Writes the default settings only when config.json does not exist yet, so an existing
        // file is left as it is even if it cannot be parsed. The defaults hold usuario, tema,
        // notificaciones, tiempo_refresco and a nested opciones_avanzadas object, which
        // handleConfig later reads.
        File configFile = new File(context.getFilesDir(), "config.json");

        if (!configFile.exists()) {
            try (FileWriter writer = new FileWriter(configFile)) {
                JSONObject defaultConfig = new JSONObject();
                defaultConfig.put("usuario", "default");
                defaultConfig.put("tema", "claro");
                defaultConfig.put("notificaciones", true);
                defaultConfig.put("tiempo_refresco", 30);

                // Configuraciones anidadas
                JSONObject opcionesAvanzadas = new JSONObject();
                opcionesAvanzadas.put("modo_experto", false);
                opcionesAvanzadas.put("logs_detallados", false);

                defaultConfig.put("opciones_avanzadas", opcionesAvanzadas);

                // toString(4) indents four spaces per nesting level. FileWriter has already
                // created or truncated the file when it opened, so an exception here can leave it
                // empty.
                writer.write(defaultConfig.toString(4));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Actualizar configuración
    static void updateConfig(Context context, JSONObject config) {
        // FileWriter truncates config.json before writing, so the whole file is replaced by the
        // serialized object. Errors are only printed, and the caller gets no sign of failure.
        File configFile = new File(context.getFilesDir(), "config.json");

        try (FileWriter writer = new FileWriter(configFile)) {
            writer.write(config.toString(4)); // 4 espacios de indentación
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    static void updateJson(Context context, JSONObject config, String jsonFile) {
        // Same write as updateConfig, but to any file name relative to the files directory.
        File configFile = new File(context.getFilesDir(), jsonFile);

        try (FileWriter writer = new FileWriter(configFile)) {
            writer.write(config.toString(4)); // 4 espacios de indentación
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static JSONObject loadJson(Context context, String jsonFile) {
        // Same reading as loadConfig for any file. It returns null when the file is missing or
        // does not hold a JSON object. JsonAgregar and JsonAgregarReg then start a new object, and
        // JsonLeerReg reads the record without markers.
        File configFile = new File(context.getFilesDir(), jsonFile);

        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            return new JSONObject(stringBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static void BorrarJson(Context context, String jsonFile, String Key) throws JSONException {
        JSONObject config = null;
        File configFile = null;

        // Load, remove, rewrite. When the file cannot be loaded nothing is written. Removing a key
        // that is not present still rewrites the file with the same content.
        config = JsonUtil.loadJson(context, jsonFile);
        configFile = new File(context.getFilesDir(), jsonFile);

        if (config != null) {
            try {
                // Borrar parámetro
                config.remove(Key);
                try (FileWriter writer = new FileWriter(configFile)) {
                    writer.write(config.toString(4));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void BorrarJsonREG(Context context, String jsonFile, String Key) throws JSONException {
        JSONObject config = null;
        File configFile = null;

        // Same steps as BorrarJson. LOGSlista calls this one with a record name to drop that
        // record's summary from Registros.json. The marker file named in the record is not touched
        // here.
        config = JsonUtil.loadJson(context, jsonFile);
        configFile = new File(context.getFilesDir(), jsonFile);

        if (config != null) {
            try {
                // Borrar parámetro
                config.remove(Key);
                try (FileWriter writer = new FileWriter(configFile)) {
                    writer.write(config.toString(4));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void JsonAgregar(Context context, String jsonFile, String Key, String Valor) throws JSONException {
        JSONObject config = null;
        File configFile = null;

        // Every value is stored as a string, so callers pass numbers already formatted, as
        // LOGSlista does for the depth step. put replaces any earlier value under the same key.
        config = JsonUtil.loadJson(context, jsonFile);
        configFile = new File(context.getFilesDir(), jsonFile);

        if (config != null) {
            try {
                // Agregar parámetro
                config.put(Key,Valor);
                try (FileWriter writer = new FileWriter(configFile)) {
                    writer.write(config.toString(4));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // When the file is missing or cannot be parsed, it is replaced by an object holding
            // only this key. For example, adding Nombre to an absent config.json leaves {"Nombre":
            // value}, and any earlier unparseable content is overwritten.
            JSONObject config1 = new JSONObject();
            try {
                // Agregar parámetro
                config1.put(Key,Valor);
                try (FileWriter writer = new FileWriter(configFile)) {
                    writer.write(config1.toString(4));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static Registro JsonLeerReg(Context context, JSONObject config, String key) throws JSONException, ParseException {
        Iterator<String> keys = null;
        Registro REG = new Registro("",0.0);
        String keyM = "";

        // Parses the default Date.toString form, which is how JsonAgregarReg stores dates.
        // Locale.ENGLISH keeps the English day and month names parseable on devices set to other
        // languages.
        SimpleDateFormat formato = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);

        // getJSONObject, getString and getInt throw JSONException when the record or one of
        // Nombre, FechaInicio, UltimaFecha, ArchivoMarcadores or NMarcadores is missing. The opt
        // calls fall back to the defaults given. Unparseable dates throw ParseException.
        JSONObject JsonREG = config.getJSONObject(key);
        REG.Nombre = JsonREG.getString("Nombre");
        REG.Operador = JsonREG.optString("Operador","N/A");
        REG.PasoProf = JsonREG.optDouble("PasoProf",0.0);
        REG.FechaInicio = formato.parse(JsonREG.getString("FechaInicio"));
        REG.UltimaFecha = formato.parse(JsonREG.getString("UltimaFecha"));
        REG.ubicacion = JsonREG.optBoolean("ubicacion",false);
        REG.Latitud = JsonREG.optString("Latitud","0.0");
        REG.Longitud = JsonREG.optString("Longitud","0.0");
        REG.NombreArchivo = JsonREG.getString("ArchivoMarcadores");
        // Markers are loaded only when NMarcadores is positive. The count is not compared with the
        // number of entries in the marker file, and every entry found there is read.
        int N = JsonREG.getInt("NMarcadores");
        Marcador MM;
        if (N > 0) {
            JSONObject JsonMARC = null;
            // If the marker file is missing or invalid loadJson returns null and the record is
            // read without markers.
            JsonMARC = JsonUtil.loadJson(context,REG.NombreArchivo);
            // Obtener todas las claves del JSON
            keys = JsonMARC != null ? JsonMARC.keys() : Collections.emptyIterator();
            while(keys.hasNext()) {
                // Obtener cada clave (el nombre del marcador)
                MM = new Marcador();
                keyM = keys.next();
                // Obtener el objeto correspondiente a la clave actual
                JSONObject jSonMM = JsonMARC.getJSONObject(keyM);
                MM.QC = jSonMM.getDouble("QC");
                MM.Devi = jSonMM.getDouble("Devi");
                MM.COLTsn = jSonMM.getInt("COLTsn");
                MM.Profundidad = jSonMM.getDouble("Profundidad");
                MM.Temperatura = jSonMM.getDouble("Temperatura");
                if (jSonMM.has("TiempoTag")) {
                    MM.TiempoTag = formato.parse(jSonMM.getString("TiempoTag"));
                }
                if (jSonMM.has("TiempoOrientacion")) {
                    MM.TiempoOrientacion = formato.parse(jSonMM.getString("TiempoOrientacion"));
                }
                // Estado is stored as the enum constant's name. Any other string leaves MM.Estado
                // as the Marcador constructor set it.
                switch (jSonMM.getString("Estado")) {
                    case "ESPERA":
                        MM.Estado = Marcador.EstadoOrientacion.ESPERA;
                        break;
                    case "OK":
                        MM.Estado = Marcador.EstadoOrientacion.OK;
                        break;
                    case "INVALIDO":
                        MM.Estado = Marcador.EstadoOrientacion.INVALIDO;
                        break;
                    case "SALTADO":
                        MM.Estado = Marcador.EstadoOrientacion.SALTADO;
                        break;
                }
                REG.Marcadores.add(MM);
            }
        }
        return REG;
    }

    static void JsonAgregarReg(Context context, String jsonFile, Registro REG) throws JSONException {
        JSONObject config = null;
        File configFile = null;
        JSONObject JsonReg = new JSONObject();
        File MarcFile;
        JSONObject JsonMarcadores = null;

        // A missing or unreadable file starts a fresh object, so the record is still saved,
        // replacing whatever unparseable content was there.
        config = JsonUtil.loadJson(context, jsonFile);
        if (config == null) {
            config = new JSONObject();
        }

        configFile = new File(context.getFilesDir(), jsonFile);

        // Fields are stored under the names JsonLeerReg expects. The two Date fields are put as
        // objects and reach the file as their toString text, which that reader parses back.
        JsonReg.put("Nombre",REG.Nombre);
        JsonReg.put("PasoProf",REG.PasoProf);
        JsonReg.put("Operador",REG.Operador);
        JsonReg.put("FechaInicio",REG.FechaInicio);
        JsonReg.put("UltimaFecha",REG.UltimaFecha);

        JsonReg.put("ubicacion",REG.ubicacion);
        JsonReg.put("Latitud",REG.Latitud);
        JsonReg.put("Longitud",REG.Longitud);

        JsonReg.put("ArchivoMarcadores",REG.NombreArchivo);

        // NMarcadores stores how many markers the record has, so JsonLeerReg can skip the marker
        // file when it is zero.
        int n = REG.Marcadores.size();
        JsonReg.put("NMarcadores",n);

        if (config != null) {
            try {
                // Agregar parámetro
                config.put(REG.Nombre,JsonReg);
                try (FileWriter writer = new FileWriter(configFile)) {
                    writer.write(config.toString(4));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // ESCRIBO LOS MARCADORES EN SU ARCHIVO CORRESPONDIENTE
        MarcFile = new File(context.getFilesDir(), REG.NombreArchivo);
        JsonMarcadores = new JSONObject();

        int cont = 0;
        if (n > 0) {
            for (Marcador marcador : REG.Marcadores) {
                cont ++;
                JSONObject JsonMarc = new JSONObject();
                JsonMarc.put("TiempoTag", marcador.TiempoTag);
                JsonMarc.put("TiempoOrientacion", marcador.TiempoOrientacion);
                JsonMarc.put("Devi", marcador.Devi);
                JsonMarc.put("Profundidad",marcador.Profundidad);
                JsonMarc.put("Temperatura",marcador.Temperatura);
                JsonMarc.put("QC",marcador.QC);
                JsonMarc.put("COLTsn",marcador.COLTsn);
                // The enum is written through its name, for example OK, which the switch in
                // JsonLeerReg maps back.
                JsonMarc.put("Estado",marcador.Estado);
                JsonMarcadores.put("Marcador "+JSONObject.numberToString(cont), JsonMarc);
            }
            try (FileWriter writer = new FileWriter(MarcFile)) {
                writer.write(JsonMarcadores.toString(4));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void initializeJson(Context context, String jsonFile) {
        File configFile = new File(context.getFilesDir(), jsonFile);

        // Creates the file once with a PrimerRun entry set to the current time's Date.toString
        // text. An existing file is never rewritten.
        if (!configFile.exists()) {
            try (FileWriter writer = new FileWriter(configFile)) {
                JSONObject defaultConfig = new JSONObject();
                defaultConfig.put("PrimerRun",Calendar.getInstance().getTime().toString());
                writer.write(defaultConfig.toString(4));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Ejemplo de uso de las funciones
    static void handleConfig(Context context) {
        // Cargar configuración existente
        JSONObject config = loadConfig(context);
        // Shows the read-modify-save cycle on config.json. The get calls throw when a key is
        // missing, and that exception is caught below. The change to the nested opciones object
        // shows up in config because getJSONObject returns the stored object, not a copy.
        if (config != null) {
            try {
                // Leer valores
                String tema = config.getString("tema");
                System.out.println("Tema actual: " + tema);

                // Modificar valores
                config.put("tema", "oscuro");
                config.put("tiempo_refresco", 60);

                // Modificar configuración anidada
                JSONObject opciones = config.getJSONObject("opciones_avanzadas");
                opciones.put("modo_experto", true);

                // Guardar cambios
                updateConfig(context, config);
                System.out.println("Configuración actualizada");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
