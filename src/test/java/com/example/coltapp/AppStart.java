/*
 * Boots the main activity under Robolectric with native graphics, after making the simulated
 * environment ready: Bluetooth on, fine location granted, GPS enabled and two simulated COLT
 * devices registered. It then runs the main looper for two seconds of simulated time. Next it
 * draws the decor view into a bitmap saved as a PNG. Finally it prints the text of every visible,
 * non-empty TextView, prefixing disabled ones.
 */
package com.example.coltapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.coltapp.stubs.COLTSimulado;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Arranca la aplicacion como la hospeda Robolectric: Bluetooth, permiso y GPS activos, los COLT
 * simulados azul y rojo instalados, la
 * pantalla de inicio lanzada, una captura en target/inicio.png y sus textos impresos.
 * Uso: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Signal strengths -60 and -55: a strongest-signal choice like the one in ScanBTCOLT would
        // favour the second device.
        COLTSimulado.instalar("COLT 21007", "00:11:22:33:44:01", -60);   // azul
        COLTSimulado.instalar("COLT 21008", "00:11:22:33:44:02", -55);   // rojo

        // Las trazas que la aplicacion imprime van a target/appstart-err.log
        System.setErr(new PrintStream(new FileOutputStream("target/appstart-err.log"), true));
        // setup drives the activity through creation and resume and makes its window visible, so
        // the decor view has a size for the bitmap below.
        MainActivityCOLT activity = Robolectric.buildActivity(MainActivityCOLT.class).setup().get();
        // Advances the simulated clock and runs main-looper tasks due within two seconds; anything
        // scheduled later stays pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view, and NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/inicio.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Captura: " + png.getAbsolutePath());
        imprimirTextos(root);
    }

    private static void imprimirTextos(View v) {
        // Returns at the first view that is not visible, so nothing inside a hidden or gone group
        // is printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            TextView t = (TextView) v;
            System.out.println((t.isEnabled() ? "" : "(desactivado) ") + t.getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Depth-first, so texts print in the order of the view tree.
            for (int i = 0; i < g.getChildCount(); i++) imprimirTextos(g.getChildAt(i));
        }
    }
}
