/*
 * Runs the screen for one COLT device held in COLTX. It connects through the ScanBTCOLT scanner
 * and shows the device's serial number, expiration, firmware and hardware versions, plus live
 * battery, temperature and two readings in degrees. It also lets the user power the device off,
 * update its expiration from a file or load new firmware. Connecting starts in fConectar; the
 * scanner then answers through MensajeBT, which stores the found address and calls ColtConect, and
 * MensajeCD reports the link, initialization, progress and firmware results on the UI thread. A
 * Handler loop runs every 250 ms: it retries the connection while IntentarConectar is set, and
 * polls samples while the device is in Standby and Online is above 0. Online, inicializar,
 * bPorcentajeOn and the state fields of COLTX are shared by the buttons, the callbacks and the
 * loop, so a change on one path affects the others.
 */
package com.example.coltapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as listener of both the scanner and the device, so every asynchronous result
 * arrives through MensajeBT or MensajeCD. COLTX is never assigned in this class. It must be set
 * before onCreateView, which dereferences it at once.
 */
public class ColtInfo extends Fragment implements COLTdevice.OnMessageListener, ScanBTCOLT.OnMessageListener   {

    private TextView Texto1;
    private TextView txtCOLT;
    private TextView txtVSN;
    private TextView txtVEXP;
    private TextView txtVFV;
    private TextView txtVHV;
    private TextView txtEstado;
    private TextView txtBateria;
    private TextView txtHSTF;
    private TextView txtDEVI;

    Button btnConectar;
    Button btnDesconectar;
    Button btnApagar;
    ImageButton btnExpiracion;
    ImageButton btnFirmware;
    public COLTdevice COLTX;
    public ScanBTCOLT BTSCAN;
    private HSTFGauge CHSTFGauge;
    private DEVIGauge CDEVIGauge;

    ProgressBar PGH;
    ProgressBar PGC;

    /**
     * Device type number handed to startScan: 1 for a CAZUL device and 2 for any other type,
     * chosen in onCreateView.
     */
    int    NDevice;

    /**
     * onCreate points the scanner's Prohibidos field at this same list, so entries added here are
     * seen by the scanner without copying.
     */
    public final ArrayList<String> ListaProhibidos = new ArrayList<String>();

    /**
     * Handler and task of the 250 ms polling loop. They are fields so that a new view can cancel
     * the previous loop and onDestroy can stop it.
     */
    public  Handler  BUCLE;
    public  Runnable myRunnable ;
    long gDias;
    int  gSeleccionando;
    /**
     * Gate for live sampling: the loop polls only while this is above 0. It is cleared when
     * logging starts, when a firmware update is accepted and while an expiration file is sent. It
     * is set back to 1 after initialization or after a finished progress run.
     */
    int Online=1;
    /**
     * When true, progress events (MensajeCD type 3) also write the percentage into Texto1. Only an
     * accepted firmware update sets it to true.
     */
    boolean bPorcentajeOn=false;
    int Contador;

    /**
     * Set to 1 only by fConectar. MensajeCD type 1 starts device initialization only while this is
     * 1, so reconnects made by the loop do not re-initialize the device.
     */
    public int inicializar;     // 0:Nada 1:Inicializando


    /**
     * Starts a scan for the device type in NDevice and flags that the next successful connection
     * must initialize the device. The scan result comes back through MensajeBT.
     */
    public void fConectar(View view) {
        PGC.setVisibility(View.VISIBLE);
        inicializar=1;
        Texto1.setText(R.string.escaneando);
        BTSCAN.startScan(NDevice);
    }

    public void fApagar(View view) {
        // Power-off is sent only on a live link; otherwise the user is told a Bluetooth link is
        // needed. Logging is stopped first, then the power-down command is sent, and the local
        // state is marked off before the disconnect.
        if (COLTX.connected == COLTdevice.Connected.True)
        {
            COLTX.StopLogging(0,300);   // Envia un Stop y espera 300 ms
            COLTX.EnviarComandoByte((byte) Constants.COMANDO_POWERDOWN);
            COLTX.Estado=COLTdevice.Estados.Apagado;
            COLTX.inicializado=0;
            COLTX.gCOndicion=COLTdevice.Condicion.Off;
            // The disconnect runs 200 ms later on this Handler rather than inline, so it comes
            // after the power-down command has been issued.
            Handler handler = new Handler();
            handler.postDelayed(  // Retardo antes de desconectar
                    new Runnable() {
                        public void run() {
                            fvDesconectar(view);
                        }
                    }, 200);

        }
        else  Toast.makeText(getContext(),R.string.debe_tener_vinculo_bt,Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the document picker with request code 456, so onActivityResult treats the picked file
     * as firmware.
     */
    public void fActualizarFirmware(View view) {
        gSeleccionando=1;
        seleccionarArchivoFIRM();
    }

    /**
     * Opens the picker with request code 123, so onActivityResult treats the picked file as an
     * expiration update.
     */
    public void fActualizarExpiracion(View view) {
        gSeleccionando=1;
        seleccionarArchivo();
    }

    /**
     * Fills the identity labels from COLTX and colors the expiration date by the days left: red
     * when negative, yellow under 15, black otherwise.
     */
    public void fActualizarPantalla(){
        Context context = getContext();
        // Returns early when the fragment is detached, since getColor needs a context.
        if (context == null) return ;
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
        Calendar calendar = Calendar.getInstance();
        long diffInMillis = COLTX.gExpiracion.getTime() - calendar.getTimeInMillis(); // Cantidad de milisegundos en el futuro
        // TimeUnit.DAYS.convert truncates toward zero. A date 36 hours ahead gives 1 day, and a
        // date 12 hours in the past gives 0, which shows yellow rather than red. The back-press
        // handler also reads gDias.
        gDias = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
        txtVSN.setText("SN: "+ COLTX.SN);
        txtVEXP.setText(getString(R.string.expiracion)+ sdf1.format(COLTX.gExpiracion));
        if (gDias<0) {
            txtVEXP.setTextColor(ContextCompat.getColor(context, R.color.coltrojo));
        }
        else {
            if (gDias < 15)
                txtVEXP.setTextColor(ContextCompat.getColor(context, R.color.coltamarillo));
            else
                txtVEXP.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
        // Splits the version number into a thousands part and a remainder. For 2015, HH=2 and
        // HL=15, shown as "Firmware: 2.15"; 3007 shows as "3.7" because the remainder is not
        // zero-padded.
        byte HH = (byte)Math.floor(COLTX.FIRMWAREVERSION/1000);
        int HL = COLTX.FIRMWAREVERSION-(HH*1000);
        txtVFV.setText(String.format(Locale.US,"Firmware: %d.%d",HH,HL));
        txtVHV.setText("Hardware: "+ COLTX.HARDVERSION);
    }

    public void fvDesconectar(View view) {
        fDesconectar();
    }

    /**
     * Resets the device state, closes the link and returns every label and button to the
     * disconnected layout.
     */
    public void fDesconectar() {
        // IntentarConectar is cleared first so that the polling loop stops calling ColtConect once
        // the link is closed.
        COLTX.IntentarConectar=0;
        COLTX.Estado=COLTdevice.Estados.Apagado;
        COLTX.inicializado=0;
        COLTX.gCOndicion=COLTdevice.Condicion.Off;
        COLTX.CDdisconnect();
        txtVSN.setText("SN: -");
        txtVEXP.setText(getString(R.string.expiracion));
        txtVFV.setText("Firmware: -");
        txtVHV.setText("Hardware: -");
        txtEstado.setText(R.string.desconectado);
        txtBateria.setText("");
        PGH.setVisibility(View.INVISIBLE);
        PGC.setVisibility(View.INVISIBLE);
        btnExpiracion.setVisibility(View.INVISIBLE);
        btnFirmware.setVisibility(View.INVISIBLE);
        btnConectar.setEnabled(true);
        btnDesconectar.setEnabled(false);
        btnApagar.setEnabled(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view= inflater.inflate(R.layout.colt_info, container, false);

        Texto1 = view.findViewById(R.id.tVMensaje);
        txtCOLT = view.findViewById(R.id.tVCOLT);
        txtVSN = view.findViewById(R.id.tVSN);
        txtVEXP = view.findViewById(R.id.tVEXP);
        txtVFV = view.findViewById(R.id.tVFV);
        txtVHV = view.findViewById(R.id.tVHV);
        txtEstado=view.findViewById(R.id.tVestado);
        txtBateria=view.findViewById(R.id.tVbateria);
        txtHSTF=view.findViewById(R.id.tvHSTF);
        txtDEVI=view.findViewById(R.id.tvDEVI);
        // The two reading labels start disabled. The loop enables them only after a successful
        // sample.
        txtHSTF.setEnabled(false);
        txtDEVI.setEnabled(false);
        btnConectar =  view.findViewById(R.id.btnConectar);
        btnDesconectar = view.findViewById(R.id.btnDesconectar);
        btnApagar = view.findViewById(R.id.btnApagar);
        btnExpiracion = view.findViewById(R.id.btnRefresh);
        btnFirmware = view.findViewById(R.id.btnFIRMWARE);

        btnDesconectar.setOnClickListener(this::fvDesconectar);
        btnConectar.setOnClickListener(this::fConectar);
        btnApagar.setOnClickListener(this::fApagar);
        btnExpiracion.setOnClickListener(this::fActualizarExpiracion);
        btnFirmware.setOnClickListener(this::fActualizarFirmware);

        btnConectar.setEnabled(true);
        btnDesconectar.setEnabled(false);
        btnApagar.setEnabled(false);
        btnExpiracion.setEnabled(true);
        btnFirmware.setEnabled(true);
        btnConectar.setVisibility(View.VISIBLE);
        btnDesconectar.setVisibility(View.VISIBLE);
        btnApagar.setVisibility(View.VISIBLE);
        btnExpiracion.setVisibility(View.INVISIBLE);
        btnFirmware.setVisibility(View.INVISIBLE);

        // Shows the stored address and the gCODEL and gCODEH values as a status line until a scan
        // or a connection replaces it.
        Texto1.setText(COLTX.deviceAddress +":"+COLTX.gCODEL+"-"+COLTX.gCODEH);
        PGH=view.findViewById(R.id.progressBar3);
        PGC=view.findViewById(R.id.progressBar4);
        PGH.setProgress(0);
        bPorcentajeOn=false;
        gDias=0;

        CHSTFGauge =view.findViewById(R.id.halfGauge2);
        CHSTFGauge.enableAnimation(true);
        CDEVIGauge =view.findViewById(R.id.halfGauge3);
        CDEVIGauge.enableAnimation(true);

        CHSTFGauge.setVisibility(View.INVISIBLE);
        CDEVIGauge.setVisibility(View.INVISIBLE);

        // On back, an expired device (gDias below 0) is disconnected and any other device is asked
        // to switch to logging. The callback is tied to the view lifecycle, so each recreated view
        // registers its own.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Intercepta la acción del botón de retroceso
                if (gDias < 0) fDesconectar();
                else  PasarALogging();
                setEnabled(false); // Deshabilita el callback para que no se vuelva a llamar
                // With this callback disabled, dispatching back again lets the default handling
                // close the screen.
                requireActivity().onBackPressed(); // Vuelve al comportamiento por defecto
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),callback);

        inicializar=0;   // 0:Nada 1:Inicializando

        Contador=50;

        // The device type picks both the title text and the type number used for scanning.
        if (COLTX.tCOLT == COLTdevice.Tipo.CAZUL){
            ((TextView) view.findViewById(R.id.tVCOLT)).setText(getString(R.string.colt_azul));
            NDevice=1;
        }
        else {
            ((TextView) view.findViewById(R.id.tVCOLT)).setText(getString(R.string.colt_rojo));
            NDevice=2;
        }

        COLTX.IntentarConectar=0;       //El que controla el intento de conexion
        // If the device is already active, as after the view is recreated on rotation, the screen
        // goes straight to the connected layout and mode text. IntentarConectar is set to 1 so
        // that the loop keeps reconnecting.
        if (COLTX.gCOndicion== COLTdevice.Condicion.Activo) {
            fActualizarPantalla();
            switch (COLTX.Modo) {
                case Logging: txtEstado.setText(R.string.estado_logging); break;
                case Normal: Online=1; txtEstado.setText(R.string.estado_stand_by);  break;
            }
            btnConectar.setEnabled(false);
            btnDesconectar.setEnabled(true);
            btnApagar.setEnabled(true);
            btnExpiracion.setVisibility(View.VISIBLE);
            btnFirmware.setVisibility(View.VISIBLE);
            COLTX.IntentarConectar = 1;
        }
        else txtEstado.setText(R.string.estado_desconectado);

        // The listeners are registered again on every view creation, so callbacks update this
        // view's widgets.
        COLTX.SetContext(requireActivity());
        COLTX.setOnMessageListener(this);
        BTSCAN.setOnMessageListener(this);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(            //Reconecta si el COLT estaba activo
                new Runnable() {
                    public void run() {
                        // The condition is checked again after the 500 ms delay, so a disconnect
                        // in between skips the reconnect.
                        if (COLTX.gCOndicion== COLTdevice.Condicion.Activo)
                            COLTX.ColtConect();
                    }
                },
                500);
        if (BUCLE != null) {    // la instancia se conserva al rotar: el bucle de la vista anterior se detiene
            BUCLE.removeCallbacks(myRunnable);
        }
        // A new Handler on the thread running onCreateView carries the loop. The task reschedules
        // itself at its end.
        BUCLE = new Handler();
        myRunnable= new Runnable() {
            @Override
            public void run() {
                // While IntentarConectar is above 0, a connect is requested on every tick.
                if (COLTX.IntentarConectar > 0) {
                    COLTX.ColtConect();
                }

                // Sampling needs all three: a live link, the Standby state and Online above 0.
                // Otherwise the file buttons are hidden and the readings are blanked. This branch
                // also shows the firmware button again after initialization has hidden it.
                if ((COLTX.connected == COLTdevice.Connected.True) && (COLTX.Estado == COLTdevice.Estados.Standby) && (Online > 0)){
                    btnExpiracion.setEnabled(true);
                    btnExpiracion.setVisibility(View.VISIBLE);
                    btnFirmware.setEnabled(true);
                    btnFirmware.setVisibility(View.VISIBLE);
                    Log.d("INFOCOLT","OnlineSample IN");
                    // OnlineSampleProc returning 0 means gUltimaSample is shown. Any other value
                    // shows dashes but keeps the buttons visible.
                    if (COLTX.OnlineSampleProc()==0) {
                        Log.d("INFOCOLT", "OnlineSample OUT");

                        String texto=getString(R.string.bateria).concat(String.format(Locale.US, ":%.1f V Temp:%.1f \u00b0C",COLTX.gUltimaSample.Volt,COLTX.gUltimaSample.Temp));
                        txtHSTF.setEnabled(true);
                        txtDEVI.setEnabled(true);
                        txtBateria.setEnabled(true);
                        txtBateria.setText(texto);
                        txtHSTF.setText(String.format(Locale.US,"%.1f \u00b0",COLTX.gUltimaSample.HSTF));
                        txtDEVI.setText(String.format(Locale.US,"%.1f \u00b0",COLTX.gUltimaSample.DEVI));
                    }
                    else {
                        txtHSTF.setText("-");
                        txtDEVI.setText("-");
                        String texto=getString(R.string.bateria).concat(": -  Temp: - ");
                        txtBateria.setText(texto);
                    }
                }
                else  {
                    btnExpiracion.setEnabled(false);
                    btnExpiracion.setVisibility(View.INVISIBLE);
                    btnFirmware.setEnabled(false);
                    btnFirmware.setVisibility(View.INVISIBLE);
                    txtHSTF.setEnabled(false);
                    txtDEVI.setEnabled(false);
                    txtBateria.setEnabled(false);
                    txtHSTF.setText("-");
                    txtDEVI.setText("-");
                    txtBateria.setText("-");
                }
                // Both branches reach this reschedule, so the loop runs until its callbacks are
                // removed.
                BUCLE.postDelayed(this, 250); // Se ejecuta cada 250 ms
            }
        };
        BUCLE.postDelayed(myRunnable, 1000); // Inicia el bucle
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps COLTX, the scanner and the loop fields across rotation,
        // while onCreateView runs again for each new view.
        setHasOptionsMenu(true);
        setRetainInstance(true);          // Para que no se destruyan al rotar
        // The scanner is built once per fragment instance and shares ListaProhibidos by reference.
        BTSCAN = new ScanBTCOLT(getActivity());
        BTSCAN.Prohibidos=ListaProhibidos;
    }

    @Override
    public void onDestroy() {
        // The loop is stopped first, so no tick touches the device after the disconnect below.
        if (BUCLE != null) {
            BUCLE.removeCallbacks(myRunnable);
        }
        BTSCAN=null;
        // Disconnects for any connection state other than False, then stops SerialService.
        if (COLTX.connected != COLTdevice.Connected.False) {
            COLTX.CDdisconnect();
        }
        getActivity().stopService(new Intent(getActivity(), SerialService.class));  // Detiene el servicio serie
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public  void onStop() {
        BTSCAN.stopScan();
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        gSeleccionando=0;
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void MensajeBT(int tipo) {
        // Callbacks that arrive after the fragment is detached are dropped. The rest is posted to
        // the UI thread because it changes views.
        if (getActivity()==null) return;
        getActivity().runOnUiThread(() -> {
            switch (tipo) {
                // Type 1: a device was found, and the count comes from gDevEncontrados.
                case 1:
                    Texto1.setText(getString(R.string.econtrados).concat(String.valueOf(BTSCAN.gDevEncontrados)));
                    break;
                // Type 2: the scan ended with no device, so the spinner is hidden.
                case 2:
                    PGC.setVisibility(View.INVISIBLE);
                    Texto1.setText(R.string.ninguno_encontrado);
                    break;
                // Type 3: a device was chosen. Its address goes into COLTX and the connect starts,
                // with the progress bar reset for the initialization that MensajeCD handles next.
                case 3:
                    PGC.setVisibility(View.INVISIBLE);
                    PGH.setProgress(0);
                    bPorcentajeOn=false;
                    PGH.setVisibility(View.VISIBLE);
                    COLTX.deviceAddress= BTSCAN.gdevice.getAddress();
                    COLTX.ColtConect();
                    Texto1.setText(R.string.conectando);
                    break;
            }
        });
    }

    @Override
    public void MensajeCD(COLTdevice.Tipo tCOLT, int tipo,int Entero,String mensaje) {
        // Uses the same detach check and UI-thread posting as MensajeBT. tipo selects the event
        // and Entero carries its value; tCOLT is not read.
        if (getActivity()==null) return;
        getActivity().runOnUiThread(() -> {
            switch (tipo) {
                case 1:     // Estado de conexion
                    // Index 2 of getCompoundDrawables is the right-hand drawable of the device
                    // title. It shows the link: blue or red by device type when connected, gray
                    // when not.
                    Drawable circle = txtCOLT.getCompoundDrawables()[2];
                    if (Entero == 1) {  //CONECTADO.
                        if (circle!=null){
                            // mutate gives this view its own drawable state, so the color change
                            // does not reach other views loaded from the same resource. The cast
                            // expects a shape drawable.
                            GradientDrawable gradientDrawable = (GradientDrawable) circle.mutate();

                            // Color de relleno segun el tipo de COLT
                            if (COLTX.tCOLT == COLTdevice.Tipo.CAZUL) {
                                gradientDrawable.setColor(Color.BLUE);
                            }
                            else gradientDrawable.setColor(Color.RED);
                        }
                        // Only a connection started by fConectar triggers Inicializar. Its result
                        // comes back as type 2 or type 4.
                        if (inicializar==1) {
                            txtEstado.setText(R.string.estado_inicializando);
                            COLTX.Inicializar();
                            Texto1.setText(R.string.inicializankk);
                        }
                    }
                    else {  //DESCONECTADO
                        if (circle!=null){
                            GradientDrawable gradientDrawable = (GradientDrawable) circle.mutate();
                            // Relleno gris
                            gradientDrawable.setColor(Color.GRAY);
                        }
                    }
                    break;
                case 2:         // Inicializando
                    // Type 2 reports initialization. Any non-empty message is shown; Entero 2
                    // means a send failure and disconnects, and Entero 3 means success.
                    if (!mensaje.isEmpty()) {
                        Toast.makeText(getContext(),mensaje,Toast.LENGTH_SHORT).show();
                    }
                    if (Entero==2)  {   // Fallo al enviar
                        fDesconectar();
                        Texto1.setText("Error");
                    }
                    if (Entero==3)  {   // Confirmacion de inicio correcto
                        Texto1.setText(R.string.listo);
                        // Marks the device active and in Standby, and sets Online to 1, so the
                        // loop starts sampling on its next tick.
                        COLTX.inicializado=1;
                        COLTX.gCOndicion= COLTdevice.Condicion.Activo;
                        COLTX.connected= COLTdevice.Connected.True;
                        COLTX.Estado=COLTdevice.Estados.Standby;
                        PGH.setVisibility(View.INVISIBLE);
                        inicializar=0;
                        txtEstado.setText(R.string.estado_stand_by);
                        COLTX.Estado=COLTdevice.Estados.Standby;
                        Online=1;
                        fActualizarPantalla();
                        btnConectar.setEnabled(false);
                        btnDesconectar.setEnabled(true);
                        btnApagar.setEnabled(true);
                        btnExpiracion.setVisibility(View.VISIBLE);
                        // The firmware button is hidden here, but the loop shows it again once
                        // Standby and Online are both set.
                        btnFirmware.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 3:         // BARRA DE PROGRESO
                    // Type 3: Entero is the progress value. Text is added only while bPorcentajeOn
                    // is true.
                    PGH.setProgress(Entero);
                    if (bPorcentajeOn)
                        Texto1.setText(String.format(Locale.US,getString(R.string.progress_d),Entero));
                    break;
                case 4:         // BARRA DE PROGRESO TERMINADA
                    // Type 4 ends a progress run with the same connected layout as a successful
                    // initialization, but does not change inicializado or gCOndicion.
                    Texto1.setText(R.string.listo);
                    PGH.setVisibility(View.INVISIBLE);
                    inicializar=0;
                    txtEstado.setText(R.string.estado_stand_by);
                    COLTX.Estado=COLTdevice.Estados.Standby;
                    Online=1;
                    fActualizarPantalla();
                    btnConectar.setEnabled(false);
                    btnDesconectar.setEnabled(true);
                    btnApagar.setEnabled(true);
                    btnExpiracion.setVisibility(View.VISIBLE);
                    btnFirmware.setVisibility(View.INVISIBLE);
                    break;
                case 5:         // MENSAJE
                    Toast.makeText(getContext(),mensaje,Toast.LENGTH_SHORT).show();
                    break;
                case 7:         // ACTUALIZANDO FIRMWARE
                    // Type 7: an Entero above 0 is an update error. Zero or less means success,
                    // and the user must confirm before the device is initialized again.
                    if (Entero>0) {
                        Toast.makeText(getContext(),R.string.error_de_actualizacion,Toast.LENGTH_SHORT).show();
                        PGH.setVisibility(View.INVISIBLE);
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.listo);
                        builder.setMessage(R.string.firmware_correctamente_actualizado);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Re-initialization after a firmware update shows the bar without
                                // percentage text. Its end arrives as type 2 or type 4.
                                PGH.setProgress(0);
                                bPorcentajeOn=false;
                                PGH.setVisibility(View.VISIBLE);
                                txtEstado.setText(R.string.estado_inicializando);
                                Texto1.setText(R.string.inicializankk);
                                COLTX.Inicializar();
                            }
                        });
                        builder.show();
                    }
                    break;
            }
        });
    }

    /**
     * Asks a device in Standby to start logging. Online is cleared before the checks, so sampling
     * stops even when no command is sent.
     */
    public void PasarALogging() {
        final byte[] comando1=new byte[1];
        Online=0;
        if (COLTX.connected != COLTdevice.Connected.True) return;
        if (COLTX.Estado != COLTdevice.Estados.Standby) return;
        // The exchange runs on a new thread with its own Looper, so the back press goes on without
        // waiting for it.
        Thread Gthread2 = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                comando1[0] = Constants.COMANDO_LOGGING;
                // When EnviarComandoACK returns 0, the state is left unchanged.
                if (COLTX.EnviarComandoACK(3, 800, comando1) == 0) return;
                // On success the start time is recorded and the device is marked Preparado in
                // Logging mode.
                COLTX.gINITIME = Calendar.getInstance().getTime();
                COLTX.Estado = COLTdevice.Estados.Preparado; // Esperando TIEMPO y Logging;
                COLTX.Modo = COLTdevice.Modos.Logging;
            }
        });
        Gthread2.start();
    }


    public void seleccionarArchivo() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");

        // Acepta múltiples tipos de archivo
        String[] mimeTypes = {"application/cbs", "text/cbs", "application/octet-stream"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        // Request code 123 routes the result to the expiration branch of onActivityResult.
        startActivityForResult(intent, 123);
    }


    public void seleccionarArchivoFIRM() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");

        // Acepta múltiples tipos de archivo
        String[] mimeTypes = {"application/cbs", "text/cbs", "application/octet-stream"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        startActivityForResult(intent, 456);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both branches show the spinner and handle the file 5 seconds later on the main thread. A
        // cancelled pick, which is not RESULT_OK, does nothing.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            gSeleccionando=0;
            PGC.setVisibility(View.VISIBLE);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    PGC.setVisibility(View.INVISIBLE);
                    if (data != null) {
                        Uri uri = data.getData(); // URI del archivo seleccionado
                        // Maps the codes from leerArchivo to messages: 0 updated, 1 wrong file, 2
                        // corrupt, 3 send failed, 4 serial number mismatch.
                        switch (leerArchivo(uri)) {
                            case 0 : Toast.makeText(getContext(),getString(R.string.expiracion_actualizada),Toast.LENGTH_SHORT).show(); break;
                            case 1 : Toast.makeText(getContext(),getString(R.string.archivo_incorrecto),Toast.LENGTH_SHORT).show(); break;
                            case 2 : Toast.makeText(getContext(),getString(R.string.archivo_corrupto),Toast.LENGTH_SHORT).show(); break;
                            case 3 : Toast.makeText(getContext(),getString(R.string.fallo),Toast.LENGTH_SHORT).show(); break;
                            case 4 : Toast.makeText(getContext(),getString(R.string.SNincorrrecto),Toast.LENGTH_SHORT).show(); break;
                        }
                    }
                }
            }, 5000);
        }
        if (requestCode == 456 && resultCode == Activity.RESULT_OK) {
            // A one-element array lets the delayed Runnable replace the result, because captured
            // locals must be effectively final.
            ResultadoConCheck[] RcC = {new ResultadoConCheck()};
            gSeleccionando=0;
            PGC.setVisibility(View.VISIBLE);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    PGC.setVisibility(View.INVISIBLE);
                    if (data != null) {
                        Uri uri = data.getData(); // URI del archivo seleccionado
                        RcC[0] = leerArchivoFIRM(uri);
                        switch (RcC[0].Check) {
                            case 0: {
                                PGC.setVisibility(View.INVISIBLE);
                                // The confirmation text is formatted with the unmasked values at
                                // positions 6 and 7 of the file.
                                String Mensaje=String.format(Locale.US,getString(R.string.desea_actualizar_firmwar),RcC[0].ResultadoShortArray[6], RcC[0].ResultadoShortArray[7]);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.confirmacion);
                                builder.setMessage(Mensaje);
                                builder.setCancelable(false);
                                builder.setPositiveButton(R.string.opcionaceptar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // On accept, sampling stops, percentage text is turned on,
                                        // and the whole unmasked array goes to ActualizarFirmware.
                                        // Progress and the outcome come back as MensajeCD types 3
                                        // and 7.
                                        Online = 0;
                                        PGH.setProgress(0);
                                        bPorcentajeOn = true;
                                        PGH.setVisibility(View.VISIBLE);
                                        txtEstado.setText(R.string.estado_actualizando_firmware);
                                        COLTX.ActualizarFirmware(RcC[0].ResultadoShortArray);
                                    }
                                });
                                builder.setNegativeButton(R.string.opcioncancelar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                                break;
                            }
                            case 1:
                                Toast.makeText(getContext(), getString(R.string.archivo_incorrecto), Toast.LENGTH_SHORT).show();
                                PGC.setVisibility(View.INVISIBLE);
                                break;
                            case 2:
                                Toast.makeText(getContext(), getString(R.string.archivo_corrupto), Toast.LENGTH_SHORT).show();
                                PGC.setVisibility(View.INVISIBLE);
                                break;
                            case 3:
                                Toast.makeText(getContext(), getString(R.string.fallo), Toast.LENGTH_SHORT).show();
                                PGC.setVisibility(View.INVISIBLE);
                                break;
                        }
                    }
                }
            }, 5000);
        }
    }

    /**
     * Reads the whole file, unmasks it and validates it. Check is 0 when the file is valid, 1 when
     * it cannot be opened or read or has the wrong header, and 2 on a checksum error. Any
     * exception, including a file too short for the indexed positions, also gives 1.
     */
    private ResultadoConCheck leerArchivoFIRM(Uri uri) {
        ResultadoConCheck[] RcC = {new ResultadoConCheck()};
        try {
            InputStream inputStream = requireActivity().getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                Log.e("Error", "No se pudo abrir el archivo");
                RcC[0].Check=1;
                return RcC[0];
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The buffer size only sets how much each read takes; the output stream grows to hold
            // the whole file.
            byte[] buffer = new byte[100000]; // Leer en bloques de 100K
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }

            inputStream.close();
            byteArrayOutputStream.close();

            byte[] fileBytes = byteArrayOutputStream.toByteArray(); // Convertir a byte[]
            RcC[0].ResultadoShortArray = new short[fileBytes.length];

            for (int i = 0; i < fileBytes.length; i++) {
                // Each byte is XORed with the low 8 bits of its position. Raw 0x07 at index 3
                // becomes 0x04, and index 256 uses mask 0 again, like index 0.
                RcC[0].ResultadoShortArray[i] = (short) ((fileBytes[i] & 0xFF) ^ (i & 0xFF)); // XOR con posición
            }

            Log.d("Archivo", "Le\u00eddos " + fileBytes.length + " bytes");

            // The header check runs on the unmasked values: positions 0 and 1 must be 0xBE and
            // 0xDA.
            if ((RcC[0].ResultadoShortArray[0] != (short) 0xbe) || (RcC[0].ResultadoShortArray[1] != (short) 0xda)) {
                RcC[0].Check=1;
                return RcC[0];
            }

            // The checksum covers position 6 to the end, and its low 8 bits must equal position 5.
            // For values 0x10, 0x20, 0xF0 and 0x05, the sum is 0x125, so position 5 must hold
            // 0x25.
            int Suma = 0;
            for (int i = 6; i < RcC[0].ResultadoShortArray.length; i++) {
                Suma += RcC[0].ResultadoShortArray[i];
            }

            if ((Suma & 0xFF) != RcC[0].ResultadoShortArray[5]) {
                Log.d("Archivo", "Checksum Error");
                RcC[0].Check=2;
                return RcC[0];
            }
            Log.d("Archivo", "Checksum OK");
        } catch (Exception e) {
            Log.e("Error", "No se pudo leer el archivo", e);
            RcC[0].Check=1;
            return RcC[0];
        }
        RcC[0].Check=0;
        return RcC[0];
    }

    /**
     * Reads an expiration file, checks it against the connected device and sends its payload. It
     * returns 0 on success, and 1 for files that cannot be opened or read or have the wrong
     * header, as well as for any exception, such as a file shorter than the indexed positions. It
     * returns 2 on a checksum error, 3 when the device does not acknowledge, and 4 when the serial
     * number differs.
     */
    private int leerArchivo(Uri uri) {
        try {
            InputStream inputStream = requireActivity().getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                Log.e("Error", "No se pudo abrir el archivo");
                return 1;
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096]; // Leer en bloques de 4K
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }

            inputStream.close();
            byteArrayOutputStream.close();

            byte[] fileBytes = byteArrayOutputStream.toByteArray(); // Convertir a byte[]
            short[] shortArray = new short[fileBytes.length];

            for (int i = 0; i < fileBytes.length; i++) {
                // Bytes are widened to 0..255 with no position masking, unlike in the firmware
                // reader.
                shortArray[i] = (short) (fileBytes[i] & 0xFF); // Convertir a short sin signo
            }

            Log.d("Archivo", "Le\u00eddos " + fileBytes.length + " bytes");

            // The raw header must be 0xBE then 0xD9. A firmware file, whose raw second byte is
            // 0xDA XOR 1 = 0xDB, is rejected here as a wrong file.
            if ((shortArray[0] != (short) 0xbe) || (shortArray[1] != (short) 0xD9)) return 1;

            int Suma = 0;
            // Same checksum rule as for the firmware file, applied to the raw bytes.
            for (int i = 6; i < shortArray.length; i++) Suma += shortArray[i];

            if ((Suma & 0xFF) != shortArray[5]) {
                Log.d("Archivo", "Checksum Error");
                return 2;
            }
            Log.d("Archivo", "Checksum OK");
            // The serial number is rebuilt from position 7 (thousands) and position 6 (units),
            // each XORed with its own mask. If position 7 XOR 0x55 is 3 and position 6 XOR 0xAA is
            // 42, tmpSN is 3042, which must equal COLTX.SN.
            int tmpSN = ((shortArray[7] ^ 0x55) * 1000) + (shortArray[6] ^ 0xaa);
            if (tmpSN != COLTX.SN) return 4;

            // Sampling is paused for the send and turned back on only after a successful one.
            Online=0;
            // Everything after the 8-byte header is sent as one command. A file of exactly 8 bytes
            // sends an empty array.
            byte[] comando=new byte[fileBytes.length-8];

            for (int i = 8; i < fileBytes.length; i++) {
                comando[i-8]=fileBytes[i];
            }
            if (COLTX.EnviarComandoACK(3,300,comando)==0)   return 3;
            // The new date is read back and the screen refreshed only when LeerExpiracion returns
            // 0. The method returns 0 either way.
            if (COLTX.LeerExpiracion()==0) fActualizarPantalla();
            Online=1;
            return 0;

        } catch (Exception e) {
            Log.e("Error", "No se pudo leer el archivo", e);
            return 1;
        }
    }
}
