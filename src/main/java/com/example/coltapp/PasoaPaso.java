/*
 * Runs a step-by-step field workflow for two Bluetooth COLTdevice units: COLT1 is shown on the
 * AZUL screens and COLT2 on the ROJO screens. The flow goes through scanning, initialization,
 * starting logging, lowering, tagging a depth mark, recovery and orientation. The state is the
 * pair gPantallaE (screen) and gSubpantalla (sub-step). Button handlers, the menu, BTSCAN
 * callbacks (MensajeBT) and device callbacks (MensajeCD) change that pair and then call
 * ConfigPantalla. ConfigPantalla redraws the screen and, for many sub-steps, starts the device
 * work itself or jumps to another screen through ConfDelay. Markers are copied into the Registro
 * CREG by AgregarMarcador and saved by GuardarRegistro, and the session JSON keeps the screen,
 * sub-step, next depth and device status so that onCreate can rebuild the session when gModo is 1.
 */
package com.example.coltapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing both OnMessageListener interfaces lets COLT1, COLT2 and BTSCAN report back into
 * MensajeCD and MensajeBT once onCreateView registers this fragment with them. onFragmentResult is
 * present only to satisfy its interface and does nothing.
 */
public class PasoaPaso extends Fragment implements OnFragmentResultListener,COLTdevice.OnMessageListener, ScanBTCOLT.OnMessageListener {
    /**
     * The register that receives every marker. SetCREG sets it, and onCreate recovers it from the
     * saved state. AgregarMarcador treats its Marcadores list as numbered from 1, so marker number
     * N lives at list index N-1.
     */
    Registro CREG;
    /**
     * These fragments are shown when the user opens a device's detail screen. Each one carries a
     * copy of the device in COLTX and a ListaProhibidos. onResume rebuilds COLT1 or COLT2 from the
     * matching COLTX when it sees the pausado flag.
     */
    ColtInfo ColtFrag1;
    ColtInfo ColtFrag2;
    private View rootView;
    /**
     * The depth proposed in the depth field on the TAG screens. It is set from the typed value,
     * from the last marker's depth plus CREG.PasoProf after an orientation or a skip, or from the
     * session JSON on restart. GuardarRegistro stores it as "sigprofundidad".
     */
    private double gSiguienteProf;
    /**
     * Read only in onCreate, where any value outside 1..2, including the default 0, is forced to
     * 1.
     */
    private int Ndevice;
    private TextView tTEXTO1;
    private TextView tTEXTO2;
    private TextView tTEXTO3;
    private TextView tTEXTO4;
    /**
     * These two views show the device's tDEVI and tHSTF values when a gauge update arrives
     * (MensajeCD type 7). ConfigPantalla hides them on every redraw, and only the orientation
     * sub-step 3 makes them visible again.
     */
    private TextView rtextDEVI;
    private TextView rtextHSTF;
    private TextView tCOLT1;
    private TextView tCOLT2;
    /**
     * The compound drawable at index 2 (the end side) of each label is recolored as a connection
     * light. It is blue or red while connected and gray otherwise, in both ConfigBarraEstadoCOLTS
     * and MensajeCD.
     */
    private TextView tCOLT1sn;
    private TextView tCOLT2sn;
    /**
     * The options menu kept by onCreateOptionsMenu. It stays null until the menu is created, and
     * until then EnableMenus returns without doing anything.
     */
    private Menu menu_2;
    /**
     * The depth input on the TAG screens. Each redraw of a TAG screen overwrites its text with
     * gSiguienteProf, so a typed value survives a redraw only after Done has stored it there.
     */
    private EditText editTProf;
    private TextView rTextProf;
    ProgressBar PG1;
    ProgressBar PG2;
    private FullGauge CCGauge;
    /**
     * The manual navigation buttons. ConfigPantalla shows them only while gNav is 1, and the INI
     * screens hide them again.
     */
    private View bBtnAtras;
    private View bBtnSiguiente;
    private View bBtnColt1;
    private View bBtnColt2;
    /**
     * These two multipurpose buttons change their text and meaning with the screen and sub-step.
     * ConfigPantalla sets the label, visibility and enabled state on every redraw, and
     * ClickBotonGeneralA and ClickBotonGeneralB give the matching action.
     */
    private View bBtnGeneralA;
    private View bBtnGeneralB;
    /**
     * The two device objects. They are created in onCreate and replaced by deserialized copies on
     * restart, and by copies from the detail fragment in onResume, so any code holding an old
     * reference may see stale state.
     */
    private COLTdevice COLT1;
    private COLTdevice COLT2;
    ScanBTCOLT BTSCAN;
    /**
     * The request code passed with the storage permission request in onCreate.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * ROJO_INI sets this to 0 when it moves on. The next ConfigPantalla then checks whether both
     * devices are Off; if so, it resets it to 1 and goes back to AZUL_INI sub-step 1, so a session
     * with no usable device starts over.
     */
    private int reseteado = 1;
    /**
     * The sub-step within the current screen, and its meaning depends on the screen. On the INI
     * screens 1 means idle, 2 scanning, 3 nothing found, 4 initializing, 5 ready and 6 licence
     * expired. On the LOG screens 1 means idle, 2 sending the logging command, 3 failed, 4
     * logging, 5 waiting for a connection and 7 taking a sample.
     */
    private int gSubpantalla;
    private int gDevEncontrados;
    /**
     * The current screen. ConfigPantalla saves its enum name as "pantallaE" in the session JSON,
     * and a restart reads it back with Pantallas.valueOf.
     */
    private Pantallas gPantallaE;
    private ArchivosLOG gLOGS;
    /**
     * A screen-bright wake lock. The ORIENTAR screens acquire it with a 10 minute timeout, and
     * SALIR, the interrupt option and onDestroy release it.
     */
    PowerManager.WakeLock g_wakeLock;
    /**
     * Set to 1 or 2 just before the COLT1 or COLT2 detail fragment replaces this one. onResume
     * reads it to know which device to rebuild, then resets it to 0.
     */
    public int pausado = 0;
    boolean PrimerVuelta = true;
    /**
     * The "COLT1" and "COLT2" values read from the session JSON on restart. Only the value
     * "iniciado" makes onCreate reload that device from its .bin file; the constructor's "" value
     * means that nothing is reloaded.
     */
    String gCOLT1s, gCOLT2s;
    /**
     * ORIENTAR sub-step 6 sets this while it waits for a connection. When the device's NOTIFY
     * arrives on that screen, MensajeCD clicks B after 100 ms, which starts the orientation, and
     * then clears the flag so it fires once.
     */
    private boolean bAutoOrientar;
    int gModo; // 0 - Normal, 1 - Reinicio
    /**
     * The number the next new marker will get, counted from 1. SetCREG starts it at the register
     * size plus 1, and each new tag on AZUL_TAG or ROJO_TAG uses it and then adds 1.
     */
    int gNMarcador;
    /**
     * Toggled between 0 and 1 by the navigation menu item. Each press of A or B sets it back to 0,
     * which hides the manual navigation buttons on the next redraw.
     */
    int gNav;
    /**
     * Set to 0 when the view is created and to 1 by EnableMenus once the options menu exists. The
     * one-second loop redraws the screen only while it is still 0.
     */
    int gMenuOn;

    public int getgModo() {
        return gModo;
    }

    /**
     * onCreate reads this mode, so it has to be set before the fragment is created for a restart
     * (mode 1) to take effect.
     */
    public void setgModo(int gModo) {
        this.gModo = gModo;
    }

    /**
     * Binds the register and derives the counters from it. For example, a register with 3 markers,
     * a deepest depth of 12.0 from BuscarProMaxima and a PasoProf of 3.0 gives gNMarcador 4 and
     * gSiguienteProf 15.0.
     */
    public void SetCREG(Registro registro){
        CREG=registro;
        gNMarcador=registro.Marcadores.size()+1;
        gSiguienteProf=CREG.BuscarProMaxima()+CREG.PasoProf;
    }

    @Override
    public void onFragmentResult(Bundle result) {

    }

    /**
     * The screens of the workflow; AZUL screens drive COLT1 and ROJO screens drive COLT2. Button B
     * walks AZUL_INI, ROJO_INI, AZUL_PRE_LOG, AZUL_PRE_BAJAR, ROJO_LOG, AZUL_TAG, AZUL_REC,
     * ROJO_BAJAR, AZUL_ORIENTAR, AZUL_LOG, ROJO_TAG, ROJO_REC, AZUL_BAJAR, ROJO_ORIENTAR, and from
     * there back to ROJO_LOG in a repeating cycle. The INIPOST screens are entered from ORIENTAR
     * when that device's initialization was postponed.
     */
    public enum Pantallas {
        AZUL_INI,
        ROJO_INI,
        AZUL_PRE_LOG,
        AZUL_PRE_BAJAR,
        ROJO_LOG,
        AZUL_TAG,
        AZUL_REC,
        ROJO_BAJAR,
        AZUL_ORIENTAR,
        AZUL_LOG,
        ROJO_TAG,
        ROJO_REC,
        AZUL_BAJAR,
        ROJO_ORIENTAR,
        AZUL_INIPOST, //  Inicialización pospuesta, previa a orientar
        ROJO_INIPOST
    }

    /**
     * Keeps the log writer and starts with no restored device status and no pending
     * auto-orientation. Everything else is set up in onCreate.
     */
    public PasoaPaso(ArchivosLOG logs) {
        gLOGS=logs;
        gCOLT1s="";
        gCOLT2s="";
        bAutoOrientar=false;

    }

    // Para el framework, tras la muerte del proceso: el log y el registro se recuperan en onCreate
    public PasoaPaso() {
        // Passing null makes onCreate take its recovery path: it takes the log writer from the
        // BTcom activity and the register from the saved instance state.
        this(null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.pasapaso, container, false);
        // Hides the up arrow. requireNonNull throws if the hosting activity has no support action
        // bar, so this fragment depends on one.
        Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
        gMenuOn=0;
        PG1 = view.findViewById(R.id.progressBar);
        PG2 = view.findViewById(R.id.progressBar2);
        tTEXTO1= view.findViewById(R.id.tTEXTO1);
        tTEXTO2= view.findViewById(R.id.tTEXTO2);
        tTEXTO3= view.findViewById(R.id.tTEXTO3);
        tTEXTO4= view.findViewById(R.id.tTEXTO4);
        rtextDEVI= view.findViewById(R.id.toDEVI);
        rtextHSTF= view.findViewById(R.id.toHSTF);
        tCOLT1= view.findViewById(R.id.tCOLT1);
        tCOLT2= view.findViewById(R.id.tCOLT2);
        tCOLT1sn= view.findViewById(R.id.textView16);
        tCOLT2sn= view.findViewById(R.id.textView17);
        editTProf= view.findViewById(R.id.etProf);
        bBtnSiguiente= view.findViewById(R.id.bSiguiente);
        bBtnColt1= view.findViewById(R.id.bCOLT1);
        bBtnColt2= view.findViewById(R.id.bCOLT2);
        bBtnAtras= view.findViewById(R.id.bATRAS);
        bBtnGeneralA= view.findViewById(R.id.bGeneralA);
        bBtnGeneralB= view.findViewById(R.id.bGeneralB);
        rTextProf= view.findViewById(R.id.textView23);
        rootView=view;
        CCGauge= view.findViewById(R.id.halfGauge);
        // The gauge animates between values set by the type 7 gauge updates in MensajeCD.
        CCGauge.enableAnimation(true);

        // Establece el Listener en COLT1
        COLT1.setOnMessageListener(this);
        // These registrations use COLT1, COLT2 and BTSCAN, which onCreate creates before the
        // fragment lifecycle calls onCreateView.
        COLT2.setOnMessageListener(this);
        BTSCAN.setOnMessageListener(this);
        Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).setDisplayShowTitleEnabled(false);

        // Para que cuando se tipee un nro se desactive el boton general B
        editTProf.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus is lost again after Done, because the editor handler clears focus, and
                // that re-enables B.
                bBtnGeneralB.setEnabled(!hasFocus);
            }
        });
        // Handles only the keyboard's Done action. It parses the depth, applies it, then hides the
        // keyboard and clears focus.
        editTProf.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String numeroTexto = editTProf.getText().toString();
                    // Empty text changes no depth, but the keyboard is still hidden and focus
                    // cleared below.
                    if (!numeroTexto.isEmpty()) {
                        // A comma is accepted as the decimal separator by turning it into a dot
                        // first. Text that is not a number is refused with a toast.
                        try {
                            // The text is parsed as a float and widened to double, so typing 12.3
                            // stores about 12.300000190734863. The %.2f redraw shows it again as
                            // 12.30.
                            double numero = Float.parseFloat(numeroTexto.replace(',', '.'));
                            ejecutarFuncionAlPresionarOK(numero);
                        } catch (NumberFormatException e) {
                            Toast.makeText(getContext(), R.string.invalido, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Hiding the keyboard and clearing focus fire the focus listener, which
                    // re-enables B.
                    InputMethodManager imm =(InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editTProf.getWindowToken(), 0);
                    editTProf.clearFocus();
                    return true;
                }
                // Si no se presionó "OK" o "Done", retorna falso para que el sistema maneje el evento normalmente
                return false;
            }
            // Stores the typed depth as the next depth. On a TAG screen whose device marker is
            // still waiting (ESPERA), it also writes that depth into the marker and replaces the
            // marker's entry in CREG at its own number. On other screens only gSiguienteProf
            // changes.
            private void ejecutarFuncionAlPresionarOK(double numero) {
                gSiguienteProf=numero;
                switch (gPantallaE) {
                    case AZUL_TAG: {
                        // Only a marker that is waiting for orientation is changed; a marker
                        // already oriented, skipped or voided keeps its recorded depth.
                        if(COLT1.gMarcador.Estado== Marcador.EstadoOrientacion.ESPERA) {
                            // Se setea el punto de marcado del controlador
                            COLT1.gMarcador.Profundidad=gSiguienteProf;
                            AgregarMarcador(COLT1.gMarcador.Nmarcado,COLT1.gMarcador);
                        }
                        break;
                    }
                    case ROJO_TAG: {
                        if(COLT2.gMarcador.Estado== Marcador.EstadoOrientacion.ESPERA) {
                            // Se setea el punto de marcado del controlador
                            COLT2.gMarcador.Profundidad=gSiguienteProf;
                            AgregarMarcador(COLT2.gMarcador.Nmarcado,COLT2.gMarcador);
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        });

        // Method references route every button to its handler. Each handler changes the screen
        // state and then redraws.
        bBtnSiguiente.setOnClickListener(this::ClickBotonSiguiente);
        bBtnAtras.setOnClickListener(this::ClickBotonAtras);
        bBtnGeneralB.setOnClickListener(this::ClickBotonGeneralB);
        bBtnGeneralA.setOnClickListener(this::ClickBotonGeneralA);
        bBtnColt1.setOnClickListener(this::ClickBotonColt1);
        bBtnColt2.setOnClickListener(this::ClickBotonColt2);

        // The first redraw draws the state set up by onCreate, or the state restored from the
        // session.
        ConfigPantalla();

        // The instance is retained across configuration changes, so onCreateView can run again on
        // the same object. Clearing the old handler first keeps a second one-second loop from
        // running next to the new one.
        if(BUCLE!=null) {
            BUCLE.removeCallbacksAndMessages(null);
        }
        // The no-argument Handler binds to the calling thread's looper, here the main thread, so
        // the loop body can touch views.
        BUCLE = new Handler();
        // The one-second loop redraws the screen while the menu is not yet configured, and asks
        // each device to connect while its IntentarConectar is positive.
        myRunnable = new Runnable() {
            @Override
            public void run() {
                // EnableMenus sets gMenuOn to 1 as soon as the options menu exists, so after that
                // this loop only retries connections and redraws come from events.
                if(gMenuOn==0) {
                    ConfigPantalla();
                }
                // Reconnection is attempted on every tick until the device clears
                // IntentarConectar. onResume, the restart path and onCreate set it to 1, and SALIR
                // and the interrupt option set it to 0.
                if (COLT1.IntentarConectar>0){
                    Log.d("INFODEVm","Intento Connect 1");
                    COLT1.ColtConect();
                }
                if (COLT2.IntentarConectar>0){
                    Log.d("INFODEVm","Intento Connect 2");
                    COLT2.ColtConect();
                }
                // Esto lo vuelve a ejecutar cada 1 segundo
                BUCLE.postDelayed(this, 1000);
            }
        };
        // BUCLE was just created above, so the first tick is always scheduled one second after the
        // view is created.
        if(BUCLE!=null) {
            BUCLE.postDelayed(myRunnable, 1000); // Inicia el bucle después de 1 segundo
        }

        // A second redraw after the loop is set up; it uses the same state as the first one.
        ConfigPantalla();
        return view;
    }

    /**
     * Scanner events are handled on the UI thread. Type 1 copies the found-device count, type 2
     * marks the scan as finished with sub-step 3, and type 3 connects the scanner's chosen device
     * to COLT1 when gNDevice is 1 and to COLT2 otherwise. Other types are ignored.
     */
    public void MensajeBT(int tipo) {
        Log.d("INFODEV", "MensajeBT" + tipo);
        // A detached fragment has no activity to post to, so the event is dropped.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            switch (tipo) {
                case 1:
                    // Cambio lista de dispositivos BT
                    gDevEncontrados = BTSCAN.gDevEncontrados;
                    ConfigPantalla();
                    break;
                case 2:
                    // Finalizado escaneo BT
                    gSubpantalla = 3;
                    ConfigPantalla();
                    break;
                case 3:
                    // Finalizado refresco inicial
                    if (BTSCAN.gNDevice == 1) {
                        COLT1.deviceAddress=BTSCAN.gdevice.getAddress();
                        COLT1.ColtConect();
                    } else {
                        COLT2.deviceAddress=BTSCAN.gdevice.getAddress();
                        COLT2.ColtConect();
                    }
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Device events are handled on the UI thread. tCOLT picks the device: CAZUL means COLT1 and
     * anything else COLT2. tipo selects the event: 1 channel change (Entero 1 notify, 2 over), 2
     * error, 3 transfer progress, 4 connected, 5 init, 6 connect/disconnect result and 7 gauge
     * update. gSubpantalla is shared by both devices, so an event changes the current sub-step
     * whatever screen is shown.
     */
    public void MensajeCD(COLTdevice.Tipo tCOLT, int tipo, int Entero, String mensaje) {
        Log.d("INFODEV", "MensajeCD" + tipo+"Entero"+Entero);
        if (getActivity() == null) return;
        // Resolved before posting, so the lambda uses the device that was current when the event
        // arrived, even if COLT1 or COLT2 is replaced later.
        COLTdevice tdevice;
        if (tCOLT==COLTdevice.Tipo.CAZUL){
            tdevice=COLT1;
        } else {
            tdevice=COLT2;
        }
        getActivity().runOnUiThread(() -> {
            switch (tipo) {
                case 1: // CHANGE CHANNEL
                    switch (Entero) {
                        case 1: // NOTIFY
                            if (tCOLT==COLTdevice.Tipo.CAZUL){
                                // Index 2 of getCompoundDrawables is the end-side drawable. mutate
                                // gives this view its own drawable state, so recoloring does not
                                // change other views that share the same resource.
                                Drawable circle = tCOLT1sn.getCompoundDrawables()[2];
                                if (circle != null) {
                                    GradientDrawable gradientDrawable = (GradientDrawable) circle.mutate();
                                    gradientDrawable.setColor(Color.BLUE);
                                }
                                // A notify on an init screen from a device that is not yet Activo
                                // moves to sub-step 4. The redraw 10 ms later calls Inicializar on
                                // it.
                                if (((gPantallaE==Pantallas.AZUL_INI) || (gPantallaE==Pantallas.AZUL_INIPOST))&&(COLT1.gCOndicion != COLTdevice.Condicion.Activo)){
                                    gSubpantalla=4;
                                    ConfDelay(10);
                                }
                                // On the orientation screen a notify means the device is
                                // connected: sub-step 2 offers Orientar, and the auto-click
                                // started by sub-step 6 is carried out once.
                                if (gPantallaE==Pantallas.AZUL_ORIENTAR){
                                    gSubpantalla=2;
                                    Handler handler = new Handler();
                                    if(bAutoOrientar) {
                                        handler.postDelayed(() -> bBtnGeneralB.performClick(), 100);
                                        bAutoOrientar=false;
                                    }
                                    ConfigPantalla();
                                }
                                // Sub-step 5 on these logging screens shows "waiting for
                                // connection", so the notify returns them to sub-step 1. The ROJO
                                // branch below checks only ROJO_LOG.
                                if (((gPantallaE==Pantallas.AZUL_PRE_LOG) || (gPantallaE==Pantallas.AZUL_LOG))
                                        && (gSubpantalla == 5)){
                                    gSubpantalla=1;
                                    ConfigPantalla();
                                }
                            } else {
                                Drawable circle = tCOLT2sn.getCompoundDrawables()[2];
                                if (circle != null) {
                                    GradientDrawable gradientDrawable = (GradientDrawable) circle.mutate();
                                    gradientDrawable.setColor(Color.RED);
                                }
                                if (((gPantallaE==Pantallas.ROJO_INI) || (gPantallaE==Pantallas.ROJO_INIPOST))&&(COLT2.gCOndicion != COLTdevice.Condicion.Activo)){
                                    gSubpantalla=4;
                                    ConfDelay(10);
                                }
                                if (gPantallaE==Pantallas.ROJO_ORIENTAR){
                                    gSubpantalla=2;
                                    Handler handler = new Handler();
                                    if(bAutoOrientar) {
                                        handler.postDelayed(() -> bBtnGeneralB.performClick(), 100);
                                        bAutoOrientar=false;
                                    }
                                    ConfigPantalla();
                                }
                                if ((gPantallaE==Pantallas.ROJO_LOG)&& (gSubpantalla == 5)){
                                    gSubpantalla=1;
                                    ConfigPantalla();
                                }
                            }
                            break;
                        // The device stopped notifying. Its light turns gray only while the
                        // options menu holds that device's item.
                        case 2: // OVER
                            if (tCOLT==COLTdevice.Tipo.CAZUL){
                                if (menu_2.findItem(R.id.iCOLT1) != null) {
                                    Drawable circle = tCOLT1sn.getCompoundDrawables()[2];
                                    if (circle != null) {
                                        GradientDrawable gradientDrawable = (GradientDrawable) circle.mutate();
                                        gradientDrawable.setColor(Color.GRAY);
                                    }
                                }
                            } else {
                                if (menu_2.findItem(R.id.iCOLT2) != null) {
                                    Drawable circle = tCOLT2sn.getCompoundDrawables()[2];
                                    if (circle != null) {
                                        GradientDrawable gradientDrawable = (GradientDrawable) circle.mutate();
                                        gradientDrawable.setColor(Color.GRAY);
                                    }
                                }
                            }
                            // On any init screen below sub-step 5, losing the channel returns to
                            // the nothing-found sub-step 3, so the user can retry or skip.
                            if (((gPantallaE==Pantallas.AZUL_INI)||(gPantallaE==Pantallas.ROJO_INI)
                                    ||(gPantallaE==Pantallas.AZUL_INIPOST)||(gPantallaE==Pantallas.ROJO_INIPOST))&&(gSubpantalla<5)){
                                gSubpantalla=3;
                                ConfDelay(10);
                            }
                            break;
                    }
                    break;
                case 2: // ERROR
                    // An empty message shows no toast, but the Entero code is still acted on.
                    if (!mensaje.isEmpty()) {
                        Toast toast= Toast.makeText(getContext(),mensaje, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    switch (Entero) {
                        // A UART timeout on an init screen falls back to the nothing-found
                        // sub-step 3.
                        case 2: // UART TIMEOUT
                            gSubpantalla=3;
                            ConfigPantalla();
                            break;
                        // Code 3 disconnects that device and shows sub-step 6, which the INI
                        // screens draw as the expired-licence screen.
                        case 3:
                            tdevice.CDdisconnect();
                            gSubpantalla=6;
                            ConfigPantalla();
                            break;
                        default:
                            break;
                    }
                    break;
                case 3: // UART PROGRESS
                    // Transfer progress goes into PG1, which ConfigPantalla hides again on its
                    // next redraw.
                    PG1.setProgress(Entero);
                    PG1.setVisibility(View.VISIBLE);
                    break;
                // After a connection the device is written to COLT1.bin or COLT2.bin, and
                // "iniciado" is stored for it in the session JSON. A restart with gModo 1 checks
                // that marker before reloading the device. Entero 1 means COLT1, any other value
                // COLT2.
                case 4: // CONECTADO
                    gSubpantalla=5;
                    ConfigPantalla();
                    if (Entero==1) {
                        COLT1.SaveBIN(getActivity().getApplicationContext().getFilesDir(), "COLT1.bin");
                        try {
                            JsonUtil.JsonAgregar(getActivity().getApplicationContext(),getString(R.string.sesionjson),"COLT1","iniciado");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        COLT2.SaveBIN(getActivity().getApplicationContext().getFilesDir(), "COLT2.bin");
                        try {
                            JsonUtil.JsonAgregar(getActivity().getApplicationContext(),getString(R.string.sesionjson),"COLT2","iniciado");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    break;
                // The message is always shown, so an empty message gives an empty toast. The
                // sub-step then becomes 2 and the screen is redrawn 100 ms later.
                case 5: // INIT
                    Toast toast = Toast.makeText(getContext(),mensaje, Toast.LENGTH_SHORT);
                    toast.show();
                    gSubpantalla=2;
                    ConfDelay(100);
                    break;
                case 6: // Conectar - Desconectar
                    switch (Entero) {
                        // Entero 0 records the device's current marker in the register and saves
                        // everything before moving to sub-step 3. Entero 3 does the same and moves
                        // to sub-step 5, while Entero 2 only moves to sub-step 4.
                        case 0:
                            gSubpantalla=3;
                            AgregarMarcador(tdevice.gMarcador.Nmarcado,tdevice.gMarcador);
                            GuardarRegistro();
                            ConfDelay(100);
                            break;
                        case 2:
                            gSubpantalla=4;
                            ConfDelay(100);
                            break;
                        case 3:
                            AgregarMarcador(tdevice.gMarcador.Nmarcado,tdevice.gMarcador);
                            GuardarRegistro();
                            gSubpantalla=5;
                            ConfDelay(100);
                            break;
                        default:
                            break;
                    }
                    break;
                // Each gauge update shows the raw values and the error on the gauge. A zero error
                // count enables B and adds 1 to gContadorListo, and any error resets that count.
                // The sixth clean update in a row (count 6 > 5) changes the prompt to "mark the
                // core".
                case 7: // UPDATED GAUGE
                    rtextDEVI.setText(String.valueOf(tdevice.tDEVI));
                    rtextHSTF.setText(String.valueOf(tdevice.tHSTF));
                    CCGauge.setValue(tdevice.ghstferror);
                    CCGauge.setVisibility(View.VISIBLE);
                    if (tdevice.gContadorError==0) {
                        bBtnGeneralB.setEnabled(true);
                        tdevice.gContadorListo++;
                        if (tdevice.gContadorListo>5) {
                            tTEXTO1.setText(R.string.marcar_el_testigo);
                        }
                    } else {
                        bBtnGeneralB.setEnabled(false);
                        tTEXTO1.setText(R.string.orientar);
                        tdevice.gContadorListo=0;
                    }
                    break;
            }
        });
    }

    /**
     * Builds the session: it recovers the log writer and register after process death, creates the
     * scanner, detail fragments and both devices, and starts at AZUL_INI sub-step 1. In restart
     * mode it then overrides depth, screen, sub-step and devices from the session JSON. Otherwise
     * it marks both devices as "null" there.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (gLOGS == null) {    // Recreado por el framework: sigue el registro guardado, como con "Seguir"
            gLOGS = ((BTcom) requireActivity()).gLOGS;
            // The recovery path needs the bundle that onSaveInstanceState filled; Long2Date turns
            // the long timestamps back into dates before SetCREG derives the counters.
            Registro REG = (Registro) savedInstanceState.getSerializable("registro");
            REG.Long2Date();
            SetCREG(REG);
        }
        // Crea el escáner BT
        BTSCAN= new ScanBTCOLT(getActivity());
        ColtFrag1 = new ColtInfo();
        ColtFrag2 = new ColtInfo();
        gNav=0;

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // With a retained instance, a configuration change keeps this object and its fields, so
        // onCreate does not run again on rotation, and onDestroy runs only when the fragment is
        // really removed.
        setRetainInstance(true);

        // Marks the session as started. SALIR later overwrites this with "finalizado", and the
        // interrupt option leaves it as it is.
        try {
            JsonUtil.JsonAgregar(getContext(),getString(R.string.sesionjson),"estado","iniciado");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        gLOGS.EscribirLOG(0,"--------------Inicio Paso a Paso----------");

        // Verifica si tienes permiso para escribir en el almacenamiento externo
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The permission request is asynchronous, and the fragment continues without waiting
            // for the user's answer.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
        }

        // Fresh devices are created first. The restart branch below replaces them only when a
        // saved copy loads.
        COLT1= new COLTdevice(requireActivity(), COLTdevice.Tipo.CAZUL);
        COLT2= new COLTdevice(requireActivity(), COLTdevice.Tipo.CROJO);
        BTSCAN.gEscaneandoBT=0;
        // The default entry state. In restart mode it is overwritten by the "pantallaE" and
        // "subpantalla" values from the session JSON.
        gPantallaE=Pantallas.AZUL_INI;
        gSubpantalla=1;

        // The lock both brightens the screen and wakes the device when it is acquired. The
        // ORIENTAR screens acquire it on each of their redraws.
        g_wakeLock=((PowerManager) Objects.requireNonNull(getContext().getSystemService(Context.POWER_SERVICE)))
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyApp::MyWakeLock");
        // Each redraw of an orientation screen acquires it again; one release must free it.
        g_wakeLock.setReferenceCounted(false);

        if (Ndevice<1 || Ndevice>2) {
            Ndevice=1;
        }

        // Restart mode restores the session from the JSON that ConfigPantalla and GuardarRegistro
        // keep up to date. Each key is read on its own, and a missing key raises JSONException,
        // which is rethrown as a RuntimeException.
        if (gModo==1) { // Reinicio
            // Buscar en las carpetas de COLT1 y COLT2 el archivo correspondiente
            JSONObject sesionarg = JsonUtil.loadJson(getContext(),getString(R.string.sesionjson));
            if (sesionarg != null) {
                try {
                    gSiguienteProf=Double.parseDouble(sesionarg.getString("sigprofundidad"));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            if (sesionarg != null) {
                try {
                    // valueOf expects the exact enum name that ConfigPantalla wrote; an unknown
                    // name throws IllegalArgumentException.
                    gPantallaE=Pantallas.valueOf(sesionarg.getString("pantallaE"));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            if (sesionarg != null) {
                try {
                    gSubpantalla=Integer.parseInt(sesionarg.getString("subpantalla"));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            if (sesionarg != null) {
                try {
                    gCOLT1s=sesionarg.getString("COLT1");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            if (sesionarg != null) {
                try {
                    gCOLT2s=sesionarg.getString("COLT2");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            // Only a device whose session status is "iniciado" is reloaded from its .bin file
            // under the key "COLTX". The copy gets this listener and a fresh context, is marked
            // disconnected and gets IntentarConectar 1, so the one-second loop reconnects it. A
            // null result falls back to a new device.
            if (gCOLT1s.equals("iniciado")) {
                File regfile = new File(getActivity().getApplicationContext().getFilesDir(),"COLT1.bin");
                Bundle restoredBundle =FileHelper.restoreSerializableObjects(regfile);
                COLT1=(COLTdevice) restoredBundle.getSerializable("COLTX");
                if (COLT1!=null) {
                    COLT1.Long2Date();
                    COLT1.setOnMessageListener(this);
                    COLT1.SetContext(requireActivity());
                    COLT1.IntentarConectar=1;
                    COLT1.connected= COLTdevice.Connected.False;
                    COLT1.inicializarCampos();
                } else {
                    COLT1=new COLTdevice(requireActivity(), COLTdevice.Tipo.CAZUL);
                }
            } else {
                // Any other status is rewritten as "null", so a later restart will not try to load
                // a stale file.
                try {
                    JsonUtil.JsonAgregar(getActivity().getApplicationContext(),getString(R.string.sesionjson),"COLT1","null");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            if (gCOLT2s.equals("iniciado")) {
                File regfile = new File(getActivity().getApplicationContext().getFilesDir(),"COLT2.bin");
                Bundle restoredBundle = FileHelper.restoreSerializableObjects(regfile);
                COLT2=(COLTdevice) restoredBundle.getSerializable("COLTX");
                if (COLT2!=null) {
                    COLT2.Long2Date();
                    COLT2.setOnMessageListener(this);
                    COLT2.SetContext(requireActivity());
                    COLT2.IntentarConectar=1;
                    COLT2.connected= COLTdevice.Connected.False;
                    COLT2.inicializarCampos();
                } else {
                    COLT2=new COLTdevice(requireActivity(), COLTdevice.Tipo.CROJO);
                }
            } else {
                try {
                    JsonUtil.JsonAgregar(getActivity().getApplicationContext(),getString(R.string.sesionjson),"COLT2","null");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

        } else {
            // A normal start clears both device entries, so a later restart never reloads devices
            // from an earlier session.
            try {
                JsonUtil.JsonAgregar(getActivity().getApplicationContext(),getString(R.string.sesionjson),"COLT1","null");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            try {
                JsonUtil.JsonAgregar(getActivity().getApplicationContext(),getString(R.string.sesionjson),"COLT2","null");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs after returning from a device detail fragment (pausado 1 or 2). It rebuilds that device
     * from the fragment's COLTX copy and rewires it. A waiting marker from another serial number
     * is voided. An Activo device is set to reconnect, and an init screen shows it as ready (5) or
     * not found (3). The loop then restarts one second later and the screen is redrawn.
     */
    @Override
    public void onResume() {
        if (pausado == 1) {
            pausado = 0;
            COLT1=new COLTdevice(ColtFrag1.COLTX);
            COLT1.setOnMessageListener(this);
            COLT1.SetContext(requireActivity());
            // A waiting marker belongs to the serial number that made the tag. If the detail
            // screen left a different unit in COLT1, that marker is set to NULO so it cannot be
            // oriented with the wrong device.
            if (COLT1.gMarcador.Estado == Marcador.EstadoOrientacion.ESPERA) {
                // Si el TAG no es el de igual punto de marcado anula en anterior
                if (COLT1.gMarcador.COLTsn!=COLT1.SN) {
                    COLT1.gMarcador.Estado = Marcador.EstadoOrientacion.NULO;
                }
            }
            if (COLT1.gCOndicion == COLTdevice.Condicion.Activo) {
                COLT1.connected = COLTdevice.Connected.False;
                COLT1.IntentarConectar = 1;
                if ((gPantallaE == Pantallas.AZUL_INI)||(gPantallaE == Pantallas.AZUL_INIPOST)) {
                    gSubpantalla = 5;
                }
            } else {
                if ((gPantallaE == Pantallas.AZUL_INI)||(gPantallaE == Pantallas.AZUL_INIPOST)) {
                    gSubpantalla = 3;
                }
            }
            // Leaving for the detail screen removed the loop; clearing all callbacks before
            // posting keeps exactly one loop running.
            if (BUCLE != null) {
                BUCLE.removeCallbacksAndMessages(null);
                BUCLE.postDelayed(myRunnable, 1000); //Inicia el bucle después de 1 segundo
            }
            ConfigPantalla();
        }
        // Same steps as above for COLT2, with the ROJO init screens.
        if (pausado == 2) {
            pausado = 0;
            COLT2=new COLTdevice(ColtFrag2.COLTX);
            COLT2.setOnMessageListener(this);
            COLT2.SetContext(requireActivity());
            if (COLT2.gMarcador.Estado == Marcador.EstadoOrientacion.ESPERA) {
                // Si el TAG no es el de igual punto de marcado anula en anterior
                if (COLT2.gMarcador.COLTsn!=COLT2.SN) {
                    COLT2.gMarcador.Estado = Marcador.EstadoOrientacion.NULO;
                }
            }
            if (COLT2.gCOndicion == COLTdevice.Condicion.Activo) {
                COLT2.connected = COLTdevice.Connected.False;
                COLT2.IntentarConectar = 1;
                if ((gPantallaE == Pantallas.ROJO_INI)||(gPantallaE == Pantallas.ROJO_INIPOST)) {
                    gSubpantalla = 5;
                }
            } else {
                if ((gPantallaE == Pantallas.ROJO_INI)||(gPantallaE == Pantallas.ROJO_INIPOST)) {
                    gSubpantalla = 3;
                }
            }
            if (BUCLE != null) {
                BUCLE.removeCallbacksAndMessages(null);
                BUCLE.postDelayed(myRunnable, 1000); //Inicia el bucle después de 1 segundo
            }
            ConfigPantalla();
        }
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false); // Oculta el botón de navegación "arriba" en el ActionBar
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Date2Long converts the register's dates to longs before serializing; the recovery path in
     * onCreate calls Long2Date to convert them back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        CREG.Date2Long();
        outState.putSerializable("registro", CREG);
    }

    @Override
    public void onDestroy() {
        // Both devices are disconnected, and the loop and wake lock released, when the fragment is
        // destroyed. With retained instances, this does not happen on rotation.
        if (BUCLE != null) {
            // Only the loop runnable is removed; other delayed posts made through BUCLE or other
            // handlers are not cancelled.
            BUCLE.removeCallbacks(myRunnable);
        }
        // isHeld guards the release, since the lock may already have timed out or been released by
        // SALIR or the interrupt option.
        if (g_wakeLock!= null && g_wakeLock.isHeld()) {
            g_wakeLock.release();
        }
        if (COLT1 != null){
            COLT1.CDdisconnect();
        }
        if (COLT2 != null){
            COLT2.CDdisconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeping the menu lets EnableMenus tint and enable its items. The next EnableMenus call,
     * which ConfigPantalla makes on every redraw, also sets gMenuOn and stops the loop's redraws.
     */
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_colt, menu);
        menu.findItem(R.id.iCOLT1).setEnabled(true);
        menu.findItem(R.id.iCOLT2).setEnabled(true);
        menu_2=menu;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Closing the register offers three choices: close and power off the devices, interrupt
        // and keep the session, or cancel.
        if (id == R.id.iSalir) {
            AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirmacion);
            builder.setMessage(R.string.desea_cerrar_el_registro);
            builder.setCancelable(false);
            // Close goes straight to SALIR when each device is either Off or connected. Otherwise
            // a second dialog asks the user to turn Bluetooth on, and its button calls SALIR in
            // any case.
            builder.setPositiveButton(R.string.cerrar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cerrar el registro
                    BTSCAN.stopScan();
                    if (((COLT1.gCOndicion == COLTdevice.Condicion.Off) || (COLT1.connected == COLTdevice.Connected.True))
                            && ((COLT2.gCOndicion == COLTdevice.Condicion.Off) || (COLT2.connected == COLTdevice.Connected.True))) {
                        SALIR();
                    } else {
                        AlertDialog.Builder builder2= new AlertDialog.Builder(getActivity());
                        builder2.setTitle(R.string.colts_on);
                        builder2.setMessage(R.string.enciendabt_para_apagarlos);
                        builder2.setPositiveButton(R.string.listo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SALIR();
                            }
                        });
                        builder2.show();
                    }
                }
            });
            // Interrupt stops scanning, reconnection, the loop and the wake lock, and saves the
            // register. It does not power off the devices or set the session estado to
            // "finalizado", which leaves the session open for a later restart.
            builder.setNeutralButton((R.string.interrumpir), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BTSCAN.stopScan();
                    COLT1.IntentarConectar=0;
                    COLT2.IntentarConectar=0;
                    if (BUCLE != null) {
                        BUCLE.removeCallbacks(myRunnable);
                    }
                    if (g_wakeLock!= null && g_wakeLock.isHeld()) {
                        g_wakeLock.release();
                    }
                    if (COLT1.socket != null) {
                        COLT1.socket.disconnect();
                    }
                    if (COLT2.socket != null) {
                        COLT2.socket.disconnect();
                    }
                    GuardarRegistro();
                    ((BTcom)getActivity()).goBack(null);
                }
            });
            builder.setNegativeButton(R.string.opcioncancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog=builder.create();
            dialog.show();

        }
        // Same steps as ClickBotonColt1: it stops the scan and the loop, disconnects COLT1 and
        // hands a copy to the detail fragment. The ROJO device's address goes into that fragment's
        // ListaProhibidos, and the back stack brings the user back to onResume.
        if (id == R.id.iCOLT1) {
            BTSCAN.stopScan();
            pausado = 1;
            if(BUCLE!=null) {
                BUCLE.removeCallbacks(myRunnable);
            }
            COLT1.CDdisconnect();
            ColtFrag1.COLTX=new COLTdevice(COLT1);
            if (COLT2.deviceAddress!=null) {
                ColtFrag1.ListaProhibidos.add(COLT2.deviceAddress);
            }
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragg, ColtFrag1,"Visor")
                    .addToBackStack(null) // Agrega a la pila de retroceso (opcional)
                    .commit();
        }
        // Mirror of the COLT1 item for COLT2, with the AZUL device's address added to the list.
        if (id == R.id.iCOLT2) {
            BTSCAN.stopScan();
            pausado = 2;
            if(BUCLE!=null) {
                BUCLE.removeCallbacks(myRunnable);
            }
            COLT2.CDdisconnect();
            ColtFrag2.COLTX=new COLTdevice(COLT2);
            if (COLT1.deviceAddress!=null) {
                ColtFrag2.ListaProhibidos.add(COLT1.deviceAddress);
            }
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragg, ColtFrag2,"Visor")
                    .addToBackStack(null) // Agrega a la pila de retroceso (opcional)
                    .commit();
        }
        if (id == R.id.iNavegacion) {
            // 1-gNav flips between 0 and 1: a first press shows the navigation buttons and a
            // second press hides them.
            gNav=1-gNav;
            if (gNav==1) {
                bBtnSiguiente.setVisibility(View.VISIBLE);
                bBtnAtras.setVisibility(View.VISIBLE);
            }else {
                bBtnSiguiente.setVisibility(View.INVISIBLE);
                bBtnAtras.setVisibility(View.INVISIBLE);
            }
        }
        if (id == R.id.iListaTags) {
            TAGlista TLT = new TAGlista();
            // The tag list gets the register's own Marcadores list, not a copy, and the result
            // listener registered next does nothing.
            TLT.Marcadores=CREG.Marcadores;
            getParentFragmentManager().setFragmentResultListener("requestKey", this, (requestKey, result) -> {
            });
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragg, TLT,"ttaaggss")
                    .addToBackStack(null) // Agrega a la pila de retroceso (opcional)
                    .commit();
        }

        return super.onOptionsItemSelected(item);
    }

    // Apaga los COLT, guarda el registro, marca la sesión como finalizada y vuelve atrás
    public void SALIR(){
        // Powers off both devices, stops reconnection, the loop and the wake lock, closes any
        // sockets, saves the register and marks the session "finalizado" before returning to the
        // previous screen.
        COLT1.APAGAR();
        COLT2.APAGAR();
        COLT1.IntentarConectar=0;
        COLT2.IntentarConectar=0;
        if (BUCLE != null) {
            BUCLE.removeCallbacks(myRunnable);
        }
        if (g_wakeLock!= null && g_wakeLock.isHeld()) {
            g_wakeLock.release();
        }
        if (COLT1.socket != null) {
            COLT1.socket.disconnect();
        }
        if (COLT2.socket != null) {
            COLT2.socket.disconnect();
        }
        GuardarRegistro();
        try {
            JsonUtil.JsonAgregar(getActivity().getApplicationContext(),getString(R.string.sesionjson),"estado","finalizado");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((BTcom)getActivity()).goBack(null);
    }

    /**
     * Hands COLT1 over to its detail fragment. pausado 1 tells onResume which device to rebuild,
     * the loop is removed so it cannot reconnect COLT1 meanwhile, and the device is disconnected
     * and copied into ColtFrag1.
     */
    public void ClickBotonColt1(View view) {
        BTSCAN.stopScan();
        pausado = 1;
        if(BUCLE!=null) {
            BUCLE.removeCallbacks(myRunnable);
        }
        COLT1.CDdisconnect();
        ColtFrag1.COLTX=new COLTdevice(COLT1);
        // When the ROJO device has an address, it is added to the detail fragment's
        // ListaProhibidos.
        if (COLT2.deviceAddress!=null) {
            ColtFrag1.ListaProhibidos.add(COLT2.deviceAddress);
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.fragg, ColtFrag1,"Visor")
                .addToBackStack(null) // Agrega a la pila de retroceso (opcional)
                .commit();
    }

    /**
     * Mirror of ClickBotonColt1 for COLT2 and ColtFrag2, with pausado 2 and the AZUL device's
     * address added to the list.
     */
    public void ClickBotonColt2(View view) {
        BTSCAN.stopScan();
        pausado = 2;
        if(BUCLE!=null) {
            BUCLE.removeCallbacks(myRunnable);
        }
        COLT2.CDdisconnect();
        ColtFrag2.COLTX=new COLTdevice(COLT2);
        if (COLT1.deviceAddress!=null) {
            ColtFrag2.ListaProhibidos.add(COLT1.deviceAddress);
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.fragg, ColtFrag2,"Visor")
                .addToBackStack(null) // Agrega a la pila de retroceso (opcional)
                .commit();
    }

    /**
     * Handles the secondary button. On the INI and INIPOST screens it skips a device, either
     * postponing it (Pendiente) or discarding it (Off). On the logging screens it confirms the LED
     * at sub-step 1 and retries at sub-steps 3 and 4. On the TAG screens it remarks at sub-step 3,
     * and on the ORIENTAR screens it skips the orientation. Any other case does nothing.
     */
    public void ClickBotonGeneralA(View view){
        // Resetting gNav hides the manual navigation buttons on the next redraw.
        gNav=0;
        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
        switch (gPantallaE) {
            // On AZUL_INI the skip is offered at sub-steps 1, 3 and 6. This builder is left
            // cancelable, so tapping outside the dialog closes it without a choice.
            case AZUL_INI: {
                switch (gSubpantalla) {
                    case 1:
                    case 3:
                    case 6:
                        builder.setTitle(R.string.confirmacion);
                        builder.setMessage(getString(R.string.Posponer));
                        builder.setPositiveButton(R.string.Mastarde, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Pendiente, with inicializado -1, postpones the device:
                                // AZUL_ORIENTAR later sends it to AZUL_INIPOST. Discarding (Off)
                                // makes every AZUL screen pass it by.
                                COLT1.inicializado = -1;
                                COLT1.gCOndicion = COLTdevice.Condicion.Pendiente;
                                gPantallaE = Pantallas.ROJO_INI;
                                gSubpantalla = 1;
                                ConfDelay(50);
                            }
                        });
                        builder.setNegativeButton(R.string.Descarto, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gPantallaE = Pantallas.ROJO_INI;
                                COLT1.gCOndicion = COLTdevice.Condicion.Off;
                                gSubpantalla=1;
                                ConfDelay(50);
                            }
                        });
                        AlertDialog dialog1=builder.create();
                        dialog1.show();
                        break;
                    default:
                        break;
                }
                break;
            }
            // ROJO_INI offers the skip only at sub-steps 3 and 6, because its sub-step 1 starts
            // scanning by itself.
            case ROJO_INI: {
                switch (gSubpantalla) {
                    case 3:
                    case 6:
                        builder.setTitle(R.string.confirmacion);
                        builder.setMessage(getString(R.string.Posponer));
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.Mastarde, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // reseteado 0 makes the next redraw return to AZUL_INI when both
                                // devices turn out to be Off.
                                reseteado = 0;
                                COLT2.inicializado = -1;
                                COLT2.gCOndicion = COLTdevice.Condicion.Pendiente;
                                gPantallaE = Pantallas.AZUL_PRE_LOG;
                                gSubpantalla=1;
                                ConfDelay(50);
                            }
                        });
                        builder.setNegativeButton(R.string.Descarto, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reseteado = 0;
                                gPantallaE = Pantallas.AZUL_PRE_LOG;
                                COLT2.gCOndicion = COLTdevice.Condicion.Off;
                                gSubpantalla=1;
                                ConfDelay(50);
                            }
                        });
                        AlertDialog dialog2=builder.create();
                        dialog2.show();
                        break;
                    default:
                        break;
                }
                break;
            }
            // At sub-step 1, Validar skips sending the logging command: after the user confirms
            // the LED, the device is marked as logging and ready and the flow moves to
            // AZUL_PRE_BAJAR. The 100 ms delay lets the dialog close before the redraw.
            case AZUL_PRE_LOG: {
                switch (gSubpantalla) {
                    case 1:
                        builder.setTitle(R.string.confirmacion);
                        builder.setMessage(getString(R.string.confirma_led));
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.confirmo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        gPantallaE = Pantallas.AZUL_PRE_BAJAR;
                                        gSubpantalla=1;
                                        COLT1.Modo= COLTdevice.Modos.Logging;
                                        COLT1.Estado= COLTdevice.Estados.Preparado;
                                        ConfigPantalla();
                                    }
                                }, 100);
                            }
                        });
                        builder.setNegativeButton(R.string.opcioncancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog3=builder.create();
                        dialog3.show();
                        break;
                    // Retry sets the mode back to Normal first; otherwise sub-step 1 would see
                    // Logging and jump straight back to sub-step 4.
                    case 3:
                    case 4:
                        COLT1.Modo= COLTdevice.Modos.Normal;
                        gSubpantalla=1;
                        ConfigPantalla();
                        break;
                    default:
                        break;
                }
                break;
            }
            // Same as AZUL_PRE_LOG for COLT2. After the LED is confirmed, the next screen is
            // AZUL_TAG, or ROJO_BAJAR when COLT1 is Off.
            case ROJO_LOG: {
                switch (gSubpantalla) {
                    case 1:
                        builder.setTitle(R.string.confirmacion);
                        builder.setMessage(getString(R.string.confirma_led));
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.confirmo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (COLT1.gCOndicion != COLTdevice.Condicion.Off) {
                                            gPantallaE = Pantallas.AZUL_TAG;
                                        } else {
                                            gPantallaE = Pantallas.ROJO_BAJAR;
                                        }
                                        gSubpantalla=1;
                                        COLT2.Modo= COLTdevice.Modos.Logging;
                                        COLT2.Estado= COLTdevice.Estados.Preparado;
                                        ConfigPantalla();
                                    }
                                }, 100);
                            }
                        });
                        builder.setNegativeButton(R.string.opcioncancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog4=builder.create();
                        dialog4.show();
                        break;
                    case 3:
                    case 4:
                        COLT2.Modo= COLTdevice.Modos.Normal;
                        gSubpantalla=1;
                        ConfigPantalla();
                        break;
                    default:
                        break;
                }
                break;
            }
            // Remark at sub-step 3 restamps the marker just made. gNMarcador was already advanced
            // by the tag, so gNMarcador-1 is that marker's number: a tag numbered 4 leaves
            // gNMarcador at 5, and the remark rewrites marker 4 in place. An empty depth field
            // gives depth 0.
            case AZUL_TAG: {
                switch (gSubpantalla) {
                    case 3:
                        float profundidad=0;
                        if (!editTProf.getText().toString().isEmpty()){
                            profundidad=Float.parseFloat(editTProf.getText().toString().replace(',', '.'));
                        }

                        COLT1.gTAGTIME=Calendar.getInstance().getTime();
                        COLT1.gMarcador.TiempoTag=COLT1.gTAGTIME;
                        COLT1.gMarcador.Profundidad=profundidad;
                        COLT1.gMarcador.COLTsn=COLT1.SN;
                        COLT1.gMarcador.Nmarcado=gNMarcador-1;
                        COLT1.gMarcador.Estado= Marcador.EstadoOrientacion.ESPERA;
                        // The progress is reset so that the stabilization count at sub-step 2
                        // starts again from 0.
                        PG1.setProgress(0);
                        AgregarMarcador(COLT1.gMarcador.Nmarcado,COLT1.gMarcador);
                        gSubpantalla=2;
                        ConfigPantalla();
                        break;
                    default:
                        break;
                }
                break;

            }
            // Skipping is offered while the screen waits (2), is orienting (3) or waits for a
            // connection (6). The marker is stored as SALTADO, the next depth becomes its depth
            // plus PasoProf (12.0 plus 3.0 gives 15.0), the register is saved and the flow moves
            // to AZUL_LOG.
            case AZUL_ORIENTAR: {
                switch (gSubpantalla) {

                    case 2:
                    case 3:
                    case 6:
                        builder.setTitle(R.string.confirmacion);
                        builder.setMessage(R.string.saltar_orientacion);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.saltar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // StopLogging runs on its own thread, so the dialog callback
                                // returns at once and the screen changes while the stop command is
                                // still in progress.
                                Thread Gthread1 = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        COLT1.StopLogging(1,300);
                                    }
                                });
                                Gthread1.start();
                                COLT1.bOrientando = false;
                                rtextDEVI.setVisibility(View.INVISIBLE);
                                rtextHSTF.setVisibility(View.INVISIBLE);
                                CCGauge.setVisibility(View.INVISIBLE);
                                COLT1.gMarcador.Estado = Marcador.EstadoOrientacion.SALTADO;
                                AgregarMarcador(COLT1.gMarcador.Nmarcado, COLT1.gMarcador);
                                gSiguienteProf = COLT1.gMarcador.Profundidad + CREG.PasoProf;
                                gLOGS.EscribirLOG(0,"Orientacion 1 Saltada");
                                GuardarRegistro();
                                gPantallaE = Pantallas.AZUL_LOG;
                                gSubpantalla=1;
                                COLT1.Estado = COLTdevice.Estados.Standby;
                                COLT1.Modo= COLTdevice.Modos.Normal;
                                ConfigPantalla();
                            }
                        });
                        builder.setNegativeButton(R.string.opcioncancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog5=builder.create();
                        dialog5.show();
                        break;
                    default:
                        break;
                }
                break;
            }
            // Same as AZUL_PRE_LOG, but after the LED is confirmed the next screen is ROJO_TAG, or
            // AZUL_BAJAR when COLT2 is Off.
            case AZUL_LOG: {
                switch (gSubpantalla) {
                    case 1:
                        builder.setTitle(R.string.confirmacion);
                        builder.setMessage(getString(R.string.confirma_led));
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.confirmo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (COLT2.gCOndicion != COLTdevice.Condicion.Off) {
                                            gPantallaE = Pantallas.ROJO_TAG;
                                        } else {
                                            gPantallaE = Pantallas.AZUL_BAJAR;
                                        }
                                        gSubpantalla=1;
                                        COLT1.Modo= COLTdevice.Modos.Logging;
                                        COLT1.Estado= COLTdevice.Estados.Preparado;
                                        ConfigPantalla();
                                    }
                                }, 100);
                            }
                        });
                        builder.setNegativeButton(R.string.opcioncancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog6=builder.create();
                        dialog6.show();
                        break;
                    case 3:
                    case 4:
                        COLT1.Modo= COLTdevice.Modos.Normal;
                        gSubpantalla=1;
                        ConfigPantalla();
                        break;
                    default:
                        break;
                }
                break;
            }
            // Remark for COLT2, with the same numbering rule as the AZUL remark: gNMarcador-1 is
            // the marker the last tag created.
            case ROJO_TAG: {
                switch (gSubpantalla) {
                    case 3:
                        float profundidad=0;
                        if (!editTProf.getText().toString().isEmpty()){
                            profundidad=Float.parseFloat(editTProf.getText().toString().replace(',', '.'));
                        }

                        COLT2.gTAGTIME=Calendar.getInstance().getTime();
                        COLT2.gMarcador.TiempoTag=COLT2.gTAGTIME;
                        COLT2.gMarcador.Profundidad=profundidad;
                        COLT2.gMarcador.COLTsn=COLT2.SN;
                        COLT2.gMarcador.Nmarcado=gNMarcador-1;
                        COLT2.gMarcador.Estado= Marcador.EstadoOrientacion.ESPERA;
                        PG1.setProgress(0);
                        AgregarMarcador(COLT2.gMarcador.Nmarcado,COLT2.gMarcador);
                        gSubpantalla=2;
                        ConfigPantalla();
                        break;
                    default:
                        break;
                }
                break;
            }
            // Skips COLT2's orientation in the same way as AZUL_ORIENTAR; the flow continues at
            // ROJO_LOG.
            case ROJO_ORIENTAR: {
                switch (gSubpantalla) {

                    case 2:
                    case 3:
                    case 6:
                        builder.setTitle(R.string.confirmacion);
                        builder.setMessage(R.string.saltar_orientacion);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.saltar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Thread Gthread1 = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        COLT2.StopLogging(1,300);
                                    }
                                });
                                Gthread1.start();
                                COLT2.bOrientando = false;
                                rtextDEVI.setVisibility(View.INVISIBLE);
                                rtextHSTF.setVisibility(View.INVISIBLE);
                                CCGauge.setVisibility(View.INVISIBLE);
                                COLT2.gMarcador.Estado = Marcador.EstadoOrientacion.SALTADO;
                                AgregarMarcador(COLT2.gMarcador.Nmarcado, COLT2.gMarcador);
                                gSiguienteProf = COLT2.gMarcador.Profundidad + CREG.PasoProf;
                                gLOGS.EscribirLOG(0,"Orientacion 2 Saltada");
                                GuardarRegistro();
                                gPantallaE = Pantallas.ROJO_LOG;
                                gSubpantalla=1;
                                COLT2.Estado = COLTdevice.Estados.Standby;
                                COLT2.Modo= COLTdevice.Modos.Normal;
                                ConfigPantalla();
                            }
                        });
                        builder.setNegativeButton(R.string.opcioncancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog9=builder.create();
                        dialog9.show();
                        break;
                    default:
                        break;
                }
                break;
            }
            // Postponing or discarding COLT1 here moves on to ROJO_TAG, which is where the cycle
            // goes after AZUL_ORIENTAR and AZUL_LOG.
            case AZUL_INIPOST: {
                switch (gSubpantalla) {
                    case 3:
                    case 6:
                        builder.setTitle(R.string.confirmacion);
                        builder.setMessage(getString(R.string.Posponer));
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.Mastarde, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                COLT1.inicializado = -1;
                                COLT1.gCOndicion = COLTdevice.Condicion.Pendiente;
                                gPantallaE = Pantallas.ROJO_TAG;
                                gSubpantalla=1;
                                ConfDelay(50);
                            }
                        });
                        builder.setNegativeButton(R.string.Descarto, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gPantallaE = Pantallas.ROJO_TAG;
                                COLT1.gCOndicion = COLTdevice.Condicion.Off;
                                gSubpantalla=1;
                                ConfDelay(50);
                            }
                        });
                        AlertDialog dialog7=builder.create();
                        dialog7.show();
                        break;
                    default:
                        break;
                }
                break;
            }
            // Postponing or discarding COLT2 here moves on to AZUL_TAG, which follows
            // ROJO_ORIENTAR and ROJO_LOG.
            case ROJO_INIPOST: {
                switch (gSubpantalla) {
                    case 3:
                    case 6:
                        builder.setTitle(R.string.confirmacion);
                        builder.setMessage(getString(R.string.Posponer));
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.Mastarde, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                COLT2.inicializado = -1;
                                COLT2.gCOndicion = COLTdevice.Condicion.Pendiente;
                                gPantallaE = Pantallas.AZUL_TAG;
                                gSubpantalla=1;
                                ConfDelay(50);
                            }
                        });
                        builder.setNegativeButton(R.string.Descarto, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gPantallaE = Pantallas.AZUL_TAG;
                                COLT2.gCOndicion = COLTdevice.Condicion.Off;
                                gSubpantalla=1;
                                ConfDelay(50);
                            }
                        });
                        AlertDialog dialog8=builder.create();
                        dialog8.show();
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles the main forward button: each case does the current step's work, sets the next
     * screen and sub-step, and redraws. Cases whose sub-step is not listed do nothing.
     */
    public void ClickBotonGeneralB(View view){
        float profundidad;
        gNav=0;
        switch (gPantallaE) {
            case AZUL_INI: {
                switch (gSubpantalla) {
                    case 1:
                        Handler handler2 = new Handler();
                        // Para dar tiempo después del inicio
                        handler2.postDelayed(new Runnable() {
                            public void run() {
                                gDevEncontrados=0;
                                BTSCAN.startScan(1);
                                gSubpantalla=2;
                                ConfigPantalla();
                            }
                        },500);
                        break;
                    // Cancelling stops the scan and shows the nothing-found sub-step, from which B
                    // scans again.
                    case 2:
                        BTSCAN.stopScan();
                        gSubpantalla=3;
                        ConfigPantalla();
                        break;
                    case 3:
                    case 6:
                        Handler handler3 = new Handler();
                        handler3.postDelayed(new Runnable() {
                            public void run() {
                                gDevEncontrados=0;
                                BTSCAN.startScan(1);
                                gSubpantalla=2;
                                ConfigPantalla();
                            }
                        },500);
                        break;
                    // Sub-step 5 means COLT1 is ready, so B moves on to the ROJO device.
                    case 5:
                        gPantallaE = Pantallas.ROJO_INI;
                        gSubpantalla=1;
                        ConfigPantalla();
                        break;
                    default:
                        break;
                }
                break;
            }
            // Sub-step 1 is absent because ConfigPantalla starts the ROJO scan by itself. The
            // redraw after the switch runs for every sub-step, including those that changed
            // nothing.
            case ROJO_INI: {
                switch (gSubpantalla) {
                    case 2:
                        BTSCAN.stopScan();
                        gSubpantalla=3;
                        break;
                    case 3:
                    case 6:
                        gSubpantalla=1;
                        break;
                    case 5:
                        // Leaving ROJO_INI arms the both-Off check in ConfigPantalla.
                        reseteado = 0;
                        gPantallaE = Pantallas.AZUL_PRE_LOG;
                        gSubpantalla=1;
                        break;
                    default:
                        break;
                }
                ConfigPantalla();
                break;
            }
            case AZUL_PRE_LOG: {
                switch (gSubpantalla) {
                    case 1:
                        // The online sample at sub-step 7 needs a live link, so without one a
                        // toast is shown and nothing changes.
                        if (COLT1.connected != COLTdevice.Connected.True) {
                            Toast toast= Toast.makeText(getContext(),getString(R.string.necesita_conexion), Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                        // Sub-step 7 makes ConfigPantalla stop logging and take an online sample
                        // on a worker thread, then go to sub-step 2, which reports the battery and
                        // sends the logging command.
                        gSubpantalla=7;
                        ConfigPantalla();
                        break;
                    case 3:
                    case 4:
                        COLT1.Modo= COLTdevice.Modos.Logging;
                        COLT1.Estado= COLTdevice.Estados.Preparado;
                        gPantallaE = Pantallas.AZUL_PRE_BAJAR;
                        gSubpantalla=1;
                        ConfigPantalla();
                        break;
                    default:
                        break;
                }
                break;
            }
            // Confirms COLT1 was lowered and moves on to COLT2's logging; the sub-step is not
            // checked.
            case AZUL_PRE_BAJAR: {
                gPantallaE = Pantallas.ROJO_LOG;

                COLT1.Estado= COLTdevice.Estados.Bajando;
                gSubpantalla=1;
                ConfigPantalla();

                break;
            }
            case ROJO_LOG: {
                switch (gSubpantalla) {
                    case 1:
                        if (COLT2.connected != COLTdevice.Connected.True) {
                            Toast toast= Toast.makeText(getContext(),getString(R.string.necesita_conexion), Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                        gSubpantalla=7;
                        ConfigPantalla();
                        break;
                    // Only sub-step 4 (logging confirmed) continues, since ConfigPantalla disables
                    // B at sub-step 3. The next screen is AZUL_TAG, or ROJO_BAJAR when COLT1 is
                    // Off.
                    case 4:
                        COLT2.Modo= COLTdevice.Modos.Logging;
                        COLT2.Estado= COLTdevice.Estados.Preparado;

                        if (COLT1.gCOndicion != COLTdevice.Condicion.Off) {
                            gPantallaE = Pantallas.AZUL_TAG;
                        } else {
                            gPantallaE = Pantallas.ROJO_BAJAR;
                        }
                        gSubpantalla=1;
                        ConfigPantalla();
                        break;
                    default:
                        break;
                }
                break;
            }
            case AZUL_TAG: {
                switch (gSubpantalla) {
                    // A new tag takes the next marker number and then advances it. With gNMarcador
                    // 4 and 3 markers stored, the marker becomes number 4, is appended as the
                    // fourth entry, and gNMarcador becomes 5. An empty depth field gives 0.
                    case 1:
                        profundidad=0;
                        if (!editTProf.getText().toString().isEmpty()){
                            profundidad=Float.parseFloat(editTProf.getText().toString().replace(',', '.'));
                        }
                        COLT1.gTAGTIME=Calendar.getInstance().getTime();
                        COLT1.gMarcador.TiempoTag=COLT1.gTAGTIME;
                        COLT1.gMarcador.Profundidad=profundidad;
                        COLT1.gMarcador.COLTsn=COLT1.SN;
                        COLT1.gMarcador.Nmarcado=gNMarcador;
                        COLT1.gMarcador.Estado= Marcador.EstadoOrientacion.ESPERA;

                        AgregarMarcador(COLT1.gMarcador.Nmarcado,COLT1.gMarcador);
                        gNMarcador=gNMarcador+1;
                        gSubpantalla=2;
                        PG1.setProgress(0);
                        gLOGS.EscribirLOG(0, String.format(Locale.US, "TAG1 - SN:%d",COLT1.SN));
                        ConfigPantalla();
                        break;
                    // After the core is cut, the register is saved before moving to recovery, so
                    // the waiting marker is on disk.
                    case 3:
                        COLT1.Estado= COLTdevice.Estados.Subiendo;
                        gPantallaE = Pantallas.AZUL_REC;
                        gSubpantalla=1;
                        GuardarRegistro();
                        ConfigPantalla();
                        break;
                    default:
                        break;
                }
                break;
            }
            // Recovery is done; COLT1 now waits for orientation while COLT2 is lowered.
            case AZUL_REC: {
                COLT1.Estado= COLTdevice.Estados.EsperandoOrientar;
                gPantallaE = Pantallas.ROJO_BAJAR;
                gSubpantalla=1;
                ConfigPantalla();
                break;
            }
            // COLT2 is lowering, so the flow moves on to orienting COLT1.
            case ROJO_BAJAR: {
                gPantallaE = Pantallas.AZUL_ORIENTAR;
                COLT2.Estado= COLTdevice.Estados.Bajando;
                gSubpantalla=1;
                ConfigPantalla();
                break;
            }
            case AZUL_ORIENTAR: {
                switch (gSubpantalla) {
                    // Starting orientation sets the next depth from the marker's depth plus
                    // PasoProf, binds the marker to this unit's serial number and saves it in the
                    // register. B then stays disabled until a clean gauge update enables it again.
                    case 2:
                        gSiguienteProf = COLT1.gMarcador.Profundidad + CREG.PasoProf;
                        Log.d("INFODEV", "Orientar 1");
                        COLT1.gMarcador.COLTsn=COLT1.SN;
                        AgregarMarcador(COLT1.gMarcador.Nmarcado,COLT1.gMarcador);
                        COLT1.Orientar();
                        bBtnGeneralB.setEnabled(false);
                        gSubpantalla=3;
                        ConfigPantalla();
                        break;
                    // Finishing an orientation records the marker as OK. Unlike the skip path,
                    // StopLogging runs here on the calling thread. The log gets the deviation,
                    // quality, temperature and battery voltage.
                    case 3:
                        COLT1.bOrientando = false;
                        COLT1.StopLogging(1,300);
                        rtextDEVI.setVisibility(View.INVISIBLE);
                        rtextHSTF.setVisibility(View.INVISIBLE);
                        CCGauge.setVisibility(View.INVISIBLE);
                        COLT1.gMarcador.Estado= Marcador.EstadoOrientacion.OK;
                        AgregarMarcador(COLT1.gMarcador.Nmarcado,COLT1.gMarcador);
                        COLT1.Estado= COLTdevice.Estados.Standby;
                        gPantallaE = Pantallas.AZUL_LOG;
                        gSubpantalla=1;
                        gLOGS.EscribirLOG(0, "Orientacion 1 OK");
                        gLOGS.EscribirLOG(1, String.format(Locale.US,
                                "Devi:%.1f - QC:%.1f  - Temp:%.1f  -   Bat:%.2f", COLT1.gMarcador.Devi,COLT1.QCobj,
                                COLT1.gMarcador.Temperatura,COLT1.gUltimaSample.Volt));
                        ConfigPantalla();
                        break;
                    // Sub-steps 4 (invalid tag) and 5 (vertical hole) record the marker with that
                    // outcome and return the device to standby without a stop-logging call; only 5
                    // logs the readings.
                    case 4:
                        COLT1.bOrientando = false;
                        rtextDEVI.setVisibility(View.INVISIBLE);
                        rtextHSTF.setVisibility(View.INVISIBLE);
                        CCGauge.setVisibility(View.INVISIBLE);
                        COLT1.gMarcador.Estado= Marcador.EstadoOrientacion.INVALIDO;
                        AgregarMarcador(COLT1.gMarcador.Nmarcado,COLT1.gMarcador);
                        COLT1.Estado= COLTdevice.Estados.Standby;
                        gPantallaE = Pantallas.AZUL_LOG;
                        gSubpantalla=1;
                        gLOGS.EscribirLOG(0, "Orientacion 1 INVALID");
                        ConfigPantalla();
                        break;
                    case 5:
                        COLT1.bOrientando = false;
                        rtextDEVI.setVisibility(View.INVISIBLE);
                        rtextHSTF.setVisibility(View.INVISIBLE);
                        CCGauge.setVisibility(View.INVISIBLE);
                        COLT1.gMarcador.Estado= Marcador.EstadoOrientacion.VERTICAL;
                        AgregarMarcador(COLT1.gMarcador.Nmarcado,COLT1.gMarcador);
                        COLT1.Estado= COLTdevice.Estados.Standby;
                        gPantallaE = Pantallas.AZUL_LOG;
                        gSubpantalla=1;
                        gLOGS.EscribirLOG(0, "Orientacion 1 Vertical");
                        gLOGS.EscribirLOG(1, String.format(Locale.US,
                                "Devi:%.1f - QC:%.1f  - Temp:%.1f  -   Bat:%.2f", COLT1.gMarcador.Devi,
                                COLT1.QCobj, COLT1.gMarcador.Temperatura,COLT1.gUltimaSample.Volt));
                        ConfigPantalla();
                        break;
                    default:
                        break;
                }
                break;
            }
            case AZUL_LOG: {
                switch (gSubpantalla) {
                    case 1:
                        if (COLT1.connected != COLTdevice.Connected.True) {
                            Toast toast= Toast.makeText(getContext(),getString(R.string.necesita_conexion), Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                        gSubpantalla=7;
                        ConfigPantalla();
                        break;
                    // Only sub-step 4 (logging confirmed) continues. The next screen is ROJO_TAG,
                    // or AZUL_BAJAR when COLT2 is Off.
                    case 4:
                        COLT1.Modo= COLTdevice.Modos.Logging;
                        COLT1.Estado= COLTdevice.Estados.Preparado;

                        if (COLT2.gCOndicion != COLTdevice.Condicion.Off) {
                            gPantallaE = Pantallas.ROJO_TAG;
                        } else {
                            gPantallaE = Pantallas.AZUL_BAJAR;
                        }
                        gSubpantalla=1;
                        ConfigPantalla();
                        break;
                    default:
                        break;
                }
                break;

            }
            case ROJO_TAG: {
                switch (gSubpantalla) {
                    // Same tagging rule as AZUL_TAG sub-step 1, for COLT2; both devices draw from
                    // the one shared gNMarcador counter.
                    case 1:
                        profundidad=0;
                        if (!editTProf.getText().toString().isEmpty()){
                            profundidad=Float.parseFloat(editTProf.getText().toString().replace(',', '.'));
                        }
                        COLT2.gTAGTIME=Calendar.getInstance().getTime();
                        COLT2.gMarcador.TiempoTag=COLT2.gTAGTIME;
                        COLT2.gMarcador.Profundidad=profundidad;
                        COLT2.gMarcador.COLTsn=COLT2.SN;
                        COLT2.gMarcador.Nmarcado=gNMarcador;
                        COLT2.gMarcador.Estado= Marcador.EstadoOrientacion.ESPERA;
                        AgregarMarcador(COLT2.gMarcador.Nmarcado,COLT2.gMarcador);
                        gNMarcador=gNMarcador+1;
                        gSubpantalla=2;
                        PG1.setProgress(0);
                        gLOGS.EscribirLOG(0, String.format(Locale.US, "TAG2 - SN:%d",COLT2.SN));
                        ConfigPantalla();
                        break;
                    case 3:
                        COLT2.Estado= COLTdevice.Estados.Subiendo;
                        gPantallaE = Pantallas.ROJO_REC;
                        gSubpantalla=1;
                        GuardarRegistro();
                        ConfigPantalla();
                        break;
                    default:
                        break;
                }
                break;

            }
            // Recovery of COLT2 is done; it waits for orientation while COLT1 is lowered.
            case ROJO_REC: {
                COLT2.Estado= COLTdevice.Estados.EsperandoOrientar;
                gPantallaE = Pantallas.AZUL_BAJAR;
                gSubpantalla=1;
                ConfigPantalla();
                break;
            }
            // COLT1 is lowering, so the flow moves on to orienting COLT2.
            case AZUL_BAJAR: {
                gPantallaE = Pantallas.ROJO_ORIENTAR;
                COLT1.Estado= COLTdevice.Estados.Bajando;
                gSubpantalla=1;
                ConfigPantalla();
                break;
            }
            case ROJO_ORIENTAR: {
                switch (gSubpantalla) {
                    // Starts COLT2's orientation with the same depth, serial number and register
                    // steps as the AZUL case.
                    case 2:
                        gSiguienteProf = COLT2.gMarcador.Profundidad + CREG.PasoProf;
                        Log.d("INFODEV", "Orientar 2");
                        // Se asigna el punto de marcado del controlador
                        COLT2.gMarcador.COLTsn=COLT2.SN;
                        AgregarMarcador(COLT2.gMarcador.Nmarcado,COLT2.gMarcador);
                        COLT2.Orientar();
                        bBtnGeneralB.setEnabled(false);
                        gSubpantalla=3;
                        ConfigPantalla();
                        break;
                    case 3:
                        COLT2.bOrientando = false;
                        COLT2.StopLogging(1,300);
                        rtextDEVI.setVisibility(View.INVISIBLE);
                        rtextHSTF.setVisibility(View.INVISIBLE);
                        CCGauge.setVisibility(View.INVISIBLE);
                        COLT2.gMarcador.Estado= Marcador.EstadoOrientacion.OK;
                        AgregarMarcador(COLT2.gMarcador.Nmarcado,COLT2.gMarcador);
                        COLT2.Estado= COLTdevice.Estados.Standby;
                        gPantallaE = Pantallas.ROJO_LOG;
                        gSubpantalla=1;
                        gLOGS.EscribirLOG(0, "Orientacion 2 OK");
                        gLOGS.EscribirLOG(1, String.format(Locale.US,
                                "Devi:%.1f - QC:%.1f  - Temp:%.1f  -   Bat:%.2f", COLT2.gMarcador.Devi,
                                COLT2.QCobj, COLT2.gMarcador.Temperatura,COLT2.gUltimaSample.Volt));
                        ConfigPantalla();
                        break;
                    case 4:
                        COLT2.bOrientando = false;

                        rtextDEVI.setVisibility(View.INVISIBLE);
                        rtextHSTF.setVisibility(View.INVISIBLE);
                        CCGauge.setVisibility(View.INVISIBLE);
                        COLT2.gMarcador.Estado= Marcador.EstadoOrientacion.INVALIDO;
                        AgregarMarcador(COLT2.gMarcador.Nmarcado,COLT2.gMarcador);
                        COLT2.Estado= COLTdevice.Estados.Standby;
                        gPantallaE = Pantallas.ROJO_LOG;
                        gSubpantalla=1;
                        gLOGS.EscribirLOG(0, "Orientacion 2 INVALID");
                        ConfigPantalla();
                        break;
                    case 5:
                        COLT2.bOrientando = false;
                        rtextDEVI.setVisibility(View.INVISIBLE);
                        rtextHSTF.setVisibility(View.INVISIBLE);
                        CCGauge.setVisibility(View.INVISIBLE);
                        COLT2.gMarcador.Estado= Marcador.EstadoOrientacion.VERTICAL;
                        AgregarMarcador(COLT2.gMarcador.Nmarcado,COLT2.gMarcador);
                        COLT2.Estado= COLTdevice.Estados.Standby;
                        gPantallaE = Pantallas.ROJO_LOG;
                        gSubpantalla=1;
                        gLOGS.EscribirLOG(0, "Orientacion 2 Vertcal");
                        gLOGS.EscribirLOG(1, String.format(Locale.US,
                                "Devi:%.1f - QC:%.1f  - Temp:%.1f  -   Bat:%.2f", COLT2.gMarcador.Devi,
                                COLT2.QCobj, COLT2.gMarcador.Temperatura,COLT2.gUltimaSample.Volt));
                        ConfigPantalla();
                        break;
                    default:
                        break;
                }
                break;
            }
            // The postponed init screens work like ROJO_INI: sub-step 2 cancels the scan, 3 and 6
            // restart it through sub-step 1, and 5 (ready) resumes at the orientation that was
            // postponed.
            case AZUL_INIPOST: {
                switch (gSubpantalla) {
                    case 2:
                        BTSCAN.stopScan();
                        gSubpantalla=3;
                        break;
                    case 3:
                    case 6:
                        gSubpantalla=1;
                        break;
                    case 5:
                        gPantallaE = Pantallas.AZUL_ORIENTAR;
                        gSubpantalla=1;
                        break;
                    default:
                        break;
                }
                ConfigPantalla();
                break;
            }
            case ROJO_INIPOST: {
                switch (gSubpantalla) {
                    case 2:
                        BTSCAN.stopScan();
                        gSubpantalla=3;
                        break;
                    case 3:
                    case 6:
                        gSubpantalla=1;
                        break;
                    case 5:
                        gPantallaE = Pantallas.ROJO_ORIENTAR;
                        gSubpantalla=1;
                        break;
                    default:
                        break;
                }
                ConfigPantalla();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Manual forward navigation only changes the screen, skipping screens of a device that is Off;
     * no device command is sent. Every case starts again at sub-step 1.
     */
    public void ClickBotonSiguiente(View view){
        gSubpantalla=1;
        switch (gPantallaE) {
            case AZUL_INI:
                break;
            case ROJO_INI:
                break;
            case AZUL_PRE_LOG:
                gPantallaE=Pantallas.AZUL_PRE_BAJAR;
                break;
            case AZUL_PRE_BAJAR:
                if (COLT2.gCOndicion != COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.ROJO_LOG;
                } else {
                    gPantallaE=Pantallas.AZUL_TAG;
                }
                break;
            case ROJO_LOG:
                if (COLT1.gCOndicion != COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.AZUL_TAG;
                } else {
                    gPantallaE=Pantallas.ROJO_BAJAR;
                }
                break;
            case AZUL_TAG:
                gPantallaE=Pantallas.AZUL_REC;
                break;
            case AZUL_REC:
                if (COLT2.gCOndicion != COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.ROJO_BAJAR;
                } else {
                    gPantallaE=Pantallas.AZUL_ORIENTAR;
                }
                break;
            case ROJO_BAJAR:
                if (COLT1.gCOndicion != COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.AZUL_ORIENTAR;
                } else {
                    gPantallaE=Pantallas.ROJO_TAG;
                }
                break;
            case AZUL_ORIENTAR:
                gPantallaE=Pantallas.AZUL_LOG;
                break;
            case AZUL_LOG:
                if (COLT2.gCOndicion != COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.ROJO_TAG;
                } else {
                    gPantallaE=Pantallas.AZUL_BAJAR;
                }
                break;
            case ROJO_TAG:
                gPantallaE=Pantallas.ROJO_REC;
                break;
            case ROJO_REC:
                if (COLT1.gCOndicion != COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.AZUL_BAJAR;
                } else {
                    gPantallaE=Pantallas.ROJO_ORIENTAR;
                }
                break;
            case AZUL_BAJAR:
                if (COLT2.gCOndicion != COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.ROJO_ORIENTAR;
                } else {
                    gPantallaE=Pantallas.AZUL_TAG;
                }
                break;
            case ROJO_ORIENTAR:
                gPantallaE=Pantallas.ROJO_LOG;
                break;
            case AZUL_INIPOST:
                gPantallaE=Pantallas.AZUL_LOG;
                break;
            case ROJO_INIPOST:
                gPantallaE=Pantallas.ROJO_LOG;
                break;
        }
        ConfigPantalla();
    }

    /**
     * Manual backward navigation, the mirror of ClickBotonSiguiente. It skips screens of an Off
     * device and sends no device command.
     */
    public void ClickBotonAtras(View view){
        gSubpantalla=1;
        switch (gPantallaE) {
            case AZUL_INI:
                break;
            case ROJO_INI:
                break;
            case AZUL_PRE_LOG:
                break;
            case AZUL_PRE_BAJAR:
                gPantallaE=Pantallas.AZUL_PRE_LOG;
                break;
            case ROJO_LOG:
                // ROJO_LOG is reached both from the first pass (after AZUL_PRE_BAJAR) and from the
                // cycle (after ROJO_ORIENTAR). The flag together with COLT1.inicializado 0 picks
                // the first-pass screen.
                if ((PrimerVuelta)&&(COLT1.inicializado==0)) {
                    gPantallaE=Pantallas.AZUL_PRE_BAJAR;
                } else {
                    gPantallaE=Pantallas.ROJO_ORIENTAR;
                }
                break;
            case AZUL_TAG:
                if (COLT2.gCOndicion != COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.ROJO_LOG;
                } else {
                    gPantallaE=Pantallas.AZUL_BAJAR;
                }
                break;
            case AZUL_REC:
                gPantallaE=Pantallas.AZUL_TAG;
                break;
            case ROJO_BAJAR:
                if (COLT1.gCOndicion != COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.AZUL_REC;
                } else {
                    gPantallaE=Pantallas.ROJO_LOG;
                }
                break;
            case AZUL_ORIENTAR:
                if (COLT2.gCOndicion != COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.ROJO_BAJAR;
                } else {
                    gPantallaE=Pantallas.AZUL_REC;
                }
                break;
            case AZUL_LOG:
                gPantallaE=Pantallas.AZUL_ORIENTAR;
                break;
            case ROJO_TAG:
                if (COLT1.gCOndicion != COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.AZUL_LOG;
                } else {
                    gPantallaE=Pantallas.ROJO_BAJAR;
                }
                break;
            case ROJO_REC:
                gPantallaE=Pantallas.ROJO_TAG;
                break;
            case AZUL_BAJAR:
                if (COLT2.gCOndicion != COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.ROJO_REC;
                } else {
                    gPantallaE=Pantallas.AZUL_LOG;
                }
                break;
            case ROJO_ORIENTAR:
                if (COLT1.gCOndicion != COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.AZUL_BAJAR;
                } else {
                    gPantallaE=Pantallas.ROJO_REC;
                }
                break;
            case AZUL_INIPOST:
                gPantallaE=Pantallas.ROJO_BAJAR;
                break;
            case ROJO_INIPOST:
                gPantallaE=Pantallas.AZUL_BAJAR;
                break;
        }
        ConfigPantalla();
    }

    /**
     * Saves the session in four places: the register in Registros.json, a serialized copy in
     * CurrentReg.bin, both devices in their .bin files, and the next depth in the session JSON.
     * The restart path in onCreate reads the device files and the depth.
     */
    private void GuardarRegistro() {
        try {
            JsonUtil.JsonAgregarReg(getActivity().getApplicationContext(), "Registros.json", CREG);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Se guarda el registro
        Bundle args = new Bundle();
        // Dates are converted to longs before the register is serialized, the same step
        // onSaveInstanceState takes.
        CREG.Date2Long();
        args.putSerializable("registro",CREG);
        File regfile = new File(getActivity().getApplicationContext().getFilesDir(),"CurrentReg.bin");
        FileHelper.saveSerializableObjects(args, regfile);
        COLT1.SaveBIN(getActivity().getApplicationContext().getFilesDir(), "COLT1.bin");
        COLT2.SaveBIN(getActivity().getApplicationContext().getFilesDir(), "COLT2.bin");
        try {
            JsonUtil.JsonAgregar(getActivity().getApplicationContext(),getString(R.string.sesionjson),"sigprofundidad",String.valueOf(gSiguienteProf));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // Agrega una copia del marcador al registro, o reemplaza la existente en la posición index
    private void AgregarMarcador(int index, Marcador MM) {
        // Markers are numbered from 1. An index above the current size appends and any other index
        // replaces entry index-1: with 3 stored, index 4 appends the fourth entry and index 2
        // replaces the second. An index of 6 with 3 stored still appends, as the fourth entry, and
        // an index below 1 makes set throw.
        int n=CREG.Marcadores.size();
        // Every addition or update stamps the register's last-change time.
        CREG.UltimaFecha=Calendar.getInstance().getTime();
        // Storing a clone keeps later edits to the device's live gMarcador out of the register
        // until the next call.
        Marcador copiaMM=MM.clone();
        if( index>n) {
            CREG.Marcadores.add(copiaMM);
        } else {
            CREG.Marcadores.set(index-1, copiaMM);
        }
    }

    /**
     * Each flag is 0 for disabled and anything else for enabled. Disabled menu items are tinted
     * colorPrimary and enabled ones altos_colt_background, and the two device buttons follow
     * EnCOLTA and EnCOLTR. Before the menu exists nothing changes, buttons included.
     */
    public void EnableMenus(int EnNav, int EnOrientaciones, int EnCOLTA, int EnCOLTR, int EnHome ){
        if (menu_2==null){
            return;
        }
        // Any call made once the menu exists stops the one-second loop from redrawing.
        gMenuOn=1;
        Drawable icon1 = null;
        Drawable icon2 = null;
        MenuItem item1=menu_2.findItem(R.id.iListaTags);
        if (item1 != null) {
            icon1 = item1.getIcon();
        }
        MenuItem item2=menu_2.findItem(R.id.iNavegacion);
        if (item2 != null) {
            icon2 = item2.getIcon();
        }

        if (menu_2.findItem(R.id.iNavegacion) != null) {
            if (EnNav==0) {
                if (item2 != null) {
                    item2.setEnabled(false);
                }
                if (icon2 != null) {
                    // mutate keeps the tint on this icon instance instead of on the shared
                    // resource.
                    icon2.mutate();
                    icon2.setTint(ContextCompat.getColor(getContext(), R.color.colorPrimary)); // Configura el color deseado
                }
            } else {
                if (item2 != null){
                    item2.setEnabled(true);
                }
                if (icon2 != null) {
                    icon2.mutate();
                    icon2.setTint(ContextCompat.getColor(getContext(), R.color.altos_colt_background)); // Configura el color deseado
                }
            }
        }
        if (menu_2.findItem(R.id.iListaTags) != null) {
            if (EnOrientaciones==0) {
                if (item1 != null) {
                    item1.setEnabled(false);
                }
                if (icon1 != null) {
                    icon1.mutate();
                    icon1.setTint(ContextCompat.getColor(getContext(), R.color.colorPrimary)); // Configura el color deseado
                }
            } else {
                if (item1 != null){
                    item1.setEnabled(true);
                }
                if (icon1 != null) {
                    icon1.mutate();
                    icon1.setTint(ContextCompat.getColor(getContext(), R.color.altos_colt_background)); // Configura el color deseado
                }
            }
        }
        if (EnCOLTR==0) {
            bBtnColt2.setEnabled(false);
        } else {
            bBtnColt2.setEnabled(true);
        }
        if (EnCOLTA==0) {
            bBtnColt1.setEnabled(false);
        } else {
            bBtnColt1.setEnabled(true);
        }
    }

    /**
     * Sets the two connection lights from each device's connected flag and the two status lines
     * from each device's Estado. An Estado that is not listed leaves the previous text.
     */
    private void ConfigBarraEstadoCOLTS() {
        Drawable circle = tCOLT1sn.getCompoundDrawables()[2];
        Drawable circle2 = tCOLT2sn.getCompoundDrawables()[2];
        if (circle != null) {
            GradientDrawable gradientDrawable = (GradientDrawable) circle.mutate();
            if (COLT1.connected==COLTdevice.Connected.True) {
                gradientDrawable.setColor(Color.BLUE);
            } else {
                gradientDrawable.setColor(Color.GRAY);
            }
        }
        if (circle2 != null) {
            GradientDrawable gradientDrawable2 = (GradientDrawable) circle2.mutate();
            if (COLT2.connected==COLTdevice.Connected.True) {
                gradientDrawable2.setColor(Color.RED);
            } else {
                gradientDrawable2.setColor(Color.GRAY);
            }
        }
        switch (COLT1.Estado) {
            case Standby:
                tCOLT1.setText(R.string.stand_by);
                break;
            case Bajando:
                tCOLT1.setText(R.string.bajando);
                break;
            case Subiendo:
                tCOLT1.setText(R.string.subiendo);
                break;
            case Preparado:
                tCOLT1.setText(R.string.listo_para_bajar);
                break;
            case Apagado:
                tCOLT1.setText(R.string.apagado);
                break;
            case Iniciando:
                tCOLT1.setText(R.string.iniciando);
                break;
            case Orientando:
                tCOLT1.setText(R.string.orientando);
                break;
            case EsperandoOrientar:
                tCOLT1.setText(R.string.para_orientar);
                break;
            default:
                break;
        }
        switch (COLT2.Estado) {
            case Standby:
                tCOLT2.setText(R.string.stand_by);
                break;
            case Bajando:
                tCOLT2.setText(R.string.bajando);
                break;
            case Subiendo:
                tCOLT2.setText(R.string.subiendo);
                break;
            case Apagado:
                tCOLT2.setText(R.string.apagado);
                break;
            case Iniciando:
                tCOLT2.setText(R.string.iniciando);
                break;
            case Orientando:
                tCOLT2.setText(R.string.orientando);
                break;
            case EsperandoOrientar:
                tCOLT2.setText(R.string.para_orientar);
                break;
            case Preparado:
                tCOLT2.setText(R.string.listo_para_bajar);
                break;
            default:
                break;
        }
    }

    /**
     * Schedules a redraw on the main looper after time milliseconds. ConfigPantalla uses it to
     * change state and redraw later instead of calling itself recursively, and worker threads use
     * it because the post always runs on the main thread.
     */
    private void ConfDelay(int time) {
        // Refresca la pantalla en el hilo principal tras la demora indicada
        Handler handlerPD = new Handler(Looper.getMainLooper());
        handlerPD.postDelayed(new Runnable() {
            @Override
            public void run() {
                ConfigPantalla();
            }
        }, time);
    }

    /**
     * The loop handler and its runnable are kept as fields so that onResume, the detail-screen
     * handlers, SALIR and onDestroy can stop or restart the same loop.
     */
    public Handler BUCLE;
    public Runnable myRunnable;
    /**
     * Redraws the whole screen from gPantallaE and gSubpantalla. It hides every optional widget
     * first, saves the state for restart, and resets to AZUL_INI when both devices are Off. Each
     * case then shows its texts and buttons; many sub-steps also start work (scan, Inicializar,
     * logging command, online sample, stabilization timer) or move to another screen through
     * ConfDelay and return early.
     */
    private void ConfigPantalla() {
        // The timeout passed, together with 3, to each EnviarComandoACK logging command below.
        int iniTO=500;
        // A one-element array lets the sampling threads store the sample result, because locals
        // captured by an inner class must be effectively final while an array element can still
        // change.
        ResultadoConCheck[] RcC={new ResultadoConCheck()};

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        if (menu_2 != null) {
            MenuItem item1 = menu_2.findItem(R.id.iNavegacion);

            if (item1 != null) {
                item1.setEnabled(true);
            }
        }

        // Called here and again at the end, because several cases change a device's Estado while
        // drawing.
        ConfigBarraEstadoCOLTS();
        // Everything optional is hidden first, so each case shows only what it needs and nothing
        // is left over from the previous screen.
        rtextDEVI.setVisibility(View.INVISIBLE);
        rtextHSTF.setVisibility(View.INVISIBLE);
        CCGauge.setVisibility(View.INVISIBLE);
        bBtnGeneralA.setVisibility(View.INVISIBLE);
        bBtnGeneralB.setVisibility(View.INVISIBLE);
        if (gNav==1) {
            bBtnSiguiente.setVisibility(View.VISIBLE);
            bBtnAtras.setVisibility(View.VISIBLE);
        }else {
            bBtnSiguiente.setVisibility(View.INVISIBLE);
            bBtnAtras.setVisibility(View.INVISIBLE);
        }

        bBtnSiguiente.setEnabled(true);
        bBtnAtras.setEnabled(true);
        PG1.setVisibility(View.INVISIBLE);
        PG2.setVisibility(View.INVISIBLE);
        rTextProf.setVisibility(View.INVISIBLE);
        editTProf.setVisibility(View.INVISIBLE);
        tTEXTO4.setVisibility(View.INVISIBLE);
        // When the fragment is detached, the method stops after hiding the widgets, because the
        // color and string lookups below need a context.
        if (getContext()==null){
            return;
        }
        tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltaTexto3));
        // One shared byte buffer holds the single-byte command sent by the logging threads.
        byte[] comando = new byte[1];
        rootView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.teal_200));
        Log.d("INFODEV", String.format(Locale.US, "---------------------------------Pantalla: %s, %d",
                gPantallaE.toString(), gSubpantalla));
        // The state is written as it was on entry; if a case below redirects, the redirect's own
        // redraw writes the new state.
        try {
            JsonUtil.JsonAgregar(getActivity().getApplicationContext(),getString(R.string.sesionjson),"pantallaE",String.valueOf(gPantallaE));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        try {
            JsonUtil.JsonAgregar(getActivity().getApplicationContext(),getString(R.string.sesionjson),"subpantalla",String.valueOf(gSubpantalla));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Only the first redraw after leaving ROJO_INI can trigger this reset, and it fires only
        // when both devices ended up Off.
        if ((reseteado == 0)&&(COLT1.gCOndicion == COLTdevice.Condicion.Off)&&(COLT2.gCOndicion == COLTdevice.Condicion.Off)){
            reseteado=1;
            gPantallaE=Pantallas.AZUL_INI;
            gSubpantalla=1;
        }
        // All menus are enabled first, and each screen case then disables what it does not allow.
        EnableMenus(1,1,1,1,1);
        switch (gPantallaE){
            // COLT1's init screen allows the tag list and the COLT1 detail button but not
            // navigation or the COLT2 button.
            case AZUL_INI:
                EnableMenus(0,1,1,0,1);
                bBtnSiguiente.setVisibility(View.INVISIBLE);
                bBtnAtras.setVisibility(View.INVISIBLE);
                rootView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.coltazul));
                ((TextView) bBtnGeneralB).setText(R.string.reintentar);
                ((TextView) bBtnGeneralA).setText(R.string.saltar);
                switch (gSubpantalla) {
                    // Sub-step 1 waits for the user to press Scan. A skips COLT1.
                    case 1:
                        tTEXTO1.setText(R.string.encienda_colt_azul);
                        tTEXTO2.setText(R.string.acerque_el_iman);
                        tTEXTO3.setText("");
                        ((TextView) bBtnGeneralB).setText(R.string.scan);
                        ((TextView) bBtnGeneralA).setText(R.string.saltar);
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        bBtnGeneralA.setEnabled(true);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        break;
                    // While scanning, the found count replaces the magnet hint, and B becomes
                    // Cancel.
                    case 2:
                        tTEXTO1.setText(R.string.encienda_colt_azul);
                        tTEXTO2.setText(R.string.acerque_el_iman);
                        PG2.setVisibility(View.VISIBLE);
                        if (gDevEncontrados==0) {
                            tTEXTO3.setText(R.string.escaneando);
                        } else {
                            tTEXTO2.setText(String.valueOf(gDevEncontrados));
                            if (gDevEncontrados==1) {
                                tTEXTO3.setText(R.string.encontrado);
                            } else {
                                tTEXTO3.setText(R.string.encontrados);
                            }
                        }
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.opcioncancelar);
                        break;
                    case 3:
                        tTEXTO1.setText(R.string.encienda_colt_azul);
                        tTEXTO2.setText("");
                        tTEXTO3.setText(R.string.no_se_encontraron);
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        bBtnGeneralA.setEnabled(true);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        break;
                    // Entering sub-step 4 disables the menus and both device buttons, marks COLT1
                    // as initializing and starts Inicializar; each redraw at this sub-step calls
                    // it again.
                    case 4:
                        EnableMenus(0,0,0,0,1);
                        COLT1.Estado= COLTdevice.Estados.Iniciando;
                        tTEXTO1.setText(R.string.inicializando_colt_azul);
                        tTEXTO2.setText("");
                        tTEXTO3.setText("");
                        bBtnGeneralB.setEnabled(false);
                        COLT1.Inicializar();
                        break;
                    // Shows the ready device's serial number, temperature, estimated battery and
                    // remaining time, with a licence warning when expiry is near.
                    case 5:
                        COLT1.Estado= COLTdevice.Estados.Standby;
                        COLT1.NuevaMuestra=false;
                        tTEXTO1.setText(R.string.colt_azul_listo);
                        tTEXTO2.setText("");
                        tTEXTO2.append("SN: "+COLT1.SN);

                        tTEXTO3.setText("");
                        tTEXTO3.append("Temp: "+String.format(Locale.US, "%.2f",
                                COLT1.gUltimaSample.Temp)+"°C");
                        // The battery percentage maps 3.5 V to 0 and 4.1 V to 100 and is clamped
                        // to 1..100. For example, 3.8 V gives 100*(0.3/0.6) = 50%, shown with
                        // 250.0 hrs (5 hours per percent), while 3.4 V shows 1% and 5.0 hrs.
                        double Bateria=100*((COLT1.gUltimaSample.Volt-3.5)/(4.1-3.5));
                        if (Bateria>100) {Bateria=100;}
                        if (Bateria<1) {Bateria=1;}

                        tTEXTO3.append("\n "+getString(R.string.bateria)+String.format(Locale.US,"%.0f",
                                Bateria)+"%");

                        tTEXTO3.append("\n "+getString(R.string.tiempo)+
                                String.format(Locale.US,"%.1f",5*Bateria) +"hrs");

                        // Math.abs makes a date already past count the same as a future one.
                        // DAYS.convert truncates, so 14.9 days gives 14: under 15 shows the
                        // warning in red, 15 to 29 in yellow, and 30 or more leaves it hidden.
                        long diffInMillis = Math.abs(COLT1.gExpiracion.getTime() - calendar.getTimeInMillis());
                        long dias=TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
                        if (dias<15) {
                            tTEXTO4.setVisibility(View.VISIBLE);
                            tTEXTO4.setTextColor(ContextCompat.getColor(getContext(),R.color.coltrojo));
                            tTEXTO4.setText(String.format(Locale.US,getString(R.string.licencia_expira_en_d_d_as),dias));
                        } else if (dias<30) {
                            tTEXTO4.setVisibility(View.VISIBLE);
                            tTEXTO4.setTextColor(ContextCompat.getColor(getContext(),R.color.coltamarillo));
                            tTEXTO4.setText(String.format(Locale.US,getString(R.string.licencia_expira_en_d_d_as),dias));
                        }

                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        break;
                    // Sub-step 6 is reached through the type 2, code 3 device error, which also
                    // disconnects the device.
                    case 6:
                        tTEXTO1.setText(R.string.encienda_colt_azul);
                        tTEXTO2.setText("");
                        tTEXTO3.setText(R.string.licencia_colt_expirada);
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                break;
            // ROJO_INI and ROJO_INIPOST share this drawing, and their B and A handlers differ only
            // in where they lead. Unlike AZUL_INI, sub-step 1 here starts the scan by itself.
            case ROJO_INI:
            case ROJO_INIPOST:
                EnableMenus(0,1,1,1,1);
                bBtnSiguiente.setVisibility(View.INVISIBLE);
                bBtnAtras.setVisibility(View.INVISIBLE);
                rootView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.coltrojo));
                ((TextView) bBtnGeneralB).setText(R.string.reintentar);
                ((TextView) bBtnGeneralA).setText(R.string.saltar);
                switch (gSubpantalla) {
                    // B stays disabled while a scan of device 2 is scheduled 500 ms later, and
                    // that scan moves to sub-step 2. Each redraw at sub-step 1 schedules another
                    // scan start.
                    case 1:
                        tTEXTO1.setText(R.string.encienda_colt_rojo);
                        tTEXTO2.setText(R.string.acerque_el_iman);

                        tTEXTO3.setText("");
                        bBtnGeneralB.setEnabled(false);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        Handler handler2 = new Handler();
                        handler2.postDelayed(new Runnable() {
                            public void run() {
                                gDevEncontrados=0;
                                BTSCAN.startScan(2);
                                gSubpantalla=2;
                                ConfigPantalla();
                            }
                        },500);
                        break;
                    case 2:
                        tTEXTO1.setText(R.string.encienda_colt_rojo);
                        tTEXTO2.setText(R.string.acerque_el_iman);
                        PG2.setVisibility(View.VISIBLE);
                        if (gDevEncontrados==0) {
                            tTEXTO3.setText(R.string.escaneando);
                        } else {
                            tTEXTO2.setText(String.valueOf(gDevEncontrados));
                            if (gDevEncontrados==1) {
                                tTEXTO3.setText(R.string.encontrado);
                            } else {
                                tTEXTO3.setText(R.string.encontrados);
                            }
                        }
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.opcioncancelar);
                        break;
                    case 3:
                        tTEXTO1.setText(R.string.encienda_colt_rojo);
                        tTEXTO2.setText("");
                        tTEXTO3.setText(R.string.no_se_encontraron);
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        bBtnGeneralA.setEnabled(true);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        break;
                    // Same initialization step as AZUL_INI sub-step 4, for COLT2.
                    case 4:
                        EnableMenus(0,0,0,0,1);
                        COLT2.Estado= COLTdevice.Estados.Iniciando;
                        tTEXTO1.setText(R.string.inicializando_colt_rojo);
                        tTEXTO2.setText("");
                        tTEXTO3.setText("");
                        bBtnGeneralB.setEnabled(false);
                        COLT2.Inicializar();
                        break;
                    // Same readout as AZUL_INI sub-step 5, with the same battery and licence
                    // formulas applied to COLT2.
                    case 5:
                        COLT2.Estado= COLTdevice.Estados.Standby;
                        COLT2.NuevaMuestra=false;
                        tTEXTO1.setText(R.string.colt_rojo_listo);
                        tTEXTO2.setText("");
                        tTEXTO2.append("SN: "+COLT2.SN);
                        tTEXTO3.setText("");
                        tTEXTO3.append("Temp: "+String.format(Locale.US, "%.2f",
                                COLT2.gUltimaSample.Temp)+"°C");
                        double Bateria=100*((COLT2.gUltimaSample.Volt-3.5)/(4.1-3.5));
                        if (Bateria > 100) {Bateria = 100;}
                        if (Bateria<1) {Bateria=1;}
                        tTEXTO3.append("\n "+getString(R.string.bateria)+String.format(Locale.US,"%.0f",
                                Bateria)+"%");

                        tTEXTO3.append("\n "+getString(R.string.tiempo)+
                                String.format(Locale.US,"%.1f",5*Bateria)+"hrs");

                        long diffInMillis = Math.abs(COLT2.gExpiracion.getTime() - calendar.getTimeInMillis());
                        long dias=TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
                        if (dias<15) {
                            tTEXTO4.setVisibility(View.VISIBLE);
                            tTEXTO4.setTextColor(ContextCompat.getColor(getContext(),R.color.coltrojo));
                            tTEXTO4.setText(String.format(Locale.US,getString(R.string.licencia_expira_en_d_d_as),dias));
                        } else if (dias<30) {
                            tTEXTO4.setVisibility(View.VISIBLE);
                            tTEXTO4.setTextColor(ContextCompat.getColor(getContext(),R.color.coltamarillo));
                            tTEXTO4.setText(String.format(Locale.US,getString(R.string.licencia_expira_en_d_d_as),dias));
                        }
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        break;
                    case 6:
                        tTEXTO1.setText(R.string.encienda_colt_rojo);
                        tTEXTO2.setText("");
                        tTEXTO3.setText(R.string.licencia_colt_expirada);
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        bBtnGeneralA.setEnabled(true);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                break;
            // A COLT1 that is not Activo (postponed or discarded) cannot log, so the flow moves on
            // to ROJO_LOG.
            case AZUL_PRE_LOG:
                if (COLT1.gCOndicion!= COLTdevice.Condicion.Activo) {
                    gPantallaE=Pantallas.ROJO_LOG;
                    gSubpantalla=1;
                    ConfDelay(10);
                    return;
                }
                rootView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.coltazul));
                tTEXTO1.setText(R.string.iniciando_registro);
                tTEXTO2.setText("");
                tTEXTO3.setText("");
                switch (gSubpantalla) {
                    case 1:
                        // A device already in Logging mode skips straight to the confirmed
                        // sub-step 4, which is why retry in ClickBotonGeneralA resets the mode
                        // first.
                        COLT1.NuevaMuestra=false;
                        if (COLT1.Modo== COLTdevice.Modos.Logging) {
                            gSubpantalla=4;
                            ConfDelay(100);
                            return;
                        }
                        bBtnGeneralA.setEnabled(true);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralA).setText(R.string.validar);
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.iniciar);
                        break;
                    // With a fresh sample, the battery is rated by voltage: below 3.55 V red with
                    // the 20-hour text, below 3.6 V yellow with the 40-hour text, otherwise OK. A
                    // reading of 3.57 V gives the yellow text.
                    case 2:
                        // BATERIA INFO
                        if (COLT1.NuevaMuestra) {
                            if (COLT1.UltimaSample.Volt < 3.55) {
                                tTEXTO3.setText(R.string.bateria_restante_20_hrs);
                                tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltrojo));
                            } else {
                                if (COLT1.UltimaSample.Volt < 3.6) {
                                    tTEXTO3.setText(R.string.bateria_restante_40_hrs);
                                    tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltamarillo));
                                } else {
                                    tTEXTO3.setText(R.string.bateria_ok);
                                }
                            }
                        }
                        // The logging command runs on a worker thread. Looper.prepare gives that
                        // thread a looper, so device code that makes Handlers on it can run. The
                        // result is passed back to the UI thread: 0 means failure and sub-step 3,
                        // and anything else records the start time, marks the device as logging
                        // and goes to sub-step 4.
                        Thread Gthread2 = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Looper.prepare();
                                comando[0]=Constants.COMANDO_LOGGING;
                                int tAnswer= COLT1.EnviarComandoACK(3,iniTO,comando);
                                if (tAnswer==0) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            gSubpantalla = 3;
                                            ConfDelay(100);
                                            return;
                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            COLT1.gINITIME=Calendar.getInstance().getTime();
                                            Log.d("INFODEV",COLT1.gINITIME.toString());
                                            COLT1.Estado= COLTdevice.Estados.Preparado;
                                            COLT1.Modo= COLTdevice.Modos.Logging;
                                            gSubpantalla=4;
                                            ConfDelay(100);
                                            return;
                                        }
                                    });
                                }
                            }
                        });
                        Gthread2.start();
                        break;
                    // Sub-steps 3 (failed) and 4 (logging) draw the same here: B continues and A
                    // retries.
                    case 3:
                    case 4:
                        if (COLT1.NuevaMuestra) {
                            if (COLT1.UltimaSample.Volt < 3.55) {
                                tTEXTO3.setText(R.string.bateria_restante_20_hrs);
                                tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltrojo));
                            } else {
                                if (COLT1.UltimaSample.Volt < 3.6) {
                                    tTEXTO3.setText(R.string.bateria_restante_40_hrs);
                                    tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltamarillo));
                                } else {
                                    tTEXTO3.setText(R.string.bateria_ok);
                                }
                            }
                        }
                        tTEXTO2.setText(R.string.verifique_que_parpadea_el_led_verde_junto_al_azul);
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        bBtnGeneralA.setEnabled(true);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralA).setText(R.string.reintentar);
                        break;
                    case 5:
                        tTEXTO2.setText(R.string.esperando_conexion);
                        break;
                    // Stops any logging, then takes an online sample on a worker thread. A Check
                    // above 0 stores the processed sample and sets NuevaMuestra, so sub-step 2 can
                    // rate the battery. The sub-step becomes 2 even when sampling fails, and it is
                    // set from the worker thread.
                    case 7:
                        COLT1.StopLogging(1,300);
                        RcC[0].Check=0;
                        COLT1.NuevaMuestra=false;
                        Thread Gthread1 = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Looper.prepare();
                                COLT1.NuevaMuestra=false;
                                RcC[0]= COLT1.OnlineSample();
                                if (RcC[0].Check>0) {
                                    COLT1.NuevaMuestra=true;
                                    COLT1.UltimaSample=COLT1.ProcesarSampleOnline(RcC[0].ResultadoShortArray);
                                }
                                gSubpantalla=2;
                                ConfDelay(100);
                                return;
                            }
                        });
                        Gthread1.start();
                        break;
                    default:
                        break;
                }
                break;
            // When COLT1 is not Activo, the flow moves on to ROJO_LOG and keeps the current
            // sub-step.
            case AZUL_PRE_BAJAR:
                if (COLT1.gCOndicion != COLTdevice.Condicion.Activo) {
                    gPantallaE=Pantallas.ROJO_LOG;
                    ConfDelay(10);
                    return;
                }

                // Read by ClickBotonAtras on ROJO_LOG to decide whether back leads here or to
                // ROJO_ORIENTAR.
                PrimerVuelta = true;
                rootView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.coltazul));
                tTEXTO1.setText(R.string.bajar_colt_azul);
                tTEXTO2.setText(R.string.verifique_que_parpadea_el_led_verde_junto_al_azul);
                tTEXTO3.setText("");
                bBtnGeneralB.setEnabled(true);
                bBtnGeneralB.setVisibility(View.VISIBLE);
                ((TextView) bBtnGeneralB).setText(R.string.continuar);
                break;
            // When COLT2 is not Activo, its logging is skipped and the flow goes on to tagging
            // COLT1.
            case ROJO_LOG:
                if (COLT2.gCOndicion != COLTdevice.Condicion.Activo) {
                    gPantallaE=Pantallas.AZUL_TAG;
                    gSubpantalla=1;
                    ConfDelay(10);
                    return;
                }
                rootView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.coltrojo));
                tTEXTO1.setText(R.string.iniciando_registro);
                tTEXTO2.setText("");
                tTEXTO3.setText("");
                switch (gSubpantalla) {
                    case 1:
                        COLT2.NuevaMuestra=false;
                        if (COLT2.Modo== COLTdevice.Modos.Logging) {
                            gSubpantalla=4;
                            ConfDelay(100);
                            return;
                        }
                        bBtnGeneralA.setEnabled(true);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralA).setText(R.string.validar);
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.iniciar);
                        break;
                    // Same battery rating and logging command as AZUL_PRE_LOG sub-step 2, for
                    // COLT2, with a clock check added first.
                    case 2:
                        // BATERIA INFO
                        if (COLT2.NuevaMuestra) {
                            if (COLT2.UltimaSample.Volt < 3.55) {
                                tTEXTO3.setText(R.string.bateria_restante_20_hrs);
                                tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltrojo));
                            } else {
                                if (COLT2.UltimaSample.Volt < 3.6) {
                                    tTEXTO3.setText(R.string.bateria_restante_40_hrs);
                                    tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltamarillo));
                                } else {
                                    tTEXTO3.setText(R.string.bateria_ok);
                                }
                            }
                        }
                        // Before logging, the device clock's offset is read, and the clock is set
                        // when the offset is more than 5 in either direction (for example -7).
                        // Then the logging command is sent and handled as in the AZUL case.
                        Thread Gthread3 = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Looper.prepare();
                                long RetrasoReloj=COLT2.LeerRTC();
                                Log.d("INFODEV",String.format(Locale.US,"Retraso COLT2: %d",RetrasoReloj));
                                if (Math.abs(RetrasoReloj)>5) {
                                    COLT2.SetRTC();
                                }
                                comando[0]=Constants.COMANDO_LOGGING;
                                int tAnswer= COLT2.EnviarComandoACK(3,iniTO,comando);
                                if (tAnswer==0) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            gSubpantalla = 3;
                                            ConfDelay(100);
                                            return ;
                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            COLT2.gINITIME=Calendar.getInstance().getTime();
                                            Log.d("INFODEV",COLT2.gINITIME.toString());
                                            COLT2.Estado= COLTdevice.Estados.Preparado;
                                            COLT2.Modo= COLTdevice.Modos.Logging;
                                            gSubpantalla=4;
                                            ConfDelay(100);
                                            return ;
                                        }
                                    });
                                }
                            }
                        });
                        Gthread3.start();
                        break;
                    // After a failed logging command B is shown but disabled, so only A (retry) is
                    // available.
                    case 3:
                        // BATERIA INFO
                        if (COLT2.NuevaMuestra) {
                            if (COLT2.UltimaSample.Volt < 3.55) {
                                tTEXTO3.setText(R.string.bateria_restante_20_hrs);
                                tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltrojo));
                            } else {
                                if (COLT2.UltimaSample.Volt < 3.6) {
                                    tTEXTO3.setText(R.string.bateria_restante_40_hrs);
                                    tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltamarillo));
                                } else {
                                    tTEXTO3.setText(R.string.bateria_ok);
                                }
                            }
                        }
                        tTEXTO2.setText(R.string.verifique_que_parpadea_el_led_verde_junto_al_rojo);
                        bBtnGeneralB.setEnabled(false);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        bBtnGeneralA.setEnabled(true);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralA).setText(R.string.reintentar);
                        break;
                    case 4:
                        // BATERIA INFO
                        if (COLT2.NuevaMuestra) {
                            if (COLT2.UltimaSample.Volt < 3.55) {
                                tTEXTO3.setText(R.string.bateria_restante_20_hrs);
                                tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltrojo));
                            } else {
                                if (COLT2.UltimaSample.Volt < 3.6) {
                                    tTEXTO3.setText(R.string.bateria_restante_40_hrs);
                                    tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltamarillo));
                                } else {
                                    tTEXTO3.setText(R.string.bateria_ok);
                                }
                            }
                        }
                        tTEXTO2.setText(R.string.verifique_que_parpadea_el_led_verde_junto_al_rojo);
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        bBtnGeneralA.setEnabled(true);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralA).setText(R.string.reintentar);
                        break;
                    case 5:
                        tTEXTO2.setText(R.string.esperando_conexion);
                        break;
                    // Same sampling step as AZUL_PRE_LOG sub-step 7, for COLT2.
                    case 7:
                        COLT2.StopLogging(1,300);
                        RcC[0].Check=0;
                        COLT2.NuevaMuestra=false;
                        Thread Gthread1 = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Looper.prepare();
                                COLT2.NuevaMuestra=false;
                                RcC[0]= COLT2.OnlineSample();
                                if (RcC[0].Check >0) {
                                    COLT2.NuevaMuestra=true;
                                    COLT2.UltimaSample=COLT2.ProcesarSampleOnline(RcC[0].ResultadoShortArray);
                                }
                                gSubpantalla=2;
                                ConfDelay(100);
                                return ;
                            }
                        });
                        Gthread1.start();
                        break;
                    default:
                        break;
                }
                break;
            // Only a COLT1 that is Off skips tagging; a Pendiente device still shows this screen.
            case AZUL_TAG:
                if (COLT1.gCOndicion== COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.ROJO_BAJAR;
                    gSubpantalla=1;
                    ConfDelay(10);
                    return;
                }

                rootView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.coltazul));
                tTEXTO1.setText(R.string.marcar_colt_azul);
                tTEXTO2.setText("");
                tTEXTO3.setText("");
                rTextProf.setVisibility(View.VISIBLE);
                editTProf.setVisibility(View.VISIBLE);

                // The field always starts from gSiguienteProf, shown with two decimals and a dot,
                // so 15 becomes "15.00".
                editTProf.setText(String.format(Locale.US,"%.2f",gSiguienteProf));
                bBtnGeneralA.setVisibility(View.INVISIBLE);
                bBtnGeneralB.setVisibility(View.VISIBLE);
                bBtnGeneralB.setEnabled(true);
                switch (gSubpantalla) {
                    case 1:
                        // A marker already waiting (after a restart or a return from the detail
                        // screen) shows its own depth and skips to sub-step 3, bypassing the
                        // stabilization wait.
                        if (COLT1.gMarcador.Estado== Marcador.EstadoOrientacion.ESPERA) {
                            editTProf.setText(String.format(Locale.US,"%.2f",COLT1.gMarcador.Profundidad));
                            gSubpantalla=3;
                            ConfDelay(20);
                        }
                        ((TextView) bBtnGeneralB).setText(R.string.marcar);
                        break;
                    // Stabilization: the timer adds 4 to PG1 every 240 ms and goes to sub-step 3
                    // once it reaches 100. Starting from 0 that takes 25 steps, about 6 seconds.
                    // Navigation forward and B stay disabled meanwhile.
                    case 2:
                        bBtnGeneralB.setEnabled(false);
                        tTEXTO3.setText(sdf.format(COLT1.gTAGTIME));
                        bBtnSiguiente.setEnabled(false);
                        tTEXTO2.setText(R.string.espere_estabilizacion);
                        final int[] Prog={0};
                        Handler tBUCLE = new Handler();
                        // Avanza la barra de progreso cada 240 ms hasta llegar a 100
                        Runnable tmyRunnable = new Runnable() {
                            @Override
                            public void run() {
                                Prog[0]=PG1.getProgress();
                                Log.d("INFODEV",String.format(Locale.US,"---------------------------------Progress:  %d",Prog[0]));
                                if (Prog[0]>=100){
                                    gSubpantalla=3;
                                    ConfDelay(20);
                                } else {
                                    Prog[0]=Prog[0]+4;
                                    PG1.setVisibility(View.VISIBLE);
                                    PG1.setProgress(Prog[0]);
                                    tBUCLE.postDelayed(this, 240);
                                }
                            }
                        };
                        tBUCLE.postDelayed(tmyRunnable, 240);
                        break;
                    // The tag is done: B moves on to recovery, A remarks, and COLT1 is marked as
                    // rising.
                    case 3:
                        tTEXTO3.setText(sdf.format(COLT1.gTAGTIME));
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        ((TextView) bBtnGeneralA).setText(R.string.remarcar);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        tTEXTO2.setText(R.string.corte_testigo_sin_rotar);
                        COLT1.Estado= COLTdevice.Estados.Subiendo;
                        break;
                    default:
                        break;
                }
                break;
            // COLT1 being Off skips recovery and goes on to lowering COLT2.
            case AZUL_REC:
                if (COLT1.gCOndicion== COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.ROJO_BAJAR;
                    gSubpantalla=1;
                    ConfDelay(10);
                    return;
                }

                rootView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.coltazul));
                tTEXTO1.setText(R.string.recupere_el_testigo);
                tTEXTO2.setText("");
                tTEXTO3.setText("");
                ((TextView) bBtnGeneralB).setText(R.string.listo);
                bBtnGeneralB.setVisibility(View.VISIBLE);
                break;
            // A COLT2 that is not Activo is not lowered; the flow goes on to orienting COLT1.
            case ROJO_BAJAR:
                if (COLT2.gCOndicion != COLTdevice.Condicion.Activo) {
                    gPantallaE=Pantallas.AZUL_ORIENTAR;
                    gSubpantalla=1;
                    ConfDelay(10);
                    return;
                }
                rootView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.coltrojo));
                tTEXTO1.setText(R.string.baje_el_colt_rojo);
                tTEXTO2.setText(R.string.verifique_que_parpadea_el_led_verde_junto_al_rojo);
                tTEXTO3.setText("");
                bBtnGeneralB.setEnabled(true);
                bBtnGeneralB.setVisibility(View.VISIBLE);
                ((TextView) bBtnGeneralB).setText(R.string.continuar);
                break;
            // An Off COLT1 skips orientation and goes on to tagging COLT2. A postponed (Pendiente)
            // COLT1 is sent to AZUL_INIPOST to finish its initialization first.
            case AZUL_ORIENTAR:
                if (COLT1.gCOndicion== COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.ROJO_TAG;
                    gSubpantalla=1;
                    ConfDelay(10);
                    return;
                } else {
                    if (COLT1.gCOndicion== COLTdevice.Condicion.Pendiente) {
                        gPantallaE=Pantallas.AZUL_INIPOST;
                        gSubpantalla=1;
                        ConfDelay(10);
                        return;
                    }
                }
                rootView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.coltazul));
                // Each redraw of this screen re-acquires the wake lock with a 10 minute timeout
                // (10*60*1000 = 600000 ms). The lock is released explicitly in SALIR, in the
                // interrupt option and when the fragment is destroyed.
                g_wakeLock.acquire(10*60*1000L /*10 minutes*/);
                tTEXTO1.setText(R.string.orientar_colt_azul);
                tTEXTO2.setText("");
                tTEXTO3.setText("");
                bBtnGeneralB.setVisibility(View.VISIBLE);
                ((TextView) bBtnGeneralB).setText(R.string.orientar);
                switch (gSubpantalla) {
                    // Orientation needs a waiting marker. When the device is connected, B is
                    // clicked automatically after 250 ms to start; when it is not, sub-step 6
                    // waits for the connection. Without a waiting marker, sub-step 7 reports that
                    // no tag is available.
                    case 1:
                        if (COLT1.gMarcador.Estado== Marcador.EstadoOrientacion.ESPERA) {
                            if (COLT1.connected==COLTdevice.Connected.True) {
                                gSubpantalla=2;
                                Handler handler = new Handler();
                                handler.postDelayed(() -> bBtnGeneralB.performClick(), 250);
                            } else {
                                gSubpantalla=6;
                            }
                            ConfDelay(20);
                        } else {
                            gSubpantalla=7;
                            ConfDelay(20);
                        }
                        break;
                    // Ready to orient: B starts the orientation, and A offers to skip it.
                    case 2:
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralA).setText(R.string.saltar);
                        bBtnGeneralA.setEnabled(true);
                        ((TextView) bBtnGeneralB).setText(R.string.orientar);
                        bBtnGeneralB.setEnabled(true);
                        PG2.setVisibility(View.INVISIBLE);
                        tTEXTO2.setText("");
                        tTEXTO3.setText("");

                        break;
                    // While orienting, navigation, menus and device buttons are locked, and the
                    // gauge and raw values are shown. B stays disabled until a clean gauge update
                    // enables it. More than 4 micro-cuts shows a warning and resets the count.
                    case 3:
                        EnableMenus(0,0,0,0,1);
                        bBtnSiguiente.setEnabled(false);
                        bBtnAtras.setEnabled(false);
                        tTEXTO2.setText(String.format(Locale.US,"Devi:%.1f", COLT1.DEVIobj));
                        tTEXTO3.setText(String.format(Locale.US,getString(R.string.calidad_0f),  COLT1.QCobj));

                        rtextDEVI.setVisibility(View.VISIBLE);
                        rtextHSTF.setVisibility(View.VISIBLE);
                        CCGauge.setVisibility(View.VISIBLE);
                        COLT1.Estado= COLTdevice.Estados.Orientando;
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        bBtnGeneralB.setEnabled(false);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralA).setText(R.string.saltar);
                        bBtnGeneralA.setEnabled(true);
                        Log.d("INFODEV",String.format(Locale.US,"Microcortes1:%d",COLT1.gMicrocortes));
                        if (COLT1.gMicrocortes>4){
                            COLT1.gMicrocortes=0;
                            Toast toast = Toast.makeText(getContext(), R.string.microcortes_detectados, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        break;
                    // Sub-step 4 reports an invalid tag, and B only records that outcome.
                    case 4:
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        bBtnGeneralB.setEnabled(true);
                        bBtnSiguiente.setEnabled(false);
                        bBtnAtras.setEnabled(false);
                        tTEXTO2.setText(R.string.tag_invalido);
                        tTEXTO3.setText(R.string.imposible_orientar);
                        break;
                    // Sub-step 5 reports a vertical hole with its deviation, and B records it.
                    case 5:
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        bBtnGeneralB.setEnabled(true);
                        bBtnSiguiente.setEnabled(false);
                        bBtnAtras.setEnabled(false);
                        String texto=getString(R.string.pozo_vertical).concat(String.format(Locale.US,":%.1f", COLT1.DEVIobj));
                        tTEXTO2.setText(texto);
                        tTEXTO3.setText(R.string.imposible_orientar);
                        break;
                    // Sub-step 6 arms bAutoOrientar, so the device's notify starts the orientation
                    // without a tap, and A stays available to skip.
                    case 6:
                        bBtnGeneralB.setEnabled(false);
                        bAutoOrientar=true;
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralA).setText(R.string.saltar);
                        bBtnGeneralA.setEnabled(true);
                        PG2.setVisibility(View.VISIBLE);
                        tTEXTO3.setText(R.string.esperando_conexion);
                        tTEXTO2.setText(R.string.acerque_el_iman);

                        break;
                    case 7:
                        tTEXTO2.setText(R.string.no_tag_disponible);
                        bBtnGeneralA.setVisibility(View.INVISIBLE);
                        bBtnGeneralB.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
                break;
            // When COLT1 is not Activo, its logging is skipped and the flow goes on to tagging
            // COLT2.
            case AZUL_LOG:
                if (COLT1.gCOndicion != COLTdevice.Condicion.Activo) {
                    gPantallaE=Pantallas.ROJO_TAG;
                    gSubpantalla=1;
                    ConfDelay(10);
                    return;
                }
                rootView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.coltazul));
                tTEXTO1.setText(R.string.iniciando_registro);
                tTEXTO2.setText("");
                tTEXTO3.setText("");
                switch (gSubpantalla) {
                    case 1:
                        COLT1.NuevaMuestra=false;
                        if (COLT1.Modo== COLTdevice.Modos.Logging) {
                            gSubpantalla=4;
                            ConfDelay(100);
                            return;
                        }
                        bBtnGeneralA.setEnabled(true);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralA).setText(R.string.validar);
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.iniciar);
                        break;
                    case 2:
                        // BATERIA INFO
                        if (COLT1.NuevaMuestra) {
                            if (COLT1.UltimaSample.Volt < 3.55) {
                                tTEXTO3.setText(R.string.bateria_restante_20_hrs);
                                tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltrojo));
                            } else {
                                if (COLT1.UltimaSample.Volt < 3.6) {
                                    tTEXTO3.setText(R.string.bateria_restante_40_hrs);
                                    tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltamarillo));
                                } else {
                                    tTEXTO3.setText(R.string.bateria_ok);
                                }
                            }
                        }
                        // Same clock check and logging command as ROJO_LOG sub-step 2, for COLT1.
                        Thread Gthread3 = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Looper.prepare();
                                long RetrasoReloj=COLT1.LeerRTC();
                                Log.d("INFODEV",String.format(Locale.US,"Retraso COLT1: %d",RetrasoReloj));
                                if (Math.abs(RetrasoReloj)>5) {
                                    COLT1.SetRTC();
                                }
                                comando[0]=Constants.COMANDO_LOGGING;
                                int tAnswer= COLT1.EnviarComandoACK(3,iniTO,comando);
                                if (tAnswer==0) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            gSubpantalla = 3;
                                            ConfDelay(100);
                                            return;
                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            COLT1.gINITIME=Calendar.getInstance().getTime();
                                            Log.d("INFODEV",COLT1.gINITIME.toString());
                                            COLT1.Estado= COLTdevice.Estados.Preparado;
                                            COLT1.Modo= COLTdevice.Modos.Logging;
                                            gSubpantalla=4;
                                            ConfDelay(100);
                                            return;
                                        }
                                    });
                                }
                            }
                        });
                        Gthread3.start();
                        break;
                    case 3:
                        // BATERIA INFO
                        if (COLT1.NuevaMuestra) {
                            if (COLT1.UltimaSample.Volt < 3.55) {
                                tTEXTO3.setText(R.string.bateria_restante_20_hrs);
                                tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltrojo));
                            } else {
                                if (COLT1.UltimaSample.Volt < 3.6) {
                                    tTEXTO3.setText(R.string.bateria_restante_40_hrs);
                                    tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltamarillo));
                                } else {
                                    tTEXTO3.setText(R.string.bateria_ok);
                                }
                            }
                        }
                        tTEXTO2.setText(R.string.verifique_que_parpadea_el_led_verde_junto_al_azul);
                        bBtnGeneralB.setEnabled(false);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        bBtnGeneralA.setEnabled(true);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralA).setText(R.string.reintentar);
                        break;
                    case 4:
                        // BATERIA INFO
                        if (COLT1.NuevaMuestra) {
                            if (COLT1.UltimaSample.Volt < 3.55) {
                                tTEXTO3.setText(R.string.bateria_restante_20_hrs);
                                tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltrojo));
                            } else {
                                if (COLT1.UltimaSample.Volt < 3.6) {
                                    tTEXTO3.setText(R.string.bateria_restante_40_hrs);
                                    tTEXTO3.setTextColor(ContextCompat.getColor(getContext(), R.color.coltamarillo));
                                } else {
                                    tTEXTO3.setText(R.string.bateria_ok);
                                }
                            }
                        }
                        tTEXTO2.setText(R.string.verifique_que_parpadea_el_led_verde_junto_al_azul);
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        bBtnGeneralA.setEnabled(true);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralA).setText(R.string.reintentar);
                        break;
                    case 5:
                        tTEXTO2.setText(R.string.esperando_conexion);
                        break;
                    // Same sampling step as AZUL_PRE_LOG sub-step 7.
                    case 7:
                        COLT1.StopLogging(1,300);
                        RcC[0].Check=0;
                        COLT1.NuevaMuestra=false;
                        Thread Gthread8 = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Looper.prepare();
                                COLT1.NuevaMuestra=false;
                                Log.d("INFODEV","----------------------------------SampleOnline");
                                RcC[0]= COLT1.OnlineSample();
                                if (RcC[0].Check >0) {
                                    COLT1.NuevaMuestra=true;
                                    COLT1.UltimaSample=COLT1.ProcesarSampleOnline(RcC[0].ResultadoShortArray);
                                }
                                gSubpantalla=2;
                                ConfDelay(100);
                                return;
                            }
                        });
                        Gthread8.start();
                        break;
                    default:
                        break;
                }
                break;
            // Only a COLT2 that is Off skips tagging; the flow goes on to lowering COLT1.
            case ROJO_TAG:
                if (COLT2.gCOndicion == COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.AZUL_BAJAR;
                    gSubpantalla=1;
                    ConfDelay(10);
                    return;
                }

                rootView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.coltrojo));
                tTEXTO1.setText(R.string.marcar_colt_rojo);
                tTEXTO2.setText("");
                tTEXTO3.setText("");
                rTextProf.setVisibility(View.VISIBLE);
                editTProf.setVisibility(View.VISIBLE);

                editTProf.setText(String.format(Locale.US,"%.2f",gSiguienteProf));
                bBtnGeneralA.setVisibility(View.INVISIBLE);
                bBtnGeneralB.setVisibility(View.VISIBLE);
                bBtnGeneralB.setEnabled(true);
                // Same tagging sub-steps as AZUL_TAG, for COLT2 and its marker.
                switch (gSubpantalla) {
                    case 1:
                        if (COLT2.gMarcador.Estado== Marcador.EstadoOrientacion.ESPERA) {
                            editTProf.setText(String.format(Locale.US,"%.2f",COLT2.gMarcador.Profundidad));
                            gSubpantalla=3;
                            ConfDelay(20);
                        }
                        ((TextView) bBtnGeneralB).setText(R.string.marcar);
                        break;
                    // Same 4-per-240 ms stabilization as AZUL_TAG, about 6 seconds from 0, without
                    // the progress log.
                    case 2:
                        bBtnGeneralB.setEnabled(false);
                        tTEXTO3.setText(sdf.format(COLT2.gTAGTIME));
                        bBtnSiguiente.setEnabled(false);
                        tTEXTO2.setText(R.string.espere_estabilizacion);
                        final int[] Prog={0};
                        Handler tBUCLE = new Handler();
                        // Avanza la barra de progreso cada 240 ms hasta llegar a 100
                        Runnable tmyRunnable = new Runnable() {
                            @Override
                            public void run() {
                                Prog[0]=PG1.getProgress();
                                if (Prog[0]>=100){
                                    gSubpantalla=3;
                                    ConfDelay(20);
                                } else {
                                    Prog[0]=Prog[0]+4;
                                    PG1.setVisibility(View.VISIBLE);
                                    PG1.setProgress(Prog[0]);
                                    tBUCLE.postDelayed(this, 240);
                                }
                            }
                        };
                        tBUCLE.postDelayed(tmyRunnable, 240);
                        break;
                    case 3:
                        tTEXTO3.setText(sdf.format(COLT2.gTAGTIME));
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        ((TextView) bBtnGeneralA).setText(R.string.remarcar);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        tTEXTO2.setText(R.string.corte_testigo_sin_rotar);
                        COLT2.Estado= COLTdevice.Estados.Subiendo;
                        break;
                    default:
                        break;
                }
                break;
            // When COLT2 is Off, the flow goes on to lowering COLT1 and keeps the current
            // sub-step.
            case ROJO_REC:
                if (COLT2.gCOndicion == COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.AZUL_BAJAR;
                    ConfDelay(10);
                    return;
                }
                rootView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.coltrojo));
                tTEXTO1.setText(R.string.recupere_el_testigo);
                tTEXTO2.setText("");
                tTEXTO3.setText("");
                ((TextView) bBtnGeneralB).setText(R.string.listo);
                bBtnGeneralB.setVisibility(View.VISIBLE);
                break;
            // A COLT1 that is not Activo is not lowered; the flow goes on to orienting COLT2.
            case AZUL_BAJAR:
                if (COLT1.gCOndicion != COLTdevice.Condicion.Activo) {
                    gPantallaE=Pantallas.ROJO_ORIENTAR;
                    gSubpantalla=1;
                    ConfDelay(10);
                    return;
                }
                rootView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.coltazul));
                tTEXTO1.setText(R.string.baje_el_colt_azul);
                tTEXTO2.setText(R.string.verifique_que_parpadea_el_led_verde_junto_al_azul);
                tTEXTO3.setText("");
                bBtnGeneralB.setEnabled(true);
                bBtnGeneralB.setVisibility(View.VISIBLE);
                ((TextView) bBtnGeneralB).setText(R.string.continuar);
                break;
            // Mirror of AZUL_ORIENTAR: an Off COLT2 goes back to tagging COLT1, and a postponed
            // one finishes its initialization on ROJO_INIPOST.
            case ROJO_ORIENTAR:
                if (COLT2.gCOndicion == COLTdevice.Condicion.Off) {
                    gPantallaE=Pantallas.AZUL_TAG;
                    gSubpantalla=1;
                    ConfDelay(10);
                    return;
                } else {
                    if (COLT2.gCOndicion== COLTdevice.Condicion.Pendiente) {
                        gPantallaE=Pantallas.ROJO_INIPOST;
                        gSubpantalla=1;
                        ConfDelay(10);
                        return;
                    }
                }
                rootView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.coltrojo));
                // Same 10 minute re-acquire as on AZUL_ORIENTAR; the lock does not count
                // references, so one release frees it.
                g_wakeLock.acquire(10*60*1000L /*10 minutes*/);
                tTEXTO1.setText(R.string.orientar_colt_rojo);
                tTEXTO2.setText("");
                tTEXTO3.setText("");
                bBtnGeneralB.setVisibility(View.VISIBLE);
                ((TextView) bBtnGeneralB).setText(R.string.orientar);

                // Same orientation sub-steps as AZUL_ORIENTAR, driven by COLT2's marker,
                // connection and readings.
                switch (gSubpantalla) {
                    case 1:
                        if (COLT2.gMarcador.Estado== Marcador.EstadoOrientacion.ESPERA) {
                            if (COLT2.connected==COLTdevice.Connected.True) {
                                gSubpantalla = 2;
                                Handler handler = new Handler();
                                handler.postDelayed(() -> bBtnGeneralB.performClick(), 250);
                            } else {
                                gSubpantalla=6;
                            }
                            ConfDelay(20);
                        } else {
                            gSubpantalla=7;
                            ConfDelay(20);
                        }
                        break;
                    case 2:
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralA).setText(R.string.saltar);
                        bBtnGeneralA.setEnabled(true);
                        ((TextView) bBtnGeneralB).setText(R.string.orientar);
                        bBtnGeneralB.setEnabled(true);
                        PG2.setVisibility(View.INVISIBLE);
                        tTEXTO2.setText("");
                        tTEXTO3.setText("");
                        break;
                    case 3:
                        EnableMenus(0,0,0,0,1);
                        bBtnSiguiente.setEnabled(false);
                        bBtnAtras.setEnabled(false);
                        tTEXTO2.setText(String.format(Locale.US,"Devi:%.1f", COLT2.DEVIobj));
                        tTEXTO3.setText(String.format(Locale.US,getString(R.string.calidad_0f), COLT2.QCobj));
                        rtextDEVI.setVisibility(View.VISIBLE);
                        rtextHSTF.setVisibility(View.VISIBLE);
                        CCGauge.setVisibility(View.VISIBLE);
                        COLT2.Estado= COLTdevice.Estados.Orientando;
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        bBtnGeneralB.setEnabled(false);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralA).setText(R.string.saltar);
                        bBtnGeneralA.setEnabled(true);
                        Log.d("INFODEV",String.format(Locale.US,"Microcortes2:%d",COLT2.gMicrocortes));
                        if (COLT2.gMicrocortes>4){
                            COLT2.gMicrocortes=0;
                            Toast toast = Toast.makeText(getContext(), R.string.microcortes_detectados, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        break;
                    case 4:
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        bBtnGeneralB.setEnabled(true);
                        bBtnSiguiente.setEnabled(false);
                        bBtnAtras.setEnabled(false);
                        tTEXTO2.setText(R.string.tag_invalido);
                        tTEXTO3.setText(R.string.imposible_orientar);
                        break;
                    case 5:
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        bBtnGeneralB.setEnabled(true);
                        bBtnSiguiente.setEnabled(false);
                        bBtnAtras.setEnabled(false);
                        String texto=getString(R.string.pozo_vertical).concat(String.format(Locale.US,":%.1f", COLT2.DEVIobj));
                        tTEXTO2.setText(texto);
                        tTEXTO3.setText(R.string.imposible_orientar);
                        break;
                    case 6:
                        bBtnGeneralB.setEnabled(false);
                        bAutoOrientar=true;
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralA).setText(R.string.saltar);
                        bBtnGeneralA.setEnabled(true);
                        PG2.setVisibility(View.VISIBLE);
                        tTEXTO3.setText(R.string.esperando_conexion);
                        tTEXTO2.setText(R.string.acerque_el_iman);

                        break;
                    case 7:
                        tTEXTO2.setText(R.string.no_tag_disponible);
                        bBtnGeneralA.setVisibility(View.INVISIBLE);
                        bBtnGeneralB.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
                break;
            // Same drawing as AZUL_INI for the postponed initialization, except that sub-step 1
            // starts the device 1 scan by itself after 500 ms.
            case AZUL_INIPOST:
                EnableMenus(0,1,1,0,1);
                bBtnSiguiente.setVisibility(View.INVISIBLE);
                bBtnAtras.setVisibility(View.INVISIBLE);
                rootView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.coltazul));
                ((TextView) bBtnGeneralB).setText(R.string.reintentar);
                ((TextView) bBtnGeneralA).setText(R.string.saltar);
                switch (gSubpantalla) {
                    case 1:
                        tTEXTO1.setText(R.string.encienda_colt_azul);
                        tTEXTO2.setText(R.string.acerque_el_iman);
                        tTEXTO3.setText("");
                        bBtnGeneralB.setEnabled(false);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        Handler handler2 = new Handler();
                        handler2.postDelayed(new Runnable() {
                            public void run() {
                                gDevEncontrados=0;
                                BTSCAN.startScan(1);
                                gSubpantalla=2;
                                ConfigPantalla();
                            }
                        },500);

                        break;
                    case 2:
                        tTEXTO1.setText(R.string.encienda_colt_azul);
                        tTEXTO2.setText(R.string.acerque_el_iman);
                        PG2.setVisibility(View.VISIBLE);
                        if (gDevEncontrados==0) {
                            tTEXTO3.setText(R.string.escaneando);
                        } else {
                            tTEXTO2.setText(String.valueOf(gDevEncontrados));
                            if (gDevEncontrados==1) {
                                tTEXTO3.setText(R.string.encontrado);
                            } else {
                                tTEXTO3.setText(R.string.encontrados);
                            }
                        }
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.opcioncancelar);
                        break;
                    case 3:
                        tTEXTO1.setText(R.string.encienda_colt_azul);
                        tTEXTO2.setText("");
                        tTEXTO3.setText(R.string.no_se_encontraron);
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        bBtnGeneralA.setEnabled(true);
                        bBtnGeneralA.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        EnableMenus(0,0,0,0,1);
                        COLT1.Estado= COLTdevice.Estados.Iniciando;
                        tTEXTO1.setText(R.string.inicializando_colt_azul);
                        tTEXTO2.setText("");
                        tTEXTO3.setText("");
                        bBtnGeneralB.setEnabled(false);
                        COLT1.Inicializar();
                        break;
                    case 5:
                        COLT1.Estado= COLTdevice.Estados.Standby;
                        COLT1.NuevaMuestra=false;
                        tTEXTO1.setText(R.string.colt_azul_listo);
                        tTEXTO2.setText("");
                        tTEXTO2.append("SN: "+COLT1.SN);

                        tTEXTO3.setText("");
                        tTEXTO3.append("Temp: "+String.format(Locale.US, "%.2f",
                                COLT1.gUltimaSample.Temp)+"°C");

                        double Bateria=100*((COLT1.gUltimaSample.Volt-3.5)/(4.1-3.5));
                        if (Bateria>100) {Bateria=100;}
                        if (Bateria<1) {Bateria=1;}

                        tTEXTO3.append("\n "+getString(R.string.bateria)+String.format(Locale.US,"%.0f",
                                Bateria)+"%");

                        tTEXTO3.append("\n "+getString(R.string.tiempo)+
                                String.format(Locale.US,"%.1f",5*Bateria) +"hrs");

                        long diffInMillis = Math.abs(COLT1.gExpiracion.getTime() - calendar.getTimeInMillis());
                        long dias=TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
                        if (dias<15) {
                            tTEXTO4.setVisibility(View.VISIBLE);
                            tTEXTO4.setTextColor(ContextCompat.getColor(getContext(),R.color.coltrojo));
                            tTEXTO4.setText(String.format(Locale.US,getString(R.string.licencia_expira_en_d_d_as),dias));
                        } else if (dias<30) {
                            tTEXTO4.setVisibility(View.VISIBLE);
                            tTEXTO4.setTextColor(ContextCompat.getColor(getContext(),R.color.coltamarillo));
                            tTEXTO4.setText(String.format(Locale.US,getString(R.string.licencia_expira_en_d_d_as),dias));
                        }

                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        ((TextView) bBtnGeneralB).setText(R.string.listo);
                        break;
                    case 6:
                        tTEXTO1.setText(R.string.encienda_colt_azul);
                        tTEXTO2.setText("");
                        tTEXTO3.setText(R.string.licencia_colt_expirada);
                        bBtnGeneralB.setEnabled(true);
                        bBtnGeneralB.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // The status bar is refreshed again because cases above may have changed Estado, for
        // example to Iniciando, Standby, Subiendo or Orientando.
        ConfigBarraEstadoCOLTS();
    }
}
