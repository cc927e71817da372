/*
 * Pairs one scan frame with its own LayerManager, created new for every instance, even the empty
 * one.
 */
package com.mimero.wirelessusg3;

import com.mimero.probe.ScanFrame2;

public class ViewState {
    public ScanFrame2 data;
    public LayerManager layers = new LayerManager();

    public ViewState(){
    }

    public ViewState(ScanFrame2 data){
        this.data = data;
    }
}
