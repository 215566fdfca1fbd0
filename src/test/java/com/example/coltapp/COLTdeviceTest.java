/*
 * Exercises COLTdevice end to end against a simulated COLT under Robolectric. Each test connects
 * to the simulator, runs one job and checks the device fields along with the messages its listener
 * received. Jobs covered include initialisation, live sampling, orientation, firmware upload and
 * saving. Messages are stored as (tipo, entero) pairs plus their text. esperar polls a condition
 * while advancing the main looper and sleeping in real time, so both posted callbacks and work on
 * other threads get to run. calibrar and registrar put the device into the calibrated and
 * recording states that the orientation tests need.
 */
package com.example.coltapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.example.coltapp.stubs.COLTSimulado;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Los trabajos del COLT a traves de COLTdevice, contra la herramienta simulada. */
@RunWith(RobolectricTestRunner.class)
public class COLTdeviceTest {

    private Application app;
    private COLTSimulado azul;
    /**
     * Built as synchronizedList because the listener may add from another thread. Iterating over
     * such a list still needs the explicit lock that cuantos takes.
     */
    private final List<int[]> mensajes = Collections.synchronizedList(new ArrayList<>());
    private final List<String> textos = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        azul = COLTSimulado.instalar("COLT 21007", "00:11:22:33:44:01", -60);
    }

    /**
     * Each round advances 50 ms of looper time and sleeps 20 ms. The deadline is wall-clock time,
     * so maxMs bounds the real wait, not simulated time.
     */
    static void esperar(BooleanSupplier condicion, long maxMs) {
        long fin = System.currentTimeMillis() + maxMs;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) throw new AssertionError("no llego a tiempo");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private boolean hubo(int tipo, int entero) {
        return cuantos(tipo, entero) > 0;
    }

    /**
     * Counts the pairs that match both fields exactly; for example, hubo(6, 2) needs a message of
     * type 6 carrying integer 2.
     */
    private int cuantos(int tipo, int entero) {
        int n = 0;
        synchronized (mensajes) {
            for (int[] m : mensajes) if (m[0] == tipo && m[1] == entero) n++;
        }
        return n;
    }

    /**
     * Blocks up to five seconds until connected is True and fails the test otherwise; the device
     * type is always CAZUL.
     */
    private COLTdevice conectado(COLTSimulado colt) {
        COLTdevice dev = new COLTdevice(app, COLTdevice.Tipo.CAZUL);
        dev.setOnMessageListener((t, tipo, entero, texto) -> { mensajes.add(new int[]{tipo, entero}); textos.add(texto); });
        dev.deviceAddress = colt.direccion;
        dev.ColtConect();
        esperar(() -> dev.connected == COLTdevice.Connected.True, 5000);
        return dev;
    }

    // La calibracion que dejo un COLT inicializado (como al retomar desde COLT1.bin)
    static void calibrar(COLTdevice dev, COLTSimulado colt) {
        dev.AcelProc.setAXoffset(colt.offsets[0]);
        dev.AcelProc.setAYoffset(colt.offsets[1]);
        dev.AcelProc.setAZoffset(colt.offsets[2]);
        dev.AcelProc.setAXgain(colt.ganancias[0]);
        dev.AcelProc.setAYgain(colt.ganancias[1]);
        dev.AcelProc.setAZGain(colt.ganancias[2]);
        // The simulator keeps hstfRel in radians while setHSTFrel takes degrees; 57.29579 is
        // degrees per radian, matching the Math.toDegrees check in the initialisation test.
        dev.AcelProc.setHSTFrel(colt.hstfRel * 57.29579F);
    }

    /**
     * Command 0x77 must return 1. The recording start is then stamped, and the tag is stamped
     * antesMs later on the device and on gMarcador, with state ESPERA. Finally the method waits
     * despuesMs more, so the tag sits inside the recording.
     */
    private void registrar(COLTdevice dev, long antesMs, long despuesMs) throws InterruptedException {
        assertEquals(1, dev.EnviarComandoByteACK(3, 800, (byte) 0x77));
        dev.gINITIME = Calendar.getInstance().getTime();
        Thread.sleep(antesMs);
        dev.gTAGTIME = Calendar.getInstance().getTime();
        dev.gMarcador.TiempoTag = dev.gTAGTIME;
        dev.gMarcador.Estado = Marcador.EstadoOrientacion.ESPERA;
        Thread.sleep(despuesMs);
    }

    @Test
    public void inicializarLeeElCOLTYSeDetienePorLicenciaExpirada() {
        azul.setSN(21009);
        COLTdevice dev = conectado(azul);
        dev.Inicializar();
        // The pair (2, 3) marks the end this test waits for. Afterwards the expiry error text must
        // be among the messages, with inicializado at 0 and the condition Off.
        esperar(() -> hubo(2, 3), 20000);

        assertEquals(21009, dev.SN);
        assertEquals(azul.hardware, dev.HARDVERSION);
        assertEquals(azul.softMin, dev.SOFTMINVERSION);
        assertEquals(azul.firmware, dev.FIRMWAREVERSION);
        assertEquals(azul.codeL, dev.gCODEL);
        assertEquals(azul.codeH, dev.gCODEH);
        assertEquals(azul.offsets[1], dev.AcelProc.getAYoffset());
        assertEquals(azul.ganancias[2], dev.AcelProc.getAZGain(), 1e-3);
        // The device stores the relative HSTF in degrees, so the simulator's radians are converted
        // before comparing.
        assertEquals(Math.toDegrees(azul.hstfRel), dev.AcelProc.getHSTFrel(), 1e-3);
        Calendar exp = Calendar.getInstance();
        exp.setTime(dev.gExpiracion);
        assertEquals(2025, exp.get(Calendar.YEAR));
        assertEquals(Calendar.SEPTEMBER, exp.get(Calendar.MONTH));
        assertEquals(30, exp.get(Calendar.DAY_OF_MONTH));
        assertTrue(textos.contains(app.getString(R.string.error_de_expiracion)));
        assertEquals(0, dev.inicializado);
        assertEquals(COLTdevice.Condicion.Off, dev.gCOndicion);
    }

    @Test
    public void muestraEnLineaDaBateriaTemperaturaHSTFyDEVI() {
        COLTdevice dev = conectado(azul);
        calibrar(dev, azul);
        azul.setActitud(30, 5);
        azul.bateria = 3.8;
        azul.temperatura = 28;

        // A result of 0 is a successful live sample here; the tolerances allow for rounding of raw
        // readings, e.g. 0.15 degrees of temperature.
        assertEquals(0, dev.OnlineSampleProc());
        assertEquals(30, dev.gUltimaSample.HSTF, 0.05);
        assertEquals(5, dev.gUltimaSample.DEVI, 0.05);
        assertEquals(3.8, dev.gUltimaSample.Volt, 0.01);
        assertEquals(28, dev.gUltimaSample.Temp, 0.15);
        // Once the calibration is applied, the magnitude must come out as 1 within 0.001.
        assertEquals(1, dev.gUltimaSample.MODULO, 1e-3);

        azul.bateria = 3.0;                    // bajo 0x8000 en crudo
        assertEquals(0, dev.OnlineSampleProc());
        assertEquals(3.0, dev.gUltimaSample.Volt, 0.01);
        short[] memoria = {0, 0, 0, 0, 0, 0, 0, 0, 0x40, 0x73, 0x74, 0x5C};
        // The same low battery level must also decode from a memory record through
        // ProcesarSampleMEM.
        assertEquals(3.0, dev.ProcesarSampleMEM(memoria).Volt, 0.01);
    }

    @Test
    public void unaEscrituraFallidaOUnNAKNoCuentanComoRespuesta() throws Exception {
        COLTdevice dev = conectado(azul);
        assertEquals(1, dev.EnviarComandoByteACK(3, 300, (byte) 0x68));   // paquetes en vivo: no son ACK
        assertEquals(0, dev.EnviarComandoACK(1, 800, new byte[]{0x55}));

        dev.socket.disconnect();               // la escritura falla con el COLT aun dado por conectado
        // Each call runs on its own thread with a five-second limit, so a call that never returns
        // fails the test instead of hanging it; both calls must give 0.
        java.util.concurrent.FutureTask<Integer> ack = new java.util.concurrent.FutureTask<>(() -> dev.EnviarComandoACK(2, 200, new byte[]{0x07}));
        java.util.concurrent.FutureTask<Integer> rx = new java.util.concurrent.FutureTask<>(() -> dev.ComandoConRX(2, 1, 200, new byte[]{0x7B}).Check);
        new Thread(ack).start();
        assertEquals(0, (int) ack.get(5, java.util.concurrent.TimeUnit.SECONDS));
        new Thread(rx).start();
        assertEquals(0, (int) rx.get(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void orientarDesdeUnRegistroYGirarHastaElObjetivo() throws Exception {
        COLTdevice dev = conectado(azul);
        calibrar(dev, azul);
        azul.setActitud(40, 12);
        // One second of recording before the tag and four seconds after it.
        registrar(dev, 1000, 4000);

        dev.Orientar();
        // bOrientando becomes true once orientation starts; the message (6, 0) and the stopped
        // recording are checked next.
        esperar(() -> dev.bOrientando, 15000);
        assertTrue(hubo(6, 0));
        assertTrue(!azul.isRegistrando());
        assertEquals(12, dev.DEVIobj, 0.1);
        assertEquals(12, dev.gMarcador.Devi, 0.1);
        assertEquals(100, dev.QCobj, 0.01);
        assertEquals(azul.temperatura, dev.gMarcador.Temperatura, 0.15);
        // el objetivo escrito y leido: la HSTF de la memoria, corregida por la HSTF relativa
        assertEquals(40 - Math.toDegrees(azul.hstfRel), dev.dObjetivo, 0.05);

        azul.setActitud(100, 12);
        Thread.sleep(800);
        // Moving the simulated HSTF from 40 to 100 must produce an error of 60 within 0.5 and a
        // counter of 3. The 800 ms pause lets samples at the new attitude arrive first.
        esperar(() -> dev.gContadorError == 3 && Math.abs(dev.ghstferror - 60) < 0.5, 3000);
        azul.setActitud(40, 12);
        // Returning to 40 must reset the counter to 0, and message 7 must carry NCOLT.
        esperar(() -> dev.gContadorError == 0, 3000);
        assertTrue(hubo(7, dev.NCOLT));
    }

    @Test
    public void marcaFueraDeTodoTrabajoYPozoVerticalNoSeOrientan() throws Exception {
        COLTdevice dev = conectado(azul);
        calibrar(dev, azul);
        // The tag is stamped before the recording starts, so it falls outside any recording.
        // Orientar must then end with (6, 2) and gMUESTRA at -1.
        dev.gTAGTIME = Calendar.getInstance().getTime();
        Thread.sleep(1100);
        assertEquals(1, dev.EnviarComandoByteACK(3, 800, (byte) 0x77));
        Thread.sleep(1000);
        dev.Orientar();
        esperar(() -> hubo(6, 2), 15000);
        assertEquals(-1, dev.gMUESTRA);

        // With a deviation of 89, the job must end with (6, 3), mark the tag INVALIDO and still
        // record DEVIobj.
        azul.setActitud(0, 89);
        registrar(dev, 1000, 4000);
        dev.Orientar();
        esperar(() -> hubo(6, 3), 15000);
        assertEquals(Marcador.EstadoOrientacion.INVALIDO, dev.gMarcador.Estado);
        assertEquals(89, dev.DEVIobj, 0.1);
    }

    @Test
    public void actualizarFirmwareBorraEscribeYVerificaCadaPagina() {
        COLTdevice dev = conectado(azul);
        short[] imagen = new short[9 + 1280];
        imagen[8] = 1;                      // 2 paginas de 640 bytes
        // (i * 7) & 0xFF gives a varying byte pattern; index 9, for example, gives 63.
        for (int i = 9; i < imagen.length; i++) imagen[i] = (short) ((i * 7) & 0xFF);
        dev.ActualizarFirmware(imagen);
        esperar(() -> hubo(7, 0), 30000);

        byte[] esperado = new byte[1280];
        for (int i = 0; i < 1280; i++) esperado[i] = (byte) imagen[9 + i];
        // The bytes from index 9 onward are the payload and must appear in the simulated flash
        // starting at 0x1000.
        assertArrayEquals(esperado, azul.leerFlash(0x1000, 1280));
        // Only the presence of these progress pairs is checked, not their order or count.
        assertTrue(hubo(3, 0));
        assertTrue(hubo(3, 50));
    }

    @Test
    public void actualizarFirmwareSinEnlaceTerminaConError() {
        COLTdevice dev = conectado(azul);
        azul.cortarEnlace();
        // Waiting for False ensures the upload begins with the link already down.
        esperar(() -> dev.connected == COLTdevice.Connected.False, 3000);
        short[] imagen = new short[9 + 1280];
        imagen[8] = 1;
        for (int i = 9; i < imagen.length; i++) imagen[i] = (short) ((i * 7) & 0xFF);
        dev.ActualizarFirmware(imagen);
        esperar(() -> cuantos(7, 1) >= 2, 40000);   // ni el borrado ni la suma responden
        assertEquals(1, cuantos(3, 0));              // y la pagina no se reintenta
    }

    @Test
    public void enlaceCortadoLlegaAErrorDeEntradaSalida() {
        COLTdevice dev = conectado(azul);
        azul.cortarEnlace();
        // IntentarConectar reaching 1 and message (1, 2) show that the drop was reported.
        esperar(() -> dev.IntentarConectar == 1, 3000);
        assertEquals(COLTdevice.Connected.False, dev.connected);
        assertTrue(hubo(1, 2));
    }

    @Test
    public void cadaComandoRecibeSuRespuestaAunquePrecedaUnACK() {
        COLTdevice dev = conectado(azul);
        // 150 rounds check that each ComandoConRX reply belongs to its own command even right
        // after an ACK. The page number sent with 0x7A must come back as the first value of the
        // 0x7B reply.
        for (int pagina = 1; pagina <= 150; pagina++) {
            assertEquals(1, dev.EnviarComandoACK(3, 300, new byte[]{0x7A, (byte) pagina, 0, 0, 0}));
            ResultadoConCheck r = dev.ComandoConRX(2, 3, 500, new byte[]{0x7B});
            assertEquals(1, r.Check);
            assertEquals(pagina, r.ResultadoShortArray[0]);
        }
    }

    @Test
    public void guardarElCOLTMientrasLleganPaquetesEnVivo() {
        COLTdevice dev = conectado(azul);
        dev.SN = azul.getSN();
        // Twenty ComandoConRX round trips come first; then 0x68 starts live packets, as noted in
        // the write-failure test.
        for (int i = 0; i < 20; i++) assertEquals(1, dev.ComandoConRX(0xA0, 2, 500, new byte[]{0x70, 0, 0, 0, 0}).Check);
        assertEquals(1, dev.EnviarComandoByteACK(3, 300, (byte) 0x68));
        // SaveBIN runs repeatedly for two seconds while live packets keep arriving.
        long fin = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < fin) dev.SaveBIN(app.getFilesDir(), "COLT1.bin");
        // The last file written must still deserialise, under the key COLTX, into a COLTdevice
        // carrying the simulator's SN.
        COLTdevice guardado = (COLTdevice) FileHelper.restoreSerializableObjects(
                new java.io.File(app.getFilesDir(), "COLT1.bin")).getSerializable("COLTX");
        assertEquals(azul.getSN(), guardado.SN);
    }
}
