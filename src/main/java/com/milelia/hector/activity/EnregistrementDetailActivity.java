/*
 * Shows one saved recording, passed in the intent as a serialized Task: its folder, note, date and
 * temperature, pressure and humidity readings. It also lets the user edit the note, move the
 * recording to another folder, share it as text or delete it. Each database access runs through
 * the Room client in an AsyncTask, and views change only in onPostExecute or on UI callbacks on
 * the main thread. At creation a background task loads all categories into two parallel lists
 * whose indices line up, so a row picked in the move dialog selects the matching Category.
 * Deleting and pressing back both open the recordings list with the back transition.
 */
package com.milelia.hector.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.milelia.hector.R;
import com.milelia.hector.room.Category;
import com.milelia.hector.room.DatabaseClient;
import com.milelia.hector.room.Task;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EnregistrementDetailActivity extends AppCompatActivity{

    private TextView tvDetailFolder;
    private TextView tvDetailDate;
    private TextView tvDetailTemp;
    private TextView tvDetailHum;
    private TextView tvDetailPress;
    private TextView tvDetailDesc;
    private ImageView ivEditNote;
    private EditText editText;
    private ImageView ivChangeFolder;
    private View view4;
    private ImageView ivRetour;
    private ImageView ivShare;
    private ImageView ivDelete;
    /**
     * Index into categories of the folder picked in the move dialog. updateTaskIdAsyncTask reads
     * it, so it must be set before that task starts.
     */
    private Integer posit;
    /**
     * Note editor dialog, created once and reused on every edit tap, with its view and buttons set
     * again each time.
     */
    private AlertDialog dialog;
    private Task task;

    /**
     * categories and labels are replaced together by GetAllCategoriesTask. Entry i of labels is
     * the label of entry i of categories.
     */
    private List<Category> categories = new ArrayList<>();
    private List<String> labels = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_enregistrement);
        // Started before any view is bound. Both lists stay empty until it finishes, so a move
        // dialog opened earlier lists no folders.
        new GetAllCategoriesTask().execute();
        // This field is the object the note and category updates modify and save. loadTask and
        // deleteTask receive the local read below.
        task = (Task) getIntent().getSerializableExtra("task");

        // Configures ViewPump with the same default-font interceptor as at application start.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/AvenirLTStd-Light.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        dialog = new AlertDialog.Builder(this).create();
        ivEditNote = findViewById(R.id.ivEditNote);
        // Built once and reused as the note editor's content. Each time the editor opens, its text
        // is reset from the note on screen.
        editText = new EditText(getBaseContext());
        editText.setTextColor(getResources().getColor(R.color.colorPrimary));
        ivChangeFolder = findViewById(R.id.ivChangeFolder);
        ivRetour =findViewById(R.id.ivRetour);
        ivShare =findViewById(R.id.ivShare);
        ivDelete =findViewById(R.id.ivDelete);
        view4 = findViewById(R.id.view4);
        tvDetailFolder = findViewById(R.id.tvDetailFolder);
        tvDetailFolder.setTypeface(Typeface.DEFAULT_BOLD);
        tvDetailDesc = findViewById(R.id.tvDetailNote);
        tvDetailDesc.setMovementMethod(new ScrollingMovementMethod()); //make textView scrollable
        tvDetailDate = findViewById(R.id.tvDetailDate);
        tvDetailTemp = findViewById(R.id.tvDetailTemp);
        tvDetailPress = findViewById(R.id.tvDetailPress);
        tvDetailHum = findViewById(R.id.tvDetailHum);

        final Task task = (Task) getIntent().getSerializableExtra("task");
        loadTask(task);

        ivEditNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setTitle(getResources().getString(R.string.edit_note_description));
                dialog.setView(editText);
                editText.setPadding(50,30,50,0);
                editText.setText(tvDetailDesc.getText());
                editText.setBackground(null);
                editText.requestFocus();
                // Asks for the soft keyboard to be visible when the dialog window appears, so
                // typing can start in the focused EditText.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.save_settings),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A blank or whitespace-only note is refused with a toast and
                                // nothing is saved. Otherwise the untrimmed text is stored and
                                // shown.
                                if(TextUtils.isEmpty(editText.getText().toString().trim())){
                                    Toast.makeText(EnregistrementDetailActivity.this, getResources().getString(R.string.dialog_empty_category_warning), Toast.LENGTH_SHORT).show();
                                } else {
                                    // The database write runs in the background, while the note
                                    // view is updated at once without waiting for it.
                                    updateTaskNote(editText.getText().toString());
                                    tvDetailDesc.setText(editText.getText().toString());
                                }
                            }
                        });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.settings_negative_confirm_back),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                dialog.show();
                // Colours are set after show() because getButton returns the buttons only once the
                // dialog has been created.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });

        ivRetour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike onBackPressed, this only finishes the screen and plays the back
                // transition; it does not start the recordings list.
                finish();
                overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);

            }
        });

        //démarrage de l'animation du gradient sur la vue dégradé
        AnimationDrawable animationDrawable = (AnimationDrawable) view4.getBackground();
        // The gradient frames fade in and out over 3000 ms each. view4's background must be an
        // AnimationDrawable, or the cast above throws.
        animationDrawable.setEnterFadeDuration(3000);
        animationDrawable.setExitFadeDuration(3000);
        animationDrawable.start();

        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                // The text is built from the views as shown: the folder label, the date with its
                // embedded line break, and the three readings. The note itself is not included.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "My Note : " + tvDetailFolder.getText() + "\nDate : " + tvDetailDate.getText()+ "\nTemperature : " + tvDetailTemp.getText()+ "\nHumidity : " + tvDetailHum.getText()+ "\nPressure : " + tvDetailPress.getText());
                sendIntent.setType("text/plain");

                // createChooser shows the app picker with this title every time, instead of using
                // a remembered default app.
                startActivity(Intent.createChooser(sendIntent, "Share with"));
            }
        });

        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder adb = new AlertDialog.Builder(EnregistrementDetailActivity.this);
                adb.setTitle(getResources().getString(R.string.dialog_delete_confirmation));
                adb.setPositiveButton(getResources().getString(R.string.settings_positive_confirm_back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the Task read from the intent in onCreate. The screen closes in
                        // DeleteTask's onPostExecute once the row is gone.
                        deleteTask(task);
                    }
                });
                adb.setNegativeButton(getResources().getString(R.string.settings_negative_confirm_back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                adb.create().show();
            }
        });

        ivChangeFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(EnregistrementDetailActivity.this);
                alt_bld.setTitle(getResources().getString(R.string.move_selection_dialog_title));
                // The adapter shows labels in list order, so a tapped position indexes categories
                // directly; for example, row 2 maps to categories.get(2).
                alt_bld.setAdapter(new ArrayAdapter<>(EnregistrementDetailActivity.this, android.R.layout.simple_list_item_1, labels), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int position) {

                        Log.d("id selected cat : ", String.valueOf(categories.get(position).getId()));
                        // Kept in a field because updateTaskIdAsyncTask reads it later, on the
                        // worker thread.
                        posit = position;

                        AlertDialog.Builder adb = new AlertDialog.Builder(EnregistrementDetailActivity.this);

                        adb.setMessage(getResources().getString(R.string.dialog_delete_confirmation));

                        adb.setPositiveButton(getResources().getString(R.string.settings_positive_confirm_back), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The confirmation closes right after the update starts. The
                                // folder label changes only when the update has finished.
                                updateTaskIdAsyncTask();
                                dialog.dismiss();
                            }
                        });
                        adb.setNegativeButton(getResources().getString(R.string.settings_negative_confirm_back), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        adb.show();
                    }
                });
                alt_bld.show();
            }
        });
    }

    /**
     * Moves the field Task to the category at posit and saves it. Both the id change and the
     * database call run on the worker thread, and the UI follows in onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private void updateTaskIdAsyncTask() {

        class updateTaskId extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... voids) {
                //Updating in database
                task.setIdCategory(categories.get(posit).getId());

                // Note edits and folder moves change the same Task field, so each save also writes
                // the other's latest value.
                DatabaseClient.getInstance(getBaseContext()).getAppDatabase()
                        .daoAccess()
                        .updateTask(task);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The shown folder, which the shared text also reads, follows the move.
                tvDetailFolder.setText(categories.get(posit).getCatlabel());
            }

        }

        new updateTaskId().execute();
    }


    /**
     * Saves a new note on the field Task in the background. The caller has already put the new
     * text on screen, so onPostExecute adds nothing.
     */
    @SuppressLint("StaticFieldLeak")
    private void updateTaskNote(String newnote) {
        // A final copy for the local class to capture.
        final String newdesc = newnote;

        class updateTaskNote extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... voids) {
                //Updating in database
                task.setDesc(newdesc);

                DatabaseClient.getInstance(getBaseContext()).getAppDatabase()
                        .daoAccess()
                        .updateTask(task);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

        }

        new updateTaskNote().execute();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Fills the detail views from the given task. The folder label is looked up by category id in
     * the background, so it appears after the other fields.
     */
    private void loadTask(final Task task){

        getCategoryTask(task);
        tvDetailDesc.setText(task.getDesc());
        @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // Formats the date as day/month/year followed by 24-hour hour:minute. Replacing the space
        // with a newline puts the time on a second line.
        String reportDate = df.format(task.getDate()).replace(" ", "\n");
        tvDetailDate.setText(reportDate);
        tvDetailTemp.setText(task.getTemp());
        tvDetailPress.setText(task.getPress());
        tvDetailHum.setText(task.getHum());
    }

    @SuppressLint("StaticFieldLeak")
    private void getCategoryTask(final Task task){

        class GetCategoryTask extends AsyncTask<Void, Void, Void> {

            Category category;

            @Override
            protected Void doInBackground(Void... voids) {
                //récupère la catégorie de la tache
                category = DatabaseClient.getInstance(getApplicationContext()).getAppDatabase()
                        .daoAccess()
                        .getCategoryFromId(task.getIdCategory());

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                tvDetailFolder.setText(category.getCatlabel());
            }
        }
        GetCategoryTask dt = new GetCategoryTask();
        dt.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void deleteTask(final Task task){

        class DeleteTask extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... voids) {

                DatabaseClient.getInstance(getApplicationContext()).getAppDatabase()
                        .daoAccess()
                        .delete(task);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs only after the delete has returned, so the list opens with the deletion
                // already done.
                finish();
                startActivity(new Intent(EnregistrementDetailActivity.this, EnregistrementsActivity.class));
                overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
            }
        }
        DeleteTask dt = new DeleteTask();
        dt.execute();
    }

    /**
     * Besides finishing, back explicitly starts the recordings list, so the user lands there
     * whichever screen opened this one.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        startActivity(new Intent(EnregistrementDetailActivity.this, EnregistrementsActivity.class));
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }

    /**
     * Loads every category and builds the matching label list on the worker thread. Both fields
     * are replaced by assignment rather than changed in place.
     */
    @SuppressLint("StaticFieldLeak")
    class GetAllCategoriesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            categories = DatabaseClient.getInstance(getBaseContext()).getAppDatabase()
                    .daoAccess()
                    .getAllCategories();

            // Built as a new list, so the list a move dialog already shows is never changed from
            // this thread.
            List<String> loaded = new ArrayList<>();
            for (Category cat : categories) {
                loaded.add(cat.getCatlabel());
            }
            labels = loaded;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

}
