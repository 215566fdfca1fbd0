/*
 * Drives the start screen through one change of conditions. With Bluetooth off, both action
 * buttons must be disabled and the Bluetooth and GPS warning texts shown. The test then turns
 * Bluetooth on, grants fine location, enables the GPS provider and only runs the main looper. It
 * expects the buttons enabled and both warnings hidden. Since nothing is called on the activity
 * between the two checks, it has to notice these changes from work it runs on the main looper.
 */
package com.example.coltapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;


import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityCOLTTest {

    @Test
    public void botonesSeHabilitanCuandoBluetoothPermisoYUbicacionEstanActivos() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivityCOLT activity = Robolectric.buildActivity(MainActivityCOLT.class).setup().get();
        // Two seconds of looper time let any delayed checks posted at startup run before the first
        // assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View comenzar = activity.findViewById(R.id.button);
        View continuar = activity.findViewById(R.id.btnContinuar);
        assertFalse(comenzar.isEnabled());
        assertFalse(continuar.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewBT).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewGPS).getVisibility());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only the looper is advanced here, and one second must be enough for the screen to react
        // to all three changes at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(comenzar.isEnabled());
        assertTrue(continuar.isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewBT).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewGPS).getVisibility());
    }
}
