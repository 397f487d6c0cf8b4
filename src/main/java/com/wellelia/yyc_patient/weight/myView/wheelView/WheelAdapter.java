/*
 * Wraps a list of strings for a wheel picker; getItem returns null for an index out of range and
 * remembers the last valid item it returned, which getValues gives back (null before any valid
 * call).
 */
package com.wellelia.yyc_patient.weight.myView.wheelView;

import java.util.ArrayList;

/**
 * 适配器
 *
 */
public class WheelAdapter {
    private String values = null;
    private ArrayList<String> dataArray;

    public WheelAdapter(ArrayList<String> dataArray) {
        this.dataArray = dataArray;
    }

    public String getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            values = dataArray.get(index);
            return dataArray.get(index);
        }
        return null;
    }

    public int getItemsCount() {
        return dataArray.size();
    }

    public int getMaximumLength() {
        return dataArray.size();
    }

    public String getValues() {
        return values;
    }
}
