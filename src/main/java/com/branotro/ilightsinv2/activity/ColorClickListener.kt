/*
 * Opens the colour adjust dialog for a scene device row with all three option flags set and a
 * ColorSeekBarListener built from this listener; a row on a remote gateway only gets a warning
 * title.
 */
package com.branotro.ilightsinv2.activity

import android.view.View
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.g.message.SceneDevice
import com.branotro.ilightsinv2.viewholder.DeviceHolder

class ColorClickListener(val adapter: SceneDefaultActivity.DeviceFragment.DeviceAdapter, val item: Any, val preset: Int, val holder: DeviceHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        if ((item as SceneDevice.SceneDeviceDetail).gatewayisRemote) {
            adapter.fragment.setTitleRes(R.string.warning_remote)
        } else {
            val ac = adapter.fragment.sceneActivity
            ac.showColorAdjustDialogOptions(item.name, true, true, true, ColorSeekBarListener(this))
        }
    }


}
