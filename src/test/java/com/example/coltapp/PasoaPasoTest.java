/*
 * Runs the step-by-step flow in PasoaPaso against two simulated devices, azul and rojo, and checks
 * the screens it moves through and the files it writes. Progress is read from the session JSON,
 * where pantallaE holds the current screen and subpantalla its sub-step. esperar from
 * COLTdeviceTest is handed each condition with a limit in milliseconds. Tests either start a new
 * record by sending the "requestKey" fragment result NewLOG would send, or resume by writing both
 * device .bin files, CurrentReg.bin and a resume session before BTcom starts. Most clicks go to
 * bGeneralA or bGeneralB, whose action changes with the screen.
 */
package com.example.coltapp;

import static com.example.coltapp.COLTdeviceTest.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.example.coltapp.stubs.COLTSimulado;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** La corrida paso a paso con los COLT simulados, como la haria un usuario. */
@RunWith(RobolectricTestRunner.class)
public class PasoaPasoTest {

    private Application app;
    private COLTSimulado azul;
    private COLTSimulado rojo;
    /**
     * a and ctl are reassigned by registroNuevo, retomar and after a recreate; texto, click and
     * colt always act on the current a.
     */
    private BTcom a;
    private ActivityController<BTcom> ctl;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Installs two simulated devices with distinct names, addresses and signal values; rojo's
        // serial is set to 21008 so saved markers show which device tagged them.
        azul = COLTSimulado.instalar("COLT 21007", "00:11:22:33:44:01", -50);
        rojo = COLTSimulado.instalar("COLT 21008", "00:11:22:33:44:02", -60);
        rojo.setSN(21008);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String sesion(String clave) {
        // optString gives an empty string for a missing key, so waits on a key not yet written
        // simply keep waiting.
        return JsonUtil.loadJson(app, app.getString(R.string.sesionjson)).optString(clave);
    }

    private void esperarPantalla(String pantalla, String sub, long ms) {
        // Screen and sub-step must match together, because a screen passes through several
        // sub-steps.
        esperar(() -> pantalla.equals(sesion("pantallaE")) && sub.equals(sesion("subpantalla")), ms);
    }

    private String texto(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        // The 100 ms idle lets handlers posted by the click run before the caller's next check.
        idle(100);
    }

    private static AlertDialog dialogo() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    // Un registro nuevo, como lo entrega NewLOG a la lista
    private PasoaPaso registroNuevo() throws Exception {
        // Sets mode nuevo before BTcom starts, then delivers a fresh record with step 1.5 as the
        // fragment result; afterwards PasoaPaso is found under the devices tag.
        JsonUtil.JsonAgregar(app, app.getString(R.string.sesionjson), "modo", "nuevo");
        ctl = Robolectric.buildActivity(BTcom.class).setup();
        a = ctl.get();
        idle(300);
        Bundle b = new Bundle();
        b.putString("Salida", "Nuevo");
        b.putSerializable("registro", new Registro("Pozo 9", 1.5));
        a.getSupportFragmentManager().setFragmentResult("requestKey", b);
        idle(300);
        return (PasoaPaso) a.getSupportFragmentManager().findFragmentByTag("devices");
    }

    @Test
    public void registroNuevoEscaneaConectaYSeDetienePorLicenciaExpirada() throws Exception {
        // A new run scans for azul, and both simulated devices report an expired license at
        // sub-step 6. Postponing azul moves on to rojo, which searches by itself. Discarding rojo
        // still lets the run reach tagging, with azul Pendiente and rojo Off.
        registroNuevo();
        esperarPantalla("AZUL_INI", "1", 3000);
        click(R.id.bGeneralB);                 // Buscar
        idle(600);
        // Searching moves to sub-step 2 at once, while reaching 6 may take up to 30 seconds of
        // simulated connection.
        assertEquals("2", sesion("subpantalla"));
        esperarPantalla("AZUL_INI", "6", 30000);
        assertEquals(app.getString(R.string.licencia_colt_expirada), texto(R.id.tTEXTO3));

        click(R.id.bGeneralA);                 // posponer el azul
        // For azul the positive button postpones; for rojo below, the negative button discards.
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        esperarPantalla("ROJO_INI", "6", 30000);   // el rojo busca solo y tambien esta expirado
        click(R.id.bGeneralA);                 // descartar el rojo
        dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(500);
        esperarPantalla("AZUL_TAG", "1", 3000);   // azul pendiente: se marca igual; rojo descartado
        assertEquals(app.getString(R.string.marcar_colt_azul), texto(R.id.tTEXTO1));
        assertEquals(COLTdevice.Condicion.Pendiente, colt(1).gCOndicion);
        assertEquals(COLTdevice.Condicion.Off, colt(2).gCOndicion);
    }

    // ------------------------------------------------------------ detras de la licencia: retomar

    private COLTdevice colt(int n) {
        // Reads the private COLT1 or COLT2 field of the current PasoaPaso by reflection: n equal
        // to 1 gives COLT1, and any other value gives COLT2.
        PasoaPaso pap = (PasoaPaso) a.getSupportFragmentManager().findFragmentByTag("devices");
        return ReflectionHelpers.getField(pap, n == 1 ? "COLT1" : "COLT2");
    }

    // Un COLT que quedo inicializado en la sesion anterior (COLT1.bin / COLT2.bin)
    private void dejarInicializado(COLTSimulado c, COLTdevice.Tipo tipo, String archivo) {
        // Builds the state a device kept from an earlier session and writes it with SaveBIN.
        // Identity, versions, expiry and last sync come from the simulated device, and calibration
        // comes from COLTdeviceTest.calibrar. The device is marked initialised, Activo and
        // Standby, with an empty sample. NCOLT is 1 for CAZUL and 2 for CROJO.
        COLTdevice d = new COLTdevice(app, tipo);
        d.NCOLT = tipo == COLTdevice.Tipo.CAZUL ? 1 : 2;
        d.deviceAddress = c.direccion;
        d.SN = c.getSN();
        d.HARDVERSION = c.hardware;
        d.FIRMWAREVERSION = c.firmware;
        COLTdeviceTest.calibrar(d, c);
        d.gExpiracion = c.getExpiracion().getTime();
        d.gUltimaSinc = c.ultimaSinc.getTime();
        d.inicializado = 1;
        d.gCOndicion = COLTdevice.Condicion.Activo;
        d.Estado = COLTdevice.Estados.Standby;
        d.gUltimaSample = new COLTsample();
        d.SaveBIN(app.getFilesDir(), archivo);
    }

    private PasoaPaso retomar(String pantalla, int marcadores) throws Exception {
        // Resumes at the given screen, with both devices restored from their .bin files and a
        // record holding that many OK markers at depths 5 * i (5, 10, ...). The session says
        // resume with both devices started and sigprofundidad 10.0. The helper returns once both
        // devices report Connected.True, waiting at most 10 seconds.
        dejarInicializado(azul, COLTdevice.Tipo.CAZUL, "COLT1.bin");
        dejarInicializado(rojo, COLTdevice.Tipo.CROJO, "COLT2.bin");
        Registro r = new Registro("Pozo 9", 1.5);
        for (int i = 1; i <= marcadores; i++) {
            Marcador m = new Marcador();
            m.Profundidad = 5 * i;
            m.Estado = Marcador.EstadoOrientacion.OK;
            r.Marcadores.add(m);
        }
        r.Date2Long();
        Bundle b = new Bundle();
        b.putSerializable("registro", r);
        FileHelper.saveSerializableObjects(b, new java.io.File(app.getFilesDir(), "CurrentReg.bin"));
        // getBytes() uses the platform charset, which is harmless here because the session text is
        // plain ASCII.
        java.nio.file.Files.write(new java.io.File(app.getFilesDir(), app.getString(R.string.sesionjson)).toPath(),
                ("{\"estado\":\"iniciado\",\"modo\":\"resume\",\"sigprofundidad\":\"10.0\",\"pantallaE\":\"" + pantalla
                        + "\",\"subpantalla\":\"1\",\"COLT1\":\"iniciado\",\"COLT2\":\"iniciado\"}").getBytes());
        ctl = Robolectric.buildActivity(BTcom.class).setup();
        a = ctl.get();
        idle(100);
        esperar(() -> colt(1).connected == COLTdevice.Connected.True && colt(2).connected == COLTdevice.Connected.True, 10000);
        return (PasoaPaso) a.getSupportFragmentManager().findFragmentByTag("devices");
    }

    private void iniciarRegistro(String pantalla) {
        // Starts logging on a screen: sub-step 1, press bGeneralB, wait up to 10 s for sub-step 4,
        // then press bGeneralB again.
        esperarPantalla(pantalla, "1", 3000);
        click(R.id.bGeneralB);                 // Iniciar
        esperarPantalla(pantalla, "4", 10000);
        click(R.id.bGeneralB);                 // Listo
    }

    private void marcar(String pantalla, String profundidad) throws InterruptedException {
        esperarPantalla(pantalla, "1", 3000);
        // Thread.sleep passes wall-clock time, which idle() does not, so the simulated device's
        // timing can advance while the looper stands still.
        Thread.sleep(1500);                    // el COLT baja un rato despues de empezar a registrar
        ((TextView) a.findViewById(R.id.etProf)).setText(profundidad);
        click(R.id.bGeneralB);                 // Marcar
        esperarPantalla(pantalla, "3", 10000);
        Thread.sleep(4500);                    // el COLT sigue registrando despues de la marca
        click(R.id.bGeneralB);                 // Listo: se recupera
    }

    private void orientar(String pantalla, COLTdevice d, COLTSimulado c) {
        // Once bOrientando is set, tilting to 120 against the target 40 must give gContadorError 3
        // and an error of 120 - 40 = 80 and disable bGeneralB; returning to 40 enables it again.
        esperarPantalla(pantalla, "3", 15000);
        esperar(() -> d.bOrientando, 15000);
        c.setActitud(120, 12);                 // girado: no se puede marcar
        esperar(() -> d.gContadorError == 3 && Math.abs(d.ghstferror - 80) < 1, 5000);
        assertTrue(!a.findViewById(R.id.bGeneralB).isEnabled());
        c.setActitud(40, 12);                  // de vuelta al objetivo
        esperar(() -> a.findViewById(R.id.bGeneralB).isEnabled(), 5000);
    }

    @Test
    public void corridaRetomadaRegistraMarcaRecuperaYOrientaLosDosCOLT() throws Exception {
        // azul sits at 40 so it is on target when orientation starts; rojo's orientation is later
        // skipped, so its 200 never has to match.
        azul.setActitud(40, 12);
        rojo.setActitud(200, 7);
        // The screens walked below alternate devices: AZUL_PRE_LOG, AZUL_PRE_BAJAR, ROJO_LOG,
        // AZUL_TAG, AZUL_REC, ROJO_BAJAR, AZUL_ORIENTAR, AZUL_LOG, ROJO_TAG, ROJO_REC, AZUL_BAJAR,
        // ROJO_ORIENTAR, then back to ROJO_LOG.
        retomar("AZUL_PRE_LOG", 0);
        iniciarRegistro("AZUL_PRE_LOG");
        assertTrue(azul.isRegistrando());
        esperarPantalla("AZUL_PRE_BAJAR", "1", 3000);
        click(R.id.bGeneralB);                 // Continuar
        iniciarRegistro("ROJO_LOG");
        assertTrue(rojo.isRegistrando());
        marcar("AZUL_TAG", "15.5");
        esperarPantalla("AZUL_REC", "1", 3000);
        click(R.id.bGeneralB);
        esperarPantalla("ROJO_BAJAR", "1", 3000);
        click(R.id.bGeneralB);
        orientar("AZUL_ORIENTAR", colt(1), azul);
        click(R.id.bGeneralB);                 // marcar el testigo: orientado
        esperarPantalla("AZUL_LOG", "1", 3000);

        iniciarRegistro("AZUL_LOG");
        marcar("ROJO_TAG", "16.5");
        esperarPantalla("ROJO_REC", "1", 3000);
        click(R.id.bGeneralB);
        esperarPantalla("AZUL_BAJAR", "1", 3000);
        click(R.id.bGeneralB);
        esperarPantalla("ROJO_ORIENTAR", "3", 15000);
        esperar(() -> colt(2).bOrientando, 15000);
        // Skipping rojo's orientation needs a confirmation, after which its marker is saved as
        // SALTADO.
        click(R.id.bGeneralA);                 // saltar la orientacion del rojo
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperarPantalla("ROJO_LOG", "1", 3000);

        // Two markers are written. Azul's is at 15.5, OK, QC 100, with a deviation near its
        // attitude's 12. Rojo's is at 16.5 and SALTADO. Each carries its own device's serial.
        JSONObject reg = JsonUtil.loadJson(app, "Registros.json").getJSONObject("Pozo 9");
        assertEquals(2, reg.getInt("NMarcadores"));
        JSONObject marcas = JsonUtil.loadJson(app, "Pozo 9.json");
        JSONObject m1 = marcas.getJSONObject("Marcador 1");
        assertEquals("OK", m1.getString("Estado"));
        assertEquals(15.5, m1.getDouble("Profundidad"), 1e-6);
        assertEquals(12, m1.getDouble("Devi"), 0.1);
        assertEquals(100, m1.getDouble("QC"), 0.01);
        assertEquals(azul.getSN(), m1.getInt("COLTsn"));
        JSONObject m2 = marcas.getJSONObject("Marcador 2");
        assertEquals("SALTADO", m2.getString("Estado"));
        assertEquals(16.5, m2.getDouble("Profundidad"), 1e-6);
        assertEquals(rojo.getSN(), m2.getInt("COLTsn"));
    }

    @Test
    public void navegacionManualYListaDeMarcas() throws Exception {
        // Resumes at AZUL_REC with two markers. The navigation menu reveals bSiguiente and bATRAS,
        // which step one screen forward to ROJO_BAJAR and back. The tag list then shows a header
        // plus two markers, 3 rows.
        retomar("AZUL_REC", 2);
        esperarPantalla("AZUL_REC", "1", 3000);
        shadowOf(a).clickMenuItem(R.id.iNavegacion);
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.bSiguiente).getVisibility());
        click(R.id.bSiguiente);
        esperarPantalla("ROJO_BAJAR", "1", 3000);
        click(R.id.bATRAS);
        esperarPantalla("AZUL_REC", "1", 3000);

        shadowOf(a).clickMenuItem(R.id.iListaTags);
        idle(200);
        TAGlista t = (TAGlista) a.getSupportFragmentManager().findFragmentByTag("ttaaggss");
        assertEquals(3, t.getListView().getAdapter().getCount());
    }

    @Test
    public void corridaRetomadaSigueAlRotarYAlMorirElProceso() throws Exception {
        // After recreate exactly one PasoaPaso exists, and it is the same instance under devices,
        // so its record and devices carry over rotation.
        PasoaPaso pap = retomar("AZUL_REC", 1);
        ctl.recreate();
        idle(100);
        a = ctl.get();
        int copias = 0;
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof PasoaPaso) copias++;
        assertEquals(1, copias);
        assertSame(pap, a.getSupportFragmentManager().findFragmentByTag("devices"));

        ((TextView) a.findViewById(R.id.etProf)).setText("1.2.3");
        ((TextView) a.findViewById(R.id.etProf)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // The IME done action validates the depth, and "1.2.3" is rejected with the invalid toast.
        assertEquals(app.getString(R.string.invalido), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        Bundle estado = new Bundle();
        ctl.saveInstanceState(estado);
        ctl.pause().stop().destroy();          // se va sin Salir ni Interrumpir
        // Teardown alone has to remove myRunnable from BUCLE, so no loop keeps running for the
        // destroyed screen.
        assertFalse(pap.BUCLE.hasCallbacks(pap.myRunnable));
        // A new BTcom built from the saved Bundle reloads the record and its one marker.
        a = Robolectric.buildActivity(BTcom.class).setup(estado).get();
        idle(100);
        PasoaPaso otra = (PasoaPaso) a.getSupportFragmentManager().findFragmentByTag("devices");
        assertEquals("Pozo 9", otra.CREG.Nombre);
        assertEquals(1, otra.CREG.Marcadores.size());
    }

    @Test
    public void posponerElRojoVuelveAlPreRegistroDelAzul() throws Exception {
        // Resumes at ROJO_INI and forces gSubpantalla to 3 by reflection. Postponing rojo after
        // confirming returns to AZUL_PRE_LOG and leaves rojo Pendiente.
        PasoaPaso pap = retomar("ROJO_INI", 0);
        ReflectionHelpers.setField(pap, "gSubpantalla", 3);   // rojo no encontrado
        click(R.id.bGeneralA);
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        esperarPantalla("AZUL_PRE_LOG", "1", 3000);
        assertEquals(COLTdevice.Condicion.Pendiente, colt(2).gCOndicion);
    }

    @Test
    public void salirApagaLosCOLTYFinalizaLaSesion() throws Exception {
        // Salir, once confirmed, switches both simulated devices off, writes estado finalizado to
        // the session and finishes the activity.
        retomar("AZUL_REC", 0);
        shadowOf(a).clickMenuItem(R.id.iSalir);
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(azul.isApagado());
        assertTrue(rojo.isApagado());
        assertEquals("finalizado", sesion("estado"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void agujasSinAnimacionVanDirectoAlValor() {
        // With animation off, setValue moves the needle at once. The full and HSTF gauges read 100
        // for a value of 100, and the DEVI gauge reads 100 - 90 = 10.
        FullGauge full = new FullGauge(app);
        HSTFGauge hstf = new HSTFGauge(app);
        DEVIGauge devi = new DEVIGauge(app);
        full.enableAnimation(false);
        hstf.enableAnimation(false);
        devi.enableAnimation(false);
        full.setValue(100);
        hstf.setValue(100);
        devi.setValue(100);
        assertEquals(100, full.getNeedleAngle(), 1e-3);
        assertEquals(100, hstf.getNeedleAngle(), 1e-3);
        assertEquals(10, devi.getNeedleAngle(), 1e-3);   // el DEVI corre la aguja 90
    }

    // ------------------------------------------------------------ detalle del COLT

    private void conectarDetalle() throws Exception {
        // Opens azul's detail from a new run, starting disconnected, and connects; the serial
        // label showing azul's SN marks the connection, waiting at most 30 s.
        registroNuevo();
        esperarPantalla("AZUL_INI", "1", 3000);
        click(R.id.bCOLT1);
        idle(200);
        assertEquals(app.getString(R.string.estado_desconectado), texto(R.id.tVestado));
        click(R.id.btnConectar);
        esperar(() -> texto(R.id.tVSN).equals("SN: " + azul.getSN()), 30000);
    }

    private void elegirArchivo(int boton, byte[] contenido) throws Exception {
        // Writes the bytes to a cache file and clicks the button once it is visible. It answers
        // the ACTION_OPEN_DOCUMENT request with RESULT_OK and that file's URI, then idles 5.1 s so
        // the file can be read and handled.
        java.io.File f = new java.io.File(app.getCacheDir(), "elegido.bin");
        java.nio.file.Files.write(f.toPath(), contenido);
        esperar(() -> a.findViewById(boton).getVisibility() == android.view.View.VISIBLE, 5000);
        click(boton);
        org.robolectric.shadows.ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, pedido.intent.getAction());
        shadowOf(a).receiveResult(pedido.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(f)));
        idle(5100);
    }

    @Test
    public void detalleConectaMuestraDatosEnVivoDesconectaYApaga() throws Exception {
        // The attitude 30, 5 must come back as HSTF "30.0 °" and DEVI "5.0 °", while tVEXP is
        // drawn in the coltrojo colour.
        azul.setActitud(30, 5);
        conectarDetalle();
        assertEquals(app.getColor(R.color.coltrojo), ((TextView) a.findViewById(R.id.tVEXP)).getCurrentTextColor());
        assertEquals("Firmware: 2.5", texto(R.id.tVFV));
        assertEquals("Hardware: " + azul.hardware, texto(R.id.tVHV));
        esperar(() -> texto(R.id.tvHSTF).equals("30.0 \u00b0"), 5000);
        assertEquals("5.0 \u00b0", texto(R.id.tvDEVI));
        assertTrue(texto(R.id.tVbateria).contains(":3.9 V Temp:31.5"));

        // Disconnecting resets the serial to "SN: -" and re-enables Conectar. Apagar then switches
        // the device off and leaves its own button disabled.
        click(R.id.btnDesconectar);
        assertEquals("SN: -", texto(R.id.tVSN));
        assertEquals(app.getString(R.string.desconectado), texto(R.id.tVestado));
        assertTrue(a.findViewById(R.id.btnConectar).isEnabled());

        click(R.id.btnConectar);
        esperar(() -> texto(R.id.tVSN).equals("SN: " + azul.getSN()), 30000);
        click(R.id.btnApagar);
        esperar(azul::isApagado, 3000);
        idle(300);
        assertEquals(app.getString(R.string.desconectado), texto(R.id.tVestado));
        assertTrue(!a.findViewById(R.id.btnApagar).isEnabled());
    }

    @Test
    public void detalleAlRotarDejaUnSoloBucle() throws Exception {
        // After recreate the same ColtInfo instance holds a new BUCLE and myRunnable. The old
        // handler must no longer hold the old task, and only the new pair may be scheduled, so one
        // loop runs.
        registroNuevo();
        esperarPantalla("AZUL_INI", "1", 3000);
        click(R.id.bCOLT1);
        idle(200);
        ColtInfo info = (ColtInfo) a.getSupportFragmentManager().findFragmentByTag("Visor");
        android.os.Handler bucle = info.BUCLE;
        Runnable tarea = info.myRunnable;
        ctl.recreate();
        idle(100);
        assertFalse(bucle.hasCallbacks(tarea));
        assertTrue(info.BUCLE.hasCallbacks(info.myRunnable));
    }

    @Test
    public void detalleActualizaElFirmwareDesdeUnArchivo() throws Exception {
        conectarDetalle();
        // Builds 9 leading bytes plus 1280 data bytes. Bytes 6 to the end are summed and the low
        // byte is stored at index 5; for example, a sum of 0x1234 stores 0x34. The data read back
        // from the simulated flash must equal bytes 9 onward.
        byte[] d = new byte[9 + 1280];
        d[0] = (byte) 0xBE;
        d[1] = (byte) 0xDA;
        d[6] = 3;                              // version 3.1
        d[7] = 1;
        d[8] = 1;                              // 2 paginas
        // (byte)(i * 13) gives a varied pattern, so data written at a wrong offset would not
        // compare equal.
        for (int i = 9; i < d.length; i++) d[i] = (byte) (i * 13);
        int suma = 0;
        for (int i = 6; i < d.length; i++) suma += d[i] & 0xFF;
        d[5] = (byte) suma;
        byte[] archivo = new byte[d.length];   // el archivo guarda cada byte con XOR de su posicion
        for (int i = 0; i < d.length; i++) archivo[i] = (byte) (d[i] ^ i);
        elegirArchivo(R.id.btnFIRMWARE, archivo);

        AlertDialog confirmar = dialogo();
        assertTrue(shadowOf(confirmar).getMessage().toString().contains("3.1"));
        confirmar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a dialog other than the confirmation to be showing; that one carries the
        // result message.
        esperar(() -> dialogo() != confirmar && dialogo().isShowing(), 30000);
        assertEquals(app.getString(R.string.firmware_correctamente_actualizado), shadowOf(dialogo()).getMessage().toString());
        assertTrue(java.util.Arrays.equals(java.util.Arrays.copyOfRange(d, 9, d.length), azul.leerFlash(0x1000, 1280)));
    }

    @Test
    public void detalleRechazaArchivosDeExpiracionMalos() throws Exception {
        conectarDetalle();
        // Three 24-byte files fail one more check each: first byte 1, then the sum at index 5,
        // then a serial other than azul's. Each is expected to give its own toast.
        byte[] f = new byte[24];
        f[0] = (byte) 0xBE;
        f[1] = (byte) 0x00;                    // cabecera mala
        elegirArchivo(R.id.btnRefresh, f);
        assertEquals(app.getString(R.string.archivo_incorrecto), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        f[1] = (byte) 0xD9;
        f[5] = 1;                              // suma mala
        elegirArchivo(R.id.btnRefresh, f);
        assertEquals(app.getString(R.string.archivo_corrupto), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        f[6] = (byte) (99 ^ 0xAA);             // otro numero de serie: 21099
        f[7] = (byte) (21 ^ 0x55);
        // The sum is recomputed over bytes 6 onward, so this last file fails only on the serial.
        int suma = 0;
        for (int i = 6; i < f.length; i++) suma += f[i] & 0xFF;
        f[5] = (byte) suma;
        elegirArchivo(R.id.btnRefresh, f);
        assertEquals(app.getString(R.string.SNincorrrecto), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
