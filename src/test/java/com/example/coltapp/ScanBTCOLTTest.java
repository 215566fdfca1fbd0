/*
 * Drives ScanBTCOLT under Robolectric against four simulated devices, one blocked through
 * Prohibidos and one not named COLT, advances the main looper six seconds, and checks the listener
 * messages, the chosen device and the counters; a second scan with every COLT-named device blocked
 * must report only message 2.
 */
package com.example.coltapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.example.coltapp.stubs.COLTSimulado;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanBTCOLTTest {

    @Test
    public void encuentraLosCOLTPorNombreSaltaProhibidosYEligeLaSenalMasFuerte() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        COLTSimulado azul = COLTSimulado.instalar("COLT 21007", "00:11:22:33:44:01", -70);
        COLTSimulado rojo = COLTSimulado.instalar("COLT 21008", "00:11:22:33:44:02", -50);
        COLTSimulado.instalar("Auriculares", "00:11:22:33:44:03", -30);
        COLTSimulado cercano = COLTSimulado.instalar("COLT 21010", "00:11:22:33:44:04", -40);
        List<Integer> mensajes = new ArrayList<>();
        ScanBTCOLT scan = new ScanBTCOLT(RuntimeEnvironment.getApplication());
        scan.setOnMessageListener(mensajes::add);
        scan.Prohibidos.add(cercano.direccion);

        scan.startScan(2);
        // These checks run before the looper is advanced: two unblocked COLT-named devices (-70
        // and -50 dBm) are already counted, and the scan is still flagged as running.
        assertEquals(2, scan.gDevEncontrados);
        assertEquals(1, scan.gEscaneandoBT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of(1, 1, 3), mensajes);
        // The -50 device wins over -70, although the blocked -40 device and the -30 device without
        // a COLT name are stronger.
        assertEquals(rojo.direccion, scan.gdevice.getAddress());
        assertEquals(2, scan.gNDevice);
        assertEquals(0, scan.gEscaneandoBT);

        mensajes.clear();
        scan.Prohibidos.add(azul.direccion);
        scan.Prohibidos.add(rojo.direccion);
        scan.startScan(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of(2), mensajes);
    }
}
