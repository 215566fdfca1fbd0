/*
 * Runs one timed Bluetooth LE scan for devices whose name starts with the COLT prefix, then picks
 * the one with the strongest signal. startScan resets the public fields, starts the scanner and
 * schedules finEscaneo on the main looper. Each newly seen matching address raises message 1. When
 * the timer fires, terminarEscaneo stops the scan and raises 3 with gdevice set, or 2 if nothing
 * matched. stopScan cancels both the scan and the pending timer and may be called at any time.
 */
package com.example.coltapp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Busqueda BLE de COLTs. Mensajes al oyente: 1 = cambio la cantidad encontrada, 2 = termino la
 * busqueda sin ninguno, 3 = se eligio gdevice (la senal mas fuerte) para el lugar gNDevice.
 */
@SuppressLint("MissingPermission")
public class ScanBTCOLT {

    static final String PREFIJO_COLT = "COLT";
    /**
     * Scan length in milliseconds; the device is chosen only once this has elapsed, not at the
     * first sighting.
     */
    static final long TIEMPO_ESCANEO = 5000;

    public interface OnMessageListener {
        void MensajeBT(int tipo);
    }

    public int gDevEncontrados = 0;
    /**
     * Set to 1 while a scan runs; stopScan calls the platform stopScan only when this is set.
     */
    public int gEscaneandoBT = 0;
    public int gNDevice;
    public BluetoothDevice gdevice;
    /**
     * Addresses skipped during the scan, compared with the exact string from getAddress.
     */
    public ArrayList<String> Prohibidos = new ArrayList<>();

    private final Context context;
    private OnMessageListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by address, so repeated advertisements from one device replace its ScanResult instead
     * of adding entries. The RSSI compared at the end is therefore the latest reading, not the
     * peak.
     */
    private final Map<String, ScanResult> encontrados = new LinkedHashMap<>();
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The name comes from the advertisement record first and falls back to the device's
            // cached name, because either may be null.
            String nombre = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if (nombre == null) {
                nombre = device.getName();
            }
            if (nombre == null || !nombre.startsWith(PREFIJO_COLT) || Prohibidos.contains(device.getAddress())) {
                return;
            }
            // Checked before put so message 1 fires once per new address, while later results only
            // refresh the stored reading.
            boolean nuevo = !encontrados.containsKey(device.getAddress());
            encontrados.put(device.getAddress(), result);
            if (nuevo) {
                gDevEncontrados = encontrados.size();
                enviar(1);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d("INFOJOSE", "Scan fallo: " + errorCode);
        }
    };

    private final Runnable finEscaneo = this::terminarEscaneo;

    public ScanBTCOLT(Context context) {
        this.context = context;
    }

    public void setOnMessageListener(OnMessageListener listener) {
        this.listener = listener;
    }

    public void startScan(int nDevice) {
        // Cancels any running scan and its timer first, so an earlier timer cannot end this scan
        // and the counters start from zero.
        stopScan();
        gNDevice = nDevice;
        gdevice = null;
        gDevEncontrados = 0;
        encontrados.clear();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // With Bluetooth off or absent there is no scanner. This is reported as 2, the same as
        // finding nothing, and no timer is posted.
        scanner = (adapter != null && adapter.isEnabled()) ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            enviar(2);
            return;
        }
        gEscaneandoBT = 1;
        // Posted to the main looper, so terminarEscaneo and the messages 2 and 3 it sends run on
        // the main thread.
        handler.postDelayed(finEscaneo, TIEMPO_ESCANEO);
        scanner.startScan(scanCallback);
    }

    public void stopScan() {
        handler.removeCallbacks(finEscaneo);
        // The flag keeps a repeated stop, or a stop before any scan, away from the scanner;
        // exceptions from the platform are only logged.
        if (gEscaneandoBT == 1 && scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (Exception e) {
                Log.d("INFOJOSE", "stopScan: " + e.getMessage());
            }
        }
        gEscaneandoBT = 0;
    }

    private void terminarEscaneo() {
        stopScan();
        ScanResult mejor = null;
        for (ScanResult r : encontrados.values()) {
            // Strict greater-than keeps the first-stored device on an RSSI tie. With readings of
            // -60 and -55, the -55 device is chosen.
            if (mejor == null || r.getRssi() > mejor.getRssi()) {
                mejor = r;
            }
        }
        if (mejor == null) {
            enviar(2);
        } else {
            gdevice = mejor.getDevice();
            enviar(3);
        }
    }

    private void enviar(int tipo) {
        if (listener != null) {
            listener.MensajeBT(tipo);
        }
    }
}
