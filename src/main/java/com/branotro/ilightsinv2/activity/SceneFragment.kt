/*
 * Lists the scenes through HomeListFragment, whose items list this adapter reads. A tap triggers
 * the scene on every gateway copy found by name. The arrow opens the detail screen by database
 * index. A long press opens a two-item menu for edit or delete. Deletion, like running, goes to
 * each gateway copy of the scene and skips gateways with no connection. The list itself changes
 * only when a SceneTimerListUpdateEvent triggers reload.
 */
package com.branotro.ilightsinv2.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.command2.DeleteScenePacket
import com.branotro.ilightsinv2.command2.SceneTrigger
import com.branotro.ilightsinv2.device.Scene
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.util.ImageFileUtils

/**
 * Home list of the scenes (SceneInfoTable) of the logged-in gateways, one row per name. The add
 * button opens SceneEditActivity; a tap runs the scene on every local gateway holding it
 * (SceneTrigger), its arrow opens SceneDetailActivity, a long press offers edit and delete.
 */
class SceneFragment : HomeListFragment<Scene>() {
    override val layoutId: Int
        get() = R.layout.fragment_scene_list
    /**
     * The base class reads this in onViewCreated and opens editScreen with diverType 1 for a new
     * scene.
     */
    override val addButtonId = R.id.sceneAddButton
    override val editScreen: Class<*> = SceneEditActivity::class.java
    override val emptyHintId = R.string.tipsForScene

    override fun load(): List<Scene> = manager.getScenes()

    override fun createAdapter(): RecyclerView.Adapter<*> = SceneAdapter()

    /** SceneTrigger (0x2B, flag 1) to each local gateway holding a scene of this name. */
    private fun runScene(scene: Scene) {
        // Each copy has its own gateway index and scene number. The trigger uses the copy's num,
        // which need not match the row's.
        for (copy in manager.getScenesByName(scene.name, true)) {
            // Copies on gateways with no connection are skipped without notice.
            val connection = manager.getGatewayByIndex(copy.gatewayID) ?: continue
            connection.sendPacket(SceneTrigger.create(connection, copy.num, 1))
        }
        // The toast shows even when no gateway was reached.
        mainActivity.showShortToast(getString(R.string.sceneRun, scene.displayName))
    }

    /** DeleteScenePacket to each local gateway holding the scene; the replies clear the tables. */
    private fun deleteScene(scene: Scene) {
        for (copy in manager.getScenesByName(scene.name, true)) {
            val connection = manager.getGatewayByIndex(copy.gatewayID) ?: continue
            connection.sendPacket(DeleteScenePacket.FACTORY.create(connection, copy.num))
        }
    }

    private fun sceneMenu(scene: Scene) {
        AlertDialog.Builder(mainActivity)
            .setTitle(scene.displayName)
            .setItems(arrayOf(getString(R.string.sceneEdit), getString(R.string.sceneDelete))) { _, which ->
                if (which == 0) {
                    // diverType 0 with the row scene's database index opens the editor on that one
                    // record; the other gateways' copies are not passed.
                    startActivity(Intent(mainActivity, SceneEditActivity::class.java)
                        .putExtra("diverType", 0).putExtra("SceneDatabaseID", scene.databaseIndex))
                } else {
                    // The delete packets go out only from the confirm panel's onClose callback,
                    // not when the menu item is tapped.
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

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: SceneHolder, position: Int) {
            val scene = items[position]
            holder.title.text = scene.displayName
            // The picture SceneEditActivity saved under the scene's name, else the plain icon.
            val picture = ImageFileUtils.getPictureFile(mainActivity, SceneEditActivity.SceneImageDir, scene.displayName)
            // decodeFile gives null for a file it cannot read, so a missing or undecodable picture
            // falls back to icon_scene_select.
            val bitmap = if (picture != null && picture.exists()) BitmapFactory.decodeFile(picture.path) else null
            if (bitmap != null) holder.image.setImageBitmap(bitmap) else holder.image.setImageResource(R.drawable.icon_scene_select)
            // Listeners are reset on each bind, so a recycled holder always acts on the scene it
            // now shows.
            holder.itemView.setOnClickListener { runScene(scene) }
            holder.detail.setOnClickListener {
                startActivity(Intent(mainActivity, SceneDetailActivity::class.java).putExtra("SceneDatabaseID", scene.databaseIndex))
            }
            holder.itemView.setOnLongClickListener {
                sceneMenu(scene)
                // Returning true consumes the long press, so the tap listener does not also run
                // the scene.
                true
            }
        }
    }
}
