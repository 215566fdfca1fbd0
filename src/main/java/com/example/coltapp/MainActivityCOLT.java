/*
 * Start screen that holds back entry to BTcom until Bluetooth and location are ready. onCreate
 * applies the saved language before inflating the layout, clears BLE state left by an earlier run,
 * and registers a receiver that closes the whole app on a broadcast. It checks the adapter, the
 * fine location permission and the location providers, and disables both buttons when any of them
 * is missing. A Handler then repeats the same checks every second until onDestroy, so the buttons
 * turn on as soon as the user fixes the setup. onResume offers Continue only for a session marked
 * as started; ENTERBT and CONTINUEBT record the session mode, plus the last known position for a
 * new session, before starting BTcom.
 */
package com.example.coltapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared through fields between onCreate, the repeating Runnable and the button handlers;
 * glocation is written only by the success callback of getLastLocation and is read by ENTERBT.
 */
public class MainActivityCOLT extends Activity {
    private FusedLocationProviderClient fusedLocationClient;
    private Location glocation;
    /**
     * Set to 1 before any check and again on each failing check, and never to anything else.
     */
    private int gBucleOn;
    private ArchivosLOG gLOGS;
    /**
     * Kept as a field so onDestroy can cancel every pending run of myRunnable; it stays null only
     * if the loop was never created.
     */
    public Handler BUCLE;
    public Runnable myRunnable;
    private Button bComenzar;
    private Button bContinuar;

    /**
     * Set to 1 only by ENTERBT and CONTINUEBT on this instance; onCreate reads it to decide
     * whether to exit.
     */
    private int gInicio = 0;

    /**
     * Receives the ACTION_CLOSE_ALL broadcast registered in onCreate, then ends the task and after
     * that the process. The 250 ms sleep runs on the thread that delivers the broadcast, which for
     * a receiver registered without a Handler is the main thread, so the screen does not respond
     * during it.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finishAndRemoveTask();   // Cierra todas las Actividades y elimina su entrada de la tarea de pantalla reciente.
            System.exit(0);   // finaliza en vez de hacer nada. todos los servicios. todo.
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Control de IDIOMA
        String Idioma="Español";
        // If config.json is missing, loadJson gives null and the Spanish default is kept. If the
        // file has no idioma key, getString throws; the exception is caught and the default is
        // also kept.
        JSONObject dato = JsonUtil.loadJson(getApplicationContext(), "config.json");
        if (dato != null) {
            try {
                Idioma = dato.getString("idioma");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only these three stored values change the locale; any other string leaves the device
        // language in force. The spellings are the ones Idioma writes: choosing English saves
        // Ingles, which maps to en.
        switch (Idioma) {
            case "Español":
                setAppLocale("es");
                break;
            case "Ingles":
                setAppLocale("en");
                break;
            case "Portugues":
                setAppLocale("pt");
                break;
            default:
                break;
        }
        //**********************************************************************************************
        // Revisar y limpiar cache si es necesario
        CacheUtils.clearCacheIfNeeded(getApplicationContext());

        // Opcional: Ver el tamaño actual de cache
        CacheUtils.logCacheSize(getApplicationContext());

        // Opcional: Mostrar tamaño en formato legible
        long cacheSize = CacheUtils.getAppCacheSize(getApplicationContext());
        String sizeText = CacheUtils.formatSize(cacheSize);
        Log.d("MyApp", "Cache size: " + sizeText);
        //**********************************************************************************************


        super.onCreate(savedInstanceState);
        Log.d("INFOAPP","Inicio APP"+getString(R.string.version));//**************************************************************
        // The layout is inflated after setAppLocale has updated the resources configuration, so
        // its strings come out in the chosen language.
        setContentView(R.layout.pantalla_inicio);
        // Runs before the checks below. It returns early when there is no adapter or the adapter
        // is off, so the adapter checks that follow still handle those cases.
        cleanupBLE();
        // From API 26 the flags overload is used with RECEIVER_EXPORTED, so the action is
        // delivered even when another app sends it; older releases use the two-argument form.
        // onDestroy unregisters the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8
            registerReceiver(closeReceiver, new IntentFilter("com.example.coltapp.ACTION_CLOSE_ALL"), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(closeReceiver, new IntentFilter("com.example.coltapp.ACTION_CLOSE_ALL"));
        }
        TextView tvGPS = findViewById(R.id.textViewGPS);
        TextView tvBT = findViewById(R.id.textViewBT);
        bComenzar = findViewById(R.id.button);
        bContinuar = findViewById(R.id.btnContinuar);
        // Starts at 1, and no path sets any other value, so the loop below is always scheduled.
        gBucleOn = 1;


        // Inicializo fusedLocationClient
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        gLOGS = new ArchivosLOG();
        gLOGS.Lcontext = getApplicationContext();
        gLOGS.LogGeneral = "LOGmain.txt";
        gLOGS.EscribirLOG(0, "--------------Inicio Aplicacion----------");
        // Both buttons stay disabled and the Bluetooth warning is shown when the device has no
        // adapter or the adapter is switched off; the loop repeats this check every second.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Log.d("INFOAPP","Sin Adaptador Bluetooth");
            tvBT.setVisibility(View.VISIBLE);
            bComenzar.setEnabled(false);
            bContinuar.setEnabled(false);
            gBucleOn = 1;
        } else {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled() ){
                Log.d("INFOAPP","Adaptador Bluetooth deshabilitado");
                tvBT.setVisibility(View.VISIBLE);
                bComenzar.setEnabled(false);
                bContinuar.setEnabled(false);
                gBucleOn = 1;
            }
        }
        // Ahora verifico los permisos
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("INFOAPP","Sin Permiso GPS");
            tvGPS.setVisibility(View.VISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.location_permission_title);
            builder.setMessage(R.string.location_permission_message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            });
            builder.show();
            bComenzar.setEnabled(false);
            bContinuar.setEnabled(false);
            gBucleOn = 1;
        }

        // Location counts as available when either the GPS provider or the network provider is on;
        // an exception from either query counts as that provider being off. Example: GPS off and
        // network on gives true, so the buttons are left as they are.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean isLocationEnabled = false;
        try {
            isLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}
        try {
            isLocationEnabled |= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {}
        if (!isLocationEnabled) {
            Log.d("INFOAPP","Sin GPS activo");
            tvGPS.setVisibility(View.VISIBLE);
            bComenzar.setEnabled(false);
            bContinuar.setEnabled(false);
            gBucleOn = 1;
        }

        // Asks asynchronously for the cached fix. The callback fills in glocation later; it stays
        // null when permission is missing or no fix exists.
        getLastLocation();
        Log.d("INFOAPP","Entrando a Bucle");//**************************************************************
        if (gBucleOn == 1) {
            BUCLE = new Handler();
            // Each run first assumes everything is ready, enabling both buttons and hiding both
            // warnings. Each failing check then undoes that, so the buttons end up enabled only
            // when the adapter exists and is on, fine location is granted and a provider is on.
            // The run never requests a location, so glocation changes only through
            // getLastLocation.
            myRunnable = new Runnable() {
                @Override
                public void run() {
                    gBucleOn = 1;
                    bComenzar.setEnabled(true);
                    bContinuar.setEnabled(true);
                    tvBT.setVisibility(View.INVISIBLE);
                    tvGPS.setVisibility(View.INVISIBLE);
                    if (BluetoothAdapter.getDefaultAdapter() == null) {
                        tvBT.setVisibility(View.VISIBLE);
                        bComenzar.setEnabled(false);
                        bContinuar.setEnabled(false);
                        gBucleOn = 1;
                    } else {
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled() ){
                            tvBT.setVisibility(View.VISIBLE);
                            bComenzar.setEnabled(false);
                            bContinuar.setEnabled(false);
                            gBucleOn = 1;
                        }
                    }
                    // Ahora verifico los permisos
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        tvGPS.setVisibility(View.VISIBLE);
                        bComenzar.setEnabled(false);
                        bContinuar.setEnabled(false);
                        gBucleOn = 1;
                    }
                    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    boolean isLocationEnabled = false;
                    try {
                        isLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {}
                    try {
                        isLocationEnabled |= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {}
                    if (!isLocationEnabled) {
                        tvGPS.setVisibility(View.VISIBLE);
                        bComenzar.setEnabled(false);
                        bContinuar.setEnabled(false);
                        gBucleOn = 1;
                    }
                    // Reposting itself keeps the loop running for the life of the activity; only
                    // removeCallbacksAndMessages in onDestroy stops it.
                    BUCLE.postDelayed(this, 1000);//Posteriormente el handler se pone a ejecutar el mismo runnable luego de 1 segundo.
                }
            };
            // The first run comes one second after onCreate, so until then the buttons keep the
            // state set by the checks above.
            BUCLE.postDelayed(myRunnable, 1000);
        }
        // True only if ENTERBT or CONTINUEBT already ran on this instance; exitActivity then ends
        // the task and the process.
        if (gInicio == 1) {
            exitActivity(null);
        }
    }
    /**
     * Returns without requesting anything when neither fine nor coarse location is granted.
     * Otherwise the success listener stores the result in glocation. The listener is bound to this
     * activity, so it is dropped when the activity stops. The result may be null when the device
     * has no cached fix, and ENTERBT then records GPS as off.
     */
    private void getLastLocation() {
        if (ActivityCompat.checkSelfPermission(MainActivityCOLT.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(MainActivityCOLT.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Si no se tienen permisos, se debe solicitar
            return;
        }

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        glocation = location;
                        if (location != null) {
                            double lat = location.getLatitude();
                            double lon = location.getLongitude();
                            Log.d("GPS", "Latitud: " + lat + ", Longitud: " + lon);
                        } else {
                            Log.d("GPS", "No se pudo obtener la ubicación");
                        }
                    }
                });
    }

    // Este método es necesario si quieres manejar la solicitud de permisos
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 is the one the permission dialog in onCreate uses. On a grant the
        // position is fetched again, because the earlier getLastLocation call returned early; the
        // buttons follow on the next loop tick.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLastLocation();
            } else {
                Log.d("GPS", "Permiso denegado");
            }
        }
    }

    /**
     * Runs after onCreate and on every return to this screen. The estado value in the session file
     * decides whether Continue is offered: only iniciado shows it, while a missing file or key
     * gives nulo and hides it. The loop changes only the enabled state, so a hidden button stays
     * hidden until the next onResume.
     */
    @Override
    public void onResume() {//ejecuto al final de oncreate
        super.onResume();
        JSONObject dato = JsonUtil.loadJson(getApplicationContext(), getString(R.string.sesionjson));
        String EstadoSesion="nulo";
        if (dato != null) {
            EstadoSesion = dato.optString("estado", "nulo");
        }
        if(EstadoSesion.equals("iniciado")) {
            bContinuar.setVisibility(View.VISIBLE);
            bContinuar.setEnabled(true);
        } else {
            bContinuar.setVisibility(View.INVISIBLE);
            bContinuar.setEnabled(false);
        }

    }

    @Override
    protected void onDestroy() {
        // Stops the repeating checks, which would otherwise keep running and touching views after
        // they are gone.
        if (BUCLE != null) {
            BUCLE.removeCallbacksAndMessages(null);  // Detiene todos los callbacks
        }

        // Pairs with the registration in onCreate.
        unregisterReceiver(closeReceiver);
        super.onDestroy();
        // When the activity is finishing rather than being recreated, for example by a language
        // change, the whole process exits after the normal teardown.
        if (isFinishing()) { //BANDERA
            System.exit(0);
        }
    }

    //Control de IDIOMA
    public void setAppLocale(String languageCode) {
        // Sets both the JVM default locale and the resources configuration. updateConfiguration
        // affects only resources read afterwards, so screens already inflated keep their old text
        // until they are recreated.
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
    /**
     * Click handler for a view. Picking an entry applies the locale, saves the choice to
     * config.json so onCreate applies it on the next launch, and recreates the activity. A
     * JSONException while saving is rethrown unchecked. Dismissing the dialog without a pick
     * changes nothing.
     */
    public void Idioma(View view){
        // The labels shown differ from the values stored: English is saved as Ingles and Português
        // as Portugues, which are the spellings the onCreate switch expects.
        String[] idiomas = {"Español", "English", "Português"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");

        builder.setItems(idiomas, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // España
                        setAppLocale("es"); // Cambia el idioma a español
                        try {
                            JsonUtil.JsonAgregar(getApplicationContext(), "config.json", "idioma", "Español");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        break;
                    case 1: // Ingles
                        setAppLocale("en"); // Cambia el idioma a idioma ingles
                        try {
                            JsonUtil.JsonAgregar(getApplicationContext(), "config.json", "idioma", "Ingles");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        break;
                    case 2: // Portugues
                        setAppLocale("pt"); // Cambia el idioma a idioma portugues
                        try {
                            JsonUtil.JsonAgregar(getApplicationContext(), "config.json", "idioma", "Portugues");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        break;
                }
                // recreate runs onCreate again, which reads config.json and applies the saved
                // language before inflating the layout.
                recreate(); // Reinicia la actividad para aplicar el idioma
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //Control de pasaje de ACTIVIDAD.**********************************************************************************************************
    public void ENTERBT(View view) {
        // Starts a new session by writing modo nuevo and the position to the session file, one key
        // per JsonAgregar call. Without a fix, GPS is off and both coordinates are the string 0.
        // With a fix, they are the decimal strings of the doubles, for example -34.6 and -58.4.
        // NewLOG reads these three keys back.
        try {
            JsonUtil.JsonAgregar(getApplicationContext(), getString(R.string.sesionjson), "modo", "nuevo");
            if (glocation==null) {
                JsonUtil.JsonAgregar(getApplicationContext(), getString(R.string.sesionjson), "GPS", "off");
                JsonUtil.JsonAgregar(getApplicationContext(), getString(R.string.sesionjson), "latitud", "0");
                JsonUtil.JsonAgregar(getApplicationContext(), getString(R.string.sesionjson), "longitud", "0");
            } else {
                JsonUtil.JsonAgregar(getApplicationContext(), getString(R.string.sesionjson), "GPS", "on");
                JsonUtil.JsonAgregar(getApplicationContext(), getString(R.string.sesionjson), "latitud", String.valueOf(glocation.getLatitude()));
                JsonUtil.JsonAgregar(getApplicationContext(), getString(R.string.sesionjson), "longitud", String.valueOf(glocation.getLongitude()));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        Toast.makeText(this, R.string.iniciando, Toast.LENGTH_SHORT).show();

        Log.d("INFOAPP","Inicio");//**************************************************************

        // Marks that BTcom has been started from this instance; onCreate checks this flag.
        gInicio = 1;
        Intent myIntent = new Intent(this, BTcom.class);
        startActivity(myIntent);
    }
    /**
     * finishAndRemoveTask only schedules the finish, and System.exit then ends the process at
     * once, so onDestroy may not get to run.
     */
    public void exitActivity(View view){
        finishAndRemoveTask();   // Cierra todas las Actividades y elimina su entrada de la tarea de pantalla reciente.
        System.exit(0);   // finaliza en vez de hacer nada. todos los servicios. todo.
    }
    /**
     * Opens the page with any app that handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException when no such app exists.
     */
    public void onVersionClick(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://vendor.example/colt-app/"));
        startActivity(browserIntent);
    }

    /**
     * Limpia el estado BLE de la sesion anterior al ingresar a la app:
     * cancela la busqueda de dispositivos en curso, detiene SerialService
     * y registra en el log los dispositivos que siguen conectados a nivel GATT.
     */
    @SuppressLint("MissingPermission")
    private void cleanupBLE() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter, or with Bluetooth off, there is nothing to cancel or list, so the
            // method returns.
            if (adapter == null || !adapter.isEnabled()) return;

            // 1. Cancela cualquier busqueda de dispositivos en curso
            adapter.cancelDiscovery();

            // 2. Detiene SerialService si todavia estaba corriendo
            stopService(new Intent(this, SerialService.class));

            // 3. Log de dispositivos que quedaron conectados a nivel GATT
            BluetoothManager btManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // Only logs the devices still linked over GATT; it does not disconnect them.
            if (btManager != null) {
                List<BluetoothDevice> conectados = btManager.getConnectedDevices(
                        BluetoothProfile.GATT);
                for (BluetoothDevice d : conectados) {
                    Log.w("INFOAPP", "cleanupBLE: GATT zombie detectado -> "
                            + d.getAddress()
                            + " (se liberara cuando el dispositivo agote su supervision timeout)");
                }
            }

        } catch (Exception e) {
            // Any exception, such as a SecurityException when Bluetooth permissions are missing,
            // is logged and swallowed so that onCreate carries on.
            Log.e("INFOAPP", "cleanupBLE error: " + e.getMessage());
        }
    }

    /**
     * Resumes the existing session. Only modo is rewritten, as resume, so the GPS and coordinate
     * keys left by the earlier ENTERBT stay as they were.
     */
    public void CONTINUEBT (View view) {
        try {
            JsonUtil.JsonAgregar(getApplicationContext(), getString(R.string.sesionjson), "modo", "resume");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Toast.makeText(this, R.string.continuando, Toast.LENGTH_SHORT).show();
        Log.d("INFOAPP","Inicio");
        gInicio = 1;
        Intent myIntent = new Intent(this, BTcom.class);
        startActivity(myIntent);
    }
}
