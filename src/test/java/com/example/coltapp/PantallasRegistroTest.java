/*
 * Exercises the record screens through Robolectric as a user would, clicking views and menu items:
 * the start activity, the BTcom list of records, the new-record form, the operator picker and the
 * record detail. State moves between screens through files in the app files directory: the session
 * JSON, config.json, Registros.json, Operadores.json and one marker file per record. So each test
 * seeds those files, drives the UI, lets the main looper run and reads the files back. The list
 * side is looked up under the fragment tag "devices" and the form, picker or detail side under
 * "terminal".
 */
package com.example.coltapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.example.coltapp.stubs.PdfDocumentSimulado;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Las pantallas de registros, manejadas como lo haria un usuario. */
@RunWith(RobolectricTestRunner.class)
public class PantallasRegistroTest {

    /**
     * Robolectric's application; its files directory holds the JSON files these tests seed and
     * check.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Meets the three conditions the start screen waits for before enabling its buttons
        // (Bluetooth on, fine location granted, GPS provider on), so every test starts with a
        // usable start screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Advances the main looper by the given milliseconds, running posted and delayed work due in
     * that span; tests call it after clicks whose effects are posted rather than run at once.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void json(String archivo, String contenido) throws Exception {
        // Files.write with no options creates or truncates the file, so seeding replaces any
        // earlier content; the text is written as UTF-8.
        Files.write(new File(app.getFilesDir(), archivo).toPath(), contenido.getBytes("UTF-8"));
    }

    private JSONObject json(String archivo) {
        // Reads through the app's own loader; the invalid-step test expects null here when
        // Registros.json was never written.
        return JsonUtil.loadJson(app, archivo);
    }

    /**
     * Adds a record through JsonUtil.JsonAgregarReg with step 1.5, its last date minutosAtras
     * minutes before now and the given number of markers. Marker i gets depth 10.5 * i, so two
     * markers sit at 10.5 and 21.0. Only marker 1 is OK and the rest SALTADO, which the share test
     * relies on to find the oriented line.
     */
    private Registro registro(String nombre, int minutosAtras, int marcadores) throws Exception {
        Registro r = new Registro(nombre, 1.5);
        Calendar c = Calendar.getInstance();
        // Fewer minutes back means a newer record, so in the list test the record added 1 minute
        // back must come before 30 and 60.
        c.add(Calendar.MINUTE, -minutosAtras);
        r.UltimaFecha = c.getTime();
        r.Operador = "Ana";
        for (int i = 1; i <= marcadores; i++) {
            Marcador m = new Marcador();
            m.TiempoTag = c.getTime();
            m.Profundidad = 10.5 * i;
            m.COLTsn = 21007;
            m.Devi = 12.25;
            m.Temperatura = 31.5;
            m.QC = 98;
            m.Estado = i == 1 ? Marcador.EstadoOrientacion.OK : Marcador.EstadoOrientacion.SALTADO;
            r.Marcadores.add(m);
        }
        JsonUtil.JsonAgregarReg(app, "Registros.json", r);
        return r;
    }

    /**
     * The 300 ms idle gives the list fragment time to load its records before callers read the
     * adapter.
     */
    private BTcom abrirBTcom() {
        BTcom a = Robolectric.buildActivity(BTcom.class).setup().get();
        idle(300);
        return a;
    }

    private static Fragment fragmento(BTcom a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static ListView lista(BTcom a, String tag) {
        // Casts the tagged fragment to ListFragment, so it only works while that pane shows a list
        // rather than a form or detail view.
        return ((ListFragment) fragmento(a, tag)).getListView();
    }

    private static AlertDialog dialogo() {
        // Returns the most recently shown AlertDialog, so a call right after a click sees the
        // dialog that click opened.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    // ------------------------------------------------------------ pantalla de inicio

    @Test
    public void idiomaSeGuardaEnConfigYCambiaLosTextosAlRecrear() throws Exception {
        ActivityController<MainActivityCOLT> c = Robolectric.buildActivity(MainActivityCOLT.class).setup();
        assertEquals("Comenzar", ((TextView) c.get().findViewById(R.id.button)).getText().toString());
        // Opens the language chooser and picks item 1. The test then expects the choice saved in
        // config.json and the controller's activity showing the English label after the posted
        // change runs.
        c.get().findViewById(R.id.imBtnIdioma).performClick();
        shadowOf(dialogo()).clickOnItem(1);
        idle(100);
        assertEquals("Ingles", json("config.json").getString("idioma"));
        assertEquals("Start", ((TextView) c.get().findViewById(R.id.button)).getText().toString());
    }

    @Test
    public void continuarSoloSiLaSesionEstaIniciada() throws Exception {
        // Continue depends on the session state. It is hidden while the file says "finalizado",
        // and after the file is rewritten to "iniciado" a pause and resume alone must show it, so
        // the activity rereads the session on resume.
        json(app.getString(R.string.sesionjson), "{\"estado\":\"finalizado\"}");
        ActivityController<MainActivityCOLT> c = Robolectric.buildActivity(MainActivityCOLT.class).setup();
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.btnContinuar).getVisibility());
        json(app.getString(R.string.sesionjson), "{\"estado\":\"iniciado\"}");
        c.pause().resume();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.btnContinuar).getVisibility());
    }

    @Test
    public void comenzarEscribeLaSesionYAbreBTcom() throws Exception {
        MainActivityCOLT a = Robolectric.buildActivity(MainActivityCOLT.class).setup().get();
        // The click below must take effect, which needs the start button's delayed enabling to
        // have run within these 1100 ms.
        idle(1100);
        a.findViewById(R.id.button).performClick();
        // Start writes the session before launching BTcom, so the file can be read right after the
        // click without idling.
        JSONObject sesion = json(app.getString(R.string.sesionjson));
        assertEquals("nuevo", sesion.getString("modo"));
        assertEquals("off", sesion.getString("GPS"));
        assertEquals(BTcom.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionAbreLaPaginaDelFabricante() {
        MainActivityCOLT a = Robolectric.buildActivity(MainActivityCOLT.class).setup().get();
        // Only the action and the https scheme of the started intent are checked, not the address
        // it opens.
        a.findViewById(R.id.textView2).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https", i.getData().getScheme());
    }

    // ------------------------------------------------------------ lista de registros

    @Test
    public void listaDeRegistrosMasNuevoPrimeroOTextoVacio() throws Exception {
        // With no records, the list shows its empty view holding the no-records string.
        BTcom vacia = abrirBTcom();
        TextView vacio = (TextView) lista(vacia, "devices").getEmptyView();
        assertEquals(app.getString(R.string.no_hay_registros), vacio.getText().toString());
        assertEquals(View.VISIBLE, vacio.getVisibility());

        // Records are added out of age order (60, 1, then 30 minutes back), so the check proves
        // the adapter sorts newest first instead of keeping insertion order.
        registro("Viejo", 60, 0);
        registro("Nuevo", 1, 0);
        registro("Medio", 30, 0);
        ListAdapter ad = lista(abrirBTcom(), "devices").getAdapter();
        assertEquals(4, ad.getCount());   // cabecera + 3
        assertEquals("Nuevo", ((LogListItem) ad.getItem(1)).getName());
        assertEquals("Medio", ((LogListItem) ad.getItem(2)).getName());
        assertEquals("Viejo", ((LogListItem) ad.getItem(3)).getName());
    }

    // ------------------------------------------------------------ nuevo registro

    @Test
    public void nuevoRegistroRechazaNombresRepetidosOVaciosYGuardaElBueno() throws Exception {
        // Seeds one existing record and a session with GPS on and coordinates. The form must show
        // them joined as "-31.4,-64.2" and make that label visible.
        registro("Pozo 1", 5, 0);
        json(app.getString(R.string.sesionjson),
                "{\"modo\":\"nuevo\",\"GPS\":\"on\",\"latitud\":\"-31.4\",\"longitud\":\"-64.2\"}");
        BTcom a = abrirBTcom();
        shadowOf(a).clickMenuItem(R.id.menu_nuevo);
        idle(100);
        View v = fragmento(a, "terminal").getView();
        assertEquals("-31.4,-64.2", ((TextView) v.findViewById(R.id.textViewLATLONG)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.textViewLATLONG).getVisibility());

        // Three submits show the validation order: a taken name opens the duplicate dialog, an
        // empty name the empty-name dialog, and only a fresh name is saved.
        EditText nombre = v.findViewById(R.id.editTextNombre);
        nombre.setText("Pozo 1");
        v.findViewById(R.id.buttonOK).performClick();
        assertEquals(app.getString(R.string.registro_duplicado), shadowOf(dialogo()).getTitle().toString());
        nombre.setText("");
        v.findViewById(R.id.buttonOK).performClick();
        assertEquals(app.getString(R.string.nombre_vacio), shadowOf(dialogo()).getTitle().toString());

        // The step is typed with a decimal comma, "2,5", and is expected back as PasoProf 2.5, so
        // the form accepts a comma as decimal separator.
        nombre.setText("Pozo 2");
        ((EditText) v.findViewById(R.id.editTextNumber)).setText("2,5");
        ((EditText) v.findViewById(R.id.editTextOperador)).setText("Luis");
        v.findViewById(R.id.buttonOK).performClick();
        idle(300);
        // Saving writes the record under its own name in Registros.json, with the location flag
        // and latitude taken from the session, and copies name and operator into config.json.
        JSONObject reg = json("Registros.json").getJSONObject("Pozo 2");
        assertEquals(2.5, reg.getDouble("PasoProf"), 1e-9);
        assertEquals("Luis", reg.getString("Operador"));
        assertTrue(reg.getBoolean("ubicacion"));
        assertEquals("-31.4", reg.getString("Latitud"));
        JSONObject config = json("config.json");
        assertEquals("Pozo 2", config.getString("Nombre"));
        assertEquals("Luis", config.getString("Operador"));
        // After saving, the list pane holds PasoaPaso with the new record in mode 0; the resume
        // test expects mode 1 for a continued session.
        PasoaPaso pap = (PasoaPaso) fragmento(a, "devices");
        assertEquals("Pozo 2", pap.CREG.Nombre);
        assertEquals(0, pap.getgModo());
    }

    @Test
    public void nuevoRegistroRechazaUnPasoQueNoEsNumero() throws Exception {
        BTcom a = abrirBTcom();
        shadowOf(a).clickMenuItem(R.id.menu_nuevo);
        idle(100);
        View v = fragmento(a, "terminal").getView();
        ((EditText) v.findViewById(R.id.editTextNombre)).setText("Pozo 3");
        ((EditText) v.findViewById(R.id.editTextNumber)).setText(".");
        v.findViewById(R.id.buttonOK).performClick();
        idle(300);
        assertEquals(app.getString(R.string.invalido), shadowOf(dialogo()).getTitle().toString());
        assertTrue(fragmento(a, "terminal") instanceof NewLOG);
        assertEquals(null, json("Registros.json"));
    }

    @Test
    public void alRotarONacerDeNuevoElProcesoLasPantallasSiguen() throws Exception {
        // Covers three screens across configuration change and process death: the open new-record
        // form, the list creating a record after a restore from a Bundle, and the record detail.
        registro("Pozo 1", 5, 2);
        json(app.getString(R.string.sesionjson), "{\"modo\":\"nuevo\",\"GPS\":\"off\",\"latitud\":\"0\",\"longitud\":\"0\"}");
        ActivityController<BTcom> c = Robolectric.buildActivity(BTcom.class).setup();
        idle(300);
        shadowOf(c.get()).clickMenuItem(R.id.menu_nuevo);
        idle(100);
        c.recreate();                                  // rotar con el formulario abierto
        idle(100);
        // The form is looked up again because recreate swaps the activity and its fragment views;
        // the recreated form must still reject the taken name and save a fresh one.
        View v = fragmento(c.get(), "terminal").getView();
        ((EditText) v.findViewById(R.id.editTextNombre)).setText("Pozo 1");
        v.findViewById(R.id.buttonOK).performClick();
        assertEquals(app.getString(R.string.registro_duplicado), shadowOf(dialogo()).getTitle().toString());
        ((EditText) v.findViewById(R.id.editTextNombre)).setText("Pozo 2");
        v.findViewById(R.id.buttonOK).performClick();
        idle(300);
        assertTrue(json("Registros.json").has("Pozo 2"));
        assertEquals("Pozo 2", ((PasoaPaso) fragmento(c.get(), "devices")).CREG.Nombre);

        // Saving state from one BTcom and starting another from that Bundle reproduces a restart
        // after the process was killed; the restored list must still open the form and save.
        Bundle estado = new Bundle();
        Robolectric.buildActivity(BTcom.class).setup().saveInstanceState(estado);
        ActivityController<BTcom> d = Robolectric.buildActivity(BTcom.class).setup(estado);
        idle(300);
        shadowOf(d.get()).clickMenuItem(R.id.menu_nuevo);   // la lista, recreada tras morir el proceso, crea registros
        idle(100);
        v = fragmento(d.get(), "terminal").getView();
        ((EditText) v.findViewById(R.id.editTextNombre)).setText("Pozo 3");
        v.findViewById(R.id.buttonOK).performClick();
        idle(300);
        assertTrue(json("Registros.json").has("Pozo 3"));

        estado = new Bundle();
        ActivityController<BTcom> e = Robolectric.buildActivity(BTcom.class).setup();
        idle(300);
        // Three records exist by now, with the header at index 0. Pozo 1 was added 5 minutes back
        // and the other two were just created, so newest-first order puts it at index 3.
        shadowOf(lista(e.get(), "devices")).performItemClick(3);   // Pozo 1, el mas viejo
        idle(100);
        e.recreate();                                  // rotar el detalle
        idle(100);
        // textView22 shows the marker count, 2 for this record, and it must survive the recreate.
        assertEquals("2", ((TextView) fragmento(e.get(), "terminal").getView().findViewById(R.id.textView22)).getText().toString());
        e.saveInstanceState(estado);
        ActivityController<BTcom> f = Robolectric.buildActivity(BTcom.class).setup(estado);   // tras morir el proceso
        idle(100);
        // After the Bundle restore textView18 still names the record, so the detail restores which
        // record it showed and not only its layout.
        assertEquals("Pozo 1", ((TextView) fragmento(f.get(), "terminal").getView().findViewById(R.id.textView18)).getText().toString());
        assertEquals("2", ((TextView) fragmento(f.get(), "terminal").getView().findViewById(R.id.textView22)).getText().toString());
    }

    // ------------------------------------------------------------ operadores

    @Test
    public void operadoresAgregarElegirYBorrar() throws Exception {
        // Seeds two operators; only the keys matter, the values are empty strings.
        json("Operadores.json", "{\"Ana\":\"\",\"Beto\":\"\"}");
        BTcom a = abrirBTcom();
        shadowOf(a).clickMenuItem(R.id.menu_nuevo);
        idle(100);
        NewLOG nuevo = (NewLOG) fragmento(a, "terminal");
        // Opening the picker swaps an operator list into the terminal pane. The NewLOG instance is
        // kept, since the chosen operator is later checked in its editTOper field.
        nuevo.getView().findViewById(R.id.btnCambiarOperador).performClick();
        idle(300);

        // While the picker is shown, the same menu_nuevo item opens a text dialog for adding an
        // operator instead of a new record.
        shadowOf(a).clickMenuItem(R.id.menu_nuevo);
        AlertDialog d = dialogo();
        ((EditText) shadowOf(d).getView()).setText("Carla");
        // Confirming adds the name to Operadores.json, makes it the current operator in
        // config.json and fills the form field.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertTrue(json("Operadores.json").has("Carla"));
        assertEquals("Carla", json("config.json").getString("Operador"));
        assertEquals("Carla", nuevo.editTOper.getText().toString());

        // Reopening the picker builds a fresh list that now holds three operators.
        nuevo.getView().findViewById(R.id.btnCambiarOperador).performClick();
        idle(300);
        ListView l = lista(a, "terminal");
        ListAdapter ad = l.getAdapter();
        int beto = -1;
        // The search starts at 1 to skip the header row and finds the second seeded operator's
        // position.
        for (int i = 1; i < ad.getCount(); i++) if ("Beto".equals(((OPERListItem) ad.getItem(i)).getName())) beto = i;
        // The row view is built straight from the adapter, so its delete button can be clicked
        // without laying out the ListView.
        View fila = ad.getView(beto, null, l);
        fila.findViewById(R.id.button25).performClick();     // borrar
        idle(100);
        assertFalse(json("Operadores.json").has("Beto"));
        assertEquals(3, l.getAdapter().getCount());          // cabecera + Ana + Carla

        // The name is read from the first row instead of assumed, so the check holds whatever
        // order the operators are listed in.
        View ana = l.getAdapter().getView(1, null, l);
        String elegido = ((TextView) ana.findViewById(R.id.text1)).getText().toString();
        ana.findViewById(R.id.text1).performClick();         // elegir
        idle(300);
        assertEquals(elegido, json("config.json").getString("Operador"));
        assertEquals(elegido, nuevo.editTOper.getText().toString());
    }

    // ------------------------------------------------------------ detalle del registro

    private BTcom abrirDetalle(String nombre) {
        // Clicks every row whose name matches, starting past the header; with unique record names
        // that is one click, and none if the name is absent.
        BTcom a = abrirBTcom();
        ListView l = lista(a, "devices");
        for (int i = 1; i < l.getAdapter().getCount(); i++) {
            if (nombre.equals(((LogListItem) l.getAdapter().getItem(i)).getName())) shadowOf(l).performItemClick(i);
        }
        idle(100);
        return a;
    }

    @Test
    public void detalleBorrarVuelveALaListaSinElRegistro() throws Exception {
        // Deleting from the detail after confirming removes the record from Registros.json and
        // shows the list again with only the other record.
        registro("Pozo 1", 5, 0);
        registro("Pozo 2", 1, 0);
        BTcom a = abrirDetalle("Pozo 1");
        assertEquals("Pozo 1", ((TextView) fragmento(a, "terminal").getView().findViewById(R.id.textView18)).getText().toString());
        shadowOf(a).clickMenuItem(R.id.infolog_borrar);
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(400);
        assertFalse(json("Registros.json").has("Pozo 1"));
        ListAdapter ad = lista(a, "devices").getAdapter();
        assertEquals(2, ad.getCount());
        assertEquals("Pozo 2", ((LogListItem) ad.getItem(1)).getName());
    }

    @Test
    public void unArchivoDeMarcadoresPerdidoNoEscondeElRegistro() throws Exception {
        // Losing a record's marker file must not hide it: both records stay listed, and the older
        // one keeps index 2 after the header and the newer record.
        registro("Pozo 1", 5, 2);
        registro("Pozo 2", 1, 0);
        assertTrue(new File(app.getFilesDir(), "Pozo 1.json").delete());
        ListAdapter ad = lista(abrirBTcom(), "devices").getAdapter();
        assertEquals(3, ad.getCount());
        assertEquals("Pozo 1", ((LogListItem) ad.getItem(2)).getName());
    }

    @Test
    public void detalleSeguirAbreElPasoAPasoConElRegistro() throws Exception {
        // Following a record from its detail, after confirming, puts PasoaPaso in the list pane
        // loaded with that record and both its markers.
        registro("Pozo 1", 5, 2);
        BTcom a = abrirDetalle("Pozo 1");
        shadowOf(a).clickMenuItem(R.id.infolog_seguir);
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(400);
        PasoaPaso pap = (PasoaPaso) fragmento(a, "devices");
        assertEquals("Pozo 1", pap.CREG.Nombre);
        assertEquals(2, pap.CREG.Marcadores.size());
    }

    @Test
    public void detalleMuestraLosMarcadores() throws Exception {
        registro("Pozo 1", 5, 2);
        BTcom a = abrirDetalle("Pozo 1");
        assertEquals("2", ((TextView) fragmento(a, "terminal").getView().findViewById(R.id.textView22)).getText().toString());
        // button3 opens the marker list in the terminal pane: a header plus two markers. Depths
        // are sorted before comparing because the adapter's order is not what is being tested.
        fragmento(a, "terminal").getView().findViewById(R.id.button3).performClick();
        idle(100);
        ListAdapter ad = lista(a, "terminal").getAdapter();
        assertEquals(3, ad.getCount());
        double[] prof = {((Marcador) ad.getItem(1)).Profundidad, ((Marcador) ad.getItem(2)).Profundidad};
        java.util.Arrays.sort(prof);
        assertEquals(10.5, prof[0], 1e-9);
        assertEquals(21.0, prof[1], 1e-9);
    }

    /**
     * Installs the PdfDocumentSimulado shadow and native graphics mode so the PDF can be drawn and
     * written during the test.
     */
    @Test
    @Config(shadows = PdfDocumentSimulado.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compartirEscribeElInformeElPdfYLoEnvia() throws Exception {
        registro("Pozo 1", 5, 2);
        BTcom a = abrirDetalle("Pozo 1");
        shadowOf(a).clickMenuItem(R.id.infolog_share);

        // Sharing first writes a plain-text report named after the record; the test finds the
        // column header line, the trimmed channels string, inside it.
        List<String> lineas = Files.readAllLines(new File(app.getFilesDir(), "Pozo 1.txt").toPath());
        String cabecera = app.getString(R.string.canales).trim();
        int h = -1;
        for (int i = 0; i < lineas.size(); i++) if (lineas.get(i).trim().equals(cabecera)) h = i;
        // h > 0 requires the header to have been found with at least one line above it.
        assertTrue(h > 0);
        String encabezado = lineas.get(h);
        // The row holding the oriented label is looked for at h + 2, and otherwise assumed to be
        // at h + 3.
        String ok = lineas.get(h + 2).contains(app.getString(R.string.orientado)) ? lineas.get(h + 2) : lineas.get(h + 3);
        // cada valor empieza bajo su columna
        assertEquals(ok.indexOf("10.50"), encabezado.indexOf(app.getString(R.string.profundidad)));
        // Expected values come from registro(): serial 21007, deviation 12.25, temperature 31.5
        // printed as 31.50, QC 98 as 98.0 and depth 10.5 as 10.50, each starting where its column
        // title starts.
        assertEquals(ok.indexOf("21007"), encabezado.indexOf("SN"));
        assertEquals(ok.indexOf("12.25"), encabezado.indexOf("DEVI"));
        assertEquals(ok.indexOf("31.50"), encabezado.indexOf("Temp"));
        assertEquals(ok.indexOf("98.0"), encabezado.indexOf("QC"));
        // The state label must start right after the header's last space, making it the final
        // column.
        assertEquals(ok.indexOf(app.getString(R.string.orientado)), encabezado.lastIndexOf(' ') + 1);

        File pdf = new File(app.getFilesDir(), "Pozo 1.pdf");
        // Reading the bytes as windows-1252 maps each byte to one char, so the file can be
        // searched for the report row written as a PDF string in parentheses.
        String contenido = new String(Files.readAllBytes(pdf.toPath()), "windows-1252");
        assertTrue(contenido.startsWith("%PDF"));
        assertTrue(contenido.contains("(" + ok + ")"));
        // The share goes out as a chooser wrapping ACTION_SEND, with the PDF passed as a content
        // URI from the com.example.coltapp.provider authority rather than a file URI.
        Intent elegir = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        Intent enviar = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        Uri uri = enviar.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.example.coltapp.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("Pozo 1.pdf"));
    }

    // ------------------------------------------------------------ continuar la sesion

    @Test
    public void continuarSesionRestauraElRegistroActual() throws Exception {
        // Builds the resume state by hand: the record, after Date2Long, is saved in a Bundle as
        // CurrentReg.bin, and the session is marked iniciado on screen ROJO_BAJAR with sub-step 1.
        Registro r = registro("Pozo 7", 5, 1);
        r.Date2Long();
        Bundle b = new Bundle();
        b.putSerializable("registro", r);
        FileHelper.saveSerializableObjects(b, new File(app.getFilesDir(), "CurrentReg.bin"));
        json(app.getString(R.string.sesionjson), "{\"estado\":\"iniciado\",\"modo\":\"nuevo\",\"sigprofundidad\":\"12.0\","
                + "\"pantallaE\":\"ROJO_BAJAR\",\"subpantalla\":\"1\",\"COLT1\":\"null\",\"COLT2\":\"null\"}");
        MainActivityCOLT m = Robolectric.buildActivity(MainActivityCOLT.class).setup().get();
        idle(1100);
        m.findViewById(R.id.btnContinuar).performClick();
        // Continue switches the session mode to "resume" and starts BTcom. Replaying that intent
        // into a new BTcom must reload the saved record with its one marker in PasoaPaso mode 1.
        assertEquals("resume", json(app.getString(R.string.sesionjson)).getString("modo"));
        Intent i = shadowOf(m).getNextStartedActivity();
        BTcom a = Robolectric.buildActivity(BTcom.class, i).setup().get();
        idle(100);
        PasoaPaso pap = (PasoaPaso) fragmento(a, "devices");
        assertNotNull(pap);
        assertEquals("Pozo 7", pap.CREG.Nombre);
        assertEquals(1, pap.CREG.Marcadores.size());
        assertEquals(1, pap.getgModo());
    }
}
