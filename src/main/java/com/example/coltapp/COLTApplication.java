/*
 * Installs a default uncaught-exception handler when the process starts. On a crash it first tries
 * to disconnect and close a GATT connection to each device the system reports as GATT-connected,
 * then passes the crash on to the handler that was in place before.
 */
package com.example.coltapp;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class COLTApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Captured before being replaced so the crash can still be handed on; if no handler was
        // set, nothing runs after the cleanup.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Log.e("INFOJOSE", "CrashHandler: desconectando BLE antes de crash...");

            // Desconectar BLE
            try {
                BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (btManager != null) {
                    List<BluetoothDevice> conectados = btManager.getConnectedDevices(BluetoothProfile.GATT);
                    for (BluetoothDevice device : conectados) {
                        // A fresh client connection with an empty callback is opened only to get a
                        // handle that can then be disconnected and closed.
                        BluetoothGatt gatt = device.connectGatt(getApplicationContext(), false, new BluetoothGattCallback() {});
                        if (gatt != null) {
                            gatt.disconnect();
                            gatt.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Evitar fallos en el manejador de excepciones
            }

            // Delega al handler por defecto para que el crash siga su curso
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });
    }
}
