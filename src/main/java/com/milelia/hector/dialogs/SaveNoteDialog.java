package com.milelia.hector.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.milelia.hector.R;
import com.milelia.hector.room.Category;
import com.milelia.hector.room.DatabaseClient;
import com.milelia.hector.room.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Saves the shown values as a note: shows their date and the three values, takes a description
 * and a folder, and inserts the Task off the main thread. The date is now unless
 * setDateFromGraph gives another one.
 */
public class SaveNoteDialog extends Dialog {

    private final Activity activity;
    private final TextView tvDate, tvTemp, tvHum, tvPress;
    private final EditText etDesc;
    private final Spinner spinnerFolder;
    /**
     * Folders in the spinner's order, loaded in the background when the dialog is created.
     */
    private List<Category> categories = new ArrayList<>();
    private Date date;
    private String temp = "", hum = "", press = "";

    public SaveNoteDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.note_save_dialog);
        tvDate = findViewById(R.id.note_save_date);
        tvTemp = findViewById(R.id.note_save_temp);
        tvHum = findViewById(R.id.note_save_hum);
        tvPress = findViewById(R.id.note_save_press);
        etDesc = findViewById(R.id.note_save_desc);
        spinnerFolder = findViewById(R.id.note_save_folder);

        setDateFromGraph(new Date());
        setValuesString(null, null, null);

        findViewById(R.id.note_save_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.note_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to save into until the folders are loaded.
                if (spinnerFolder.getSelectedItemPosition() >= 0) {
                    saveTask();
                }
            }
        });
        new LoadCategoriesTask().execute();
    }

    /**
     * Values as displayed, units included; null is kept as "".
     */
    public void setValuesString(String temp, String hum, String press) {
        this.temp = temp == null ? "" : temp;
        this.hum = hum == null ? "" : hum;
        this.press = press == null ? "" : press;
        tvTemp.setText(activity.getString(R.string.note_save_temp, this.temp));
        tvHum.setText(activity.getString(R.string.note_save_hum, this.hum));
        tvPress.setText(activity.getString(R.string.note_save_press, this.press));
    }

    /**
     * Date of the values, when they come from a graph rather than from now.
     */
    public void setDateFromGraph(Date date) {
        this.date = date;
        tvDate.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date));
    }

    private void saveTask() {
        final Task task = new Task();
        task.setDate(date);
        task.setTemp(temp);
        task.setHum(hum);
        task.setPress(press);
        task.setDesc(etDesc.getText().toString());
        task.setIdCategory(categories.get(spinnerFolder.getSelectedItemPosition()).getId());

        class InsertTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                DatabaseClient.getInstance(activity).getAppDatabase().daoAccess().insertTask(task);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                Toast.makeText(activity, R.string.note_saved, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        }
        new InsertTask().execute();
    }

    /**
     * Reads the folders and fills the spinner with their names.
     */
    private class LoadCategoriesTask extends AsyncTask<Void, Void, List<Category>> {
        @Override
        protected List<Category> doInBackground(Void... voids) {
            return DatabaseClient.getInstance(activity).getAppDatabase().daoAccess().getAllCategories();
        }

        @Override
        protected void onPostExecute(List<Category> result) {
            categories = result;
            List<String> labels = new ArrayList<>();
            for (Category category : result) {
                labels.add(category.getCatlabel());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerFolder.setAdapter(adapter);
        }
    }
}
