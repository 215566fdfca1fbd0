/*
 * Shows the saved records of Registros.json as a list, newest UltimaFecha first, and routes the
 * user to create, open, continue or delete records. UpdateListREG rebuilds two lists side by side
 * from the file, display rows and full Registro objects, so a tap can hand the full record to
 * InfoLOG. Results come back through a fragment result listener on requestKey, and its Salida
 * value picks the action. Nuevo saves the record and stores its name, step and operator in
 * config.json. Borrar deletes the record and refreshes the list. Nuevo and Seguir both switch to
 * PasoaPaso. Each action is also written to the program log held in gLOGS.
 */
package com.example.coltapp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LOGSlista extends ListFragment implements OnFragmentResultListener {

    /**
     * The last PasoaPaso fragment shown. A new instance is created for each Nuevo or Seguir
     * result.
     */
    PasoaPaso PaP;
    private OnFragmentResultListener callback;
    /**
     * Created in onResume, and its pending posts are cleared in onPause.
     */
    private Handler handler;

    /**
     * Display rows and their full records are appended together in UpdateListREG. onListItemClick
     * reads both at the same index, so both lists are reordered by the same date.
     */
    private final ArrayList<LogListItem> listItems = new ArrayList<>();
    private final ArrayList<Registro> listREGs = new ArrayList<>();
    private ArrayAdapter<LogListItem> listAdapter;
    /**
     * Menu from onCreateOptionsMenu. It is cleared in onDestroyView together with the view.
     */
    private Menu menu_2;
    private ArchivosLOG gLOGS;

    /**
     * Takes the program log directly. The no-argument constructor below leaves it for onCreate to
     * fetch.
     */
    public LOGSlista(ArchivosLOG logs) {
        gLOGS = logs;
    }

    // Para el framework, al recrear la actividad: el log se toma de BTcom en onCreate
    public LOGSlista() {
    }

    // Método para establecer el listener
    public void setOnFragmentResultListener(OnFragmentResultListener listener) {
        callback = listener;
    }

    /*
     * Lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // After a recreation through the empty constructor, gLOGS is still null and is taken from
        // the hosting activity, which must be BTcom or the cast fails.
        if (gLOGS == null) gLOGS = ((BTcom) requireActivity()).gLOGS;
        // Resource id 0 is passed because getView inflates log_list_item itself. A recycled view
        // is reused, and a null or empty name is shown as <unnamed>.
        listAdapter = new ArrayAdapter<LogListItem>(getActivity(), 0, listItems) {
            @NonNull
            @Override
            public View getView(int position, View view, @NonNull ViewGroup parent) {
                LogListItem item = listItems.get(position);
                if (view == null)
                    view = getActivity().getLayoutInflater().inflate(R.layout.log_list_item, parent, false);
                TextView text1 = view.findViewById(R.id.text1);
                TextView text2 = view.findViewById(R.id.text2);
                if(item.getName() == null || item.getName().isEmpty())
                    text1.setText("<unnamed>");
                else
                    text1.setText(item.getName());
                text2.setText(item.getFecha());
                return view;
            }
        };

        // Registered on the parent manager with this fragment as the lifecycle owner, so results
        // under requestKey are delivered only while it is at least started. The bundle carries
        // Salida and, depending on its value, a serialized Registro or a Key string.
        getParentFragmentManager().setFragmentResultListener("requestKey", this, (requestKey, result) -> {
            String salida = result.getString("Salida");
            if ("Nuevo".equals(salida)) {
                // Cuando se cree el registro, escribo en la lista de Logs
                Registro REG;
                REG = (Registro) result.getSerializable("registro");

                //creo el nuevo log en el archivo Registros.json
                try {
                    // JsonAgregarReg prints its own I/O errors. Only a JSONException from building
                    // the record escapes, and here it is rethrown unchecked.
                    JsonUtil.JsonAgregarReg(getActivity().getApplicationContext(), "Registros.json", REG);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                // Guardo en el log del progrma que cree un nuevo log
                gLOGS.EscribirLOG(0, "Nuevo LOG");
                // %.2f uses the default locale, so a step of 1.5 is logged as 1.50 or 1,50
                // depending on the device.
                gLOGS.EscribirLOG(1, "Nombre: " + REG.Nombre + "  - Paso: " + String.format("   %.2f",REG.PasoProf));


                //actualizo el config con el ultimo Nombre y paso
                try {
                    // The last name, step and operator are kept in config.json as strings. Each
                    // goes through its own load-and-write cycle, so the file is rewritten three
                    // times.
                    JsonUtil.JsonAgregar(getActivity().getApplicationContext(),"config.json","Nombre",REG.Nombre);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                try {
                    JsonUtil.JsonAgregar(getActivity().getApplicationContext(),"config.json","Paso",String.format("%.2f",REG.PasoProf));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                try {
                    JsonUtil.JsonAgregar(getActivity().getApplicationContext(),"config.json","Operador",REG.Operador);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                // Mode 0 and the record are set on the new PasoaPaso before it replaces whatever
                // occupies fragg.
                PaP = new PasoaPaso(gLOGS);
                PaP.setgModo(0);
                PaP.SetCREG(REG);
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragg, PaP, "devices")
                        .commit();
            }
            if ("Borrar".equals(salida)) {
                // Key is the record name used as the top-level key of Registros.json. The list is
                // reloaded from the file afterwards so the deleted row disappears.
                String nombreRegistro = result.getString("Key");
                // Guardo en el log del progrma que borre un log
                gLOGS.EscribirLOG(0, "Borrar LOG");
                gLOGS.EscribirLOG(1, "Nombre: " + nombreRegistro);
                //Borro el registro
                try {
                    JsonUtil.BorrarJsonREG(getActivity().getApplicationContext(),"Registros.json",nombreRegistro);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                //Updateo
                UpdateListREG();
            }
            if ("Seguir".equals(salida)) {
                Registro REG;
                // Continues an existing record. Nothing is saved here, and the received Registro
                // goes straight to a new PasoaPaso in mode 0.
                REG = (Registro) result.getSerializable("registro");
                // Guardo en el log del progrma que se reinicio un log
                gLOGS.EscribirLOG(0, "Seguir LOG");
                gLOGS.EscribirLOG(1, "Nombre: " + REG.Nombre);

                //cambio al fragmento de paso a paso
                PaP = new PasoaPaso(gLOGS);
                PaP.setgModo(0);
                PaP.SetCREG(REG);
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragg, PaP, "devices")
                        .commit();
            }
        });
        }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is cleared first because ListView on older Android versions accepts header
        // views only before an adapter is set. Passing false makes the header non-selectable.
        // Because the header takes position 0, rows are offset by one in onListItemClick.
        setListAdapter(null);
        @SuppressLint("InflateParams") View header = getActivity().getLayoutInflater().inflate(R.layout.log_list_header, null, false);
        getListView().addHeaderView(header, null, false);
        // setEmptyText and the TextView cast rely on ListFragment's standard layout, whose empty
        // view is a TextView.
        setEmptyText(getString(R.string.no_hay_registros));
        (( TextView) getListView().getEmptyView()).setTextSize(18);
        setListAdapter(listAdapter);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_logs, menu);
        menu_2 = menu;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handler is bound to the main thread, where onResume runs. The reload runs 200 ms
        // later and only if the fragment is still attached with a view, because the post can
        // outlive the view.
        handler = new Handler();

        // Actualiza la lista con un pequeño retardo, si la vista sigue presente
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && getView() != null) {
                    UpdateListREG();
                }
            }
        }, 200);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            // Drops any pending reload so it cannot run after the fragment pauses.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        menu_2 = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // NewLOG receives the list of current rows itself, not a copy. Its transaction is on the
        // back stack, so back returns to this list.
        if (id == R.id.menu_nuevo) {
            // Crear y mostrar el fragmento hijo
            NewLOG fragmentoHijo = new NewLOG(listItems);
            fragmentoHijo.setOnFragmentResultListener(this); // Establecer el listener
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragg,fragmentoHijo,"terminal")
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        // Leaving is handed to the hosting BTcom activity.
        if (id == R.id.menu_salir) {
            ((BTcom)getActivity()).goBack(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void sortListByFecha() {
        // Rows hold dates formatted with this same pattern in UpdateListREG, so parsing recovers
        // them to the second. A row that fails to parse compares as equal.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss");

        Collections.sort(listItems, new Comparator<LogListItem>() {
            @Override
            public int compare(LogListItem item1, LogListItem item2) {
                try {
                    Date fecha1 = dateFormat.parse(item1.getFecha());
                    Date fecha2 = dateFormat.parse(item2.getFecha());
                    // The arguments are swapped to put the newest first: an item one hour later
                    // than another sorts before it.
                    return fecha2.compareTo(fecha1);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        });

        // Records are sorted by the same UltimaFecha, newest first, so both lists follow the same
        // date order.
        Collections.sort(listREGs, new Comparator<Registro>() {
            @Override
            public int compare(Registro item1, Registro item2) {
                Date fecha1 = item1.UltimaFecha;
                Date fecha2 = item2.UltimaFecha;
                return fecha2.compareTo(fecha1);
            }
        });
    }

    /*
     * UI
     */
    private void UpdateListREG() {
        String FileLOGS = "Registros.json";
        JSONObject jSonLogs = null;
        Registro REG;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss" );
        // Obtener todas las claves del JSON
        Iterator<String> keys;
        String keyM = "";

        // Rebuilds both lists from scratch on each call by reading Registros.json again. Top-level
        // keys are record names, and each value is parsed by JsonLeerReg, which also loads that
        // record's marker file.
        jSonLogs = JsonUtil.loadJson(getActivity().getApplicationContext(),FileLOGS);

        listItems.clear();
        listREGs.clear();
        try {
            if (jSonLogs != null) {
                keys = jSonLogs.keys();
                while (keys.hasNext()) {
                    // Obtener cada clave (el nombre del registro)
                    keyM = keys.next();
                    // Leo los registros
                    try {
                        // A record with a missing required field or an unparseable date is skipped
                        // and not shown.
                        REG = JsonUtil.JsonLeerReg(getActivity().getApplicationContext(), jSonLogs, keyM);
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();    // un registro malo no vacía la lista
                        continue;
                    }
                    String nombre = REG.Nombre;
                    // The row shows the record's last date, in the pattern that sortListByFecha
                    // parses.
                    String Fecha = dateFormat.format(REG.UltimaFecha);
                    LogListItem item = new LogListItem(nombre, Fecha);
                    listItems.add(item);
                    // Creo la lista paralella para poder pasar los parametros sin hacer un nuevo analisis del archivo
                    listREGs.add(REG);
                }
                // Sorting happens before the adapter is notified, so the list redraws once, in its
                // final order.
                sortListByFecha();
                listAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position counts the header row, so position 1 is the first record.
        LogListItem LOG = listItems.get(position - 1);
        Registro REG = listREGs.get(position - 1);
        // InfoLOG gets the display name and date plus the full record, and reports back to this
        // fragment.
        InfoLOG detalle = new InfoLOG(LOG.getName(),LOG.getFecha());
        detalle.REG = REG;
        detalle.setOnFragmentResultListener(this); // Establecer el listener
        getFragmentManager().beginTransaction()
                .replace(R.id.fragg,detalle,"terminal")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onFragmentResult(Bundle result) {
    }
}
