package com.example.coltapp;

import android.os.Bundle;

// Definir la interfaz OnFragmentResultListener
public interface OnFragmentResultListener {
    /**
     * Receives a Bundle of results from a fragment.
     */
    void onFragmentResult(Bundle resultBundle);
}
