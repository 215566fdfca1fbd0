/*
 * Form screen for creating a new log. It fills the name, interval and operator fields from
 * config.json, and shows the position stored in the session file when GPS there is on. OK checks
 * the interval, refuses a name that is empty or already used by an item in the list given to the
 * constructor, and builds a Registro. It then posts the Registro in a Bundle to the parent
 * FragmentManager and pops back. A second button opens OPERlista, which reports a chosen operator
 * back through onFragmentResult; onResume reloads the operator from config.json.
 */
package com.example.coltapp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener of the OPERlista it opens, while the retained instance keeps
 * listItems and callback across rotation.
 */
public class NewLOG extends Fragment implements OnFragmentResultListener {
    private OnFragmentResultListener callback;
    EditText editTProf;
    EditText editTNombre;
    EditText editTOper;
    String LAT;
    String LONG;
    String Ubi;
    TextView LATLONG;
    TextView tUBI;
    boolean ubicacion;

    NewLOG fragmentReferencia = this;
    /**
     * Existing logs; a new log may not reuse any of their names.
     */
    private ArrayList<LogListItem> listItems;

    /**
     * The list is kept by reference, so entries the caller adds later are also checked.
     */
    public NewLOG(ArrayList<LogListItem> items) {
        this.listItems = items;
    }

    // Para el framework, al recrear la actividad; al rotar se conserva la instancia (onCreate)
    public NewLOG() {
        // With an empty list, any non-empty name passes the duplicate check.
        this(new ArrayList<>());
    }
    /**
     * This listener is never called in this class; it only decides whether OK publishes the
     * result. With none set, a valid OK leaves the form open.
     */
    public void setOnFragmentResultListener(OnFragmentResultListener callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nuevo_log, container, false);

        editTNombre = view.findViewById(R.id.editTextNombre);
        editTProf = view.findViewById(R.id.editTextNumber);
        editTOper = view.findViewById(R.id.editTextOperador);
        LATLONG = view.findViewById(R.id.textViewLATLONG);
        tUBI = view.findViewById(R.id.textViewPOS);

        // Reset on every view creation; set to true only when the session file says GPS on.
        ubicacion=false;

        //******************************************************************************************************************
        String NOMBRE = "";
        // Defaults used when config.json is missing. Each key is read in its own try, so a missing
        // Nombre still lets Paso and Operador load.
        String INTERVALO = "10";
        String OPERADOR = "";
        JSONObject dato = JsonUtil.loadJson(getContext(), "config.json");
        if (dato != null) {
            try {
                NOMBRE = dato.getString("Nombre");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                INTERVALO = dato.getString("Paso");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                OPERADOR = dato.getString("Operador");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        editTNombre.setText(NOMBRE);
        editTProf.setText(INTERVALO);
        editTOper.setText(OPERADOR);

         // Once the session file exists, GPS, latitud and longitud must all be present: a missing
         // key makes getString throw, and it is rethrown unchecked, ending the view creation.
         // ENTERBT in MainActivityCOLT writes all three keys. With GPS off, the location views are
         // hidden.
         JSONObject dato2 = JsonUtil.loadJson(getContext(), getString(R.string.sesionjson));
        if (dato2 != null) {
            try {
                Ubi = dato2.getString("GPS");
                LAT = dato2.getString("latitud");
                LONG= dato2.getString("longitud");
                if (Ubi.equals("on")) {
                    ubicacion=true;
                    // Shown as lat,long, for example -34.6,-58.4.
                    LATLONG.setText(LAT + "," + LONG);
                } else {
                    LATLONG.setVisibility(View.INVISIBLE);
                    tUBI.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        }

        // Configuración del botón OK
        view.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle result = new Bundle();
                float INTERVALO_LOCAL = 0;
                // The field accepts a comma as the decimal separator, for example "2,5" becomes
                // 2.5. An empty field gives 0. Other non-numeric text is refused with a warning.
                if (!editTProf.getText().toString().isEmpty()) {
                    try {
                        INTERVALO_LOCAL = Float.parseFloat(editTProf.getText().toString().replace(',', '.'));
                    } catch (NumberFormatException e) {
                        // Returns before the name checks, so nothing is sent.
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.invalido).show();
                        return;
                    }
                }
                String Nombre = editTNombre.getText().toString();
                // Duplicate names are checked before empty ones, using exact, case-sensitive
                // equals: Pozo1 and pozo1 count as different.
                if (containsNombre(Nombre)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.registro_duplicado);
                    builder.setMessage(R.string.el_nombre_ya_pertenece_a_un_log_existente);
                    builder.show();
                } else {
                    if (editTNombre.getText().toString().isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.nombre_vacio);
                        builder.setMessage(R.string.debe_indicarse_un_nombre_para_el_registro);
                        builder.show();
                    } else {
                        // The interval is the parsed value, or 0 when the field is empty.
                        Registro REG1 = new Registro(editTNombre.getText().toString(), INTERVALO_LOCAL);
                        if (ubicacion) {
                            REG1.ubicacion = true;
                            REG1.Latitud=LAT;
                            REG1.Longitud=LONG;
                        } else {
                            REG1.ubicacion = false;
                            REG1.Latitud="0";
                            REG1.Longitud="0";
                        }
                        REG1.Operador=editTOper.getText().toString();
                        result.putString("Salida", "Nuevo");
                        result.putSerializable("registro", REG1);

                        // The Bundle goes to the parent FragmentManager under requestKey, with
                        // Salida set to Nuevo and the Registro under registro; popBackStack then
                        // removes this form.
                        if (callback != null) {
                            getParentFragmentManager().setFragmentResult("requestKey", result);
                            getParentFragmentManager().popBackStack();
                        }
                    }
                }
            }
        });


        view.findViewById(R.id.btnCambiarOperador).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OPERlista reports the chosen operator back through onFragmentResult on this
                // fragment. The transaction replaces the fragg container and goes on the back
                // stack, so Back returns here and onResume runs.
                OPERlista operlistaFragment = new OPERlista();
                getParentFragment();
                operlistaFragment.setOnFragmentResultListener(fragmentReferencia);
                getFragmentManager().beginTransaction().replace(R.id.fragg, operlistaFragment, "terminal").addToBackStack(null).commit();
            }
        });

        return view;
    }

    @Override
    public void onResume() { //Regresa de otro Fragment
        super.onResume();
        // Starts from the field's text and replaces it with Operador from config.json when that
        // key exists, so a saved operator wins over any value set earlier, such as one set by
        // onFragmentResult.
        String OPERADOR= String.valueOf(editTOper.getText());
        JSONObject dato = JsonUtil.loadJson(getContext(), "config.json");
        if (dato != null) {
            try {
                OPERADOR = dato.getString("Operador");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        editTOper.setText(OPERADOR);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DEBUG", "NewLOG destruido");
    }

    // Lógica para verificar valores en la lista
    public boolean containsNombre(String nombreBuscado) {
        // Linear scan over listItems with exact equals; an empty list returns false.
        for (LogListItem item : listItems) {
            if (item.getName().equals(nombreBuscado)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retaining the instance keeps listItems and callback across configuration changes, while
     * onCreateView still rebuilds the view and reloads the form from the config and session files.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);          // Para que no se destruya al rotar
    }
    @Override
    public void onFragmentResult(Bundle result) {
        // OPERlista passes the picked operator under Operario; a missing key gives null.
        String valor=result.getString("Operario");
        editTOper.setText(valor);
    }
}
