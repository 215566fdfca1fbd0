/*
 * Shows each Marcador's depth, with two decimals, and its state in a list fragment with a fixed
 * header row. The adapter wraps the Marcadores list itself, so rows are read from it whenever they
 * are drawn.
 */
package com.example.coltapp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lista de los marcadores de un registro: profundidad y estado de cada uno.
 */
public class TAGlista extends ListFragment {

    // La asigna quien abre la lista (InfoLOG o PasoaPaso) antes de mostrarla.
    ArrayList<Marcador> Marcadores = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clearing the adapter before addHeaderView matters, because older ListView versions
        // accept a header only while no adapter is set.
        setListAdapter(null);
        @SuppressLint("InflateParams") View header = getLayoutInflater().inflate(R.layout.tag_list_header, null, false);
        // Passing false for selectable keeps the header from being clicked.
        getListView().addHeaderView(header, null, false);
        setEmptyText(getString(R.string.no_hay_orientaciones));
        // The resource id 0 goes unused because getView inflates its own row layout.
        setListAdapter(new ArrayAdapter<Marcador>(requireActivity(), 0, Marcadores) {
            @NonNull
            @Override
            public View getView(int position, View view, @NonNull ViewGroup parent) {
                // Reuses a recycled row when one is offered and inflates only when none exists.
                if (view == null)
                    view = getLayoutInflater().inflate(R.layout.tag_list_item, parent, false);
                // The position here is the adapter's own position, which excludes the header, so
                // it indexes Marcadores directly.
                Marcador MM = Marcadores.get(position);
                ((TextView) view.findViewById(R.id.text1)).setText(String.format(Locale.US, "%.2f", MM.Profundidad));
                ((TextView) view.findViewById(R.id.text2)).setText(String.valueOf(MM.Estado));
                return view;
            }
        });
    }
}
