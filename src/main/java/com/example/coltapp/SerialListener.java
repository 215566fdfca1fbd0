package com.example.coltapp;

/**
 * Eventos del vinculo serie BLE con un COLT (SerialSocket).
 */
public interface SerialListener {
    /**
     * Called only after notifications are enabled, so writes can be made from then on.
     */
    void onSerialConnect();

    void onSerialConnectError(Exception e);

    void onSerialRead(byte[] data);

    void onSerialIoError(Exception e);
}
