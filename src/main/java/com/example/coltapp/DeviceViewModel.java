/*
 * Holds two observable COLTdevice slots shared by whatever observes this ViewModel. Each setter
 * replaces one slot and notifies its active observers.
 */
package com.example.coltapp;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DeviceViewModel extends ViewModel {

    private final MutableLiveData<COLTdevice> colt1 = new MutableLiveData<COLTdevice>();
    private final MutableLiveData<COLTdevice> colt2 = new MutableLiveData<COLTdevice>();

    /**
     * MutableLiveData.setValue must be called on the main thread.
     */
    public void setColt1(COLTdevice device) {
        colt1.setValue(device);
    }

    public LiveData<COLTdevice> getColt1() {
        return colt1;
    }

    public void setColt2(COLTdevice device) {
        colt2.setValue(device);
    }

    public LiveData<COLTdevice> getColt2() {
        return colt2;
    }

}
