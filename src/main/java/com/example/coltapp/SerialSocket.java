/*
 * Carries a byte stream over a Bluetooth LE GATT link. connect only starts the connection, and the
 * callbacks then continue in order. On connect they discover services. On discovery they find the
 * RX and TX characteristics and write the TX CCCD to enable notifications. On a successful
 * descriptor write they mark the link connected and call onSerialConnect. write sends 20-byte
 * chunks and blocks on a semaphore that onCharacteristicWrite releases before each next chunk.
 * Notifications go to onSerialRead, and every failure passes through error, which detaches the
 * listener so at most one error is reported.
 */
package com.example.coltapp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Vinculo serie BLE con un COLT: conecta por GATT, descubre el servicio serie, habilita las
 * notificaciones, escribe en trozos de 20 bytes y entrega cada notificacion a onSerialRead.
 */
@SuppressLint("MissingPermission")
public class SerialSocket extends BluetoothGattCallback {

    // Servicio serie del COLT: se escribe en RX y el COLT responde por notificaciones en TX.
    public static final UUID SERVICIO_SERIE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CARACT_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CARACT_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * 20 bytes is the payload of one write at the default ATT MTU of 23, after the 3-byte header.
     */
    private static final int TROZO = 20;

    private final Context context;
    private final BluetoothDevice device;
    private SerialListener listener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic caractRX;
    /**
     * Set only in onDescriptorWrite once notifications are on. write refuses to send without it,
     * and error uses it to choose which listener method to call.
     */
    private boolean conectado = false;
    /**
     * Serialises whole writes so chunks from two callers cannot interleave and each semaphore
     * permit belongs to one chunk.
     */
    private final Object lockEscritura = new Object();
    /**
     * Starts with no permits, so each chunk waits for the release made in onCharacteristicWrite.
     */
    private final Semaphore escrito = new Semaphore(0);

    public SerialSocket(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public void connect(SerialListener listener) throws IOException {
        this.listener = listener;
        // autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE on dual-mode
        // devices. A non-null result only means the attempt began; the outcome arrives through the
        // callbacks.
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            throw new IOException("connectGatt failed");
        }
    }

    public void disconnect() {
        listener = null;   // no mas eventos despues de una desconexion pedida
        conectado = false;
        // The field is cleared before closing, so a concurrent write sees null and throws instead
        // of using a closed GATT.
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    public void write(byte[] data) throws IOException {
        synchronized (lockEscritura) {
            BluetoothGatt g = gatt;
            if (!conectado || g == null || caractRX == null) {
                throw new IOException("not connected");
            }
            // For 45 bytes the chunks are 0..20, 20..40 and 40..45, each written and confirmed
            // before the next.
            for (int i = 0; i < data.length; i += TROZO) {
                caractRX.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + TROZO)));
                if (!g.writeCharacteristic(caractRX)) {
                    throw new IOException("write failed");
                }
                try {
                    // Waits at most one second for the confirmation; a missing one fails the whole
                    // write and leaves the remaining chunks unsent.
                    if (!escrito.tryAcquire(1, TimeUnit.SECONDS)) {
                        throw new IOException("write timeout");
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before wrapping, so callers higher up still see
                    // that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new IOException(e);
                }
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        // The status argument is not checked; reaching the connected state is enough to start
        // discovery.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (!g.discoverServices()) {
                error(new IOException("discoverServices failed"));
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A drop goes through error, which reports onSerialConnectError if notifications were
            // not yet enabled and onSerialIoError afterwards.
            error(new IOException("disconnected"));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattService servicio = g.getService(SERVICIO_SERIE);
        if (servicio == null) {
            error(new IOException("serial service not found"));
            return;
        }
        caractRX = servicio.getCharacteristic(CARACT_RX);
        BluetoothGattCharacteristic caractTX = servicio.getCharacteristic(CARACT_TX);
        // setCharacteristicNotification only enables delivery on this side; the peer starts
        // notifying after the CCCD write below.
        if (caractRX == null || caractTX == null || !g.setCharacteristicNotification(caractTX, true)) {
            error(new IOException("serial characteristics not usable"));
            return;
        }
        BluetoothGattDescriptor cccd = caractTX.getDescriptor(CCCD);
        if (cccd == null) {
            error(new IOException("notification descriptor not found"));
            return;
        }
        // The link counts as open only when onDescriptorWrite confirms this write.
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!g.writeDescriptor(cccd)) {
            error(new IOException("writeDescriptor failed"));
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            error(new IOException("notifications not enabled"));
            return;
        }
        conectado = true;
        SerialListener l = listener;
        if (l != null) {
            l.onSerialConnect();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        // Released for every confirmation, whatever its status, which lets write move on to the
        // next chunk.
        escrito.release();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
        SerialListener l = listener;
        if (l != null) {
            l.onSerialRead(value);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        // Older platforms call this two-argument form; it forwards the characteristic's current
        // value so both forms reach onSerialRead.
        onCharacteristicChanged(g, characteristic, characteristic.getValue());
    }

    // Error antes de conectar: onSerialConnectError; despues: onSerialIoError
    private void error(Exception e) {
        Log.d("INFOJOSE", "SerialSocket: " + e.getMessage());
        // Reading and clearing the listener first means a second error, or one after disconnect,
        // finds null and is only logged.
        SerialListener l = listener;
        listener = null;
        boolean estabaConectado = conectado;
        conectado = false;
        if (l == null) {
            return;
        }
        if (estabaConectado) {
            l.onSerialIoError(e);
        } else {
            l.onSerialConnectError(e);
        }
    }
}
