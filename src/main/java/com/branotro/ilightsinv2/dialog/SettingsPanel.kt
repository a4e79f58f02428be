package com.branotro.ilightsinv2.dialog

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.view.FixIOSSwitch

/**
 * Looks up the group settings rows of a view and wires their controls.
 * Subclasses can hook into [bindViews] through [onLayoutReady].
 */
abstract class SettingsPanel {

    // ── shared fields ─────────────────────────────────────────────────────────
    protected lateinit var lifeHourEditText: EditText
    protected lateinit var saveStateSwitch: FixIOSSwitch
    protected lateinit var saveOffStateSwitch: FixIOSSwitch
    protected lateinit var autoRunSensorTimeEdit: EditText
    protected lateinit var noAutoCheckBox: CheckBox
    protected lateinit var dayLightMinDimEdit: EditText
    protected lateinit var resetNumText: TextView

    // ── controls populated by bindViews ──────────────────────────────────────
    private lateinit var saveStateLayout: FrameLayout
    private lateinit var saveOffStateLayout: FrameLayout
    private lateinit var autoRunSensorTimeLayout: RelativeLayout
    private lateinit var autoRunSensorTimeUnit: TextView
    private lateinit var dayLightMinDimLayout: FrameLayout

    // ── hooks ────────────────────────────────────────────────────────────────

    /**
     * Called by [bindViews] after the views are looked up and hidden,
     * before the listeners are set.
     */
    open fun onLayoutReady() {}

    /** Hook for subclasses; does nothing by default. */
    open fun onPreShow() {}

    /** Hook for subclasses; does nothing by default. */
    open fun onPostShow() {}

    // ── core wiring ──────────────────────────────────────────────────────────

    /**
     * Binds all shared views and starts listening to switch/checkbox events.
     * Hidden groups: the save state, auto-run and min-dim rows are GONE when
     * [hideOptionalSettings] or [hideAllSettings] is true;
     * the min-dim row is GONE when [supportsDayLightMode] is false.
     * Calls [onLayoutReady] before the listeners are set.
     */
    fun bindViews(
        root: View,
        supportsDayLightMode: Boolean,
        hideAllSettings: Boolean,
        hideOptionalSettings: Boolean
    ) {
        // The life-hour and reset-num layouts are looked up but never hidden by any flag here.
        val lifeHourLayout: RelativeLayout = root.findViewById(R.id.groupLifeHourLayout)
        lifeHourEditText         = root.findViewById(R.id.groupLifeHourEditText)
        saveStateLayout          = root.findViewById(R.id.groupSaveStateLayout)
        saveStateSwitch          = root.findViewById(R.id.groupSaveStateSwitch)
        saveOffStateLayout       = root.findViewById(R.id.groupSaveOffStateLayout)
        saveOffStateSwitch       = root.findViewById(R.id.groupSaveOffStateSwitch)
        autoRunSensorTimeLayout  = root.findViewById(R.id.groupAutoRunSensorTimeLayout)
        autoRunSensorTimeEdit    = root.findViewById(R.id.groupAutoRunSensorTimeEd)
        noAutoCheckBox           = root.findViewById(R.id.groupNoAutoCB)
        autoRunSensorTimeUnit    = root.findViewById(R.id.groupAutoRunSensorTimeEdUnit)
        dayLightMinDimLayout     = root.findViewById(R.id.groupDayLightMinDimLayout)
        dayLightMinDimEdit       = root.findViewById(R.id.groupDayLightMinDimEd)
        val resetNumLayout: FrameLayout = root.findViewById(R.id.groupResetNumLayout)
        resetNumText             = root.findViewById(R.id.groupResetNumTv)

        // Order of these three checks only matters for rows they share; GONE is never reverted
        // here, so any true flag hides its rows for good.
        if (hideOptionalSettings) hideOptionalGroups()
        if (!supportsDayLightMode) dayLightMinDimLayout.visibility = View.GONE
        // Applied last, so it overrides the day-light check; with the current helpers it hides the
        // same four rows as hideOptionalGroups.
        if (hideAllSettings) hideAllGroups()

        // Runs after all visibility rules so subclasses see the final hidden state, and before
        // setupControls so any listeners or checked states a subclass sets here are picked up by
        // the initial sync below.
        onLayoutReady()
        setupControls()
    }

    // ── grouped visibility helper ─────────────────────────────────────────────

    private fun hideAllGroups() {
        saveStateLayout.visibility       = View.GONE
        saveOffStateLayout.visibility    = View.GONE
        autoRunSensorTimeLayout.visibility = View.GONE
        dayLightMinDimLayout.visibility  = View.GONE
    }

    private fun hideOptionalGroups() {
        saveStateLayout.visibility         = View.GONE
        saveOffStateLayout.visibility      = View.GONE
        autoRunSensorTimeLayout.visibility = View.GONE
        dayLightMinDimLayout.visibility    = View.GONE
    }

    // ── live interactions ─────────────────────────────────────────────────────

    private fun setupControls() {
        // Sync initial auto-run visibility from checkbox state, then listen for changes
        if (noAutoCheckBox.isChecked) {
            autoRunSensorTimeEdit.visibility = View.GONE
            autoRunSensorTimeUnit.visibility = View.GONE
        } else {
            autoRunSensorTimeEdit.visibility = View.VISIBLE
            autoRunSensorTimeUnit.visibility = View.VISIBLE
        }
        // Mirrors the initial sync above; both blocks must change together or the start state and
        // toggled state will differ.
        noAutoCheckBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                autoRunSensorTimeEdit.visibility = View.GONE
                autoRunSensorTimeUnit.visibility = View.GONE
            } else {
                autoRunSensorTimeEdit.visibility = View.VISIBLE
                autoRunSensorTimeUnit.visibility = View.VISIBLE
            }
        }

        // Sync initial save-off-state visibility, then listen for switch changes
        if (saveStateSwitch.isCheck) {
            // Only ever shows the row; when the switch starts unchecked the row keeps whatever
            // visibility it had, including GONE from the hide flags.
            saveOffStateLayout.visibility = View.VISIBLE
        }
        // This listener can make the save-off-state row visible even after hideOptionalSettings or
        // hideAllSettings hid it.
        saveStateSwitch.setOnCheckChangeListener { isChecked, _ ->
            saveOffStateLayout.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        // Toggles between "4" and "10"; any other text, including empty, becomes "4" on the first
        // tap.
        resetNumText.setOnClickListener {
            resetNumText.text =
                if (resetNumText.text.toString() == "4") "10"
                else "4"
        }
    }
}
