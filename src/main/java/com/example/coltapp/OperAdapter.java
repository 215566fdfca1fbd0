/*
 * Binds each OPERListItem name to a row of oper_list_item and sends taps to two callbacks given by
 * the host: the row's image button goes to the first, the row's text to the second. The items list
 * is held by reference, so the owner must call notifyDataSetChanged after changing it.
 */
package com.example.coltapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class OperAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<OPERListItem> items;
    private OnItemClickListener listener;
    private OnItemClickListener listener2;

    public interface OnItemClickListener {
        void onButtonClick(int position);
    }

    public OperAdapter(Context context, ArrayList<OPERListItem> items, OnItemClickListener listener, OnItemClickListener listener2) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.listener2 = listener2;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; only text and listeners are set below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.oper_list_item, parent, false);
        }

        // Set text from the items list
        TextView textView = convertView.findViewById(R.id.text1);
        textView.setText(items.get(position).getName());

        // Configure button click listener
        ImageButton button = convertView.findViewById(R.id.button25);
        // Listeners are set again on every bind so that a recycled row reports its current
        // position rather than the one it had before; a null callback makes the tap do nothing.
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onButtonClick(position);
            }
        });

        // Configure text click listener
        textView.setOnClickListener(v -> {
            if (listener2 != null) {
                listener2.onButtonClick(position);
            }
        });

        return convertView;
    }
}
