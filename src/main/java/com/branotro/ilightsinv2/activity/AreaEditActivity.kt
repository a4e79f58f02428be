/*
 * Lets the user create a new area or edit an existing one by choosing its name, its member devices
 * and an optional picture, and then sends the result to gateways as packets. onCreate reads the
 * mode from the "diverType" extra, where 1 creates and 0 edits. It fills the form from the stored
 * area and its devices, and wires the device picker, the image dialog and the save button. Picked
 * or captured images pass through onActivityResult into a temp file whose path is kept in
 * imagePath, and addBitmap keeps only the newest decoded bitmap alive. Device choices come back
 * through the SimpleDeviceMapHolder event, and SaveThread validates the form, sends config, rename
 * or delete packets per gateway, moves the image file to match the name and finishes.
 */
package com.branotro.ilightsinv2.activity

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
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
import com.branotro.ilightsinv2.device.AreaInfo as Area
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.collection.MultiValueMap
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.message.AreaListUpdateEvent
import com.branotro.ilightsinv2.message.SimpleDeviceMapHolder
import com.branotro.ilightsinv2.command2.AreaConfigPacket
import com.branotro.ilightsinv2.command2.ModeSettingPacket
import com.branotro.ilightsinv2.g.message.NamedPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.ImageFileUtils
import com.branotro.ilightsinv2.util.ListUtils
import com.makeramen.roundedimageview.RoundedImageView

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

import org.greenrobot.eventbus.Subscribe

class AreaEditActivity : BaseToolbarActivity() {
    /**
     * The area being edited, read from the "Area" extra; expected non-null when diverType is 0 and
     * left null in create mode.
     */
    private var area: Area? = null
    /**
     * Blank area built in onCreate only when diverType is 1; the save thread uses it just to
     * derive the image file name from the typed name.
     */
    private lateinit var addArea: Area
    private var selectingDevice: Boolean = false
    /**
     * Set when a SimpleDeviceMapHolder event arrives; in edit mode it makes the save thread
     * rebuild the area on each gateway instead of only renaming it.
     */
    private var devicePicked: Boolean = false
    /**
     * Recomputed on every edit of the name field; true when the UTF-8 form of the name is over 24
     * bytes, which stops the save thread.
     */
    private var nameTooLong: Boolean = false
    /**
     * Turns true on the first edit after the text watcher is attached and is never reset, so
     * hasNameChanged also compares the text with originalName.
     */
    private var nameChanged: Boolean = false
    /**
     * Display name of the area as loaded in edit mode; at save time it locates the image file
     * stored under the old name.
     */
    private var displayName: String? = null
    private var originalName = ""
    /**
     * Path of the image file named after the stored area, found by loadImage; that file is deleted
     * on save when the picture was cleared.
     */
    private var tempImagePath: String? = null
    /**
     * Path of a newly picked or captured image (the "temp" picture file); stays null until
     * onActivityResult writes one, and when set it makes the save thread replace the stored area
     * image.
     */
    private var imagePath: String? = null
    private var bitmap: Bitmap? = null
    /**
     * Set by the delete choice in the image dialog and cleared again by choosing camera or
     * gallery; files are removed only when saving.
     */
    private var imageCleared: Boolean = false
    /**
     * True after the first runtime permission request, so a later refusal without rationale leads
     * to the settings page.
     */
    private var cameraPermissionRequested: Boolean = false
    /**
     * Output URI handed to the camera app; it must be set by the capture launcher before a
     * CAPTURE_IMAGE_REQUEST result is read on API 23 and above.
     */
    private lateinit var imageUri: Uri
    /**
     * Mode from the intent: 1 creates an area, 0 edits one, and -1 (missing extra) makes onCreate
     * finish the activity.
     */
    private var diverType = -1
    /**
     * Current device selection keyed by device database index; replaced wholesale by the picker
     * event and passed back to the picker as its starting selection.
     */
    private var selectDeviceAndAreaList: HashMap<Int, Area.DeviceItem> = HashMap()
    /**
     * Device indices the area had when loaded; hasUnsavedChanges compares the current selection
     * against this snapshot.
     */
    private val selectedDeviceIndexSet = HashSet<Int>()
    /**
     * These request codes tell the gallery, camera and permission callbacks apart in
     * onActivityResult and onRequestPermissionsResult.
     */
    private val PICK_IMAGE_REQUEST = 1
    private val CAPTURE_IMAGE_REQUEST = 2
    private val CAMERA_PERMISSION_REQUEST = 3
    /**
     * Bitmaps decoded for the preview; addBitmap trims it so an older bitmap is recycled once a
     * newer one is added.
     */
    private val bitmapList = ArrayList<Bitmap>()
    /**
     * Shared Glide options: a default placeholder, full disk caching and no memory cache, so each
     * load is served from disk or the source.
     */
    private val requestOptions = RequestOptions().placeholder(R.drawable.default_background).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true)

    private fun loadAreaFromIntent() {
        // A missing extra yields -1, which onCreate treats as invalid.
        diverType = intent.getIntExtra("diverType", -1)
        if (intent.hasExtra("Area")) {
            // The cast expects the extra to hold a serializable area; it runs only when the extra
            // is present, so area stays null in create mode.
            area = intent.getSerializableExtra("Area") as Area
            logDebug("获取到区域")
        }
    }

    private fun requestCameraPermission() {
        // Storage permissions are requested together with the camera, but
        // onRequestPermissionsResult checks only the first result, the camera one.
        val permissions = arrayOf<String>(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Once the permission has been asked for and no rationale should be shown (for example,
        // after "don't ask again"), the user is sent to the app's settings page instead of being
        // prompted again.
        if (cameraPermissionRequested && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) run {
            val errorMessage = this.getString(R.string.openPhonePermission)
            showMessageDialog(errorMessage, object : PanelLifecycle() {

                // Opening the dialog also shows a short no-permission toast.
                override fun onOpen() {
                    super.onOpen()
                    updateToastShort(this@AreaEditActivity.getString(R.string.noPermission))
                }

                // Closing the dialog opens this app's system details page, where the permission
                // can be switched on by hand.
                override fun onClose() {
                    super.onClose()
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.fromParts("package", this@AreaEditActivity.myApplication.packageName, null)
                    this@AreaEditActivity.startActivity(intent)
                }

            })
        } else run {
            // Marked before asking so that the next refusal can be told apart from a first
            // request.
            cameraPermissionRequested = true
            ActivityCompat.requestPermissions(this, permissions, CAMERA_PERMISSION_REQUEST)
        }
    }

    private fun setupTitle() {
        // Create mode sets its title and returns; a value other than 0 or 1 leaves the default
        // title.
        if (diverType == 1) run {
            setTitle(R.string.createArea)
            return
        }
        if (diverType == 0) run { setTitle(R.string.editArea) }
    }

    /**
     * In edit mode, shows the stored area picture if one exists, then attaches the name-length
     * watcher in both modes; the watcher is added after initViews has filled the field, so that
     * setText does not mark the name as changed.
     */
    private fun loadImage() {
        if (diverType == 0) {
            // Kept so that the save thread can still find the file stored under the old name after
            // a rename.
            displayName = area!!.getDisplayName()
            val imageView = this.findViewById<RoundedImageView>(R.id.areaEditImage)
            // Cancels any earlier Glide load on the view before a new one starts.
            Glide.with(this).clear(imageView)
            val path = imagePath
            // In the shown code imagePath is set only by an image result or by the save thread, so
            // on the call from onCreate this branch is skipped and the stored picture path is
            // used.
            if (path != null) {
                val options = BitmapFactory.Options()
                // inSampleSize 2 decodes at half width and half height, so a 4000 by 3000 file
                // becomes 2000 by 1500, a quarter of the pixels.
                options.inSampleSize = 2
                // The decode checks that the file yields a bitmap and hands it to addBitmap; Glide
                // fills the view from the path itself.
                bitmap = BitmapFactory.decodeFile(path, options)
                if (bitmap != null) {
                    val request = Glide.with(this).load(path)
                    request.apply(requestOptions)
                    request.into(imageView)
                    addBitmap(bitmap!!)
                }
            } else run {
                // The picture file is named from the area's display name, so an area and its image
                // are linked only through that name.
                tempImagePath = ImageFileUtils.getPictureFile(this, "AreaImage", area!!.getDisplayName()).path
                val tempPath = tempImagePath
                if (tempPath != null) run {
                    if (File(tempPath).exists()) run {
                        val options = BitmapFactory.Options()
                        options.inSampleSize = 2
                        bitmap = BitmapFactory.decodeFile(tempPath, options)
                        if (bitmap != null) {
                            val request = Glide.with(this).load(tempPath)
                            request.apply(requestOptions)
                            request.into(imageView)
                            this.addBitmap(bitmap!!)
                        }
                    }
                }
            }
        }
        this.findViewById<EditText>(R.id.areaEditName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val accountName = s.toString()
                val nameBytes = accountName.toByteArray(Charsets.UTF_8)
                // Byte length counts, not character count: 24 ASCII letters pass, while 9
                // characters of 3 bytes each give 27 bytes and set nameTooLong.
                nameTooLong = nameBytes.size > 24
            }

            // Any edit flips nameChanged, and typing then undoing leaves it true, which is why
            // hasNameChanged compares the text as well.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                if (!nameChanged) {
                    nameChanged = true
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * True only when the field was edited and its text now differs from the name loaded in
     * initViews; in create mode originalName stays empty.
     */
    private fun hasNameChanged(): Boolean {
        if (nameChanged) {
            val newName = findViewById<EditText>(R.id.areaEditName).text.toString()
            val oldName = originalName
            if (oldName != newName) {
                return true
            }
        }
        return false
    }

    /**
     * Compares the current selection with the loaded one and, when they differ, shows the
     * exit-confirm dialog itself before returning true. Original {3, 5} against current {3, 5, 7}
     * differs in size, while {3, 7} has the same size but 7 is missing from the set; both show the
     * dialog. Name and image edits are not part of this check.
     */
    private fun hasUnsavedChanges(): Boolean {
        var result = false
        if (selectDeviceAndAreaList.keys.size == selectedDeviceIndexSet.size) {
            for (index in selectDeviceAndAreaList.keys) {
                if (!selectedDeviceIndexSet.contains(index)) {
                    confirmExit()
                    result = true
                    break
                }
            }
            return result
        } else {
            confirmExit()
            return true
        }
    }

    /**
     * Offers camera, gallery, delete and cancel; the delete choice is visible only while
     * bitmapList holds a decoded image.
     */
    private fun showImageDialog() {
        val view = this.inflateLayout(R.layout.layout_area_image)
        val dialog = this.showDialogView(view)
        val getByTakingPictureTextView = view.findViewById(R.id.textView_camera) as TextView
        val getFromAlbumTextView = view.findViewById(R.id.textView_album) as TextView
        val buttonDeletePicture = view.findViewById(R.id.delete_image_text) as TextView
        val textViewCancel = view.findViewById(R.id.textView_cancel) as TextView
        if (bitmapList.size >= 1) {
            buttonDeletePicture.visibility = View.VISIBLE
        } else {
            buttonDeletePicture.visibility = View.GONE
        }
        getByTakingPictureTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Choosing a new source drops any earlier delete request; initToolbar then starts
                // the camera capture.
                imageCleared = false
                initToolbar()
                dialog.dismiss()
            }
        })
        getFromAlbumTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                imageCleared = false
                pickImageFromGallery()
                dialog.dismiss()
            }
        })
        buttonDeletePicture.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // deleteImage only marks the image for removal; the dialog closes either way.
                deleteImage()
                dialog.dismiss()
            }
        })
        textViewCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.cancel()
            }
        })
    }

    /**
     * Closing the message dialog finishes the activity, dropping unsaved edits.
     */
    private fun confirmExit() {
        val errorMessage = this.getString(R.string.exitWithoutSave)
        this.showMessageDialog(errorMessage, object : PanelLifecycle() {

            override fun onClose() {
                super.onClose()
                this@AreaEditActivity.finish()
            }
        })
    }

    /**
     * ACTION_PICK with an image type lets the user choose from the gallery; the result comes back
     * under PICK_IMAGE_REQUEST.
     */
    private fun pickImageFromGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_PICK
        this.startActivityForResult(intent, PICK_IMAGE_REQUEST)
    }

    /**
     * Only marks the image as cleared and shows the default background; the save thread deletes
     * the files, and nothing happens when no bitmap was ever decoded.
     */
    private fun deleteImage() {
        if (bitmapList.size > 0) {
            imageCleared = true
            Glide.with(this).load(R.drawable.default_background).into(this.findViewById<RoundedImageView>(R.id.areaEditImage))
        }
    }

    /**
     * External storage must be mounted before a capture is launched and before its result is read.
     */
    private val isSdCardMounted: Boolean
        get() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    /**
     * In edit mode, fills the name and the device selection from the stored area, then wires the
     * picker, save and image clicks in both modes.
     */
    private fun initViews() {
        if (diverType == 0) run {
            val area = this.area
            if (area == null) run {
                logError("AreaEditActivity, Type Edit 传递过来的Area为空!!!")
                // Returning here also skips the click listeners below.
                return
            }
            this.findViewById<EditText>(R.id.areaEditName).setText(ByteUtils.trimNul(ByteUtils.bytesToString(area.areaName)))
            // Read back from the field after setText, so hasNameChanged compares against the same
            // text the user saw.
            originalName = findViewById<EditText>(R.id.areaEditName).text.toString()
            selectDeviceAndAreaList.clear()
            selectedDeviceIndexSet.clear()
            val areaBase = this.area
            val areaName = areaBase?.areaName ?: ByteBuffers.emptyBytes
            // The same area name can exist on several gateways; devices of every matching area are
            // merged into one selection.
            val caAreaList: List<Area> = manager2.getAreasByName(areaName)
            for (caArea in caAreaList) {
                for (areaDevice in database.getAreaDevices(caArea)) {
                    // Area device rows that no longer map to a stored device are skipped.
                    val tempDevice = database.getDeviceByIndex(areaDevice.deviceDatabaseIndex)
                    if (tempDevice != null) {
                        val item = Area.DeviceItem()
                        item.address = tempDevice.getDeviceAddress()
                        item.endPoint = tempDevice.getEndPoint()
                        item.gatewaydbindex = tempDevice.getGatewayDatabaseIndex()
                        item.devciedbindex = tempDevice.getDatabaseIndex()
                        item.name = tempDevice.getDisplayName(this)
                        item.ImageId = tempDevice.getDisplayImageID()
                        // Each loaded device starts as chosen and carries its area's remote flag,
                        // which the save thread uses to drop remote-gateway devices.
                        item.isChoose = true
                        item.gatewayisRemote = caArea.gatewayisRemote
                        selectDeviceAndAreaList.put(item.devciedbindex, item)
                        // Both collections receive the same keys here, so hasUnsavedChanges
                        // reports no change until the picker sends a different map.
                        selectedDeviceIndexSet.add(item.devciedbindex)
                    }
                }
            }
        }
        this.findViewById<Button>(R.id.areaEditSelectDevice).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                selectingDevice = true
                val intent = Intent(this@AreaEditActivity, DeviceSelectActivity::class.java)
                // The picker opens with the current selection; the new map returns through the
                // SimpleDeviceMapHolder event, not through an activity result.
                intent.putExtra("SelectedList", selectDeviceAndAreaList)
                intent.putExtra("UpperLimit", 130)
                this@AreaEditActivity.startActivity(intent)
            }
        })
        val saveClickListener = SaveClickListener()
        this.findViewById<Button>(R.id.areaEditSelectSave).setOnClickListener(saveClickListener)
        this.findViewById<RoundedImageView>(R.id.areaEditImage).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Camera and storage write permissions must both be granted before the image
                // dialog is offered; otherwise they are requested, and the dialog opens from
                // onRequestPermissionsResult.
                if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) run {
                    showImageDialog()
                } else run {
                    requestCameraPermission()
                }
            }
        })
    }

    /**
     * Decodes a picked or captured image, writes it to the shared "temp" picture file, records
     * that path in imagePath and shows it; any result other than RESULT_OK is ignored.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) run {
            if (requestCode == PICK_IMAGE_REQUEST) run {
                val imageUri = data!!.data
                val options = BitmapFactory.Options()
                options.inSampleSize = 2
                // RGB_565 takes 2 bytes per pixel, so a 2000 by 1500 sample needs about 6 MB
                // instead of 12 MB in ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565
                options.inJustDecodeBounds = false
                try {
                    // A null URI means no image came back, so a toast is shown instead.
                    if (imageUri == null) {
                        showToastByResOnUi(R.string.image_picker_err)
                        return
                    }
                    val inputStream = this.contentResolver.openInputStream(imageUri)
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                    if (bitmap == null) {
                        return
                    }
                    // Gallery and camera both write to the same "temp" file, so the latest choice
                    // overwrites the earlier one; the save thread renames it after the area name.
                    val file = ImageFileUtils.getPictureFile(this, "AreaImage", "temp")
                    val fileOut = FileOutputStream(file)
                    imagePath = file.path
                    if (bitmap == null) {
                        return
                    }
                    // The gallery copy is written at JPEG quality 100.
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, fileOut)
                    val request = Glide.with(this).load(bitmap)
                    request.apply(requestOptions)
                    request.into(this@AreaEditActivity.findViewById<RoundedImageView>(R.id.areaEditImage))
                    this@AreaEditActivity.addBitmap(bitmap!!)
                } catch (e: FileNotFoundException) {
                    showToastByResOnUi(R.string.image_picker_err)
                }
            } else if (requestCode == CAPTURE_IMAGE_REQUEST) run {
                if (isSdCardMounted) run {
                    // On API 23 and above the image is read from the URI given to the camera;
                    // below that, the file is decoded directly and rotated by its EXIF angle.
                    if (Build.VERSION.SDK_INT >= 23) {
                        val uri = imageUri
                        val options = BitmapFactory.Options()
                        options.inSampleSize = 2
                        options.inPreferredConfig = Bitmap.Config.RGB_565
                        options.inJustDecodeBounds = false
                        val inputStream = this.contentResolver.openInputStream(uri)
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                    } else {
                        val picturePath = ImageFileUtils.getPictureFile(this, "AreaImage", "temp").path
                        val options = BitmapFactory.Options()
                        options.inSampleSize = 2
                        options.inPreferredConfig = Bitmap.Config.RGB_565
                        options.inJustDecodeBounds = false
                        val bmp = BitmapFactory.decodeFile(picturePath, options)
                        if (bmp == null) run {
                            return
                        }
                        // Rotation keeps the preview upright when the picture was stored with an
                        // EXIF orientation rather than rotated pixels.
                        val degree = ImageFileUtils.getExifRotation(picturePath)
                        bitmap = ImageFileUtils.rotateBitmap(degree, bmp)
                    }
                    val file = ImageFileUtils.getPictureFile(this, "AreaImage", "temp")
                    logDebug("file picturePath " + file.path + " file parent " + file.parent)
                    val outStream = FileOutputStream(file)
                    imagePath = file.path
                    if (bitmap != null) run {
                        // The camera copy is written at JPEG quality 30, much smaller than the
                        // gallery copy.
                        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 30, outStream)
                        val request = Glide.with(this).load(bitmap)
                        request.apply(requestOptions)
                        request.into(this@AreaEditActivity.findViewById<RoundedImageView>(R.id.areaEditImage))
                        addBitmap(bitmap!!)
                    }
                    outStream.flush()
                    outStream.close()
                } else run {
                    updateToastShort(getString(R.string.noSdCard))
                }
            }
        }
    }

    /**
     * When hasUnsavedChanges returns true it has already shown the confirm dialog, so back is
     * consumed and that dialog decides whether to finish.
     */
    override fun onBackPressed() {
        if (!hasUnsavedChanges()) {
            super.onBackPressed()
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_area_edit
    }

    /**
     * Order matters: the mode is read first, then the title is set, then initViews fills the name
     * before loadImage attaches the name watcher.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadAreaFromIntent()
        // finish() only schedules closing; the setup calls below still run.
        if (diverType == -1) run {
            finish()
        } else if (diverType == 1) run {
            // Only create mode gets a blank area object, used to name the new image file.
            addArea = Area()
        }
        setupTitle()
        initViews()
        loadImage()
    }

    /**
     * Receives the picker's selection; the map replaces the current one and sets devicePicked for
     * the edit save path.
     */
    @Subscribe
    fun onDevicePickActivityEvent(event: SimpleDeviceMapHolder) {
        devicePicked = true
        selectDeviceAndAreaList = event.simpleDeviceMap
    }

    /**
     * Only the first result, the camera permission, decides whether the image dialog opens.
     */
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) run {
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) run {
                showImageDialog()
            } else run {
                updateToastShort(getString(R.string.pleaseOpenCamera))
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Builds an output URI and starts the camera app: Android 10 and later insert an empty
     * MediaStore image, Android 7 to 9 share the temp file through the FileProvider authority, and
     * older versions use a plain file URI.
     */
    private fun initToolbar() {
        if (!isSdCardMounted) return
        val uri: Uri
        if (isAndroidQOrLater()) {
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())!!
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val authority = "com.branotro.ilightsinv2.fileprovider"
            uri = FileProvider.getUriForFile(this, authority, ImageFileUtils.getPictureFile(this, "AreaImage", "temp"))
        } else {
            uri = Uri.fromFile(ImageFileUtils.getPictureFile(this, "AreaImage", "temp"))
        }
        imageUri = uri
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The read grant lets the camera app use the content URI passed in EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, CAPTURE_IMAGE_REQUEST)
    }

    /**
     * Follows the same rule as back press: the base action runs only when no device change is
     * found.
     */
    override fun initToast() {
        if (!hasUnsavedChanges()) {
            super.initToast()
        }
    }

    /**
     * Appends the new bitmap and, once two are held, recycles and removes the oldest, so normally
     * only the newest stays: [A] plus B gives [A, B], then A is recycled and the list becomes [B].
     * If the oldest is already recycled, it returns without removing it.
     */
    private fun addBitmap(bitmap: Bitmap) {
        bitmapList.add(bitmap)
        if (bitmapList.size > 1) run {
            val bitmap = bitmapList.get(0)
            if (bitmap.isRecycled) return
            bitmapList.get(0).recycle()
            bitmapList.removeAt(0)
        }
    }

    /**
     * Starts the save on a worker thread and posts an area list update right away, without waiting
     * for the thread to end.
     */
    private inner  class SaveClickListener: View.OnClickListener {

        override fun onClick(v: View) {
            val thread = SaveThread()
            thread.start()
            postEvent(AreaListUpdateEvent())
        }


        /**
         * Validates the form, groups devices per gateway, sends area packets, renames image files
         * and finishes the activity; UI work goes through runOnUiThread because this runs off the
         * main thread.
         */
        private inner class SaveThread : Thread() {

            override fun run() {
                super.run()
                // Checks run in order (name length, empty name, no devices), and the first failure
                // shows a toast and ends the save without finishing.
                if (nameTooLong) run {
                    runOnUiThread { showToastByResOnUi(R.string.area_name_too_long) }
                    return
                }
                val accountName = findViewById<EditText>(R.id.areaEditName).text.toString()
                if (accountName == "") run {
                    runOnUiThread { updateToastShort(getString(R.string.pleaseEnterAreaName)) }
                    return
                }
                if (selectDeviceAndAreaList.isEmpty()) run {
                    runOnUiThread { showToastByResOnUi(R.string.did_not_select_device_in_area) }
                    return
                }
                // The name is encoded into the 24-byte field used both in packets and for the
                // duplicate-name lookup.
                val areaNameByte = ByteUtils.stringToBytes(accountName, 24)
                val allSelectedGatewayMap = HashMap<Int, GatewayConfig>()
                val allSelectedGatewayDatabaseIndexMapList = MultiValueMap<Int, Int>()
                // Works on a copy, so dropping remote devices below leaves the activity's
                // selection unchanged.
                val deviceAndAreaList = HashMap<Int, Area.DeviceItem>()
                deviceAndAreaList.putAll(selectDeviceAndAreaList)
                val target1 = deviceAndAreaList.values.iterator()
                while (target1.hasNext()) {
                    val item = target1.next()
                    // Devices behind a remote gateway are removed from the copy and never sent;
                    // the rest are grouped by gateway index, each gateway mapping to its device
                    // indices.
                    if (item.gatewayisRemote) {
                        target1.remove()
                        continue
                    }
                    allSelectedGatewayDatabaseIndexMapList.put(item.gatewaydbindex, item.devciedbindex)
                }
                if (diverType == 1) run {

                    //判断本地是否有相同的区域,没有相同的才做处理
                    val caAreaListByName = manager2.getAreasByName(areaNameByte)
                    // Any local area with this name stops creation.
                    if (caAreaListByName.isNotEmpty()) run {
                        runOnUiThread { showToastByResOnUi(R.string.string_group_name_merged) }
                        return
                    }

                    //填充区域对象的areaName字段，重命名临时文件名
                    if (imagePath != null && diverType == 1) {
                        // Runs only when an image was picked or captured; the temp file takes the
                        // name derived from the new area name, the same name loadImage later
                        // derives from the saved area.
                        addArea.areaName = areaNameByte
                        val newFile = ImageFileUtils.getPictureFile(this@AreaEditActivity, "AreaImage", addArea.getDisplayName())
                        val oldImageFile = File(imagePath!!)
                        if (oldImageFile.exists()) {
                            oldImageFile.renameTo(newFile)
                            imagePath = newFile.path
                            bitmap = BitmapFactory.decodeFile(newFile.path)
                            if (bitmap != null) {
                                addBitmap(bitmap!!)
                            }
                        }
                    }

                    //遍历设备对应的网关, 并放入哈希表
                    for (gatewayDatabaseIndex in allSelectedGatewayDatabaseIndexMapList.keys()) {
                        // A missing gateway row for any selected device aborts the whole creation
                        // before any packet is sent.
                        val caGateway = database.getGatewayByIndex(gatewayDatabaseIndex)
                        if (caGateway == null) run {
                            runOnUiThread { showToastByResOnUi(R.string.gateway_db_err) }
                            return
                        }
                        allSelectedGatewayMap.put(gatewayDatabaseIndex, caGateway)
                    }

                    //添加到网关连接对象, 并通过给网关发包通知网关添加一个区域以及其对应的设备(仅限本地网关)
                    allSelectedGatewayDatabaseIndexMapList.forEachEntry { gatewayDatabaseIndex, deviceKeyList ->
                        val connectionManager = manager2
                        // For each gateway, the connection is looked up by MAC; a gateway without
                        // a connection gets a toast and is skipped while the others continue.
                        val caGateway = allSelectedGatewayMap.get(gatewayDatabaseIndex)
                        val mac = caGateway?.macAddress ?: ByteBuffers.emptyBytes
                        val gatewayConnection = connectionManager.getGateway(mac)
                        if (gatewayConnection == null) run {
                            runOnUiThread { showToastByResOnUi(R.string.gateway_connection_is_null) }
                            return@forEachEntry
                        }
                        val sendableList = ArrayList<NamedPacket>()
                        for (deviceDatabaseIndex in deviceKeyList) {
                            val deviceItem = deviceAndAreaList.get(deviceDatabaseIndex)
                            if (deviceItem != null) run {
                                sendableList.add(NamedPacket(deviceItem.address, deviceItem.endPoint))
                            }
                        }
                        if (sendableList.size > 0) run {
                            // The area number is allocated per gateway and account; zero or less
                            // means no free slot on that gateway.
                            val areaNum = database.nextAreaNum(gatewayConnection.gatewayDatabaseIndex, gatewayConnection.accountDatabaseIndex)
                            if (areaNum <= 0) run {
                                //通知网关区域不够使用
                                runOnUiThread {
                                    val toast = String.format(getString(R.string.gateway_area_not_enough_use), String(gatewayConnection.accountName), getString(R.string.string_group))
                                    updateToastShort(toast)
                                }
                            } else run {
                                // Devices go out in the lists splitIntoChunks returns for size 70;
                                // each packet carries the total device count, a group index and
                                // its own count, so if 150 devices split into 70, 70 and 10, the
                                // packets are groups 1, 2 and 3, each with total 150.
                                val packetLists = ListUtils.splitIntoChunks(70, sendableList)
                                // The byte counter is incremented before use, so the first packet
                                // is group 1.
                                var groupIndex: Byte = 0
                                for (sendList in packetLists) {
                                    groupIndex++
                                    val packets = ByteUtils.shortToBytes(sendableList.size)
                                    val packet = AreaConfigPacket.FACTORY.createAreaConfig(gatewayConnection, areaNum, areaNameByte, packets, groupIndex, sendList.size.toByte(), sendList)
                                    gatewayConnection.sendPacket(packet)
                                }
                            }
                        }
                    }


                } else if (diverType == 0) run {
                    // On edit, the duplicate-name check applies only when the name really differs
                    // from the loaded one.
                    if (hasNameChanged()) run {
                        //区域名改变时，判断本地是否已有同名区域
                        val caAreaListByName = manager2.getAreasByName(areaNameByte)
                        if (caAreaListByName.isNotEmpty()) run {
                            runOnUiThread { showToastByResOnUi(R.string.string_group_name_merged) }
                            return
                        }
                    }


                    // Sends the full device list for one gateway under a given area number, split
                    // and numbered as in create mode; a gateway with no selected devices gets no
                    // packet.
                    val sendAreaFunction: (Byte, GatewayConnection) -> Unit = { areaNum, connection ->
                        val sendAbleList = ArrayList<NamedPacket>()
                        val devices = allSelectedGatewayDatabaseIndexMapList.get(connection.gatewayDatabaseIndex)
                        if (devices != null) run {
                            for (deviceIndex in devices) {
                                val deviceItem = deviceAndAreaList.get(deviceIndex)
                                if (deviceItem != null) run {
                                    sendAbleList.add(NamedPacket(deviceItem.address, deviceItem.endPoint))
                                }
                            }
                        }
                        val packetLists = ListUtils.splitIntoChunks(70, sendAbleList)
                        var groupIndex: Byte = 0
                        for (sendList in packetLists) {
                            groupIndex++
                            val deviceItemCount = ByteUtils.shortToBytes(sendAbleList.size)
                            val packet = AreaConfigPacket.FACTORY.createAreaConfig(connection, areaNum, areaNameByte, deviceItemCount, groupIndex, sendList.size.toByte(), sendList)
                            connection.sendPacket(packet)
                        }
                    }

                    //DeviceSelectActivity 选择了新的设备
                    if (devicePicked) run {
                        // Maps each gateway that already holds an area with the old name to that
                        // area's number.
                        val prevGatewayHashMap = HashMap<Int, Byte>()
                        val areaName = area?.areaName ?: ByteBuffers.emptyBytes
                        for (caArea in manager2.getAreasByName(areaName, true)) {
                            prevGatewayHashMap.put(caArea.gatewayDatabaseIndex, caArea.areaNum)
                        }
                        val gatewayInSelectDevice = HashSet<Int>()
                        // Gateways that still have at least one selected local device.
                        for (selectDevice in deviceAndAreaList.values) {
                            gatewayInSelectDevice.add(selectDevice.gatewaydbindex)
                        }
                        var areaNum: Byte = 0
                        // Gateways that held the area but lost all their devices get a delete
                        // packet for their area number; those still in use get the full list again
                        // under the same number.
                        for (prevGatewayIndex in prevGatewayHashMap.keys) {
                            areaNum = prevGatewayHashMap.get(prevGatewayIndex) ?: 0
                            if (!gatewayInSelectDevice.contains(prevGatewayIndex)) {
                                val gatewayConnection = manager2.getGatewayByIndex(prevGatewayIndex)
                                if (gatewayConnection != null) run {
                                    gatewayConnection.sendPacket(ModeSettingPacket.FACTORY.createDeleteArea(gatewayConnection, areaNum))
                                } else run {
                                    showToastByResOnUi(R.string.gateway_connection_is_null)
                                }
                                continue
                            } else {
                                val gatewayConnection = manager2.getGatewayByIndex(prevGatewayIndex)
                                if (gatewayConnection != null) run {
                                    sendAreaFunction(areaNum, gatewayConnection)
                                } else run {
                                    showToastByResOnUi(R.string.gateway_connection_is_null)
                                }
                            }
                        }

                        // Gateways new to the area get a freshly allocated number and the full
                        // list; for example old gateways {1, 2} and selected gateways {2, 4} give
                        // a delete on 1, a resend on 2 and a create on 4.
                        val iterator = gatewayInSelectDevice.iterator()
                        while (iterator.hasNext()) run {
                            val gatewayDatabaseIndex = iterator.next()
                            if (!prevGatewayHashMap.keys.contains(gatewayDatabaseIndex)) run {
                                val gatewayConnection = manager2.getGatewayByIndex(gatewayDatabaseIndex)
                                if (gatewayConnection != null) run {
                                    areaNum = database.nextAreaNum(gatewayConnection.gatewayDatabaseIndex, gatewayConnection.accountDatabaseIndex)
                                    if (areaNum <= 0) run {
                                        //通知网关用户区域不足
                                        val toast = String.format(getString(R.string.gateway_area_not_enough_use), String(gatewayConnection.accountName), getString(R.string.string_group))
                                        updateToastShort(toast)
                                    } else run {
                                        sendAreaFunction(areaNum, gatewayConnection)
                                    }
                                } else run {
                                    showToastByResOnUi(R.string.gateway_connection_is_null)
                                }
                            }
                        }
                    } else if (hasNameChanged()) run {
                        //更改了区域名字
                        val areaName = area?.areaName ?: ByteBuffers.emptyBytes
                        // With no device change, each gateway holding the old name gets only a
                        // rename packet for its existing area number.
                        for (caArea in manager2.getAreasByName(areaName, true)) {
                            val gatewayConnection = manager2.getGatewayByIndex(caArea.gatewayDatabaseIndex)
                            if (gatewayConnection != null) run {
                                val packet = AreaConfigPacket.FACTORY.createAreaName(gatewayConnection, caArea.areaNum, areaNameByte)
                                gatewayConnection.sendPacket(packet)
                            } else run {
                                showToastByResOnUi(R.string.gateway_connection_is_null)
                            }
                        }

                    }

                    // A new image replaces the stored one: the file under the old display name is
                    // deleted and the temp file is renamed after the new name.
                    if (imagePath != null) {
                        val delFile = ImageFileUtils.getPictureFile(this@AreaEditActivity, "AreaImage", displayName)
                        if (delFile.exists()) {
                            delFile.delete()
                        }
                        // The area object's name is updated in memory before the new file name is
                        // derived from it.
                        area!!.areaName = areaNameByte
                        val oldImageFile = File(imagePath!!)
                        val newFile = ImageFileUtils.getPictureFile(this@AreaEditActivity, "AreaImage", area!!.getDisplayName())
                        if (oldImageFile.exists()) {
                            oldImageFile.renameTo(newFile)
                            imagePath = newFile.path
                            bitmap = BitmapFactory.decodeFile(newFile.path)
                            if (bitmap != null) {
                                addBitmap(bitmap!!)
                            }
                        }
                    } else run {
                        // Without a new image, the stored picture moves from the old name's file
                        // to the new name's file, so it follows a rename.
                        area!!.areaName = areaNameByte
                        val oldImageFile = ImageFileUtils.getPictureFile(this@AreaEditActivity, "AreaImage", displayName)
                        val newFile = ImageFileUtils.getPictureFile(this@AreaEditActivity, "AreaImage", area!!.getDisplayName())
                        if (oldImageFile.exists()) {
                            oldImageFile.renameTo(newFile)
                            tempImagePath = newFile.path
                            bitmap = BitmapFactory.decodeFile(newFile.path)
                            if (bitmap != null) {
                                addBitmap(bitmap!!)
                            }
                        }
                    }

                }
                // A cleared image removes both the new temp file and the stored file, resets the
                // view to the default and recycles the first held bitmap; this runs in both modes
                // after the packets are sent.
                if (imageCleared) {
                    val outer1 = imagePath
                    if (outer1 != null) {
                        val file = File(outer1)
                        if (file.exists()) {
                            file.delete()
                            this@AreaEditActivity.runOnUiThread {
                                val request = Glide.with(this@AreaEditActivity).load(R.drawable.default_background)
                                request.apply(requestOptions)
                                request.into(this@AreaEditActivity.findViewById<RoundedImageView>(R.id.areaEditImage))
                            }
                        }
                    }
                    val outer2 = tempImagePath
                    if (outer2 != null) run {
                        val file = File(outer2)
                        if (file.exists()) run {
                            file.delete()
                            this@AreaEditActivity.runOnUiThread {
                                val request = Glide.with(this@AreaEditActivity).load(R.drawable.default_background)
                                request.apply(requestOptions)
                                request.into(this@AreaEditActivity.findViewById<RoundedImageView>(R.id.areaEditImage))
                            }
                        }
                    }
                    if (bitmapList.size > 0) run {
                        val bitmap = bitmapList.get(0)
                        if (!bitmap.isRecycled) {
                            bitmapList.get(0).recycle()
                            bitmapList.removeAt(0)
                        }
                    }
                }
                // Reached after either mode's work, even when some gateways were skipped with a
                // toast; only the validation, duplicate-name and missing-gateway checks return
                // without finishing.
                finish()
            }
        }
    }

    companion object {

    }
}
