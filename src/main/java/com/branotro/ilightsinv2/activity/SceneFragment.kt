package com.branotro.ilightsinv2.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseListFragment
import com.branotro.ilightsinv2.command2.DeleteScenePacket
import com.branotro.ilightsinv2.command2.SceneTrigger
import com.branotro.ilightsinv2.device.Scene
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.message.EmptyPositionMessage
import com.branotro.ilightsinv2.util.ImageFileUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Home list of the scenes (SceneInfoTable) of the logged-in gateways, one row per name. The add
 * button opens SceneEditActivity; a tap runs the scene on every local gateway holding it
 * (SceneTrigger), its arrow opens SceneDetailActivity, a long press offers edit and delete.
 */
class SceneFragment : BaseListFragment() {
    private val scenes = ArrayList<Scene>()

    val mainActivity: MainActivity
        get() = activity as MainActivity

    override val layoutId: Int
        get() = R.layout.fragment_scene_list

    override val isSwipeRefreshEnabled: Boolean
        get() = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.fragmentRecyclerView)
        list.layoutManager = LinearLayoutManager(mainActivity)
        list.adapter = SceneAdapter()
        view.findViewById<View>(R.id.sceneAddButton).setOnClickListener {
            startActivity(Intent(mainActivity, SceneEditActivity::class.java).putExtra("diverType", 1))
        }
        reload()
    }

    override fun onRefresh(view: SwipeRefreshLayout) {
        mainActivity.syncGateways { if (getView() != null) setRefreshing(false) }
    }

    private fun reload() {
        if (view == null) return
        scenes.clear()
        scenes.addAll(manager.getDevices())
        requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView).adapter?.notifyDataSetChanged()
        if (scenes.isEmpty()) showHint(getString(R.string.tipsForScene)) { } else showContent()
    }

    /** Scene replies and deletes post this pulse once the tables changed. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScenesChanged(event: EmptyPositionMessage) {
        reload()
    }

    /** SceneTrigger (0x2B, flag 1) to each local gateway holding a scene of this name. */
    private fun runScene(scene: Scene) {
        for (copy in manager.getDevicesByName(scene.name, true)) {
            val connection = manager.getGatewayByIndex(copy.gatewayID) ?: continue
            connection.sendPacket(SceneTrigger.create(connection, copy.num, 1))
        }
        mainActivity.showShortToast(getString(R.string.sceneRun, scene.displayName))
    }

    /** DeleteScenePacket to each local gateway holding the scene; the replies clear the tables. */
    private fun deleteScene(scene: Scene) {
        for (copy in manager.getDevicesByName(scene.name, true)) {
            val connection = manager.getGatewayByIndex(copy.gatewayID) ?: continue
            connection.sendPacket(DeleteScenePacket.FACTORY.create(connection, copy.num))
        }
    }

    private fun sceneMenu(scene: Scene) {
        AlertDialog.Builder(mainActivity)
            .setTitle(scene.displayName)
            .setItems(arrayOf(getString(R.string.sceneEdit), getString(R.string.sceneDelete))) { _, which ->
                if (which == 0) {
                    startActivity(Intent(mainActivity, SceneEditActivity::class.java)
                        .putExtra("diverType", 0).putExtra("SceneDatabaseID", scene.databaseIndex))
                } else {
                    mainActivity.postConfirm(getString(R.string.sceneDeleteConfirm, scene.displayName), object : PanelLifecycle() {
                        override fun onClose() = deleteScene(scene)
                    })
                }
            }
            .show()
    }

    private class SceneHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.sceneItemTitle)
        val image: ImageView = itemView.findViewById(R.id.sceneItemImage)
        val detail: ImageView = itemView.findViewById(R.id.sceneItemDetail)
    }

    private inner class SceneAdapter : RecyclerView.Adapter<SceneHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            SceneHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_scene, parent, false))

        override fun getItemCount() = scenes.size

        override fun onBindViewHolder(holder: SceneHolder, position: Int) {
            val scene = scenes[position]
            holder.title.text = scene.displayName
            // The picture SceneEditActivity saved under the scene's name, else the plain icon.
            val picture = ImageFileUtils.getPictureFile(mainActivity, SceneEditActivity.SceneImageDir, scene.displayName)
            val bitmap = if (picture != null && picture.exists()) BitmapFactory.decodeFile(picture.path) else null
            if (bitmap != null) holder.image.setImageBitmap(bitmap) else holder.image.setImageResource(R.drawable.icon_scene_select)
            holder.itemView.setOnClickListener { runScene(scene) }
            holder.detail.setOnClickListener {
                startActivity(Intent(mainActivity, SceneDetailActivity::class.java).putExtra("SceneDatabaseID", scene.databaseIndex))
            }
            holder.itemView.setOnLongClickListener {
                sceneMenu(scene)
                true
            }
        }
    }
}
