/*
 * Callback interface that receives an AreaInfo together with its new checked state.
 */
package com.branotro.ilightsinv2.adapter2;

import com.branotro.ilightsinv2.device.AreaInfo;

public interface DeviceCheckListener {
    void onDeviceChecked(AreaInfo position, boolean bChecked);
}
