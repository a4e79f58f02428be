package com.branotro.ilightsinv2.base

import android.animation.Animator
import android.animation.AnimatorInflater
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.application.MyApplication
import com.branotro.ilightsinv2.connection.GatewayManager
import com.branotro.ilightsinv2.data.DatabaseHelper
import com.branotro.ilightsinv2.dialog.DialogLifecycle
import com.branotro.ilightsinv2.dialog.PanelEventListener
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.dialog.RoundProgressDialog
import com.branotro.ilightsinv2.dialog.SimpleDialogCallback
import com.branotro.ilightsinv2.dialog.ValueListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base of every screen: sets the layout the subclass names, subscribes the screen to EventBus while
 * it lives, and holds the shared helpers (application, database, gateway manager, toasts, dialogs).
 */
abstract class BaseActivity : AppCompatActivity() {
    private var toast: Toast? = null

    val myApplication: MyApplication
        get() = application as MyApplication

    val database: DatabaseHelper
        get() = myApplication.databaseHelper

    val manager2: GatewayManager
        get() = GatewayManager.getInstance()

    val appInfo: AppInfo
        get() = AppInfo(myApplication.getAppVersionName())

    abstract fun getLayoutResId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Commands are posted as plain strings (sendEvent); "Logout" closes every screen but the login
     * screen, which overrides this.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommand(command: String) {
        handleCommand(command)
    }

    open fun handleCommand(command: String) {
        if (command == "Logout") {
            finish()
        }
    }

    fun sendEvent(command: String) {
        EventBus.getDefault().post(command)
    }

    fun logMessage(message: String) {
        Log.i(javaClass.simpleName, message)
    }

    fun logDebug(message: String) {
        Log.d(javaClass.simpleName, message)
    }

    fun showShortToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun showLongToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Reuses one toast, so a new text replaces the one still showing instead of queueing behind it.
     */
    fun updateToastShort(message: String) {
        toast?.cancel()
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        toast!!.show()
    }

    /**
     * A question: confirming calls onClose, declining (ActionDismissListener) calls onOpen and closes
     * the dialog without acting.
     */
    fun showMessageDialog(message: String, lifecycle: PanelLifecycle) {
        val dialog = showQuestion(message, lifecycle)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(ActionDismissListener(lifecycle, dialog))
    }

    /**
     * Asks before acting: confirming calls onClose, cancelling (ActionCancelListener) calls onReset
     * and closes the dialog.
     */
    fun postConfirm(message: String, lifecycle: PanelLifecycle) {
        val dialog = showQuestion(message, lifecycle)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(ActionCancelListener(lifecycle, dialog))
    }

    private fun showQuestion(message: String, lifecycle: PanelLifecycle): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.confirm) { _, _ -> lifecycle.onClose() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Disagree calls onStart, agree calls onStop, and the link to the full policy calls onFinish
     * while the dialog stays open for the answer.
     */
    fun showPrivacyDialog(lifecycle: DialogLifecycle) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.privacyTitle)
            .setMessage(R.string.privacyContent)
            .setCancelable(false)
            .setPositiveButton(R.string.privacyAgree) { _, _ -> lifecycle.onStop() }
            .setNegativeButton(R.string.privacyDisagree) { _, _ -> lifecycle.onStart() }
            .setNeutralButton(R.string.privacyView, null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { lifecycle.onFinish() }
    }

    /** A notice with one button; any close calls onClose (DismissCallbackListener). */
    fun showLoginFailed(message: String) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, null)
            .setOnDismissListener(DismissCallbackListener(object : PanelLifecycle() {}))
            .show()
    }

    fun showLoginFailedRes(messageId: Int) {
        showLoginFailed(getString(messageId))
    }

    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun loadAnimation(animationId: Int): Animation {
        return AnimationUtils.loadAnimation(this, animationId)
    }

    fun loadAnimator(animatorId: Int): Animator {
        return AnimatorInflater.loadAnimator(this, animatorId)
    }

    fun setImage(imageView: ImageView, drawableId: Int) {
        imageView.setImageResource(drawableId)
    }

    fun startActivityOf(activityClass: Class<*>) {
        startActivity(Intent(this, activityClass))
    }

    fun getStringExtraOr(name: String, defaultValue: String): String {
        return intent.getStringExtra(name) ?: defaultValue
    }

    fun startActivityMaybeFinish(activityClass: Class<*>, finish: Boolean) {
        startActivity(Intent(this, activityClass))
        if (finish) {
            finish()
        }
    }

    /**
     * Safe from any thread: the toast is shown on the main thread.
     */
    fun showToastByResOnUi(resId: Int) {
        runOnUiThread { updateToastShort(getString(resId)) }
    }

    fun inflateLayout(layoutId: Int): View {
        return layoutInflater.inflate(layoutId, null)
    }

    /**
     * Old, new and repeated password; confirm hands all three and the dialog to the callback,
     * which closes it when it is done.
     */
    fun showInputDialog(callback: SimpleDialogCallback) {
        val view = inflateLayout(R.layout.dialog_password_change)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<Button>(R.id.dialogPasswordConfirm).setOnClickListener(
            PasswordChangeListener(callback,
                view.findViewById<EditText>(R.id.dialogOldPassword),
                view.findViewById<EditText>(R.id.dialogNewPassword),
                view.findViewById<EditText>(R.id.dialogNewPasswordAgain),
                dialog))
        view.findViewById<Button>(R.id.dialogPasswordCancel).setOnClickListener(
            DialogDismissActionListener(callback, dialog))
        dialog.show()
    }

    class AppInfo(val version: String)

    /**
     * Wheel picker rows: the list repeats without end, so row n shows label n modulo the count.
     */
    open class PickerAdapter(private val labels: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = if (labels.isEmpty()) 0 else Int.MAX_VALUE

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_picker, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = labels[position % labels.size]
        }
    }

    class NumberPickerAdapter(val count: Int) : PickerAdapter((0 until count).map { it.toString() })

    class StringPickerAdapter(val values: Array<String>) : PickerAdapter(values.toList())

    class ListPickerAdapter(val values: List<Int>) : PickerAdapter(values.map { it.toString() })

    /**
     * Spinner dialog with a title and a cancel action; the callback gets the view and the dialog
     * (RoundProgressDialog.initView) once it shows, and closes it itself.
     */
    fun showCallbackDialog(title: String, callback: RoundProgressDialog, cancelable: Boolean) {
        val view = inflateLayout(R.layout.dialog_progress_round)
        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(cancelable).create()
        dialog.show()
        callback.initView(title, view, dialog)
    }

    // Gateway screens (issue 9): events, errors, permissions, OTA button states, pickers.

    fun postEvent(event: Any) {
        EventBus.getDefault().post(event)
    }

    fun logError(message: String) {
        Log.e(javaClass.simpleName, message)
    }

    fun requestPermission(permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    }

    /** A button's state by colour: gray while waiting, yellow for an action to take, red once sending starts. */
    private fun setButtonState(button: Button, text: String, colorId: Int) {
        button.text = text
        button.setBackgroundColor(ContextCompat.getColor(this, colorId))
    }

    fun setGrayButton(button: Button, text: String) = setButtonState(button, text, R.color.buttonGray)

    fun setGrayButtonRes(button: Button, textId: Int) = setGrayButton(button, getString(textId))

    fun setYellowButton(button: Button, text: String) = setButtonState(button, text, R.color.buttonYellow)

    fun setYellowButtonRes(button: Button, textId: Int) = setYellowButton(button, getString(textId))

    fun setRedButton(button: Button, text: String) = setButtonState(button, text, R.color.buttonRed)

    fun setProgressButton(button: Button, text: String) = setButtonState(button, text, R.color.buttonGray)

    /** Shows a dialog around the given view; the caller closes it. */
    fun showDialogView(view: View): Dialog {
        return AlertDialog.Builder(this).setView(view).show()
    }

    /** A list of values; the chosen one goes to onMessage, its position to onValueChanged. */
    fun showStringPickerDialog(title: String, values: Array<String>, listener: PanelEventListener) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(values) { _, which ->
                listener.onMessage(values[which])
                listener.onValueChanged(which)
            }
            .show()
    }

    /** The seven colour-temperature ranges; the chosen index goes to onValue. */
    fun showSevenButtonDialog(listener: ValueListener) {
        AlertDialog.Builder(this)
            .setItems(R.array.colorTemperatureRanges) { _, which -> listener.onValue(which) }
            .show()
    }

    fun isAndroidQOrLater(): Boolean = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q

    /**
     * Light panel dialog: brightness, colour temperature and colour rows as asked, the on/off switch
     * only with showSwitch. The panel gets the views (bindViews), reads its state (onUpdate), then
     * the slider (a drag's start and release: onSeekCommitStart/End, onColorSeekStart/End), step
     * button ("−": onSeekStart, "+": onSeekStop), switch and cancel events.
     */
    fun showColorAdjustDialogOptions(title: String, showBrightness: Boolean, showColorTemp: Boolean, showColor: Boolean,
                                     panel: com.branotro.ilightsinv2.dialog.LightControlPanel, showSwitch: Boolean = false) {
        val view = inflateLayout(R.layout.dialog_light_control)
        view.findViewById<TextView>(R.id.lightControlTitle).text = title
        view.findViewById<View>(R.id.lightControlBrightnessLayout).visibility = if (showBrightness) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.lightControlColorTempLayout).visibility = if (showColorTemp) View.VISIBLE else View.GONE
        val picker = view.findViewById<com.branotro.ilightsinv2.view.ColorPickerView>(R.id.lightControlColorPicker)
        val circle = view.findViewById<com.branotro.ilightsinv2.view.ColorCircleView>(R.id.lightControlColorCircle)
        picker.visibility = if (showColor) View.VISIBLE else View.GONE
        circle.visibility = picker.visibility
        val switch = view.findViewById<com.branotro.ilightsinv2.view.FixIOSSwitch>(R.id.lightControlSwitch)
        switch.visibility = if (showSwitch) View.VISIBLE else View.GONE
        val brightness = view.findViewById<android.widget.SeekBar>(R.id.lightControlBrightness)
        val colorTemp = view.findViewById<android.widget.SeekBar>(R.id.lightControlColorTemp)
        panel.bindViews(view, title, brightness, colorTemp, if (showSwitch) switch else null,
            view.findViewById(R.id.lightControlBrightnessText), view.findViewById(R.id.lightControlColorTempText), picker, circle)
        panel.onUpdate()
        val dialog = AlertDialog.Builder(this).setView(view).create()
        val brightnessText = view.findViewById<TextView>(R.id.lightControlBrightnessText)
        val seekListener = BrightnessSeekBarListener(brightness, panel, brightnessText, colorTemp)
        brightness.setOnSeekBarChangeListener(seekListener)
        colorTemp.setOnSeekBarChangeListener(seekListener)
        view.findViewById<View>(R.id.lightControlDimmer).setOnClickListener(BrightnessButtonListener(panel, brightness, brightnessText))
        view.findViewById<View>(R.id.lightControlBrighter).setOnClickListener(BrightnessDecreaseListener(panel, brightness, brightnessText))
        switch.setOnCheckChangeListener(BrightnessSwitchListener(panel))
        picker.setColorChangeListener(ColorCircleChangeListener(kotlin.jvm.internal.Ref.IntRef(), panel, circle, picker))
        dialog.setOnCancelListener(DialogCancelCallbackListener(panel, dialog))
        dialog.show()
        panel.onDialogShow(dialog)
    }

    // Groups (GroupEditActivity): main-thread timer, range toast, progress dialogs, group settings
    // and group-type picker. handler2, showRangeError and showProgressRoundDialog as on devedit.
    val handler2 = android.os.Handler(android.os.Looper.getMainLooper())

    fun showRangeError(min: Int, max: Int, name: String) {
        updateToastShort(name + ": " + String.format(getString(R.string.rangeMustBetween), min, max))
    }

    /**
     * A spinner with the hint; with showCancel the cancel button calls cancelListener.
     */
    fun showProgressRoundDialog(hint: String, cancelListener: View.OnClickListener? = null,
                                showCancel: Boolean = false): android.app.Dialog {
        val view = inflateLayout(R.layout.dialog_progress_round)
        view.findViewById<TextView>(R.id.dialogProgressRoundHint).text = hint
        val cancel = view.findViewById<Button>(R.id.dialogProgressRoundCancel)
        if (showCancel) cancel.setOnClickListener(cancelListener) else cancel.visibility = View.GONE
        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(false).create()
        dialog.show()
        return dialog
    }

    fun showDeviceParamsDialog(params: com.branotro.ilightsinv2.dialog.DeviceParamsDialog) {
        val view = inflateLayout(R.layout.dialog_device_params)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        params.bindViews(view, dialog)
        dialog.show()
    }
    /**
     * A progress bar from 0 to max with a title and a hint; the callback gets the view and the
     * dialog (ProgressDialogBase.initView) once it shows.
     */
    fun showTitledDialog(title: String, max: Int, callback: com.branotro.ilightsinv2.dialog.ProgressDialogBase, cancelable: Boolean) {
        val view = inflateLayout(R.layout.dialog_group_edit)
        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(cancelable).create()
        dialog.show()
        callback.initView(title, view, dialog, max)
    }

    /**
     * The group settings rows under the group's name; OK hands them to panel.onPostShow.
     * Switch groups have only life hours and reset count; min dim shows with a sensor or min dim.
     */
    fun showGroupParamsDialog(name: String, haveStateSwitch: Boolean, haveSensor: Boolean, haveMinDim: Boolean,
                              panel: com.branotro.ilightsinv2.dialog.SettingsPanel) {
        val view = inflateLayout(R.layout.dialog_group_params)
        val dialog = AlertDialog.Builder(this).setTitle(name).setView(view).create()
        panel.bindViews(view, haveSensor || haveMinDim, false, haveStateSwitch)
        panel.onPreShow()
        view.findViewById<Button>(R.id.groupParamsConfirm).setOnClickListener {
            dialog.dismiss()
            panel.onPostShow()
        }
        dialog.show()
    }

    /**
     * The group types a new group can take, a button each; the chosen type code goes to onProgress,
     * Cancel reports 0 (CancelDialogClickListener). Floor heating is offered once, as 4, which the
     * caller takes as 40001.
     */
    fun showNumberPickerDialog(callback: com.branotro.ilightsinv2.dialog.ValueCallback) {
        val layout = android.widget.LinearLayout(this)
        layout.orientation = android.widget.LinearLayout.VERTICAL
        val dialog = AlertDialog.Builder(this).setView(android.widget.ScrollView(this).apply { addView(layout) })
            .setNegativeButton(R.string.cancel, null).setCancelable(false).show()
        val types = linkedMapOf(1 to OptionOneCancelListener(callback, dialog), 2 to DialogValue2ClickListener(callback, dialog),
            10 to DialogValue10ClickListener(callback, dialog), 14 to DialogValue14ClickListener(callback, dialog),
            20002 to DialogValue20002ClickListener(callback, dialog), 4 to OptionFourDismissListener(callback, dialog),
            50001 to DialogValue50001ClickListener(callback, dialog), 40002 to DialogValue40002ClickListener(callback, dialog))
        for ((type, listener) in types) {
            val button = Button(this)
            button.text = com.branotro.ilightsinv2.device.Device.getGroupTypeName(this, type)
            button.setOnClickListener(listener)
            layout.addView(button)
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(CancelDialogClickListener(callback, dialog))
    }

    // Light control (AreaDeviceListActivity): tips before a panel, the channel panels, the
    // wall-switch and three-button dialogs. Their views are built here.

    /**
     * Tips shown before a light panel, with the "never show again" box from the third showing on;
     * OK hands the box to the tips (onClose).
     */
    fun showTipsDialog(showNeverShow: Boolean, tips: com.branotro.ilightsinv2.dialog.NeverShowTipsBase) {
        val box = android.widget.CheckBox(this)
        box.setText(R.string.lightsNeverShowTips)
        box.visibility = if (showNeverShow) View.VISIBLE else View.GONE
        tips.neverShowTipsCheckBox = box
        AlertDialog.Builder(this).setMessage(R.string.lightsTips).setView(box)
            .setPositiveButton(android.R.string.ok) { _, _ -> tips.onClose() }.show()
    }

    /** A row of a channel dialog: switch, level bar and its text; returns the three views. */
    private fun channelRow(layout: android.widget.LinearLayout, visible: Boolean): Triple<com.branotro.ilightsinv2.view.FixIOSSwitch, android.widget.SeekBar, TextView> {
        val row = android.widget.LinearLayout(this)
        val switch = com.branotro.ilightsinv2.view.FixIOSSwitch(this)
        val bar = android.widget.SeekBar(this)
        val text = TextView(this)
        bar.max = 254
        row.addView(switch, android.widget.LinearLayout.LayoutParams(120, 60))
        row.addView(bar, android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(text)
        row.visibility = if (visible) View.VISIBLE else View.GONE
        layout.addView(row)
        return Triple(switch, bar, text)
    }

    private fun seekListener(start: (android.widget.SeekBar) -> Unit, change: (android.widget.SeekBar, Int, Boolean) -> Unit,
                             stop: (android.widget.SeekBar) -> Unit) = object : android.widget.SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: android.widget.SeekBar) = start(seekBar)
        override fun onProgressChanged(seekBar: android.widget.SeekBar, progress: Int, fromUser: Boolean) = change(seekBar, progress, fromUser)
        override fun onStopTrackingTouch(seekBar: android.widget.SeekBar) = stop(seekBar)
    }

    /**
     * Two- or three-channel light panel: per channel an on/off switch and a level bar, the third
     * channel only with threeWay.
     */
    fun showThreeWaySwitchDialog(threeWay: Boolean, title: String, panel: com.branotro.ilightsinv2.dialog.LightControlPanel2) {
        val layout = android.widget.LinearLayout(this)
        layout.orientation = android.widget.LinearLayout.VERTICAL
        val (s1, b1, t1) = channelRow(layout, true)
        val (s2, b2, t2) = channelRow(layout, true)
        val (s3, b3, t3) = channelRow(layout, threeWay)
        panel.bindControls(title, b1, b2, b3, t1, t2, t3, s1, s2, s3)
        b1.setOnSeekBarChangeListener(seekListener(panel::onOneWayTouchStart,
            { b, p, u -> panel.updateValueTexts(); panel.onOneWayProgressChanged(b, p, u) }, panel::onOneWayTouchStop))
        b2.setOnSeekBarChangeListener(seekListener(panel::onTwoWayTouchStart,
            { b, p, u -> panel.updateValueTexts(); panel.onTwoWayProgressChanged(b, p, u) }, panel::onTwoWayTouchStop))
        b3.setOnSeekBarChangeListener(seekListener(panel::onThreeWayTouchStart,
            { b, p, u -> panel.updateValueTexts(); panel.onThreeWayProgressChanged(b, p, u) }, panel::onThreeWayTouchStop))
        s1.setOnCheckChangeListener(panel::onOneWaySwitchChanged)
        s2.setOnCheckChangeListener(panel::onTwoWaySwitchChanged)
        s3.setOnCheckChangeListener(panel::onThreeWaySwitchChanged)
        val dialog = AlertDialog.Builder(this).setTitle(title).setView(layout).create()
        dialog.setOnDismissListener { EventBus.getDefault().unregister(panel) }
        dialog.show()
        panel.onDialogShown(dialog)
    }

    /**
     * Wall-switch dialog: one switch per channel (the third only with showThird); closing it
     * hands the switches back (saveSwitchStates).
     */
    fun showThreeSwitchDialog(title: String, switches: com.branotro.ilightsinv2.dialog.ThreeSwitchDialog, showThird: Boolean) {
        val layout = android.widget.LinearLayout(this)
        layout.orientation = android.widget.LinearLayout.VERTICAL
        val views = (1..3).map { com.branotro.ilightsinv2.view.FixIOSSwitch(this) }
        for (v in views) layout.addView(v, android.widget.LinearLayout.LayoutParams(120, 60))
        views[2].visibility = if (showThird) View.VISIBLE else View.GONE
        switches.initSwitches(title, views[0], views[1], views[2])
        views[0].setOnCheckChangeListener(switches::onSwitchesChanged)
        views[1].setOnCheckChangeListener(switches::onSwitchSaved)
        views[2].setOnCheckChangeListener(switches::onSwitchDismissed)
        val dialog = AlertDialog.Builder(this).setTitle(title).setView(layout).create()
        dialog.setOnDismissListener { switches.saveSwitchStates(dialog) }
        dialog.show()
        switches.onDialogCreated(dialog)
    }

    /**
     * Three-button dialog (curtain): open (onPositive), stop (onNegative), close (onConfirm); the
     * buttons leave it open, and cancelling it calls onDialogClosed (DialogCancelListener2).
     */
    fun showThreeButtonDialog(title: String, callback: com.branotro.ilightsinv2.dialog.DialogCallback) {
        val dialog = AlertDialog.Builder(this).setTitle(title)
            .setPositiveButton(R.string.lightsOpen, null)
            .setNeutralButton(R.string.lightsStop, null)
            .setNegativeButton(R.string.lightsClose, null)
            .create()
        dialog.setOnCancelListener(DialogCancelListener2(callback, dialog))
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(PositiveClickListener(callback))
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(ExecuteClickListener(callback))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(ConfirmClickListener(callback))
        callback.onDialogOpened(dialog)
    }

    // Energy report (issue 17): chart pickers and the history's calendar.

    /** A list of numbers with one preselected; the chosen number goes to onValueChanged. */
    fun showIntPickerDialog(title: String, values: ArrayList<Int>, selected: Int, listener: PanelEventListener) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(values.map { it.toString() }.toTypedArray(), selected) { dialog, which ->
                dialog.dismiss()
                listener.onValueChanged(values[which])
            }
            .show()
    }

    /** A calendar; the picked day goes to onMessage as "yyyy.MM.dd". */
    fun showDatePickerDialog(listener: PanelEventListener) {
        val now = java.util.Calendar.getInstance()
        android.app.DatePickerDialog(this, { _, year, month, day ->
            listener.onMessage(String.format(java.util.Locale.US, "%04d.%02d.%02d", year, month + 1, day))
        }, now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DAY_OF_MONTH)).show()
    }
    /**
     * A time picker under the title, starting at hour:minute; OK hands the chosen hour and minute
     * to listener.onRangeChanged.
     */
    fun showTimePickerDialog(title: String, hour: Int, minute: Int, listener: com.branotro.ilightsinv2.dialog.ValueListener2) {
        val picker = android.widget.TimePicker(this)
        picker.setIs24HourView(true)
        picker.hour = hour
        picker.minute = minute
        AlertDialog.Builder(this).setTitle(title).setView(picker)
            .setPositiveButton(R.string.ok) { _, _ -> listener.onRangeChanged(picker.hour, picker.minute) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
