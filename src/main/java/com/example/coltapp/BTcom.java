package com.example.coltapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BTcom extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    PasoaPaso PaP;

    LOGSlista LLOGS;
    ArchivosLOG gLOGS;
    // ----------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Obtenemos una referencia a la clase Calendar
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatterm = new SimpleDateFormat("MM_yyyy", Locale.getDefault());
        // Acivo todos los archivos y configuraciones del LOG.
        gLOGS = new ArchivosLOG();
        gLOGS.Lcontext = getApplicationContext();
        // One log file per month, e.g. "LOG_03_2024.txt", so every session in a month appends to
        // the same file.
        gLOGS.LogGeneral = "LOG_" + formatterm.format(c.getTime()) + ".txt";
        // After gLOGS: the fragments that the framework recreates here take it in their onCreate.
        super.onCreate(savedInstanceState);
        gLOGS.EscribirLOG(0, "--------------Inicio  Fragmentos----------");
        // Both fragments share gLOGS so they write to the same monthly log.
        PaP = new PasoaPaso(gLOGS);
        LLOGS = new LOGSlista(gLOGS);

        setContentView(R.layout.bluetoothcom);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Register the broadcast receiver for the close-all action
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the receiver is registered as not exported, so only broadcasts from
            // inside the app reach it.
            registerReceiver(closeReceiver, new IntentFilter("com.example.coltapp.ACTION_CLOSE_ALL"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, new IntentFilter("com.example.coltapp.ACTION_CLOSE_ALL"));
        }
        // A missing or unreadable session file leaves the mode as "nulo" and falls through to the
        // log list.
        JSONObject sesion = JsonUtil.loadJson(getApplicationContext(), getString(R.string.sesionjson));

        // Default
        String ModoSesion = "nulo";
        if (sesion != null) {
            try {
                ModoSesion = sesion.getString("modo");
            } catch (JSONException e) {
                // A session file without "modo" aborts startup instead of silently choosing a
                // mode.
                throw new RuntimeException(e);
            }
        }

        // On recreation the fragment manager has already restored the step fragment.
        if (ModoSesion.equals("resume") && savedInstanceState == null) {
            // Replaces the instance built above so the resumed fragment starts with no leftover
            // state.
            PaP = new PasoaPaso(gLOGS);  // Nueva instancia
            gLOGS.EscribirLOG(0,"Resume session");
            File regfile = new File(getApplicationContext().getFilesDir(), "CurrentReg.bin");
            // CurrentReg.bin must exist and hold a "registro" entry; otherwise the cast or
            // Long2Date fails with an exception.
            Bundle paqueteReg = FileHelper.restoreSerializableObjects(regfile);
            Registro REG = (Registro) paqueteReg.getSerializable("registro");
            REG.Long2Date();
            PaP.SetCREG(REG);
            PaP.setgModo(1);
            // Both branches use the tag "devices", so only one of the two fragments is ever added
            // at start.
            getSupportFragmentManager().beginTransaction().add(R.id.fragg, PaP, "devices").commit();
        } else {
            // Add the first fragment
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragg, LLOGS, "devices").commit();
            } else {
                // On recreation the fragment manager restores fragments itself; only the Up button
                // state needs refreshing.
                onBackStackChanged();
            }
        }
    }
    // Broadcast receiver to listen for the close action
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Close the current activity
            finish();
        }
    };

    /*
     * Called by Android if the list of fragments
     * on the fragment manager has changed. Adjusts
     * the state of the Up button according to
     * whether there are Fragments in the back stack.
     *
     * Android 自动检查片段管理器中的片段列表
     */
    @Override
    public void onBackStackChanged() {
        // Requires an action bar in the activity theme; without one this call throws.
        getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }
    /*
     * Called when the user clicks the Up button
     *
     * 当用户点击 Up 按钮时调用。
     */
    @Override
    public boolean onSupportNavigateUp() {
        //This method is called when the up button is pressed. Just the pop back stack.

        onBackPressed();
        return true;
    }
    public void goBack(View view) {
        // Stops the repeating loop before finishing so it does not keep running after the activity
        // is gone.
        if (PaP.BUCLE != null) {
            PaP.BUCLE.removeCallbacks(PaP.myRunnable);
        }
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering twice or never registering would
        // throw.
        unregisterReceiver(closeReceiver);
    }

}
