/*
 * Shared base for the app's screens. onCreate sets the subclass's layout and registers on
 * EventBus, onDestroy unregisters, and String events route through handleCommand. Most of the file
 * builds dialogs, in code or from layouts, and wires their buttons to listener classes that
 * forward to callback objects, so the callback decides when a dialog closes. The picker helpers
 * share pickerList and showPickerDialog, which build an endless snapping wheel and attach OK and
 * Cancel after the dialog shows.
 */
package com.branotro.ilightsinv2.base

import android.animation.Animator
import android.animation.AnimatorInflater
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Base of every screen: sets the layout the subclass names, subscribes the screen to EventBus while
 * it lives, and holds the shared helpers (application, database, gateway manager, toasts, dialogs).
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Only updateToastShort uses this; the other toast helpers make independent toasts that queue.
     */
    private var toast: Toast? = null

    val myApplication: MyApplication
        get() = application as MyApplication

    val database: DatabaseHelper
        get() = myApplication.databaseHelper

    /**
     * Computed by ConnectionProvider on first read, then reused for the activity's life.
     */
    val manager2: GatewayManager by lazy(ConnectionProvider)

    val appInfo: AppInfo
        get() = AppInfo(myApplication.getAppVersionName())

    abstract fun getLayoutResId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view exists before this screen can receive any event.
        setContentView(getLayoutResId())
        // EventBus rejects registering a class with no @Subscribe method; onCommand gives every
        // subclass at least one.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // Unregistering first stops events from reaching a screen that is being torn down.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Commands are posted as plain strings (sendEvent); "Logout" closes every screen but the login
     * screen, which overrides this.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommand(command: String) {
        // Every String posted on EventBus reaches every live screen, on the main thread.
        handleCommand(command)
    }

    open fun handleCommand(command: String) {
        if (command == "Logout") {
            finish()
        }
    }

    fun sendEvent(command: String) {
        // Reaches all registered screens, including this one.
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
        // Cancelling the previous toast before making the next keeps only the newest text on
        // screen.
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
        // Replaced after show, because getButton returns null until then. The custom listener also
        // skips AlertDialog's automatic dismiss, so the listener closes the dialog itself.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(ActionDismissListener(lifecycle, dialog))
    }

    /**
     * Asks before acting: confirming calls onClose, cancelling (ActionCancelListener) calls onReset
     * and closes the dialog.
     */
    fun postConfirm(message: String, lifecycle: PanelLifecycle) {
        // Differs from showMessageDialog only in the negative button's listener.
        val dialog = showQuestion(message, lifecycle)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(ActionCancelListener(lifecycle, dialog))
    }

    /**
     * The positive button calls onClose and lets AlertDialog dismiss. The negative listener is
     * left null so that callers attach their own.
     */
    private fun showQuestion(message: String, lifecycle: PanelLifecycle): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.confirm) { _, _ -> lifecycle.onClose() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Disagree calls onStart, agree calls onStop, and the link to the full policy at the end of the
     * text calls onFinish while the dialog stays open for the answer.
     */
    fun showPrivacyDialog(lifecycle: DialogLifecycle) {
        // The link text is appended after a space, with its own span, so only that phrase is
        // clickable.
        val message = SpannableStringBuilder(getString(R.string.privacyContent)).append(" ")
            .append(getString(R.string.privacyView), LinkClickableSpan(lifecycle), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.privacyTitle)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.privacyAgree, null)
            .setNegativeButton(R.string.privacyDisagree, null)
            .show()
        // Without LinkMovementMethod the span would not receive taps.
        dialog.findViewById<TextView>(android.R.id.message).movementMethod = LinkMovementMethod.getInstance()
        // Set after show, so these clicks skip the automatic dismiss; with setCancelable(false)
        // not even back closes the dialog until a listener does.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(DialogStopClickListener(lifecycle, dialog))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(UnimplementedClickListener(lifecycle, dialog))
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
        // Falls back to defaultValue when the extra is missing.
        return intent.getStringExtra(name) ?: defaultValue
    }

    fun startActivityMaybeFinish(activityClass: Class<*>, finish: Boolean) {
        // The new screen is started before this one finishes.
        startActivity(Intent(this, activityClass))
        if (finish) {
            finish()
        }
    }

    /**
     * Safe from any thread: the toast is shown on the main thread.
     */
    fun showToastByResOnUi(resId: Int) {
        // getString also runs inside the posted block, so the whole lookup happens on the main
        // thread.
        runOnUiThread { updateToastShort(getString(resId)) }
    }

    fun inflateLayout(layoutId: Int): View {
        // Inflated without a parent, so layout params on the XML root are not applied.
        return layoutInflater.inflate(layoutId, null)
    }

    /**
     * Old, new and repeated password; confirm hands all three and the dialog to the callback,
     * which closes it when it is done.
     */
    fun showInputDialog(callback: SimpleDialogCallback) {
        val view = inflateLayout(R.layout.dialog_password_change)
        // create rather than show, so the buttons are wired before the dialog appears.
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
        /**
         * Int.MAX_VALUE rows make the list look endless. An empty list has no rows, so the modulo
         * below never divides by zero.
         */
        override fun getItemCount(): Int = if (labels.isEmpty()) 0 else Int.MAX_VALUE

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_picker, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = labels[position % labels.size]
        }
    }

    /**
     * Labels 0 to count-1 as plain, unpadded numbers; count 60 gives 0 to 59.
     */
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
        // Shown before initView, so the callback receives a dialog that is already on screen.
        dialog.show()
        callback.initView(title, view, dialog)
    }

    // Gateway screens: events, errors, permissions, OTA button states, pickers.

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
        // setBackgroundColor replaces whatever background drawable the button had.
        button.setBackgroundColor(ContextCompat.getColor(this, colorId))
    }

    fun setGrayButton(button: Button, text: String) = setButtonState(button, text, R.color.buttonGray)

    fun setGrayButtonRes(button: Button, textId: Int) = setGrayButton(button, getString(textId))

    fun setYellowButton(button: Button, text: String) = setButtonState(button, text, R.color.buttonYellow)

    fun setYellowButtonRes(button: Button, textId: Int) = setYellowButton(button, getString(textId))

    fun setRedButton(button: Button, text: String) = setButtonState(button, text, R.color.buttonRed)

    /**
     * Uses the same gray as waiting; only the text differs.
     */
    fun setProgressButton(button: Button, text: String) = setButtonState(button, text, R.color.buttonGray)

    /** Shows a dialog around the given view; the caller closes it. */
    fun showDialogView(view: View): Dialog {
        // Shown at once and returned, so the caller can dismiss it.
        return AlertDialog.Builder(this).setView(view).show()
    }

    /**
     * A wheel of the values, starting at the first; OK hands the middle row's value to onMessage and
     * its position to onValueChanged.
     */
    fun showStringPickerDialog(title: String, values: Array<String>, listener: PanelEventListener) {
        val row = LinearLayout(this)
        val adapter = StringPickerAdapter(values)
        // The wheel starts at index 0 of values.
        val list = pickerList(row, adapter, values.size, 0)
        showPickerDialog(title, row) { Pair(ListChoiceClickListener(list, adapter, listener, values, it), ActionDismissCancelListener(listener, it)) }
    }

    /** A button per colour-temperature range (seven); the chosen index goes to onValue. */
    fun showSevenButtonDialog(listener: ValueListener) {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val dialog = AlertDialog.Builder(this).setView(layout).create()
        val buttons = listOf(OptionZeroDismissListener(listener, dialog), OptionOneDismissListener(listener, dialog),
            OptionTwoDismissListener(listener, dialog), OptionThreeDismissListener(listener, dialog), OptionFourCancelListener(listener, dialog),
            OptionFiveDismissListener(listener, dialog), OptionSixDismissListener(listener, dialog))
        // Entry i of colorTemperatureRanges takes listener i, so the array must have no more than
        // seven entries.
        resources.getStringArray(R.array.colorTemperatureRanges).forEachIndexed { i, range -> addButton(layout, range, buttons[i]) }
        dialog.show()
    }

    /** Adds a button with this text and listener to layout. */
    private fun addButton(layout: ViewGroup, text: String, listener: View.OnClickListener) {
        val button = Button(this)
        button.text = text
        button.setOnClickListener(listener)
        layout.addView(button)
    }

    /**
     * Q is API level 29.
     */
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
        // The circle shows exactly when the picker does.
        circle.visibility = picker.visibility
        val switch = view.findViewById<com.branotro.ilightsinv2.view.FixIOSSwitch>(R.id.lightControlSwitch)
        switch.visibility = if (showSwitch) View.VISIBLE else View.GONE
        val brightness = view.findViewById<android.widget.SeekBar>(R.id.lightControlBrightness)
        val colorTemp = view.findViewById<android.widget.SeekBar>(R.id.lightControlColorTemp)
        // The switch is handed over only when it is shown; otherwise the panel gets null.
        panel.bindViews(view, title, brightness, colorTemp, if (showSwitch) switch else null,
            view.findViewById(R.id.lightControlBrightnessText), view.findViewById(R.id.lightControlColorTempText), picker, circle)
        // onUpdate runs before any bar listener is attached, so filling the views from the panel's
        // state fires no seek callbacks.
        panel.onUpdate()
        val dialog = AlertDialog.Builder(this).setView(view).create()
        val brightnessText = view.findViewById<TextView>(R.id.lightControlBrightnessText)
        // One listener instance serves both bars and is given both of them.
        val seekListener = BrightnessSeekBarListener(brightness, panel, brightnessText, colorTemp)
        brightness.setOnSeekBarChangeListener(seekListener)
        colorTemp.setOnSeekBarChangeListener(seekListener)
        view.findViewById<View>(R.id.lightControlDimmer).setOnClickListener(BrightnessButtonListener(panel, brightness, brightnessText))
        view.findViewById<View>(R.id.lightControlBrighter).setOnClickListener(BrightnessDecreaseListener(panel, brightness, brightnessText))
        switch.setOnCheckChangeListener(BrightnessSwitchListener(panel))
        // A fresh IntRef gives the colour listener a mutable int of its own.
        picker.setColorChangeListener(ColorCircleChangeListener(kotlin.jvm.internal.Ref.IntRef(), panel, circle, picker))
        dialog.setOnCancelListener(DialogCancelCallbackListener(panel, dialog))
        dialog.show()
        // Called after show, so the panel gets a dialog that is already on screen.
        panel.onDialogShow(dialog)
    }

    // Groups (GroupEditActivity): main-thread timer, range toast, progress dialogs, group settings
    // and group-type picker.
    val handler2 by lazy(HandlerProvider)

    fun showRangeError(min: Int, max: Int, name: String) {
        // Example: min 1, max 100 and name "Level" give "Level: " followed by rangeMustBetween
        // formatted with 1 and 100.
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
        // Without showCancel the button is hidden and cancelListener is ignored.
        if (showCancel) cancel.setOnClickListener(cancelListener) else cancel.visibility = View.GONE
        // Not cancelable, so back and outside taps do nothing; only a dismiss of the returned
        // dialog closes it.
        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(false).create()
        dialog.show()
        return dialog
    }

    fun showDeviceParamsDialog(params: com.branotro.ilightsinv2.dialog.DeviceParamsDialog) {
        val view = inflateLayout(R.layout.dialog_device_params)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        // bindViews gets the dialog before it shows, so it can wire buttons that close it.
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
        // Shown before initView, so the callback receives a live dialog together with max.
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
        // The second flag is always false from this helper; the min-dim row shows for a sensor or
        // min dim.
        panel.bindViews(view, haveSensor || haveMinDim, false, haveStateSwitch)
        // onPreShow fills the rows before the dialog appears.
        panel.onPreShow()
        view.findViewById<Button>(R.id.groupParamsConfirm).setOnClickListener(DialogPostShowClickListener(panel, dialog))
        view.findViewById<Button>(R.id.groupParamsCancel).setOnClickListener(DialogPreShowClickListener(panel, dialog))
        // Back and outside taps reach the panel through their own listener, since the Cancel
        // button's listener does not see them.
        dialog.setOnCancelListener(PreShowCancelListener(panel))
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
        // The buttons sit inside a ScrollView, so the list of types can be longer than the screen.
        val dialog = AlertDialog.Builder(this).setView(android.widget.ScrollView(this).apply { addView(layout) })
            .setNegativeButton(R.string.cancel, null).setCancelable(false).show()
        // linkedMapOf keeps insertion order, which is the button order on screen.
        val types = linkedMapOf(1 to OptionOneCancelListener(callback, dialog), 2 to DialogValue2ClickListener(callback, dialog),
            10 to DialogValue10ClickListener(callback, dialog), 14 to DialogValue14ClickListener(callback, dialog),
            20002 to DialogValue20002ClickListener(callback, dialog), 4 to OptionFourDismissListener(callback, dialog),
            50001 to DialogValue50001ClickListener(callback, dialog), 40002 to DialogValue40002ClickListener(callback, dialog))
        // Each button's text comes from Device.getGroupTypeName for its code.
        for ((type, listener) in types) addButton(layout, com.branotro.ilightsinv2.device.Device.getGroupTypeName(this, type), listener)
        // Replaced after show; with setCancelable(false), this is the only way to back out.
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
        // The box is always created and given to tips, even when hidden, so tips can always read
        // it.
        box.visibility = if (showNeverShow) View.VISIBLE else View.GONE
        tips.neverShowTipsCheckBox = box
        val dialog = AlertDialog.Builder(this).setMessage(R.string.lightsTips).setView(box)
            .setPositiveButton(android.R.string.ok, null).show()
        // Set after show, so OK does not auto-dismiss; DialogConfirmListener gets the dialog to
        // close.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(DialogConfirmListener(tips, dialog))
    }

    /**
     * A row of a channel dialog: switch, "−" step button, level bar, "+" step button and the bar's
     * text; returns the switch, the bar and the text.
     */
    private fun channelRow(layout: android.widget.LinearLayout, visible: Boolean, panel: com.branotro.ilightsinv2.dialog.LightControlPanel2,
                           minus: (com.branotro.ilightsinv2.dialog.LightControlPanel2, android.widget.SeekBar, TextView) -> View.OnClickListener,
                           plus: (com.branotro.ilightsinv2.dialog.LightControlPanel2, android.widget.SeekBar, TextView) -> View.OnClickListener): Triple<com.branotro.ilightsinv2.view.FixIOSSwitch, android.widget.SeekBar, TextView> {
        val row = android.widget.LinearLayout(this)
        val switch = com.branotro.ilightsinv2.view.FixIOSSwitch(this)
        val bar = android.widget.SeekBar(this)
        val text = TextView(this)
        // Bars run from 0 to 254, the same top level that TimerPickDeviceActivity gives a start
        // device.
        bar.max = 254
        // Switch size is in raw pixels, not dp.
        row.addView(switch, android.widget.LinearLayout.LayoutParams(120, 60))
        addButton(row, "−", minus(panel, bar, text))
        // Width 0 with weight 1 lets the bar take whatever room the other views leave.
        row.addView(bar, android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addButton(row, "+", plus(panel, bar, text))
        row.addView(text)
        // A hidden row is still built and returned, so bindControls always gets three channels.
        row.visibility = if (visible) View.VISIBLE else View.GONE
        layout.addView(row)
        return Triple(switch, bar, text)
    }

    /**
     * Two- or three-channel light panel: per channel an on/off switch, a level bar and its step
     * buttons, the third channel only with threeWay. Closing it (cancel) hands it to the panel's
     * onDialogShown, which saves the row's state.
     */
    fun showThreeWaySwitchDialog(threeWay: Boolean, title: String, panel: com.branotro.ilightsinv2.dialog.LightControlPanel2) {
        val layout = android.widget.LinearLayout(this)
        layout.orientation = android.widget.LinearLayout.VERTICAL
        val (s1, b1, t1) = channelRow(layout, true, panel, ::OneWayBrightnessClickListener, ::OneWayBrightnessAltClickListener)
        val (s2, b2, t2) = channelRow(layout, true, panel, ::TwoWayBrightnessClickListener, ::TwoWayBrightnessAltClickListener)
        val (s3, b3, t3) = channelRow(layout, threeWay, panel, ::ThreeWayBrightnessClickListener, ::ThreeWayBrightnessAltClickListener)
        panel.bindControls(title, b1, b2, b3, t1, t2, t3, s1, s2, s3)
        // One listener serves all three bars and holds each bar with its text.
        val bars = SeekBarChangeListener(b1, panel, t1, b2, t2, b3, t3)
        for (bar in listOf(b1, b2, b3)) bar.setOnSeekBarChangeListener(bars)
        s1.setOnCheckChangeListener(OneWaySwitchToggleListener(panel))
        s2.setOnCheckChangeListener(TwoWaySwitchToggleListener(panel))
        s3.setOnCheckChangeListener(ThreeWaySwitchToggleListener(panel))
        val dialog = AlertDialog.Builder(this).setTitle(title).setView(layout).create()
        dialog.setOnCancelListener(DialogCancelSingleListener(panel, dialog))
        // Any dismissal, cancel included, unregisters the panel from EventBus.
        dialog.setOnDismissListener { EventBus.getDefault().unregister(panel) }
        dialog.show()
    }

    /**
     * Wall-switch dialog: one switch per channel (the third only with showThird); closing it (back
     * or a tap outside, it has no buttons) hands the switches back (saveSwitchStates).
     */
    fun showThreeSwitchDialog(title: String, switches: com.branotro.ilightsinv2.dialog.ThreeSwitchDialog, showThird: Boolean) {
        val layout = android.widget.LinearLayout(this)
        layout.orientation = android.widget.LinearLayout.VERTICAL
        val views = (1..3).map { com.branotro.ilightsinv2.view.FixIOSSwitch(this) }
        for (v in views) layout.addView(v, android.widget.LinearLayout.LayoutParams(120, 60))
        // All three switches are created, so initSwitches always gets three; the third is only
        // hidden.
        views[2].visibility = if (showThird) View.VISIBLE else View.GONE
        switches.initSwitches(title, views[0], views[1], views[2])
        views[0].setOnCheckChangeListener(PowerSwitchListener(switches))
        views[1].setOnCheckChangeListener(ModeSwitchListener(switches))
        views[2].setOnCheckChangeListener(ScheduleSwitchListener(switches))
        val dialog = AlertDialog.Builder(this).setTitle(title).setView(layout).create()
        dialog.setOnCancelListener(DialogCancelListener(switches, dialog))
        dialog.show()
        // Called after show, with the live dialog.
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
        // Set after show, which is why the builder buttons have null listeners: these clicks leave
        // the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(PositiveClickListener(callback))
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(ExecuteClickListener(callback))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(ConfirmClickListener(callback))
        callback.onDialogOpened(dialog)
    }

    // Energy report: chart pickers and the history's calendar.

    /**
     * A wheel five rows high (row two below the first visible one is the pick, in the middle), added to
     * row and turned so that the label at selected is the pick; the labels repeat every count rows.
     */
    private fun pickerList(row: LinearLayout, adapter: PickerAdapter, count: Int, selected: Int): RecyclerView {
        val list = RecyclerView(this)
        val layout = LinearLayoutManager(this)
        list.layoutManager = layout
        list.adapter = adapter
        // Starting near the middle of the huge list leaves room to scroll both ways, and rounding
        // down to a multiple of count makes that base row show label 0. count must be above zero.
        // Example: with count 24 and selected 7, the base is 1073741808, the first visible row
        // 1073741813 shows label 5, and the middle row shows 7.
        layout.scrollToPositionWithOffset(Int.MAX_VALUE / 2 / count * count + selected - 2, 0)
        // The snap helper settles a fling on whole rows, so one label sits in the middle.
        LinearSnapHelper().attachToRecyclerView(list)
        // 200dp converted to pixels; weight 1 splits the row evenly between the wheels, as with
        // the time picker's two.
        row.addView(list, LinearLayout.LayoutParams(0, (200 * resources.displayMetrics.density).toInt(), 1f))
        return list
    }

    /** Shows the view with OK and Cancel; buttons makes their two listeners for the shown dialog. */
    private fun showPickerDialog(title: String, view: View, buttons: (Dialog) -> Pair<View.OnClickListener, View.OnClickListener>) {
        val dialog = AlertDialog.Builder(this).setTitle(title).setView(view)
            .setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null).show()
        val (ok, cancel) = buttons(dialog)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(cancel)
    }

    /** A wheel of numbers starting at the one at selected; OK hands the middle row's number to onValueChanged. */
    fun showIntPickerDialog(title: String, values: ArrayList<Int>, selected: Int, listener: PanelEventListener) {
        val row = LinearLayout(this)
        val adapter = ListPickerAdapter(values)
        // selected is an index into values, not a value.
        val list = pickerList(row, adapter, values.size, selected)
        showPickerDialog(title, row) { Pair(HourPickerConfirmListener(list, adapter, listener, values, it), SingleActionCancelListener(listener, it)) }
    }

    /** A calendar starting today; OK hands the picked day to onMessage as "yyyy.MM.dd". */
    fun showDatePickerDialog(listener: PanelEventListener) {
        val picker = DatePicker(this)
        // Locale.US keeps Western digits whatever the device locale.
        val format = SimpleDateFormat("yyyy.MM.dd", Locale.US)
        // A Ref box lets the change listener write the latest date and the OK listener read it.
        val date = Ref.ObjectRef<String>()
        // Seeded with today, so pressing OK without touching the calendar still hands over today's
        // date.
        date.element = format.format(Date())
        // Initialised to the picker's own current date, only to attach the change listener.
        picker.init(picker.year, picker.month, picker.dayOfMonth, DatePickerChangeListener(picker, date, format))
        showPickerDialog("", picker) { Pair(TimeConfirmListener(listener, date, it), DialogStartClickListener(listener, it)) }
    }
    /**
     * An hour wheel and a minute wheel under the title, starting at hour:minute; OK hands the
     * chosen hour and minute to listener.onRangeChanged.
     */
    fun showTimePickerDialog(title: String, hour: Int, minute: Int, listener: com.branotro.ilightsinv2.dialog.RangeListener) {
        val row = LinearLayout(this)
        val hours = NumberPickerAdapter(24)
        val minutes = NumberPickerAdapter(60)
        // hour and minute are indexes from 0 to 23 and 0 to 59, which also equal their labels.
        val hourList = pickerList(row, hours, hours.count, hour)
        val minuteList = pickerList(row, minutes, minutes.count, minute)
        showPickerDialog(title, row) { Pair(DualPickerConfirmListener(hourList, hours, minuteList, minutes, listener, it), ScheduleConfirmListener(listener, it)) }
    }
}
