/*
 * Lets the user pick a rate name from a resource list and type a number, and keeps both in
 * PreferenceStore. The picker reports the chosen text through onMessage, which is saved as the
 * scene name. It reports the position through onValueChanged, which looks up the matching entry of
 * a second array and saves it as the server address. The save button parses the typed text as a
 * float, stores it through setScaleFactor, shows a toast and closes the screen.
 */
package com.branotro.ilightsinv2.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branotro.ilightsinv2.R;
import com.branotro.ilightsinv2.base.BaseToolbarActivity;
import com.branotro.ilightsinv2.dialog.PanelEventListener;
import com.branotro.ilightsinv2.util.PreferenceStore;

/**
 * 설정 관련안 안의 요금설정 설정화면
 */
public class SystemReportPowerRateSettingActivity extends BaseToolbarActivity {

    private TextView rateNameText;
    private TextView rateValueText;
    private Button saveButton;
    private EditText rateInput;
    private PreferenceStore settings;
    private String[] rateNames;
    private String[] rateValues;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_power_rate_setting;
    }

    private void initToolbar() {
        // These are parallel arrays: the position picked in rateNames indexes rateValues, so both
        // resources need the same length and order.
        rateNames = getResources().getStringArray(R.array.rate_names);
        rateValues = getResources().getStringArray(R.array.rate_values);
    }

    private void initSettings() {
        // Must run before initViews, which reads the saved values through this field.
        settings = PreferenceStore.getInstance(this);
    }

    private void initViews() {
        rateNameText = findViewById(R.id.power_rate_name);
        rateValueText = findViewById(R.id.power_rate_value);
        saveButton = findViewById(R.id.power_rate_save);
        rateInput = findViewById(R.id.power_rate_input);
        
        // Load saved values
        rateNameText.setText(settings.getSceneName(getString(R.string.default_rate_name)));
        // Each getter is given a default string resource to show when nothing has been saved yet.
        rateValueText.setText(settings.getServerAddress(getString(R.string.default_rate_value)));
        rateInput.setText(String.valueOf(settings.getScaleFactor()));
    }

    private void setupListeners() {
        rateNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStringPickerDialog(
                    getString(R.string.rate_picker_title),
                    rateNames,
                    new PanelEventListener() {
                        @Override
                        public void onMessage(String content) {
                            super.onMessage(content);
                            rateNameText.setText(content);
                            settings.setSceneName(content);
                        }

                        @Override
                        public void onValueChanged(int position) {
                            super.onValueChanged(position);
                            // The position comes from the list built from rateNames and is used as
                            // is on rateValues.
                            String value = rateValues[position];
                            rateValueText.setText(value);
                            settings.setServerAddress(value);
                        }
                    }
                );
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = rateInput.getText().toString();
                // Empty input returns without saving or showing any message, and the screen stays
                // open.
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                
                // Text that is not a number leaves the screen open and saves nothing.
                float value;
                try {
                    value = Float.parseFloat(text);
                } catch (NumberFormatException e) {
                    return;
                }
                // The value is saved before finish, so it is already stored when the screen
                // closes.
                settings.setScaleFactor(value);
                updateToastShort(getString(R.string.power_rate_save_ok));
                
                finish();
            }
        });
    }

    private void setupTitle() {
        setTitle(getString(R.string.settings_power_rate_setting_title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initToolbar loads the rate arrays here, and setupListeners runs last because it uses the
        // views and settings set up before it.
        initToolbar();
        initSettings();
        initViews();
        setupTitle();
        setupListeners();
    }
}
