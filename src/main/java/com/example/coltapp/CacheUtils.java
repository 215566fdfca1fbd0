package com.example.coltapp;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class CacheUtils {

    private static final String TAG = "CacheUtils";

    // --- 配置 ---
    // Umbral de caché (10 MB en bytes)
    private static final long CACHE_SIZE_THRESHOLD = 10 * 1024 * 1024; // 10 MB

    public static void clearCacheIfNeeded(Context context) {
        long cacheSize = getAppCacheSize(context); // Usa tu método para obtener el tamaño
        // The size counts the internal and external caches together, so either one alone can push
        // it over.
        if (cacheSize > CACHE_SIZE_THRESHOLD) {
            Log.d(TAG, "Tamaño de la caché (" + formatSize(cacheSize) + ") excede el umbral. Limpiando caché.");
            // This deletes the cache directories themselves as well as their contents.
            clearCache(context); // Llama a tu método para limpiar
        } else {
            Log.d(TAG, "Tamaño de la caché (" + formatSize(cacheSize) + ") está dentro del umbral. No se requiere limpieza.");
        }
    }
    /**
     * Obtiene el tamaño total en bytes de la caché interna y (opcionalmente) externa
     * específica de la aplicación.
     *
     * @param context Contexto de la aplicación.
     * @return El tamaño total de la caché en bytes. Devuelve 0 si no se encuentran directorios.
     */
    public static long getAppCacheSize(Context context) {
        long totalSize = 0;

        // 1. Obtener el tamaño del directorio de caché interno
        File internalCacheDir = context.getCacheDir();
        if (internalCacheDir != null) {
            // A missing directory adds nothing, so the total can be 0.
            totalSize += getDirectorySize(internalCacheDir);
        } else {
            Log.w(TAG, "Directorio de caché interno no encontrado.");
        }

        // 2. Obtener el tamaño del directorio de caché externo (si existe y es accesible)
        // getExternalCacheDir() devuelve null si el almacenamiento externo no está disponible o no está montado.
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            totalSize += getDirectorySize(externalCacheDir);
        } else {
            Log.w(TAG, "Directorio de caché externo no encontrado o no disponible.");
        }

        return totalSize;
    }

    /**
     * Calcula recursivamente el tamaño total en bytes de todos los archivos
     * dentro de un directorio dado.
     *
     * @param dir El directorio para el cual calcular el tamaño.
     * @return El tamaño total del directorio en bytes. Devuelve 0 si el directorio
     *         es nulo, no existe, o no es un directorio.
     */
    public static long getDirectorySize(File dir) {
        long size = 0;
        // Returns 0 for null, missing or unreadable directories; listFiles gives null when the
        // path cannot be listed.
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        size += file.length();
                    } else if (file.isDirectory()) {
                        // Recursion follows subdirectories to any depth, so a very deep tree can
                        // use a lot of stack.
                        size += getDirectorySize(file);
                    }
                }
            }
        }
        return size;
    }

    /**
     * Convierte un tamaño en bytes a una cadena legible (KB, MB, GB).
     *
     * @param size El tamaño en bytes.
     * @return Una cadena formateada con el tamaño y la unidad correspondiente.
     */
    public static String formatSize(long size) {
        // Negative sizes give "N/A". For example, 1536 is shown as "1.50 KB", and 5242880 is shown
        // as "5.00 MB".
        if (size < 0) return "N/A";
        if (size < 1024) return String.format("%d Bytes", size);
        if (size < 1024 * 1024) return String.format("%.2f KB", size / 1024.0);
        // 1024 * 1024 * 1024 still fits in an int, so the comparison does not overflow.
        if (size < 1024 * 1024 * 1024) return String.format("%.2f MB", size / (1024.0 * 1024.0));
        return String.format("%.2f GB", size / (1024.0 * 1024.0 * 1024.0));
    }

    /**
     * Método que puedes llamar desde tu Activity o Application
     * para obtener y registrar el tamaño del caché.
     */
    public static void logCacheSize(Context context) {
        long cacheSizeBytes = getAppCacheSize(context);
        String formattedCacheSize = formatSize(cacheSizeBytes);
        Log.d(TAG, "Tamaño total de la caché de la aplicación: " + formattedCacheSize);

        // Desglose por tipo
        File internalCacheDir = context.getCacheDir();
        if (internalCacheDir != null) {
            // Each directory is walked again here, so this costs two full traversals.
            Log.d(TAG, "Caché interna: " + formatSize(getDirectorySize(internalCacheDir)));
        }
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            Log.d(TAG, "Caché externa: " + formatSize(getDirectorySize(externalCacheDir)));
        }
    }

    /**
     * Borra todos los archivos y subdirectorios dentro de los directorios de caché
     * interno y externo (si está disponible) de esta aplicación específica.
     * Utiliza borrado recursivo.
     *
     * @param context Contexto de la aplicación.
     */
    public static void clearCache(Context context) {
        File internalCacheDir = context.getCacheDir();
        if (internalCacheDir != null) {
            // The cache roots themselves are deleted too; the system recreates them on a later
            // getCacheDir call.
            deleteDirectory(internalCacheDir);
            Log.d(TAG, "Caché interna limpiada.");
        }

        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            deleteDirectory(externalCacheDir);
            Log.d(TAG, "Caché externa limpiada.");
        }
    }

    /**
     * Borra un directorio y todo su contenido de forma recursiva.
     *
     * @param dir El directorio a borrar.
     * @return true si el directorio fue borrado con éxito, false en caso contrario.
     */
    public static boolean deleteDirectory(File dir) {
        // Files and empty directories go straight to delete; a directory's children are deleted
        // first, since delete fails on a directory that is not empty.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDirectory(new File(dir, child));
                    if (!success) {
                        // The first failure stops the walk, so later siblings are left in place.
                        return false;
                    }
                }
            }
        }
        // Borra el directorio (o archivo) actual. Si falla, retorna false.
        return dir.delete();
    }

}
