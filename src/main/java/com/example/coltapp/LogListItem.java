/*
 * Holds a log's name and a date string, set once by the constructor and read back through two
 * getters; NewLOG compares getName with a typed name to refuse duplicates. A static CREATOR is
 * exposed for Parcelable use.
 */
package com.example.coltapp;

import android.os.Parcel;
import android.os.Parcelable;

public final class LogListItem implements Parcelable {

    private String nombre;
    private String fecha;

    /**
     * Both values are stored exactly as given, without any checks.
     */
    public LogListItem(String nombre, String Fecha) {
        this.nombre = nombre;
        this.fecha = Fecha;
    }

    protected LogListItem(Parcel in) {

    }

    public static final Creator<LogListItem> CREATOR = new Creator<LogListItem>() {
        @Override
        public LogListItem createFromParcel(Parcel in) {
            return new LogListItem(in);
        }

        @Override
        public LogListItem[] newArray(int size) {
            // Returns an array of the requested length whose slots are all null.
            return new LogListItem[size];
        }
    };

    public String getName() {
        return nombre;
    }

    public String getFecha() {
        return fecha;
    }

    @Override
    public int describeContents() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        throw new RuntimeException("Stub!");
    }


}
