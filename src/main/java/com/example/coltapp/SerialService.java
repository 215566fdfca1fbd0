package com.example.coltapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Servicio del vinculo serie. La aplicacion solo lo detiene al salir; no ofrece enlace.
 */
public class SerialService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // There is no binding: onBind returns null.
        return null;
    }
}
