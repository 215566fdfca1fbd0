package com.example.coltapp;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Archivos de la aplicacion: texto agregado al final de un archivo de getFilesDir() y los valores
 * Serializable de un Bundle guardados en un archivo y leidos de vuelta.
 */
public class FileHelper {

    // Agrega el texto al final del archivo (lo crea si no existe).
    public static void writeToFile(String fileName, String data, Context context) {
        // Append mode: each call adds to the end of the file and never truncates it.
        File file = new File(context.getFilesDir(), fileName);
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(data);
        } catch (IOException e) {
            // The caller is not told of a failed write; it is only logged.
            Log.e("INFOJOSE", "writeToFile: " + e.getMessage());
        }
    }

    // Guarda solo las entradas Serializable del Bundle.
    public static void saveSerializableObjects(Bundle bundle, File file) {
        // Null values and values that are not Serializable fail the instanceof check and are left
        // out of the file.
        HashMap<String, Serializable> objetos = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object valor = bundle.get(key);
            if (valor instanceof Serializable) {
                objetos.put(key, (Serializable) valor);
            }
        }
        // This replaces any earlier content of the file. A failure is only logged.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(objetos);
        } catch (IOException e) {
            Log.e("INFOJOSE", "saveSerializableObjects: " + e.getMessage());
        }
    }

    // Devuelve un Bundle vacio si el archivo no existe o no se puede leer.
    @SuppressWarnings("unchecked")
    public static Bundle restoreSerializableObjects(File file) {
        Bundle bundle = new Bundle();
        if (!file.exists()) {
            return bundle;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The file must hold the map written by saveSerializableObjects. On an IOException or
            // an unknown class, the bundle comes back empty.
            Map<String, Serializable> objetos = (Map<String, Serializable>) in.readObject();
            for (Map.Entry<String, Serializable> entrada : objetos.entrySet()) {
                bundle.putSerializable(entrada.getKey(), entrada.getValue());
            }
        } catch (IOException | ClassNotFoundException e) {
            Log.e("INFOJOSE", "restoreSerializableObjects: " + e.getMessage());
        }
        return bundle;
    }
}
