/*
 * Lets the user change the device name stored in GlobalData. The field starts with the stored
 * name, and a text watcher enables the save button only while the field holds text. Saving asks
 * for confirmation in a dialog: OK stores the trimmed text, and Cancel puts the stored name back
 * in the field.
 */
package com.melvodex.ultraconnect.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

/**
 * Edit device name activity.
 * Allow user edit device name in notification.
 */
public class EditDeviceNameActivity extends BaseActivity {

    private final String TAG = EditDeviceNameActivity.class.getSimpleName();
    private TextView saveButton;
    private EditText deviceNameEdit;
    private GlobalData globalData = GlobalData.getGlobalData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalData.setLocale(this);
        setContentView(R.layout.activity_edit_devicename);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        saveButton = (TextView) findViewById(R.id.saveButton);
        deviceNameEdit = (EditText) findViewById(R.id.notification_device_name);
        String deviceName = globalData.getDeviceName();
        if (deviceName != null) {
            // The watcher is attached after this setText, so prefilling does not run
            // afterTextChanged. The save button therefore keeps its layout-defined state until the
            // first edit.
            deviceNameEdit.setText(deviceName);
        }
        addListenerDeviceNameTextBox();
        addListenerSaveButton();
        addListenerBackButton();
    }

    private void addListenerDeviceNameTextBox() {
        deviceNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // length counts spaces, so a field holding only spaces enables the button even
                // though its text trims to "".
                if (editable.length() > 0) {
                    saveButton.setEnabled(true);
                    saveButton.setAlpha(1.0f);
                } else {
                    saveButton.setEnabled(false);
                    saveButton.setAlpha(0.5f);
                }
            }
        });
    }

    private void addListenerSaveButton() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String textFieldValue = deviceNameEdit.getText().toString().trim();
                String deviceName = globalData.getDeviceName();
                // A save is skipped only when both values are non-empty and equal once outer
                // spaces are trimmed and case is ignored. Stored "Kitchen" and typed " kitchen "
                // do nothing, while with no stored name any text goes on to the dialog.
                if (!TextUtils.isEmpty(textFieldValue)
                        && !TextUtils.isEmpty(deviceName)
                        && textFieldValue.trim().equalsIgnoreCase(deviceName.trim())) {
                    Trace.d(TAG, "Trying to save same device name, do nothing");
                    return;
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(EditDeviceNameActivity.this);
                // The dialog is not cancelable, so it closes only through OK or Cancel and the
                // field ends up either saved or reset.
                dialogBuilder.setCancelable(false);
                dialogBuilder.setTitle(R.string.app_name);
                dialogBuilder.setMessage(getString(R.string.prompt_reregister_to_push));
                dialogBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed text is stored, as compared above; a blank one gives "" and
                        // putDeviceName falls back to the device model.
                        String name = deviceNameEdit.getText().toString().trim();
                        globalData.putDeviceName(name);
                    }
                });
                dialogBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Setting the text also runs the watcher, which re-enables the button when
                        // the stored name is non-empty. A null stored name leaves the edited text
                        // in place.
                        String deviceName = globalData.getDeviceName();
                        if (deviceName != null) {
                            deviceNameEdit.setText(deviceName);
                        }
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    private void addListenerBackButton() {
        TextView buttonBack = (TextView) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
