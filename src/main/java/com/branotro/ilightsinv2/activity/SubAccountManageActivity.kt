/*
 * Shows the accounts from manager2.getAccounts(false) as a recycler list, without those whose num
 * is 0 or 1, and sorted by name. initData fills accountList, which getItemCount and bindViewHolder
 * read by position. An AccountListUpdateEvent rebuilds that list on the main thread and then
 * redraws the adapter. Tapping a row opens AccountEditActivity for that account, and a long press
 * opens a small dialog with edit, delete and cancel. Deleting sends a packet to each local gateway
 * holding an account of the same name, and the add menu item opens the edit screen in its create
 * mode.
 */
package com.branotro.ilightsinv2.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseRecyclerToolbarActivity
import com.branotro.ilightsinv2.device.Gateway
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.message.AccountListUpdateEvent
import com.branotro.ilightsinv2.command2.SingleBytePacket
import com.branotro.ilightsinv2.util.DensityUtil
import com.branotro.ilightsinv2.util.ImageFileUtils
import com.branotro.ilightsinv2.util.DeviceSorter
import com.branotro.ilightsinv2.viewholder.DeviceHolder
import com.branotro.ilightsinv2.viewholder.DividerDecoration
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.Collections

/**
 * Lists sub-accounts from manager2.getAccounts(false), sorted by name, and opens edit or
 * delete actions for each row.
 */
class SubAccountManageActivity : BaseRecyclerToolbarActivity() {
    /**
     * Backs isSwipeRefreshEnabled; nothing in this class assigns it, so it stays false.
     */
    private var enabled = false

    /**
     * Filled only by initData; bindViewHolder and the click handlers index it by adapter position,
     * so it has to match what the adapter last drew.
     */
    private var accountList = ArrayList<Gateway>()

    override fun initViews() {

    }

    override fun onRefresh(refreshLayout: SwipeRefreshLayout) {

    }

    private fun setupRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.baseRecyclerToolbarRecyclerView)
        recyclerView.addItemDecoration(DividerDecoration(this))
    }

    private fun setupHeadView() {
        setTitle(R.string.title_account_manage)
    }

    override val isSwipeRefreshEnabled: Boolean
        get() = enabled

    /**
     * The base class handles the command first; "Logout" then also closes this screen.
     */
    override fun handleCommand(command: String) {
        super.handleCommand(command)
        when (command) {
            "Logout" -> finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupHeadView()
        setupRecyclerView()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_add_dev, menu)
        return true
    }

    /**
     * Runs on the main thread because it touches the adapter; initData clears, refills and sorts
     * accountList before notifyDataSetChanged, so the redraw sees the finished list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNotifyAccountChangeEvent(event: AccountListUpdateEvent) {
        logMessage("\u300c \u5e10\u53f7\u754c\u9762 \u300d \u6536\u5230\u6570\u636e\u5e93\u7684\u63d0\u9192\u4e8b\u4ef6  \u6536\u5230\u5e10\u53f7\u66f4\u65b0\u4e8b\u4ef6\uff01\uff01\uff01")
        initData()
        adapter.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // diverType 1 opens the edit screen without an Account extra, unlike the row actions,
        // which send diverType 0 together with the account.
        if (item.itemId == R.id.add_dev) {
            val intent = Intent(this, AccountEditActivity::class.java)
            intent.putExtra("diverType", 1)
            startActivity(intent)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getItemCount(): Int {
        return accountList.size
    }

    /**
     * Rebuilds from an empty list, so repeated calls add no duplicates. For accounts whose num is
     * 2, 0, 3 and 1, only 2 and 3 remain before the sort.
     */
    override fun initData() {
        accountList.clear()
        val gateways = manager2.getAccounts(false)
        for (gateway in gateways) {
            if (gateway.num == 0.toByte() || gateway.num == 1.toByte()) {
                // num 为 0 或 1 的帐号不加入列表
            } else {
                accountList.add(gateway)
            }
        }
        Collections.sort(accountList, DeviceSorter.NameComparator(5))
    }

    override fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return DeviceHolder(this, parent!!)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // Every position holds an account, so an "Admin" row still counts in getItemCount and is
        // only hidden.
        val accountItem = accountList[position]
        if (holder is DeviceHolder) {
            val name = accountItem.nameStr

            if (name == "Admin") {
                holder.itemView.visibility = View.GONE
            } else {
                // Row views are recycled, so a view hidden for "Admin" has to be made visible
                // again when it is reused for another account.
                holder.itemView.visibility = View.VISIBLE
                val iconView = holder.iconView
                // Forces the icon to a 64 dp square; setViewSize needs LinearLayout parameters on
                // it.
                setViewSize(iconView, DensityUtil.dp2px(this, 64f))


                // The picture falls back to ic_account both when no file exists at the path and
                // when decodeFile returns null for a file it cannot decode.
                val path = ImageFileUtils.getPicturePath(this, "HeadImage", name)
                val file = File(path)
                if (file.exists()) {
                    val picture = BitmapFactory.decodeFile(path)
                    if (picture != null) {
                        holder.iconView.setImageBitmap(picture)
                    } else {
                        holder.iconView.setImageResource(R.drawable.ic_account)
                    }
                } else {
                    holder.iconView.setImageResource(R.drawable.ic_account)
                }
                holder.titleView.text = name
                holder.titleView.setTextColor(ContextCompat.getColor(this, R.color.textPrimary))
                val rootLayout = holder.clickLayout
                // Taps are handled on itemView below, so clickLayout is made non-clickable and
                // loses its background, leaving touches and pressed state to the row itself.
                rootLayout.isClickable = false
                rootLayout.isFocusable = false
                rootLayout.background = null
                // An account with num 1 only gets a tip toast; any other opens AccountEditActivity
                // with diverType 0 and the account as the Account extra.
                holder.itemView.setOnClickListener {
                    if (accountItem.num == 1.toByte()) {
                        showToastByResOnUi(R.string.tip_account_mange_1)
                    } else {
                        val intent = Intent(this, AccountEditActivity::class.java)
                        intent.putExtra("diverType", 0)
                        intent.putExtra("Account", accountList[position])
                        startActivity(intent)
                    }
                }
                // Returns true so the long press is consumed and no click follows it; the dialog's
                // edit button repeats the tap action and then closes the dialog.
                holder.itemView.setOnLongClickListener {
                    if (accountItem.num == 1.toByte()) {
                        showToastByResOnUi(R.string.tip_account_mange_1)
                    } else {
                        val dialogView = inflateLayout(R.layout.fragment_interaction_dialog)
                        val dialogInteraction = showDialogView(dialogView)
                        val edit_account = dialogView.findViewById<TextView>(R.id.edit_device)
                        val delete_account = dialogView.findViewById<TextView>(R.id.delete_device)
                        val cancel_account = dialogView.findViewById<TextView>(R.id.cancel_account)

                        edit_account.setOnClickListener {
                            val intent = Intent(this, AccountEditActivity::class.java)
                            intent.putExtra("diverType", 0)
                            intent.putExtra("Account", accountList[position])
                            startActivity(intent)
                            dialogInteraction.cancel()
                        }
                        delete_account.setOnClickListener {
                            if (accountItem.num == 1.toByte()) {
                                val msg = getString(R.string.canNotDeleteAdmin)
                                showMessageDialog(msg, object : PanelLifecycle() {})
                            } else {
                                val deleteMsg = getString(R.string.areYouSureToDeleteAccount)
                                // Every account sharing this row's name is handled, one per
                                // gateway. If its gateway is local, a SingleBytePacket carrying
                                // that account's num is sent; a remote gateway only shows a toast;
                                // an unknown gateway index is skipped. With matches on one local
                                // and one remote gateway, one packet is sent and one toast shown.
                                postConfirm(deleteMsg, object : PanelLifecycle() {
                                    override fun onClose() {
                                        val accounts = manager2.getAccountsByName(accountItem.name)
                                        for (accountInList in accounts) {
                                            val gateway = manager2.getGatewayByIndex(accountInList.gatewayDatabaseIndex)
                                            if (gateway != null) {
                                                if (gateway.isRemote) {
                                                    showToastByResOnUi(R.string.canNotDeleteRemotely)
                                                } else {
                                                    val message = SingleBytePacket.FACTORY.create(gateway, accountInList.num)
                                                    gateway.sendPacket(message)
                                                }
                                            }
                                        }
                                    }
                                })
                                // The action dialog closes as soon as the confirmation is posted,
                                // before the user answers it.
                                dialogInteraction.cancel()
                            }
                        }
                        cancel_account.setOnClickListener { dialogInteraction.cancel() }
                    }
                    true
                }
            }
        }
    }

    /**
     * view.layoutParams must be LinearLayout.LayoutParams, or the cast throws. Assigning them back
     * is what makes the view take on the new width and height.
     */
    fun setViewSize(view: View, size: Int) {
        val layoutParams = view.layoutParams as LinearLayout.LayoutParams
        layoutParams.height = size
        layoutParams.width = size
        view.layoutParams = layoutParams
    }

    /**
     * Every row uses the one holder type, and createViewHolder ignores viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }
}
