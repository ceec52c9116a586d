/*
 * Shows the notes (Task rows) of the one Category passed in the launching intent, and lets the
 * user rename that category, delete notes, share them as text or export them to a CSV file. Every
 * database access runs in a local AsyncTask class: getCategoryItem loads the category's tasks into
 * the shared taskList field and builds a new TasksAdapter, whose selection-mode callback keeps
 * isSelecting, the deselect button and the delete icon in step. Share and export act on every
 * loaded task outside selection mode and on the tasks whose isSelected() is true inside it. Delete
 * works only in selection mode. Rename works only outside it. Share text is built in listFinale
 * off the main thread and sent from onPostExecute, while export writes rows through a FileWriter
 * opened after a storage permission check and shares the file through a FileProvider URI.
 */
package com.milelia.hector.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.milelia.hector.R;
import com.milelia.hector.room.Category;
import com.milelia.hector.room.DatabaseClient;
import com.milelia.hector.room.Task;
import com.milelia.hector.room.TasksAdapter;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Its fields hold the views and the state shared between the click listeners and the background
 * tasks; taskList is replaced on each reload, so the selection loops read the most recently loaded
 * list.
 */
public class EnregistrementsByCategoryActivity extends AppCompatActivity {


    private ImageView ivRetour, ivDeleteCategory, ivEditTitle, ivShareFromCategory, ivCSVfromCategory;
    private FloatingActionButton fabDeselect;
    private TextView tvTitre, tvPrevention;
    private Category category;
    private RecyclerView rcCategoryNotes;
    private List<Task> taskList;
    /**
     * Starts false in onCreate and onResume and is then set only by the adapter's selection-mode
     * callback or after a share or export; the rename, delete, share and export listeners branch
     * on it.
     */
    private Boolean isSelecting;
    /**
     * Created once and reused by every rename, together with editText, so the text field still
     * holds whatever was typed the previous time.
     */
    private AlertDialog dialog;
    private EditText editText;
    /**
     * Accumulates the share text; each share resets it to an empty string before starting
     * GetCategoryTask.
     */
    private String listFinale;
    private TasksAdapter adapter;
    FileWriter writer;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.enregistrements_by_category_activity);

        isSelecting = false;

        View linearBackground = findViewById(R.id.view5);
        // The cast requires view5's background to be an AnimationDrawable; a different drawable
        // would throw ClassCastException here.
        AnimationDrawable animationDrawable = (AnimationDrawable) linearBackground.getBackground();
        animationDrawable.setEnterFadeDuration(3000);
        animationDrawable.setExitFadeDuration(3000);
        animationDrawable.start();

        ivCSVfromCategory = findViewById(R.id.ivCSVFromCategory);
        ivShareFromCategory = findViewById(R.id.ivShareFromCategory);
        rcCategoryNotes = findViewById(R.id.rc_category_notes);
        rcCategoryNotes.setLayoutManager(new LinearLayoutManager(this));
        fabDeselect = findViewById(R.id.fabLeaveSelectedMode);
        tvPrevention = findViewById(R.id.tvPrevention);
        tvTitre = findViewById(R.id.textView3);
        ivRetour = findViewById(R.id.ivRetourEnregist2);
        ivEditTitle = findViewById(R.id.ivEditTitle);
        ivDeleteCategory = findViewById(R.id.ivDeleteCategory);
        dialog = new AlertDialog.Builder(this).create();
        editText = new EditText(getBaseContext());


        editText.setTextColor(getResources().getColor(R.color.colorPrimary));

        // The Category arrives serialized under the "INTENT_CATEGORY" extra; the title is set only
        // when it is present.
        category = (Category) getIntent().getSerializableExtra("INTENT_CATEGORY");

        if (category != null) {
            tvTitre.setText(category.getCatlabel());
        }

        // First load of the list; onResume runs right after onCreate and loads it again.
        getCategoryItem(category);

        // Registers the default font interceptor; it takes effect on views inflated through the
        // context wrapped in attachBaseContext.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/AvenirLTStd-Light.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        ivRetour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
                overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);

            }
        });

        fabDeselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                adapter.cancelSelection();

            }
        });

        ivEditTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Renaming is refused while notes are selected, so a rename never mixes with a
                // pending selection.
                if (isSelecting) {

                    Toast.makeText(EnregistrementsByCategoryActivity.this, getResources().getString(R.string.new_category_when_selection_mode), Toast.LENGTH_SHORT).show();

                } else {

                    dialog.setTitle(getResources().getString(R.string.new_category_title));
                    dialog.setView(editText);
                    editText.setPadding(50, 30, 50, 0);
                    editText.setBackground(null);
                    editText.requestFocus();
                    // Asks for the keyboard to be shown as soon as the dialog opens, since the
                    // EditText already has focus.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.save_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            // Blank or whitespace-only names are rejected. Only this check trims;
                            // the untrimmed text is what gets saved and shown.
                            if (TextUtils.isEmpty(editText.getText().toString().trim())) {

                                Toast.makeText(EnregistrementsByCategoryActivity.this, getResources().getString(R.string.dialog_empty_category_warning), Toast.LENGTH_SHORT).show();

                            } else {

                                // The database write runs in the background; the title is updated
                                // at once without waiting for it, and the list is reloaded right
                                // after.
                                updateCategoryAsyncTask(editText.getText().toString());
                                tvTitre.setText(editText.getText().toString());
                                getCategoryItem(category);

                            }
                        }
                    });
                    dialog.show();
                    // The button is styled only after show(), because AlertDialog creates its
                    // buttons when the dialog is shown.
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                }

            }
        });

        ivDeleteCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Delete needs selection mode; outside it a toast explains that notes must be
                // selected first.
                if (!isSelecting) {

                    Toast.makeText(EnregistrementsByCategoryActivity.this, getResources().getString(R.string.delete_button_toast), Toast.LENGTH_SHORT).show();

                } else {

                    AlertDialog dialog = new AlertDialog.Builder(EnregistrementsByCategoryActivity.this).create();
                    dialog.setMessage(getResources().getString(R.string.dialog_delete_confirmation));

                    // The neutral button is the confirming action; the negative button has an
                    // empty handler, so it only dismisses the dialog.
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.settings_positive_confirm_back), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            List<Task> selectedList = new ArrayList<>();

                            for (Task item : taskList) {

                                if (item.isSelected()) {

                                    selectedList.add(item);
                                }
                            }
                            // Deletion runs in the background while the selection is cleared and
                            // the list reload is started straight after, without waiting for it.
                            deleteSelectionAsyncTask(selectedList);

                            adapter.cancelSelection();
                            adapter.notifyDataSetChanged();
                            getCategoryItem(category);
                        }
                    });

                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.settings_negative_confirm_back), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    dialog.show();
                }
            }
        });

        ivShareFromCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no selection, every loaded task is shared; otherwise only the tasks flagged
                // as selected.
                if (!isSelecting) {

                    listFinale = "";


                    getCategoryTask(taskList);

                } else {

                    List<Task> selectedList = new ArrayList<>();

                    for (Task item : taskList) {

                        if (item.isSelected()) {

                            selectedList.add(item);
                        }
                    }

                    listFinale = "";

                    getCategoryTask(selectedList);
                }
            }
        });

        ivCSVfromCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isSelecting) {

                    // Dexter asks for WRITE_EXTERNAL_STORAGE; a denial shows a "DENIED" toast and
                    // no file is written.
                    Dexter.withActivity(EnregistrementsByCategoryActivity.this)
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {

                                    try {

                                        File file = new File("/storage/emulated/0/Documents", "hector_notes.csv");
                                        // The writer is opened here and handed to the export
                                        // task, which writes it on the background thread and
                                        // flushes and closes it in its onPostExecute, so a second
                                        // export keeps its own writer.
                                        writer = new FileWriter(file);

                                        // Header with six semicolon-separated columns, in the same
                                        // order as each row written in GetCategForExport.
                                        writer.write("Category;Date;Temperature (°C);Pressure (hPa);Humidity (%);Description\n");

                                        getCategoryTaskForExport(taskList, file, writer);


                                    } catch (IOException e) {

                                        // If opening the file or writing the header fails, the
                                        // message is shown in a toast and no export task is
                                        // started.
                                        e.printStackTrace();
                                        Toast.makeText(EnregistrementsByCategoryActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }

                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {

                                    Toast.makeText(EnregistrementsByCategoryActivity.this, "DENIED", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

                                }
                            }).check();

                } else {

                    // The selected tasks are collected before the permission prompt, so the
                    // exported set is fixed at the moment of the click.
                    List<Task> selectedExportListe = new ArrayList<>();

                    for (Task item : taskList) {

                        if (item.isSelected()) {

                            selectedExportListe.add(item);
                        }
                    }

                    Dexter.withActivity(EnregistrementsByCategoryActivity.this)
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {

                                    try {

                                        final File file = new File("/storage/emulated/0/Documents", "hector_notes.csv");
                                        writer = new FileWriter(file);

                                        writer.write("Category;Date;Temperature (°C);Pressure (hPa);Humidity (%);Description\n");

                                        getCategoryTaskForExport(selectedExportListe, file, writer);

                                        // Selection mode is left as soon as the export is started,
                                        // not when it finishes; the export already holds its own
                                        // list.
                                        fabDeselect.hide();
                                        isSelecting = false;
                                        ivDeleteCategory.setBackground(getResources().getDrawable(R.drawable.ic_supprimer_unselected));
                                        adapter.cancelSelection();

                                    } catch (IOException e) {

                                        e.printStackTrace();
                                        Toast.makeText(EnregistrementsByCategoryActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }

                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {

                                    Toast.makeText(EnregistrementsByCategoryActivity.this, "DENIED", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

                                }
                            }).check();
                }
            }
        });

    }

    /**
     * Turns the given tasks into one plain-text block per task in listFinale, then opens the
     * system share chooser and leaves selection mode.
     */
    private void getCategoryTask(final List<Task> selected) {

        class GetCategoryTask extends AsyncTask<Void, Void, Void> {

            /**
             * This field shadows the activity's category, so the per-task lookups never overwrite
             * the category this screen shows.
             */
            Category category;

            @Override
            protected Void doInBackground(Void... voids) {

                for (Task item : selected) {

                    // One database lookup per task, by the task's category id, to get the label
                    // printed as "Note".
                    category = DatabaseClient
                            .getInstance(EnregistrementsByCategoryActivity.this.getApplicationContext())
                            .getAppDatabase()
                            .daoAccess()
                            .getCategoryFromId(item.getIdCategory());

                    // 24-hour pattern, so a note taken at 9:05 in the evening shows "21:05" in its
                    // time part.
                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    String formattedDate = df.format(item.getDate());

                    // Stored strings are used as they are, so units stay: temperature "21.5°C",
                    // humidity "45%" and pressure "1013hPa" give "Temperature : 21.5°C", "Humidity
                    // : 45%" and "Pressure : 1013hPa". The order here is temperature, humidity,
                    // pressure, unlike the CSV.
                    String shareText = "Note : " + category.getCatlabel() + "\nDate : " + formattedDate + "\nTemperature : "
                            + item.getTemp() + "\nHumidity : " + item.getHum() + "\nPressure : " + item.getPress() + "\n\n";


                    // Blocks are appended in list order; an empty list leaves listFinale empty and
                    // the chooser still opens.
                    listFinale += shareText;

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);


                // Sends listFinale as text/plain through a chooser titled "Share with".
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, listFinale);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share with"));


                // After the chooser is launched, the selection and its UI are reset regardless of
                // which list was shared.
                adapter.cancelSelection();
                fabDeselect.hide();
                isSelecting = false;
                ivDeleteCategory.setBackground(getResources().getDrawable(R.drawable.ic_supprimer_unselected));

            }
        }

        GetCategoryTask categoryTask = new GetCategoryTask();
        categoryTask.execute();
    }

    /**
     * Writes one CSV row per given task through the writer opened by the caller, then closes it on
     * the main thread and shares the file.
     */
    private void getCategoryTaskForExport(final List<Task> selected, final File file, final FileWriter writer) {

        class GetCategForExport extends AsyncTask<Void, Void, Void> {

            /**
             * This field shadows the activity's category, as in GetCategoryTask.
             */
            Category category;

            @Override
            protected Void doInBackground(Void... voids) {

                for (Task item : selected) {

                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    String formattedDate = df.format(item.getDate());

                    category = DatabaseClient
                            .getInstance(EnregistrementsByCategoryActivity.this.getApplicationContext())
                            .getAppDatabase()
                            .daoAccess()
                            .getCategoryFromId(item.getIdCategory());
                    try {
                        // One row per task, in the header's column order. Units are stripped from
                        // the stored strings: "21.5°C" becomes "21.5", "1013hPa" becomes "1013"
                        // and "45%" becomes "45". The description is quoted where CSV needs it.
                        writer.write(category.getCatlabel() + ";" + formattedDate + ";" + item.getTemp().replace("°C", "") + ";" + item.getPress().replace("hPa", "") + ";" + item.getHum().replace("%", "") + ";" + EnregistrementsActivity.csvField(item.getDesc()) + "\n");
                    } catch (IOException e) {

                        // A failed row is only printed, and the loop goes on with the next task.
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                try {

                    // Flushing and closing before building the URI makes sure every row is on disk
                    // before another app reads the file.
                    writer.flush();
                    writer.close();

                    // The authority must match a FileProvider declared by the app, and the file's
                    // directory must be covered by its paths; otherwise getUriForFile throws
                    // IllegalArgumentException, which this catch does not handle.
                    Uri uri = FileProvider.getUriForFile(EnregistrementsByCategoryActivity.this, "com.milelia.hector.provider", file);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/csv");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(intent, "Export with"));

                } catch (IOException e) {

                    // If flushing or closing fails, the error is printed and no chooser is shown.
                    e.printStackTrace();

                }

            }
        }

        GetCategForExport getCategForExport = new GetCategForExport();
        getCategForExport.execute();
    }


    /**
     * Runs after onCreate and each time the screen returns. It resets the selection UI and reloads
     * the list, so the list matches the database and no stale selection survives.
     */
    @Override
    protected void onResume() {
        super.onResume();

        fabDeselect.hide();
        isSelecting = false;
        ivDeleteCategory.setBackground(getResources().getDrawable(R.drawable.ic_supprimer_unselected));
        getCategoryItem(category);
    }

    /**
     * Deletes the given tasks in one DAO call on a background thread; nothing is done when it
     * finishes.
     */
    private void deleteSelectionAsyncTask(final List<Task> selectedList) {

        class deleteSelection extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... voids) {

                DatabaseClient.getInstance(getBaseContext()).getAppDatabase().daoAccess().deleteSelection(selectedList);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

            }
        }

        deleteSelection deleteTask = new deleteSelection();
        deleteTask.execute();
    }

    /**
     * Saves the new label on a background thread by changing the activity's shared category object
     * and then updating it through the DAO.
     */
    private void updateCategoryAsyncTask(final String sLabel) {

        class updateCategoryLabel extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... voids) {

                // The change is made on the shared object, so the activity's category carries the
                // new label from here on.
                category.setCatlabel(sLabel);
                DatabaseClient.getInstance(getBaseContext()).getAppDatabase().daoAccess().updateCategory(category);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

            }
        }

        updateCategoryLabel updateLabelTask = new updateCategoryLabel();
        updateLabelTask.execute();

    }

    /**
     * Removes a whole category: it loads the category's tasks, deletes them, then deletes the
     * category, so no task is left pointing at a removed category id.
     */
    private void deleteCategoryAsyncTask() {

        class deleteCategoryLabel extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... voids) {

                List<Task> selectedList = DatabaseClient
                        .getInstance(getBaseContext())
                        .getAppDatabase()
                        .daoAccess()
                        .getCategory(category.getId());

                DatabaseClient
                        .getInstance(getBaseContext())
                        .getAppDatabase()
                        .daoAccess()
                        .deleteSelection(selectedList);

                DatabaseClient.getInstance(getBaseContext()).getAppDatabase().daoAccess().deleteCategory(category);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

            }
        }

        deleteCategoryLabel deleteLabelTask = new deleteCategoryLabel();
        deleteLabelTask.execute();
    }

    // FONT
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation, so the font set up in
        // onCreate is applied.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /**
     * Reloads the category's tasks in the background and rebinds the RecyclerView with a new
     * adapter when they arrive.
     */
    private void getCategoryItem(final Category category) {

        class GetTasks extends AsyncTask<Void, Void, List<Task>> {

            @Override
            protected List<Task> doInBackground(Void... voids) {

                // The query result is stored in the taskList field as well as returned, so the
                // listeners' selection loops use the same list the adapter shows.
                taskList = DatabaseClient
                        .getInstance(getApplicationContext())
                        .getAppDatabase()
                        .daoAccess()
                        .getCategory(category.getId());

                return taskList;


            }

            @Override
            protected void onPostExecute(List<Task> tasks) {
                super.onPostExecute(tasks);

                // A new adapter is built on every load, so selection flags from a previous adapter
                // are not carried over.
                adapter = new TasksAdapter(EnregistrementsByCategoryActivity.this, tasks);
                adapter.setOnTasksAdapterListener(new TasksAdapter.OnTasksAdapterListener() {
                    @Override
                    public void selectionMode(TasksAdapter adapter, boolean selectionMode) {

                        // Entering selection mode shows the deselect button and the active delete
                        // icon, and leaving it restores both; isSelecting follows the callback's
                        // value in either case.
                        if (selectionMode) {

                            fabDeselect.show();
                            ivDeleteCategory.setBackground(getResources().getDrawable(R.drawable.ic_supprimer));
                            isSelecting = selectionMode;

                        } else {

                            fabDeselect.hide();
                            ivDeleteCategory.setBackground(getResources().getDrawable(R.drawable.ic_supprimer_unselected));
                            isSelecting = selectionMode;

                        }
                    }
                });
                rcCategoryNotes.setAdapter(adapter);
                // Replays the RecyclerView's layout animation on every reload.
                rcCategoryNotes.scheduleLayoutAnimation();

                // The placeholder text shows only when the category has no notes; INVISIBLE hides
                // it but keeps its space in the layout.
                if (taskList.size() == 0) {

                    tvPrevention.setVisibility(View.VISIBLE);

                } else {

                    tvPrevention.setVisibility(View.INVISIBLE);
                }

            }

        }

        GetTasks gt = new GetTasks();
        gt.execute();
    }

}
