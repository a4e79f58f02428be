/*
 * Edits a stored scene or builds a new one: it gathers the scene's device and timer entries from
 * the local database, lets the user change the name, fade time, picture and member lists, and on
 * commit sends scene packets to each gateway involved. onCreate runs loadSceneFromIntent first,
 * and only if that succeeds wires the listeners and fills the views. The device and timer maps are
 * replaced whole by EventBus events from other screens. Commit work runs on a separate thread that
 * validates the input, writes the fade time into each light's state bytes, groups entries by
 * gateway and sends SetScenePacket or DeleteScenePacket, then moves the picture file to the path
 * named after the scene. A new picture flows from the camera or gallery result into a "temp" file
 * whose path is kept in picturePath, while bitmapHistory keeps recent decoded bitmaps and recycles
 * older ones.
 */
package com.branotro.ilightsinv2.activity

import android.Manifest
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.collection.MultiValueMap
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.device.Scene
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.message.DeviceMapHolder
import com.branotro.ilightsinv2.message.DeviceMapMessage
import com.branotro.ilightsinv2.message.SceneTimerListUpdateEvent
import com.branotro.ilightsinv2.command2.DeleteScenePacket
import com.branotro.ilightsinv2.command2.SetScenePacket
import com.branotro.ilightsinv2.g.message.SceneDevice
import com.branotro.ilightsinv2.g.message.SceneDevice.SceneDeviceDetail
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ImageFileUtils
import com.makeramen.roundedimageview.RoundedImageView

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SceneEditActivity : BaseToolbarActivity() {
    /**
     * Read from the "diverType" extra in loadSceneFromIntent. Any value other than 0 or 1 makes
     * that method show an error and finish the activity, so the rest of the code only ever sees 0
     * or 1.
     */
    private var mode = -1 //0为编辑 1为添加
    /**
     * Set when a DeviceMapMessage replaces deviceItems, and on commit when the typed fade time
     * differs from gradientTime. In edit mode it chooses the full delete-and-resend path over the
     * rename-only packet.
     */
    private var deviceGroupChanged = false
    /**
     * Kept up to date by the name field's watcher and checked first on commit. It is true when the
     * name's byte length passes 24, the width stringToBytes later pads the name to.
     */
    private var nameTooLong = false
    /**
     * Latched to true by beforeTextChanged and never reset; isNameChanged requires it along with a
     * real text difference.
     */
    private var nameEdited = false
    /**
     * Fade time read from the first light entry found at load, and compared with the typed value
     * on commit to decide whether every gateway must be resent.
     */
    private var gradientTime = 0
    /**
     * Path of the "temp" file written by onActivityResult after a camera or gallery result. It
     * stays null until such a result arrives, and on commit a non-null value means a new picture
     * has to be moved to the scene's file.
     */
    private var picturePath: String? = null
    private lateinit var scene2: Scene
    /**
     * Display name captured in edit mode before any rename, so commit can still find the picture
     * file stored under the old name.
     */
    private var sceneDisplayName: String? = null
    /**
     * Path of the scene's existing picture file, looked up by display name in setupSceneViews.
     * callDeleteSavedPictures removes it when a delete was requested.
     */
    private var defaultPicturePath: String? = null
    private var picture: Bitmap? = null
    private lateinit var imageUri: Uri
    /**
     * Name text as first shown in edit mode. isNameChanged compares the current field against it,
     * and it stays empty in add mode.
     */
    private var originalName = ""
    /**
     * Keyed by composeDeviceKey values. The map is filled at load and can later be replaced whole
     * by onDeviceGroupSelectActivityMapResultEvent.
     */
    private var deviceItems: HashMap<Long, SceneDeviceDetail> = HashMap()
    /**
     * Keyed by timer database index. The map is filled at load and can later be replaced whole by
     * onTimeObjectSelectActivityMapList.
     */
    private var timerItems: HashMap<Int, SceneDeviceDetail> = HashMap()
    /**
     * Snapshot of the keys present at load. isItemsChanged compares the current maps against these
     * sets to decide whether leaving needs confirmation.
     */
    private var selectedDeviceKeys: HashSet<Long> = HashSet()
    private var selectedTimerKeys: HashSet<Int> = HashSet()
    private val pickImageRequest = 3
    private val captureImageRequest = 4
    private val cameraPermissionRequest = 5
    private var bitmapHistory = arrayListOf<Bitmap>() //只保留最近的一张图片，超出则回收
    /**
     * Set only by the dialog's delete option and cleared when the camera or album option is
     * picked. Nothing is deleted until commit calls callDeleteSavedPictures.
     */
    private var pictureDeleteRequested = false
    /**
     * Tracks whether this instance has already asked for runtime permissions. It is not saved in
     * the instance state, so after recreation the first tap asks again instead of opening
     * settings.
     */
    private var cameraPermissionRequested = false
    override fun getLayoutResId(): Int {
        return R.layout.activity_scene_edit
    }

    /**
     * The order matters: imageUri is restored before anything else because a camera result can
     * reach a recreated activity, and views are only set up when loadSceneFromIntent has not
     * already called finish.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading a lateinit field before it is set throws, so the URI given to the camera must
        // come back from the saved state when the activity was destroyed while the camera was
        // open.
        savedInstanceState?.getParcelable<Uri>("imageUri")?.let { imageUri = it }
        val isGood = loadSceneFromIntent()
        if (isGood) {
            updateTitle()
            setupListeners()
            setupSceneViews()
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The isInitialized check avoids reading an unset lateinit field when the camera was never
        // launched.
        if (::imageUri.isInitialized) outState.putParcelable("imageUri", imageUri)
    }

    //加载Scene,返回true，加载完毕，false加载中止
    private fun loadSceneFromIntent(): Boolean {
        // Each failure path below shows a toast, calls finish and returns false, which makes
        // onCreate skip all view setup.
        mode = intent.getIntExtra("diverType", -1)
        if (mode == 1) {
            // A fresh Scene() is only filled by the gathering loop below when its databaseIndex is
            // above zero.
            scene2 = Scene()
        } else if (mode == 0) {
            if (intent.hasExtra("SceneDatabaseID")) {
                val sceneId = intent.getIntExtra("SceneDatabaseID", -1)
                logDebug("发送过来的情景的ID是 $sceneId")
                val scene = database.getScene(sceneId)
                if (scene == null) {
                    showToastByResOnUi(R.string.sceneedit_error_operation)
                    finish()
                    return false
                } else {
                    scene2 = scene
                }
            } else {
                showToastByResOnUi(R.string.sceneedit_error_operation)
                finish()
                return false
            }
        } else {
            showToastByResOnUi(R.string.sceneedit_error_edit_mode_undefined)
            finish()
            return false
        }
        // Only a scene with a positive database index has stored entries, so only then are both
        // maps rebuilt from the database.
        if (scene2.databaseIndex > 0) {
            logDebug("此时编辑的情景Index：" + scene2.databaseIndex)
            selectedDeviceKeys.clear()
            selectedTimerKeys.clear()
            // The same scene name can exist once per gateway. Entries from every match are merged
            // into one device map and one timer map, and each currentScene supplies its own
            // gateway for timer lookups and its remote flag.
            val scenes = manager2.getScenesByName(
                scene2.name
            )
            // Makes sure the fade time comes from the first light entry met, with later lights
            // skipped for this purpose.
            var isGradientAttributeDetected = false
            for (currentScene in scenes) {
                for (deviceSceneOption in database.getSceneDeviceList(currentScene)) {
                    // Flag 2 marks a timer entry. Its sceneState[2] carries the schedule index
                    // that is resolved against the scene's own gateway.
                    if (deviceSceneOption.sceneFlag.toInt() == 2) {
                        val timer = database.getScheduleByIndex(
                            deviceSceneOption.sceneState[2].toInt(),
                            currentScene.gatewayID
                        )
                        if (timer != null) {
                            logDebug("【数据库】情景id" + scene2.num + "  情境下的定时名称   " + timer.displayName + "  所属网关index: " + timer.gatewayIndex)
                            val deviceDetail = SceneDeviceDetail(
                                deviceSceneOption.sceneFlag.toByte(),
                                deviceSceneOption.sceneState,
                                timer.databaseIndex,
                                timer.gatewayIndex,
                                timer.name,
                                timer.timerPower,
                                timer.repeatType,
                                timer.repeatCycle,
                                timer.startHour,
                                timer.startMinute,
                                timer.endHour,
                                timer.endMinute
                            )
                            // A timer with the same database index that appears under another
                            // gateway's scene overwrites the earlier entry, so each timer is kept
                            // once.
                            timerItems[timer.databaseIndex] = deviceDetail
                            selectedTimerKeys.add(timer.databaseIndex)
                        } else {
                            logDebug("【数据库】情景id" + scene2.num + "  情境下的定时配对信息为空")
                        }
                    } else {
                        // Any flag other than 2 is handled as a device entry, looked up by its
                        // device database index. A missing device is only logged.
                        val device = database.getDeviceByIndex(deviceSceneOption.deviceDatabaseIndex)
                        if (device != null) {
                            logDebug(
                                "【数据库】情景id" + scene2.num + "  情境下的设备名称 : " + ByteUtils.bytesToStringWithoutNul(
                                    device.deviceName
                                )
                            )
                            if (!isGradientAttributeDetected) {
                                val devicetype = device.deviceType
                                // The same list of type codes gates the fade-time bytes in the
                                // commit thread, so both sides read and write bytes 6 to 9 for the
                                // same devices.
                                if (devicetype == 1 || devicetype == 2 || devicetype == 3 || devicetype == 4 || devicetype == 5 || devicetype == 10 || devicetype == 12 || devicetype == 13 || devicetype == 20001 || devicetype == 20002 || devicetype == 30001 || devicetype == 30002 || devicetype == 40001 || devicetype == 40002 || devicetype == 50001 || devicetype == 50002) {
                                    val value = ByteArray(2)
                                    // Built high byte first from index 7, then index 6. This
                                    // mirrors the commit path, which writes the low byte to index
                                    // 6 and the high byte to index 7. For example, a stored 300
                                    // has 0x2C at index 6 and 0x01 at index 7, giving the array
                                    // [0x01, 0x2C] here.
                                    value[0] = (deviceSceneOption.sceneState[7].toInt() and 0xFF).toByte()
                                    value[1] = (deviceSceneOption.sceneState[6].toInt() and 0xFF).toByte()
                                    gradientTime = ByteUtils.bytesToShort(value).toInt()
                                    isGradientAttributeDetected = true
                                }
                            }
                            val deviceDetail = SceneDeviceDetail(
                                deviceSceneOption.sceneFlag.toByte(),
                                device.deviceAddress,
                                device.endPoint,
                                deviceSceneOption.sceneState,
                                device.databaseIndex,
                                device.gatewayDatabaseIndex,
                                device.getDisplayName(this),
                                device.displayImageID
                            )
                            deviceDetail.factoryID = device.factoryID
                            deviceDetail.firmwareID = device.firmwareID
                            // Commit drops every entry whose flag is set here, so devices reached
                            // through a remote gateway are never sent.
                            deviceDetail.gatewayisRemote = currentScene.gatewayisRemote
                            // Must be set before buildDeviceKey, which reads DeviceType to form
                            // the map key.
                            deviceDetail.DeviceType =
                                getDeviceTypeCode(device, deviceSceneOption.sceneState)
                            val deviceDetailMapKey =
                                buildDeviceKey(deviceDetail)
                            // Both the map and the selected set get the same key, so right after
                            // load isItemsChanged finds no difference.
                            deviceItems[deviceDetailMapKey] = deviceDetail
                            selectedDeviceKeys.add(deviceDetailMapKey)
                        } else {
                            logDebug("【数据库】情景id" + scene2.num + "  情境下的设备配对信息为空")
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Modes other than 0 and 1 never reach here because loadSceneFromIntent finishes the activity
     * first.
     */
    private fun updateTitle() {
        if (mode == 0) {
            setTitle(R.string.scene_edit_edit)
        } else if (mode == 1) {
            setTitle(R.string.scene_edit_add)
        }
    }

    private fun setupListeners() {
        val btnCommit = findViewById<Button>(R.id.sceneEditCommit)
        btnCommit.setOnClickListener(CommitClickListener())
        val btnDefaultState = findViewById<Button>(R.id.sceneEditDefault)
        btnDefaultState.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Hands the current maps and the scene to the default-state screen. Any new
                // selection comes back through the EventBus subscribers below rather than through
                // an activity result.
                val openDefault = Intent(this@SceneEditActivity, SceneDefaultActivity::class.java)
                openDefault.putExtra("SceneDeviceList", deviceItems)
                openDefault.putExtra("SceneTimerList", timerItems)
                openDefault.putExtra("Scene", scene2)
                startActivity(openDefault)
            }

        })
        val imgSelect = findViewById<RoundedImageView>(R.id.sceneEditPic)
        imgSelect.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The dialog opens only when both camera and write-storage access are held.
                // Otherwise requestCameraPermission asks for those two plus read access, and
                // onRequestPermissionsResult opens the dialog once access is granted.
                if (hasPermission(Manifest.permission.CAMERA) && hasPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    showPictureDialog()
                } else {
                    requestCameraPermission()
                }
            }

        })
    }

    private fun requestCameraPermission() {
        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // shouldShowRequestPermissionRationale returns false both on the first request and after
        // "don't ask again". After a first request, this branch sends the user to the app's
        // settings page instead of asking.
        if (cameraPermissionRequested && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // Opening the dialog shows the no-permission toast. Closing it opens this package's
            // details page in the system settings, where the user can grant the permissions by
            // hand.
            val msg = getString(R.string.openPhonePermission)
            showMessageDialog(msg, object : PanelLifecycle() {
                override fun onOpen() {
                    super.onOpen()
                    updateToastShort(getString(R.string.noPermission))
                }

                override fun onClose() {
                    super.onClose()
                    val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", myApplication.packageName, null)
                    intent.data = uri
                    startActivity(intent)
                }
            })
        } else {
            // Set before the request so that the next denied tap can take the settings branch
            // above.
            cameraPermissionRequested = true
            ActivityCompat.requestPermissions(this, permissions, cameraPermissionRequest)
        }
    }

    /**
     * Only edit mode loads a picture. The name watcher is attached in every mode, and the name and
     * fade-time fields are filled only in edit mode.
     */
    private fun setupSceneViews() {
        //加载图片
        if (mode == 0) {
            sceneDisplayName = scene2.displayName
            // Cancels any pending Glide load on the image view before a new one is started.
            Glide.with(this).clear(findViewById<RoundedImageView>(R.id.sceneEditPic))
            // When this runs from onCreate, no activity result has set picturePath yet, so the
            // scene's stored file in the else branch supplies the picture.
            if (picturePath != null) {
                val o = BitmapFactory.Options()
                // Halves both sides, so a 4000x3000 file decodes to 2000x1500, a quarter of the
                // pixels. This bitmap only confirms the file decodes and is kept in history, while
                // Glide loads the path itself for display.
                o.inSampleSize = 2
                picture = BitmapFactory.decodeFile(picturePath, o)
                if (picture != null) {
                    val requestBuilder = Glide.with(this).load(picturePath)
                    requestBuilder.apply(glideOptions)
                    requestBuilder.into(findViewById<RoundedImageView>(R.id.sceneEditPic))
                    addBitmapToHistory(picture!!)
                }
            } else {
                // The stored picture lives in SceneImageDir under the scene's display name, the
                // same naming commit uses when it moves or renames picture files.
                defaultPicturePath = ImageFileUtils.getPicturePath(
                    this,
                    SceneImageDir,
                    scene2.displayName
                )
                if (defaultPicturePath != null) {
                    val defaultPic = File(defaultPicturePath)
                    if (defaultPic.exists()) {
                        val o = BitmapFactory.Options()
                        o.inSampleSize = 2
                        picture = BitmapFactory.decodeFile(defaultPicturePath, o)
                        if (picture != null) {
                            val requestBuilder = Glide.with(this).load(defaultPicturePath)
                            requestBuilder.apply(glideOptions)
                            requestBuilder.into(findViewById<RoundedImageView>(R.id.sceneEditPic))
                            addBitmapToHistory(picture!!)
                        }
                    }
                }
            }
        }
        //加载名称
        val mName = findViewById<EditText>(R.id.sceneEditName)
        // Attached before setText below, so filling the field in edit mode already runs the
        // watcher's callbacks.
        mName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Counts bytes, not characters. Eight three-byte characters make 24 bytes and
                // pass, nine make 27 and set nameTooLong.
                nameTooLong = s.toString().toByteArray().size > 24
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
                // beforeTextChanged also fires for the setText call below, so in edit mode this is
                // already true after load, and isNameChanged then depends on the comparison with
                // originalName.
                if (!nameEdited) nameEdited = true
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        if (mode == 0) {
            val name = findViewById<EditText>(R.id.sceneEditName)
            // The scene name is stored as a byte array. It is decoded to text and trailing NUL
            // characters are trimmed before display.
            name.setText(ByteUtils.trimNul(ByteUtils.bytesToString(scene2.name)))
            val time = findViewById<EditText>(R.id.sceneEditGradientTime)
            time.setText(gradientTime.toString())
            val origin = findViewById<EditText>(R.id.sceneEditName)
            // Read back from the field, so originalName matches exactly how the EditText holds the
            // text, and later comparisons compare like with like.
            originalName = origin.text.toString()
        }
    }

    /**
     * True only when the field was touched and its text now differs from the name shown at load.
     * Typing a change and then undoing it gives false.
     */
    private val isNameChanged: Boolean
        get() = nameEdited && originalName != (findViewById<View>(R.id.sceneEditName) as EditText).text.toString()

    // Asks for confirmation to leave when the selected devices or timers differ
    private fun isItemsChanged(): Boolean {
        // The check compares key sets only, first by size and then by membership: devices first,
        // and timers only if the devices match. Changed state bytes inside an entry with the same
        // key do not count. A true result means confirmExitWithoutSave has already opened its
        // dialog, so callers must not leave on their own.
        var changed: Boolean
        if (deviceItems.keys.size == selectedDeviceKeys.size) {
            changed = false
            for (key in deviceItems.keys) {
                if (!selectedDeviceKeys.contains(key)) {
                    confirmExitWithoutSave()
                    changed = true
                }
            }
        } else {
            confirmExitWithoutSave()
            changed = true
        }
        if (!changed) {
            if (timerItems.keys.size == selectedTimerKeys.size) {
                for (key in timerItems.keys) {
                    if (!selectedTimerKeys.contains(key)) {
                        confirmExitWithoutSave()
                        changed = true
                    }
                }
            } else {
                confirmExitWithoutSave()
                changed = true
            }
        }
        return changed
    }

    /**
     * Normal back navigation runs only when the item sets match their load-time snapshot.
     * Otherwise the confirmation dialog's close handler finishes the activity.
     */
    override fun onBackPressed() {
        if (!isItemsChanged()) super.onBackPressed()
    }

    /**
     * The base class's initToast runs only when isItemsChanged reports no difference, under the
     * same guard as onBackPressed.
     */
    override fun initToast() {
        if (!isItemsChanged()) {
            super.initToast()
        }
    }

    /**
     * Closing the message dialog finishes the activity, so any unsaved changes are dropped.
     */
    private fun confirmExitWithoutSave() {
        val msg = getString(R.string.exitWithoutSave)
        showMessageDialog(msg, object : PanelLifecycle() {
            override fun onClose() {
                super.onClose()
                finish()
            }
        })
    }

    /**
     * Called at the end of the commit thread, which is why view updates go through runOnUiThread.
     * Nothing happens unless the user chose delete. In that case both the temp file and the stored
     * scene picture are removed and the placeholder is shown.
     */
    private fun callDeleteSavedPictures() {
        if (pictureDeleteRequested) {
            if (picturePath != null) {
                val file = File(picturePath)
                if (file.exists()) {
                    file.delete()
                    runOnUiThread {
                        Glide.with(this@SceneEditActivity)
                            .load(R.drawable.icon_scene_select)
                            .apply(glideOptions)
                            .into(findViewById<RoundedImageView>(R.id.sceneEditPic))
                    }
                }
            }
            if (defaultPicturePath != null) {
                val file = File(defaultPicturePath)
                if (file.exists()) {
                    file.delete()
                    runOnUiThread {
                        Glide.with(this@SceneEditActivity)
                            .load(R.drawable.icon_scene_select)
                            .apply(glideOptions)
                            .into(findViewById<RoundedImageView>(R.id.sceneEditPic))
                    }
                }
            }
            // Recycles and drops the oldest bitmap only when it is not already recycled.
            if (bitmapHistory.size > 0) {
                if (!bitmapHistory[0].isRecycled) {
                    bitmapHistory[0].recycle()
                    bitmapHistory.removeAt(0)
                }
            }
        }
    }

    /**
     * Delete is offered only while bitmapHistory holds a bitmap, and it is hidden when no picture
     * has been decoded.
     */
    private fun showPictureDialog() {
        val contentLayout =
            inflateLayout(R.layout.dlayout_picture_handler)
        val pictureSelectionDialog = showDialogView(contentLayout)
        val mCamera = contentLayout.findViewById<TextView>(R.id.dlayoutAddPictureCamera)
        val mAlbum = contentLayout.findViewById<TextView>(R.id.dlayoutAddPictureAlbum)
        val mDelete = contentLayout.findViewById<TextView>(R.id.dlayoutAddPictureDelete)
        val mClose = contentLayout.findViewById<TextView>(R.id.dlayoutAddPictureClose)

        if (bitmapHistory.size < 1) {
            mDelete.visibility = View.GONE
        } else {
            mDelete.visibility = View.VISIBLE
        }
        mCamera.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Choosing a new source cancels any pending delete, so the new picture is not
                // removed on commit.
                pictureDeleteRequested = false
                launchCamera()
                pictureSelectionDialog.dismiss()
            }
        })
        mAlbum.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                pictureDeleteRequested = false
                pickImage()
                pictureSelectionDialog.dismiss()
            }
        })
        mDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                requestPictureDelete()
                pictureSelectionDialog.dismiss()
            }
        })
        mClose.setOnClickListener(CancelDialogListener(pictureSelectionDialog))
    }

    private fun launchCamera() {
        if (isSdCardMounted) {
            imageUri = if (isAndroidQOrLater()) {
                contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    ContentValues()
                )!!
            } else {
                if (SDK_INT >= 24) {
                    FileProvider.getUriForFile(
                        this,
                        "com.branotro.ilightsinv2.fileprovider",
                        ImageFileUtils.getOrCreatePictureFile(
                            this,
                            SceneImageDir,
                            "temp"
                        )
                    )
                } else {
                    Uri.fromFile(
                        ImageFileUtils.getOrCreatePictureFile(
                            this,
                            SceneImageDir,
                            "temp"
                        )
                    )
                }
            }
            val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Lets the camera app read the content URI handed to it in EXTRA_OUTPUT.
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // imageUri is a lateinit field that onActivityResult reads again. It is kept in the
            // saved instance state so it survives recreation between these two points.
            camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(camera, captureImageRequest)
        }
    }

    /**
     * ACTION_PICK with an image MIME type opens a gallery chooser. The chosen content URI comes
     * back to onActivityResult under pickImageRequest.
     */
    private fun pickImage() {
        val selectPicture = Intent()
        selectPicture.type = "image/*"
        selectPicture.action = Intent.ACTION_PICK
        startActivityForResult(selectPicture, pickImageRequest)
    }

    /**
     * Only marks the delete and shows the placeholder now. The files themselves are removed on
     * commit by callDeleteSavedPictures, and a request with no bitmap in history does nothing.
     */
    private fun requestPictureDelete() {
        if (bitmapHistory.size > 0) {
            pictureDeleteRequested = true
            Glide.with(this).load(R.drawable.icon_scene_select)
                .into(findViewById<RoundedImageView>(R.id.sceneEditPic))
        }
    }

    /**
     * The SceneTimerListUpdateEvent is posted right after the thread starts, without waiting for
     * the save to finish or even to pass its checks.
     */
    private inner class CommitClickListener :
        View.OnClickListener {
        override fun onClick(view: View) {
            val thread: SaveSceneThread = SaveSceneThread()
            thread.start()
            postEvent(SceneTimerListUpdateEvent())
        }

        private inner class SaveSceneThread : Thread() {
            /**
             * Runs off the main thread. Each user message is sent through runOnUiThread, and every
             * early return leaves the activity open with nothing sent.
             */
            override fun run() {
                super.run()
                val mSName = findViewById<EditText>(R.id.sceneEditName)
                val sceneName = ByteUtils.trimNul(mSName.text.toString())
                val mTime = findViewById<EditText>(R.id.sceneEditGradientTime)
                val timeStr = mTime.text.toString()
                var uTime = 0
                // Checks run in a fixed order: name byte length, empty name, no devices and no
                // timers, then the fade-time range. The first failure shows its message and stops
                // the save.
                if (nameTooLong) {
                    runOnUiThread { showToastByResOnUi(R.string.sceneedit_error_name_too_long) }
                    return
                }
                if (TextUtils.isEmpty(sceneName)) {
                    runOnUiThread { updateToastShort(getString(R.string.pleaseEnterSceneName)) }
                    return
                }
                if (deviceItems.isEmpty() && timerItems.isEmpty()) {
                    runOnUiThread { showToastByResOnUi(R.string.sceneedit_noset_warning) }
                    return
                }
                if (!TextUtils.isEmpty(timeStr)) {
                    val mTime1 = findViewById<EditText>(R.id.sceneEditGradientTime)
                    uTime = mTime1.text.toString().toInt()
                    // The range check keeps the value within 16 bits, so it fits the two bytes
                    // written into each light's state below.
                    if (uTime < 0 || uTime > 65530) {
                        runOnUiThread { showToastByResOnUi(R.string.app_error_number_out_of_range) }
                        return
                    }
                }
                // The name is padded into a 24-byte array, the same form used by the duplicate
                // lookups and the packets.
                val bSName = ByteUtils.stringToBytes(sceneName, 24)

                //验证所有网关是否已经存在
                val gatewayMap: MutableMap<Int, GatewayConfig> = HashMap()
                // Keyed the same way as deviceItems for devices, and by the unsigned timer
                // database index for timers. Device keys carry the type code in their upper 32
                // bits, so they stay apart from timer keys whenever that code is non-zero.
                val sceneDevices: MutableMap<Long, SceneDevice> = HashMap()
                // Groups entry keys by gateway database index. Every send and delete below is
                // driven by this grouping.
                val gatewayDeviceIndex = MultiValueMap<Int, Long>()
                val sentDeviceItems: MutableMap<Long, SceneDeviceDetail> = HashMap()
                // Copying the map lets remote entries be removed without touching deviceItems. The
                // values are still the same objects, so the state-byte edits below also change the
                // entries held in deviceItems.
                sentDeviceItems.putAll(deviceItems)
                val UtIterator: MutableIterator<MutableMap.MutableEntry<Long, SceneDeviceDetail>> =
                    sentDeviceItems.entries.iterator()
                while (UtIterator.hasNext()) {
                    val deviceItem: MutableMap.MutableEntry<Long, SceneDeviceDetail> =
                        UtIterator.next()
                    if (deviceItem.value.gatewayisRemote) {
                        UtIterator.remove()
                        continue
                    }
                    val deviceType = deviceItem.value.DeviceType
                    if (deviceType == 1 || deviceType == 2 || deviceType == 3 || deviceType == 4 || deviceType == 5 || deviceType == 10 || deviceType == 12 || deviceType == 13 || deviceType == 20001 || deviceType == 20002 || deviceType == 30001 || deviceType == 30002 || deviceType == 40001 || deviceType == 40002 || deviceType == 50001 || deviceType == 50002) {
                        if (uTime > 0) {
                            // With a fade time set, two-way and three-way lights get byte 1 reset
                            // from 0xFF to 0 and bytes 2 and 3 cleared before the time is written.
                            if (deviceItem.value.isThreeWayLight || deviceItem.value.isTwoWayLight) {
                                if ((deviceItem.value.sceneState[1].toInt() and 0xFF).toByte() == 0xFF.toByte()) deviceItem.value.sceneState[1] =
                                    0x00
                                deviceItem.value.sceneState[2] = 0
                                deviceItem.value.sceneState[3] = 0
                            }
                        }
                        // Little-endian split, for example 300 = 0x012C gives timeL 0x2C and timeH
                        // 0x01. The same pair goes into bytes 6-7 and again into bytes 8-9, and a
                        // value of 0 clears all four bytes.
                        val timeL = (uTime and 0xFF).toByte()
                        val timeH = ((uTime shr 8) and 0xFF).toByte()
                        deviceItem.value.sceneState[6] = timeL
                        deviceItem.value.sceneState[7] = timeH
                        deviceItem.value.sceneState[8] = timeL
                        deviceItem.value.sceneState[9] = timeH
                    }
                    sceneDevices[deviceItem.key] = deviceItem.value.GetSceneDevice()
                    gatewayDeviceIndex.put(
                        deviceItem.value.gatewayDatabaseIndex,
                        deviceItem.key
                    )
                }
                // Each timer is matched by name across gateways. Every timer found adds its own
                // entry under its gateway, with its own scene number written into sceneState[2].
                val sentTimeItems: MutableMap<Int, SceneDeviceDetail> = HashMap()
                sentTimeItems.putAll(timerItems)
                for (timeItem in sentTimeItems) {
                    val timersFound = manager2.getTimersByName(timeItem.value.timeName, true)
                    for (timerFound in timersFound) {
                        timeItem.value.sceneState[2] = timerFound.num
                        timeItem.value.gatewayDatabaseIndex = timerFound.gatewayIndex
                        sceneDevices[ByteUtils.toUnsignedLong(timerFound.databaseIndex)] =
                            timeItem.value.GetSceneDevice()
                        gatewayDeviceIndex.put(
                            timerFound.gatewayIndex,
                            ByteUtils.toUnsignedLong(timerFound.databaseIndex)
                        )
                    }
                }
                // A gateway with more than 20 entries blocks the whole save, so for example 21
                // devices on one gateway abort before any packet is sent.
                var isoksend = true
                gatewayDeviceIndex.forEachEntry { key, value ->
                    if (value.size > 20) {
                        isoksend = false
                    }
                }
                if (!isoksend) {
                    runOnUiThread { showLongToast(getString(R.string.sceneedit_too_much_scene_devices)) }
                    return
                }

                //不管添加还是设置默认状态都需要重命名 图片
                if (mode == 1) {
                    // A new scene may not reuse a name that already exists on any gateway.
                    val dupes = manager2.getScenesByName(bSName)
                    if (dupes.size > 0) {
                        runOnUiThread { showToastByResOnUi(R.string.app_error_dup_scene_names) }
                        return
                    } else if (picturePath != null) {
                        if (mode == 1) {
                            // The name is set before the picture file is looked up, so displayName
                            // already reflects the new name when the file path is built.
                            scene2.name = bSName
                            val newPictureFile = ImageFileUtils.getOrCreatePictureFile(
                                this@SceneEditActivity,
                                SceneImageDir,
                                scene2.displayName
                            )
                            val copyPictureFile = File(picturePath!!)
                            if (copyPictureFile.exists()) {
                                copyPictureFile.renameTo(newPictureFile)
                                picture = BitmapFactory.decodeFile(newPictureFile.path)
                                if (picture != null) {
                                    addBitmapToHistory(picture!!)
                                }
                            }
                        }
                    }
                    // Every gateway that has entries must exist in the database. A single missing
                    // gateway aborts the save before any packet is sent.
                    for (gIndex in gatewayDeviceIndex.keys()) {
                        val curGateway = database.getGatewayByIndex(gIndex)
                        if (curGateway == null) {
                            runOnUiThread { showToastByResOnUi(R.string.sceneedit_error_operation) }
                            return
                        } else {
                            gatewayMap[gIndex] = curGateway
                        }
                    }
                    gatewayDeviceIndex.forEachEntry { key, value ->
                        val macAddress = gatewayMap[key]?.macAddress ?: ByteBuffers.emptyBytes
                        val currentGateway = manager2.getGateway(macAddress)
                        if (currentGateway == null) {
                            showToastByResOnUi(R.string.app_error_gateway_not_exist)
                            return@forEachEntry
                        }
                        val sendDevices = ArrayList<SceneDevice>()
                        for (deviceKey in value) {
                            val sceneDevice = sceneDevices[deviceKey]
                            if (sceneDevice != null) {
                                sendDevices.add(sceneDevice)
                            }
                        }
                        if (sendDevices.size > 0) {
                            // A new scene takes the next free number on each gateway. A number of
                            // zero or less is treated as the gateway's scene limit being reached,
                            // and the user is told which gateway is full.
                            val sceneNumber = database.nextSceneNum(
                                currentGateway.gatewayDatabaseIndex,
                                currentGateway.accountDatabaseIndex
                            )
                            if (sceneNumber <= 0) {
                                updateToastShort(
                                    String.format(
                                        getString(R.string.get__gateway__hasReachUpperLimit),
                                        currentGateway.gatewayNameText,
                                        getString(R.string.scene_text)
                                    )
                                )
                            } else {
                                // One packet per gateway carries the number, the padded name and
                                // its entries. The count fits in a byte because of the 20-entry
                                // limit above.
                                currentGateway.sendPacket(
                                    SetScenePacket.FACTORY.create(
                                        currentGateway, sceneNumber, bSName, sendDevices.size.toByte(), sendDevices
                                    )
                                )
                            }
                        }
                    }
                } else if (mode == 0) {
                    // Shared by both edit paths below. It sends the entries grouped under the
                    // connection's gateway using the given number, or reports the limit when the
                    // number is zero or less.
                    val sendSceneConfig = { sceneNumber: Byte, connection: GatewayConnection ->
                        if (sceneNumber <= 0) {
                            updateToastShort(
                                String.format(
                                    getString(R.string.get__gateway__hasReachUpperLimit),
                                    connection.gatewayNameText,
                                    getString(R.string.scene_text)
                                )
                            )
                        } else {
                            val sendDevices = ArrayList<SceneDevice>()
                            val deviceKeys = gatewayDeviceIndex.get(connection.gatewayDatabaseIndex)
                            if (deviceKeys != null) {
                                for (deviceKey in deviceKeys) {
                                    val sceneDevice = sceneDevices[deviceKey]
                                    if (sceneDevice != null) {
                                        // An entry with no device address gets
                                        // ByteBuffers.twoBytes in its place before it is added to
                                        // the packet.
                                        if (sceneDevice.deviceAddress == null) {
                                            sceneDevice.deviceAddress = ByteBuffers.twoBytes
                                        }
                                        sendDevices.add(sceneDevice)
                                    }
                                }
                            }
                            logDebug("数量 " + sendDevices.size)
                            connection.sendPacket(
                                SetScenePacket.FACTORY.create(
                                    connection, sceneNumber, bSName, sendDevices.size.toByte(), sendDevices
                                )
                            )
                        }
                    }
                    // The duplicate check runs only when the name really changed, since the old
                    // name always matches the scene itself.
                    if (isNameChanged) {
                        if (manager2.getScenesByName(bSName).isNotEmpty()) {
                            runOnUiThread { showToastByResOnUi(R.string.app_error_dup_scene_names) }
                            return
                        }
                    }
                    // The fade time lives in each device's state bytes, so a changed time forces
                    // every gateway to be resent, just as a changed device selection does.
                    if (mode == 0 && gradientTime != uTime) {
                        if (!deviceGroupChanged) {
                            deviceGroupChanged = true
                        }
                    }

                    if (deviceGroupChanged) { //重命名+ 场景配置
                        val groupDeviceNumbers: MutableMap<Int, Byte> = HashMap()
                        // Maps each gateway that already holds the scene, looked up by its current
                        // name, to the scene number used there.
                        val scenes = manager2.getScenesByName(
                            scene2.name, true
                        )
                        for (scene in scenes) {
                            groupDeviceNumbers[scene.gatewayID] = scene.num
                        }

                        // Despite its name, this set holds every gateway that still has entries
                        // after the edit.
                        val unusedGateways: MutableSet<Int> =
                            HashSet()
                        for (currentSC in sceneDevices.values) {
                            unusedGateways.add(currentSC.gatewayDatabaseIndex)
                        }
                        var number: Byte = 0
                        // A gateway that held the scene but no longer has entries gets a
                        // DeleteScenePacket. One that still has entries is resent under its
                        // existing number.
                        for (gIndex in groupDeviceNumbers.keys) {
                            number =
                                if (groupDeviceNumbers[gIndex] != null) groupDeviceNumbers[gIndex]!! else 0
                            if (!unusedGateways.contains(gIndex)) {
                                val currentGateway = manager2.getGatewayByIndex(gIndex)
                                if (currentGateway == null) {
                                    showToastByResOnUi(R.string.app_error_gateway_not_exist)
                                } else {
                                    currentGateway.sendPacket(
                                        DeleteScenePacket.FACTORY.create(
                                            currentGateway, number
                                        )
                                    )
                                }
                            } else {
                                val currentGateway = manager2.getGatewayByIndex(gIndex)
                                if (currentGateway == null) {
                                    showToastByResOnUi(R.string.app_error_gateway_not_exist)
                                } else {
                                    sendSceneConfig(number, currentGateway)
                                }
                            }
                        }
                        // Gateways newly added to the scene get a fresh number from
                        // nextSceneNum.
                        for (j in unusedGateways) {
                            if (!groupDeviceNumbers.containsKey(j)) {
                                val currentGateway = manager2.getGatewayByIndex(j)
                                if (currentGateway == null) {
                                    showToastByResOnUi(R.string.app_error_gateway_not_exist)
                                } else {
                                    // This local name shadows the mode field. It holds the number
                                    // assigned for the added gateway.
                                    val mode =
                                        database.nextSceneNum(
                                            currentGateway.gatewayDatabaseIndex,
                                            currentGateway.accountDatabaseIndex
                                        )
                                    number = mode
                                    sendSceneConfig(number, currentGateway)
                                }
                            }
                        }
                    } else if (isNameChanged) {
                        //直接向所有设备发送改名packet
                        val scenes = manager2.getScenesByName(
                            scene2.name, true
                        )
                        // Rename only: each gateway holding the scene gets a SetScenePacket
                        // carrying its existing number and the new name.
                        for (d in scenes) {
                            val gateway = manager2.getGatewayByIndex(d.gatewayID)
                            if (gateway == null) {
                                showToastByResOnUi(R.string.app_error_gateway_not_exist)
                            } else {
                                gateway.sendPacket(
                                    SetScenePacket.FACTORY.create(
                                        gateway, d.num, bSName
                                    )
                                )
                            }
                        }
                    }
                    // With a new picture chosen, the file under the old display name is deleted
                    // first. The temp file is then renamed to the path built from the new name.
                    if (picturePath != null) {
                        val oldPictureFile: File = ImageFileUtils.getOrCreatePictureFile(
                            this@SceneEditActivity,
                            SceneImageDir,
                            sceneDisplayName
                        )
                        if (oldPictureFile.exists()) {
                            oldPictureFile.delete()
                        }
                        scene2.name = bSName
                        val newPictureFile: File = ImageFileUtils.getOrCreatePictureFile(
                            this@SceneEditActivity,
                            SceneImageDir,
                            scene2.displayName
                        )
                        val copyPictureFile: File = File(picturePath!!)
                        if (copyPictureFile.exists()) {
                            copyPictureFile.renameTo(newPictureFile)
                            picture = BitmapFactory.decodeFile(newPictureFile.path)
                            if (picture != null) {
                                addBitmapToHistory(picture!!)
                            }
                        }
                    } else {
                        // With no new picture, the existing file is renamed so the picture follows
                        // the scene. For example, renaming scene A to B moves A's picture to B's
                        // path.
                        scene2.name = bSName
                        val oldPictureFile = ImageFileUtils.getOrCreatePictureFile(
                            this@SceneEditActivity,
                            SceneImageDir,
                            sceneDisplayName
                        )
                        val newPictureFile = ImageFileUtils.getOrCreatePictureFile(
                            this@SceneEditActivity,
                            SceneImageDir,
                            scene2.displayName
                        )
                        if (oldPictureFile.exists()) {
                            oldPictureFile.renameTo(newPictureFile)
                            picture = BitmapFactory.decodeFile(newPictureFile.path)
                            if (picture != null) {
                                addBitmapToHistory(picture!!)
                            }
                        }
                    }
                }
                // Pending picture deletion runs only after all packets and renames, and the
                // activity finishes on every path that reaches here.
                callDeleteSavedPictures()
                finish()
            }
        }
    }

    /**
     * Raw type codes 4, 5, 12 and 13 are folded onto their first refined code, while any other
     * code is used as is. For example, type 12 with index 7 gives (20001 shl 32) or 7, the same
     * key as type 20001 with index 7.
     */
    private fun buildDeviceKey(detail: SceneDeviceDetail): Long {
        return when (detail.DeviceType) {
            4 -> composeDeviceKey(
                40001,
                detail.deviceDatabaseIndex
            )
            5 -> composeDeviceKey(
                50001,
                detail.deviceDatabaseIndex
            )
            12 -> composeDeviceKey(
                20001,
                detail.deviceDatabaseIndex
            )
            13 -> composeDeviceKey(
                30001,
                detail.deviceDatabaseIndex
            )
            else -> composeDeviceKey(detail.DeviceType, detail.deviceDatabaseIndex)
        }
    }

    /**
     * Splits some device types into two codes depending on whether the first state byte is 0x2A.
     * For example, type 5 gives 50001 with 0x2A and 1 otherwise, and type 13 gives 30001 or 2.
     * Every other type passes through unchanged.
     */
    private fun getDeviceTypeCode(device: Device, sceneState: ByteArray): Int {
        return when (device.deviceType) {
            4 -> if (sceneState[0].toInt() == 0x2A) 40001 else 40002
            5 -> if (sceneState[0].toInt() == 0x2A) 50001 else 1
            12 -> if (sceneState[0].toInt() == 0x2A) 20001 else 20002
            13 -> if (sceneState[0].toInt() == 0x2A) 30001 else 2
            else -> device.deviceType
        }
    }

    // Device type in the upper 32 bits, database index in the lower ones
    private fun composeDeviceKey(deviceType: Int, deviceIndex: Int): Long {
        // For example, type 40001 with index 7 gives 40001 * 2^32 + 7, so the same index under
        // different type codes yields different keys.
        return deviceIndex.toLong() or (deviceType.toLong() shl 32)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceGroupSelectActivityMapResultEvent(event: DeviceMapMessage) {
        deviceItems.clear()
        deviceGroupChanged = true
        deviceItems = event.map
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTimeObjectSelectActivityMapList(event: DeviceMapHolder) {
        timerItems.clear()
        timerItems = event.deviceMap
    }

    /**
     * Once a second bitmap is added, the first is recycled and dropped if it is not already
     * recycled. Adding A then B leaves only B, with A recycled.
     */
    private fun addBitmapToHistory(bitmap: Bitmap) {
        bitmapHistory.add(bitmap)
        if (bitmapHistory.size > 1) {
            if (!bitmapHistory[0].isRecycled) {
                bitmapHistory[0].recycle()
                bitmapHistory.removeAt(0)
            }
        }
    }

    private val isSdCardMounted: Boolean
        /**
         * True only when external storage is mounted. Both the capture launch and the capture
         * result check it.
         */
        private get() = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

    /**
     * Any result other than RESULT_OK is ignored. Both branches decode at half size in RGB_565,
     * which uses 2 bytes per pixel, and store the bitmap in the "temp" file whose path becomes
     * picturePath.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        if (requestCode == pickImageRequest) {
            val imageUri = data!!.data
            val dummyOptions = BitmapFactory.Options()
            dummyOptions.inSampleSize = 2
            dummyOptions.inPreferredConfig = Bitmap.Config.RGB_565
            dummyOptions.inJustDecodeBounds = false
            if (imageUri != null) {
                try {
                    val inputStream = contentResolver.openInputStream(imageUri)
                    picture = BitmapFactory.decodeStream(inputStream, null, dummyOptions)
                    if (picture == null) {
                        return
                    }
                    val imageFile = ImageFileUtils.getOrCreatePictureFile(
                        this,
                        SceneImageDir,
                        "temp"
                    )
                    // The gallery image is re-encoded as JPEG at quality 100 into the temp file,
                    // and that file is what commit later moves.
                    val out = FileOutputStream(imageFile)
                    picturePath = imageFile.path
                    if (picture == null) {
                        return
                    }
                    picture!!.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    val requestBuilder = Glide.with(this).load(picture)
                    requestBuilder.apply(glideOptions)
                    requestBuilder.into(findViewById<RoundedImageView>(R.id.sceneEditPic))
                    addBitmapToHistory(picture!!)
                } catch (ex: FileNotFoundException) {
                    showToastByResOnUi(R.string.scene_edit_error_cannot_load_picture)
                    return
                }
            } else {
                showToastByResOnUi(R.string.scene_edit_error_cannot_load_picture)
            }
        } else if (requestCode == captureImageRequest) {
            if (isSdCardMounted) {
                // From API 23 the photo is read back through imageUri. That URI may have been
                // restored from the saved state after recreation.
                if (SDK_INT >= Build.VERSION_CODES.M) {
                    val realImageUri = imageUri
                    val dummyOptions = BitmapFactory.Options()
                    dummyOptions.inSampleSize = 2
                    dummyOptions.inPreferredConfig = Bitmap.Config.RGB_565
                    dummyOptions.inJustDecodeBounds = false
                    val inputStream = contentResolver.openInputStream(
                        realImageUri
                    )
                    picture = BitmapFactory.decodeStream(inputStream, null, dummyOptions)
                } else {
                    val imageFile = ImageFileUtils.getOrCreatePictureFile(
                        this,
                        SceneImageDir,
                        "temp"
                    )
                    val imagePath = imageFile.path
                    val dummyOptions = BitmapFactory.Options()
                    dummyOptions.inSampleSize = 2
                    dummyOptions.inPreferredConfig = Bitmap.Config.RGB_565
                    dummyOptions.inJustDecodeBounds = false
                    val originalBitmap = BitmapFactory.decodeFile(imagePath, dummyOptions)
                    if (originalBitmap != null) {
                        // Before API 23 the photo is read from the temp file and turned upright
                        // using its EXIF rotation.
                        picture = ImageFileUtils.rotateBitmap(
                            ImageFileUtils.getExifRotation(imagePath),
                            originalBitmap
                        )
                    } else {
                        return
                    }
                }
                val imageFile = ImageFileUtils.getOrCreatePictureFile(
                    this,
                    SceneImageDir,
                    "temp"
                )
                val out = FileOutputStream(imageFile)
                picturePath = imageFile.path
                if (picture != null) {
                    // Camera photos are re-encoded at JPEG quality 30, unlike gallery picks at
                    // 100.
                    picture!!.compress(Bitmap.CompressFormat.JPEG, 30, out)
                    val requestBuilder = Glide.with(this).load(picture)
                    requestBuilder.apply(glideOptions)
                    requestBuilder.into(findViewById<RoundedImageView>(R.id.sceneEditPic))
                    addBitmapToHistory(picture!!)
                }
            } else {
                val msg = getString(R.string.noSdCard)
                updateToastShort(msg)
            }
        }
    }

    /**
     * Every Glide load in this class uses these options: the placeholder until loaded, all disk
     * caching, and no memory caching.
     */
    private val glideOptions: RequestOptions = RequestOptions()
        .placeholder(R.drawable.icon_scene_select)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(true)

    private inner class CancelDialogListener(private val dialog: Dialog) :
        View.OnClickListener {
        override fun onClick(v: View) {
            // Cancels the dialog that was passed in. It is used for the picture dialog's close
            // option.
            dialog.cancel()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == cameraPermissionRequest) {
            // Only the first result is checked. That is CAMERA, the first entry in the request
            // array.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPictureDialog()
            } else {
                val msg = getString(R.string.pleaseOpenCamera)
                updateToastShort(msg)
            }
        }
    }

    companion object {
        /**
         * Folder name passed to ImageFileUtils for every scene picture, including the shared
         * "temp" file.
         */
        const val SceneImageDir = "SceneImage"
    }
}
