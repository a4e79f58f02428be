/*
 * Builds the settings menu as a fixed list of title-string and click-listener pairs. Each bound
 * row shows its title and gets its listener, which mostly opens a screen through the fragment's
 * MainActivity. The order of entries in rows is the order on screen.
 */
package com.branotro.ilightsinv2.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R

/**
 * Rows of the home settings list, each a title and the action it starts.
 */
class SettingAdapter(val settingFragment: SettingFragment) : RecyclerView.Adapter<SettingAdapter.RowHolder>() {
    /**
     * Built once when the adapter is constructed. The lambdas read settingFragment.mainActivity
     * only when clicked, so the fragment must then be attached to a MainActivity, because that
     * getter casts.
     */
    private val rows: List<Pair<Int, View.OnClickListener>> = listOf(
        R.string.setPassword to PasswordChangeClickListener(this),
        R.string.versionInfo to View.OnClickListener {
            settingFragment.mainActivity.startActivityOf(VersionInfoActivity::class.java)
        },
        R.string.logout to View.OnClickListener {
            // Posting "Logout" first makes every BaseActivity that keeps the default handleCommand
            // finish, and only then is the login screen opened.
            settingFragment.mainActivity.sendEvent("Logout")
            settingFragment.mainActivity.startActivityOf(LoginActivity::class.java)
        },
        R.string.gatewaySetting to View.OnClickListener {
            settingFragment.mainActivity.startActivityOf(GatewayListActivity::class.java)
        },
        R.string.scanDevice to View.OnClickListener {
            settingFragment.mainActivity.startActivityOf(DeviceScanActivity::class.java)
        },
        R.string.deviceListRow to View.OnClickListener {
            settingFragment.mainActivity.startActivityOf(DeviceListActivity::class.java)
        },
        R.string.groupsRow to View.OnClickListener {
            settingFragment.mainActivity.startActivityOf(GroupListActivity::class.java)
        },
        R.string.groupsAdd to View.OnClickListener {
            // A plain Intent is used because the group editor needs the diverType extra, here 1
            // for this add row.
            val intent = android.content.Intent(settingFragment.mainActivity, GroupEditActivity::class.java)
            intent.putExtra("diverType", 1)
            settingFragment.mainActivity.startActivity(intent)
        },
        R.string.bindSetting to View.OnClickListener {
            settingFragment.mainActivity.startActivityOf(BindListActivity::class.java)
        },
        R.string.title_account_manage to View.OnClickListener {
            settingFragment.mainActivity.startActivityOf(SubAccountManageActivity::class.java)
        },
        R.string.backUpData to View.OnClickListener {
            settingFragment.mainActivity.startActivityOf(BackUpDataActivity::class.java)
        },
        R.string.energyReport to View.OnClickListener {
            settingFragment.mainActivity.startActivityOf(SystemReportActivity::class.java)
        }
    )

    class RowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.settingTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_setting, parent, false))

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        // Rows are matched by position only. The holder's listener is replaced on every bind, so a
        // recycled row never keeps an old action.
        holder.title.setText(rows[position].first)
        holder.itemView.setOnClickListener(rows[position].second)
    }
}
