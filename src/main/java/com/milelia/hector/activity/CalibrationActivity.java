/*
 * Lets the user adjust pressure, temperature and humidity offsets with three number pickers and
 * keeps them in the private "OFFSET" preferences file. The pickers start from the stored values,
 * or 0 when nothing was saved yet. The save icon opens a confirmation dialog whose confirm button
 * writes all three values together. Leaving with the back icon or the back key drops any picker
 * changes that were not saved and plays the back transition.
 */
package com.milelia.hector.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.milelia.hector.R;
import com.milelia.hector.util.IntentUtil;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import it.sephiroth.android.library.numberpicker.NumberPicker;

/**
 * This class is used to set the pressure, temperature and humidity offsets.
 * These calibration values are stored in shared preferences.
 */
public class CalibrationActivity extends AppCompatActivity {

    private NumberPicker numberPickerPress;
    private NumberPicker numberPickerTemp;
    private NumberPicker numberPickerHum;
    private ImageView ivRetour;
    private ImageView ivSave;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        numberPickerTemp = findViewById(R.id.numberpickerTemp);
        numberPickerPress = findViewById(R.id.numberpickerPress);
        numberPickerHum = findViewById(R.id.numberpickerHum);
        SharedPreferences settings = getSharedPreferences("OFFSET", Context.MODE_PRIVATE);

        // These keys must match the ones written in the save handler. A missing key yields 0, so
        // on first launch every picker shows no offset.
        numberPickerPress.setProgress(settings.getInt("pickerPress", 0));
        numberPickerTemp.setProgress(settings.getInt("pickerTemp", 0));
        numberPickerHum.setProgress(settings.getInt("pickerHum", 0));

        ivRetour =findViewById(R.id.ivCalibrationBack);
        ivRetour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ivSave =findViewById(R.id.ivCalibrationSave);
        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each tap. Nothing is stored until its confirm button is
                // pressed.
                AlertDialog alertDialog = new AlertDialog.Builder(
                        CalibrationActivity.this).create();

                // Setting Dialog Title
                alertDialog.setTitle(getResources().getString(R.string.calibration_dialog_title));

                // Setting confirm button
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.settings_positive_confirm_back),
                        new DialogInterface.OnClickListener() {
                            // The confirm action is registered on the neutral button slot, not the
                            // positive one, so its placement follows the neutral slot.
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences settings = getSharedPreferences("OFFSET", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("pickerTemp", numberPickerTemp.getProgress());
                                editor.putInt("pickerHum", numberPickerHum.getProgress());
                                editor.putInt("pickerPress", numberPickerPress.getProgress());
                                // apply() stores the three values in one edit without waiting for
                                // disk, so the toast shows at once. The in-memory preferences
                                // already hold the new values the next time onCreate reads them.
                                editor.apply();
                                dialog.dismiss();
                                Toast.makeText(CalibrationActivity.this, getResources().getString(R.string.settings_params_good_message), Toast.LENGTH_SHORT).show();
                            }
                        });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.settings_negative_confirm_back),
                        new AlertDialog.OnClickListener() {
                            // The cancel handler is empty. The dialog closes itself, and the
                            // pickers keep their unsaved values on screen.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            }
        });
    }

    /**
     * Back returns to the previous screen without saving, then plays the app's back transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        IntentUtil.backAnimation(this);
    }

    /**
     * Wrapping the base context lets ViewPump intercept inflation, so this screen uses the
     * configured default font.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
