/*
 * Shows the operator names stored as the keys of Operadores.json in a list with a header row, and
 * lets the user add, delete or pick one. UpdateListOPERS rebuilds listItems, which the OperAdapter
 * reads by reference, so each change to the file is followed by a refresh. Picking a name, by
 * tapping its text, its row, or by creating a new one, records it under "Operador" in config.json
 * through JsonUtil.JsonAgregar and then pops this fragment off the back stack.
 */
package com.example.coltapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OPERlista extends ListFragment {

    PasoaPaso PaP;

    private Menu menu_2;

    /**
     * Shared with listAdapter by reference; being final, it is only cleared and refilled in place,
     * so the adapter always reads the current names.
     */
    private final ArrayList<OPERListItem> listItems = new ArrayList<>();
    private OperAdapter listAdapter;

    private OnFragmentResultListener callback;

    // Método para establecer el listener
    public void setOnFragmentResultListener(OnFragmentResultListener listener) {
        this.callback = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The first callback serves a row's delete button and the second a tap on a row's name;
        // both receive the adapter position, which has no header offset, unlike the position given
        // to onListItemClick.
        listAdapter = new OperAdapter (getActivity(), listItems, position -> {
        // Eliminar el operador de Operadores.json y refrescar la lista


            String FileOPER = "Operadores.json";

            JSONObject jSonOpers;
            jSonOpers = JsonUtil.loadJson(getActivity().getApplicationContext(), FileOPER);

            File configFile = new File(getActivity().getApplicationContext().getFilesDir(), FileOPER);

            // If the file cannot be loaded nothing is written, but the list is still refreshed
            // below.
            if (jSonOpers != null) {
            try {

                // The displayed name is the JSON key, so removing it drops that operator; the
                // whole object is then rewritten over the file, indented by 4 spaces.
                jSonOpers.remove (listItems.get(position).getName());

                try (FileWriter writer = new FileWriter(configFile)) {
                        writer.write(jSonOpers.toString(4));

                } catch (Exception e) {
                e.printStackTrace();
            }

            } catch (Exception e) {
                e.printStackTrace();
            }
            }

            UpdateListOPERS();



        },
                position -> {
                    try {
                        JsonUtil.JsonAgregar(getActivity().getApplicationContext(),"config.json", "Operador", listItems.get(position).getName());
                    } catch (JSONException e) {
                        // A JSONException is rethrown unchecked, so a failed save stops with an
                        // error instead of silently leaving without a selection.
                        throw new RuntimeException(e);
                    }

                    getParentFragmentManager().popBackStack();
                }


        );

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is detached while the header is added and attached again afterwards, so the
        // ListView wraps it together with the header; the header is added as not selectable.
        setListAdapter(null);

        View header  = getActivity().getLayoutInflater().inflate(R.layout.oper_list_header, null, false);
        getListView().addHeaderView(header, null, false);
        setEmptyText(getString(R.string.no_hay_operadores));
        ((TextView) getListView().getEmptyView()).setTextSize(18);
        setListAdapter(listAdapter);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_opers, menu);

        menu_2 = menu;

    }

    @Override
    public void onResume() {
        super.onResume();

        // The refresh is delayed by 100 ms and skipped if the fragment is detached by then.
        final Handler handler = new Handler();

        // Handler() binds to the calling thread's looper, so the refresh runs on the main thread;
        // the isAdded check matters because UpdateListOPERS calls getActivity(), which needs the
        // fragment attached.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            if (isAdded()) UpdateListOPERS();

            }
        }, 100);



    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.menu_nuevo) {
            // Crear un EditText para pedir un nuevo valor al usuario
            EditText editText = new EditText(requireContext());

            // Crear un AlertDialog para mostrar el cuadro de texto de entrada de datos
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(R.string.nombre_de_operario);
            builder.setView(editText);
            builder.setPositiveButton(R.string.opcionaceptar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // El usuario presionó el botón "Aceptar"
                    String textoIngresado = editText.getText().toString();

                    try {
                        // The typed text is stored as it is, with no check for an empty name, as a
                        // key with an empty value; only keys are shown in the list.
                        JsonUtil.JsonAgregar(requireContext(), "Operadores.json", textoIngresado, "");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                    // Ocultar el teclado virtual después de presionar OK
                    InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    // The list is rebuilt before the new name is made current and the fragment is
                    // popped.
                    UpdateListOPERS();

                    // Guardamos el nuevo operador como actual en config.json
                    try {
                        JsonUtil.JsonAgregar(getActivity().getApplicationContext(), "config.json", "Operador", textoIngresado);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                    // Navegamos atrás.
                    getParentFragmentManager().popBackStack();

                    }
            });

            builder.setNegativeButton(R.string.opcioncancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // El usuario presionó el botón "Cancelar"
                    dialog.dismiss();
                }
            });

            // Mostrar el AlertDialog
            builder.show();
            return true;
        }
        else if (id == R.id.menu_salir) {
            ((BTcom) getActivity()).goBack(null);
            return true;
        }


        return super.onOptionsItemSelected(item);

    }

    /**
     * Lists the keys of Operadores.json in the order the JSONObject iterates them, with no sorting
     * of its own. listItems is cleared before loading, so a missing or unreadable file leaves it
     * empty.
     */
    private void UpdateListOPERS(){

        String FileOPER = "Operadores.json";

        JSONObject jSonOpers;
        jSonOpers = JsonUtil.loadJson(getActivity().getApplicationContext(), FileOPER);

        listItems.clear();

        // Si el archivo existe, lo leemos
        if (jSonOpers != null) {
            try {

                Iterator<String> keys = jSonOpers.keys();

                while (keys.hasNext()) {
                    String nombre = keys.next();
                    OPERListItem OPER = new OPERListItem(nombre);
                    listItems.add(OPER);
                }

                listAdapter.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // La posición 0 es la cabecera de la lista
        OPERListItem Operario = listItems.get(position-1);

        try {
            JsonUtil.JsonAgregar(getActivity().getApplicationContext(),"config.json", "Operador", Operario.getName());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        getParentFragmentManager().popBackStack();

    }

}
