/*
 * Pairs a fixed name and address with a checked flag that starts false and changes only through
 * setChecked.
 */
package com.branotro.ilightsinv2.adapter2;

public class SelectableItem {
    private final String name;
    private final String address;
    private boolean checked;

    public SelectableItem(String n, String a)  {
        name = n;
        address = a;
        checked = false;
    }

    public void setChecked(boolean b) {
        checked = b;
    }

    public String getName(){
        return name;
    }

    public boolean isChecked(){
        return checked;
    }

    public String getAddress(){
        return address;
    }
}
