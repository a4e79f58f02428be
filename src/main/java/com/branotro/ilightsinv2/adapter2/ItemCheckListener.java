/*
 * Callback interface that receives a SelectableItem together with its new checked value.
 */
package com.branotro.ilightsinv2.adapter2;

public interface ItemCheckListener  {
    void onItemChecked(SelectableItem item, boolean value);
}
