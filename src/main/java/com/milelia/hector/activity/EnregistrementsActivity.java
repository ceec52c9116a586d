/*
 * Shows the saved notes (Task rows from the Room database) in two tabs: a RecyclerView list driven
 * by TasksAdapter and a GridView of folders driven by CategoriesAdapter. Database reads and writes
 * run in AsyncTasks, whose onPostExecute rebuilds adapters or opens a share chooser on the main
 * thread. The isSelecting flag is shared by both tabs and decides whether the share, CSV, delete
 * and move icons act on everything or only on selected items. onResume reloads categories
 * (loadSpinnerData, then GetAllCategoriesTask, then gereAffichageDossiers) and tasks
 * (getAllTasks), and resets the selection UI. CSV exports ask for the storage permission, open the
 * writer and write the header, then hand the writer to an async task that appends rows, closes it
 * and shares the file.
 */
package com.milelia.hector.activity;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.milelia.hector.R;
import com.milelia.hector.room.CategoriesAdapter;
import com.milelia.hector.room.Category;
import com.milelia.hector.room.DatabaseClient;
import com.milelia.hector.room.Task;
import com.milelia.hector.room.TasksAdapter;
import com.milelia.hector.util.IntentUtil;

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
 * The spinner callbacks required by OnItemSelectedListener have empty bodies at the end of the
 * class. Most state lives in fields because the anonymous click handlers and the local AsyncTask
 * classes all read and write it.
 */
public class EnregistrementsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    private MaterialSpinner materialSpinner;
    private EditText editText,editTextSearch,editTextSearchListe;
    private Integer count;
    private View view;
    /**
     * Opened by the CSV click handlers, which also write the header and hand it to the export
     * task; getCategoryTaskForExport then appends rows to that writer and closes it.
     */
    FileWriter writer;
    /** The folder search field's listener, set by gereAffichageDossiers. */
    private TextWatcher categorySearchWatcher;
    /**
     * The new-folder dialog is created once and reused on every tap of ivNewFolder, with editText
     * as its content view.
     */
    private AlertDialog dialog;
    private RecyclerView recyclerView;
    /**
     * Text built for a plain-text share. Callers reset it to "" before starting getCategoryTask,
     * its background loop appends one block per task, and onPostExecute sends the result.
     */
    private String listFinale;
    /**
     * A Boolean rather than a boolean, so it must hold a value before any handler evaluates
     * !isSelecting, because unboxing null throws. It is set true by the list adapter's listener or
     * by a grid long press, and set false by onResume, either tab switch, the FAB and the finished
     * actions.
     */
    private Boolean isSelecting;
    private LinearLayout iconsListe,linearLayoutListe,iconsDossier,linearLayoutDossier;
    private ImageView ivShareFromFolderView, ivShareFromEnregistrements, ivCsvExport,ivDeleteFromEnregistrements,ivMoveFromEnregistrements,ivNewFolder,ivCSVfromFolderView,ivDeleteIconFromFolder,logoBottomListe,logoBottomDossier;
    private TextView tvPrevent,tvBottomDossier,tvBottomListe;
    /**
     * Replaced with a new TasksAdapter every time getAllTasks finishes, so handlers must read the
     * field at click time and must not keep an older reference.
     */
    private TasksAdapter adapterListe;
    private FloatingActionButton fabDeselect;
    /**
     * Replaced whole by GetAllCategoriesTask. Its index order matches labels, because both are
     * filled in the same loop.
     */
    private List<Category> categories = new ArrayList<>();
    private List<Task> taskList = new ArrayList<>();
    /**
     * Rebuilt in the same loop as categories, so labels.get(i) is the label of categories.get(i).
     * The move dialog relies on this to turn a tapped row into a category.
     */
    private List<String> labels = new ArrayList<>();
    private CategoriesAdapter categoriesAdapter;
    /**
     * The row index picked in the move dialog. updateSelectedTasksIdAsyncTask reads it later, on
     * its background thread, to find the target category.
     */
    private Integer posit;
    /**
     * The number of categories whose selected flag is set. It is recounted from the flags on each
     * grid tap or long press, and compared with categories.size() before a folder delete.
     */
    private Integer countSelect;
    GridView gridView ;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //region // Oncreate Main Activity
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, otherwise those calls return
        // null.
        setContentView(R.layout.activity_enregistrements);
        // Starts false so the first tap on any action icon takes the "act on everything" branch.
        isSelecting = false;
        ivShareFromFolderView = findViewById(R.id.ivShareFromFolderView);
        ivCSVfromFolderView = findViewById(R.id.ivCSVfromFolderView);
        ivCsvExport = findViewById(R.id.ivCsvExport);
        ivDeleteIconFromFolder = findViewById(R.id.ivdeleteCategoryFromFolderView);
        iconsDossier = findViewById(R.id.linearActionDossier);
        iconsListe = findViewById(R.id.linearActionsListe);
        tvPrevent = findViewById(R.id.tvPrevent);

        editTextSearchListe = findViewById(R.id.editTextSearchFromListe);
        editTextSearch = findViewById(R.id.editTextSearch);
        //UI DOSSIER

        ivNewFolder = findViewById(R.id.ivNouveauDossierFromFolderView);

        //  region // DIALOG
        dialog  = new AlertDialog.Builder(this).create();
        // Built in code and reused by the new-folder dialog. A successful save clears it, so the
        // next opening starts empty.
        editText = new EditText(getBaseContext());
        editText.setTextColor(getResources().getColor(R.color.colorPrimary));

        //endregion
        ivShareFromEnregistrements = findViewById(R.id.ivShareFromEnregistrements);
        tvBottomListe = findViewById(R.id.tvBottomListe);
        tvBottomDossier = findViewById(R.id.tvBottomDossier);
        tvBottomDossier.setTypeface(Typeface.DEFAULT_BOLD);
        tvBottomListe.setTypeface(Typeface.DEFAULT_BOLD);
        logoBottomListe = findViewById(R.id.logolistebottom);
        logoBottomDossier = findViewById(R.id.logodossierbottom);
        // The bottom bar starts with the folder icon and label in their unselected look. The
        // handlers in bottomBarListeEtDossier swap the two looks when the user changes tab.
        logoBottomDossier.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_folder_open_black_unselected));
        tvBottomDossier.setTextColor(getResources().getColor(R.color.color_primary_unselected));
        gridView = findViewById(R.id.lstView);


        // Folder-tab share. Without a selection it shares every task in taskList. With a selection
        // it collects the selected categories, loads their tasks in the background and then shares
        // them.
        ivShareFromFolderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isSelecting){
                    // Cleared so text from an earlier share is not sent again, because
                    // getCategoryTask only appends.
                    listFinale = "";
                    getCategoryTask(taskList);
                } else {
                    List<Category> listeSelectedCateg = new ArrayList<>();
                    for(Category category : categories ){
                        if(category.isSelected()){
                            listeSelectedCateg.add(category);
                        }
                    }
                    // The category flags are left as they are here; only the delete icon is reset
                    // to its unselected look.
                    shareTasksFromCategoryView(listeSelectedCateg);
                    ivDeleteIconFromFolder.setBackground(getResources().getDrawable(R.drawable.ic_supprimer_unselected));
               }

            }
        });
        // Folder-tab CSV export. Without a selection it exports every task; with one it exports
        // the tasks of the selected categories.
        ivCSVfromFolderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isSelecting){
                    // Dexter asks for WRITE_EXTERNAL_STORAGE, and the file is touched only in
                    // onPermissionGranted. A denial shows a toast. The rationale callback is
                    // empty, so the token is neither continued nor cancelled there.
                    Dexter.withActivity(EnregistrementsActivity.this)
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    try {
                                        // Each export goes to the same file in the shared
                                        // Documents folder. The two-argument FileWriter
                                        // constructor truncates, so a second export replaces the
                                        // first instead of adding to it.
                                        String PATH = "/storage/emulated/0/Documents";
                                        File fileExport = new File(PATH, "hector_notes.csv");
                                        // Stored in the writer field and also passed on. The
                                        // header is written here, synchronously, before any row;
                                        // the async task appends the rows and closes the writer.
                                        writer = new FileWriter(fileExport);
                                        writer.write("Category;Date;Temperature (°C);Pressure (hPa);Humidity (%);Description\n");
                                        getCategoryTaskForExport(taskList, fileExport, writer);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Toast.makeText(EnregistrementsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    Toast.makeText(EnregistrementsActivity.this, "DENIED", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                }
                            }).check();
                } else {
                    // The selected categories are captured now, at tap time, before the permission
                    // dialog can appear.
                    List<Category> selectionListeToExportFromFolder = new ArrayList<>();
                    for(Category category : categories){
                        if(category.isSelected()){
                            selectionListeToExportFromFolder.add(category);
                        }}
                    Dexter.withActivity(EnregistrementsActivity.this)
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    try {
                                        String PATH = "/storage/emulated/0/Documents";
                                        File fileExport = new File(PATH, "hector_notes.csv");
                                        writer = new FileWriter(fileExport);
                                        writer.write("Category;Date;Temperature (°C);Pressure (hPa);Humidity (%);Description\n");
                                        // The tasks of these categories are loaded in the
                                        // background first. The same open writer then goes to
                                        // getCategoryTaskForExport, which writes the rows and
                                        // closes it.
                                        exportTasksFromCategoryView(selectionListeToExportFromFolder, fileExport, writer);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Toast.makeText(EnregistrementsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }

                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    Toast.makeText(EnregistrementsActivity.this, "DENIED", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                }
                            }).check();
                    ivDeleteIconFromFolder.setBackground(getResources().getDrawable(R.drawable.ic_supprimer_unselected));
                }
            }
        });
        // List-tab CSV export. Without a selection it exports all of taskList; with one it exports
        // only the tasks flagged as selected.
        ivCsvExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isSelecting) {
                    Dexter.withActivity(EnregistrementsActivity.this)
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {

                                    try {
                                        String PATH = "/storage/emulated/0/Documents";
                                        File fileExport = new File(PATH, "hector_notes.csv");
                                        writer = new FileWriter(fileExport);
                                        writer.write("Category;Date;Temperature (°C);Pressure (hPa);Humidity (%);Description\n");
                                        getCategoryTaskForExport(taskList, fileExport, writer);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Toast.makeText(EnregistrementsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }

                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    Toast.makeText(EnregistrementsActivity.this, "DENIED", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                }
                            }).check();
                } else {
                    // Declared final because the anonymous permission listener below captures it.
                    final List<Task> selectedExportListe= new ArrayList<>();


                    for(Task task : taskList){
                        if(task.isSelected()){
                            selectedExportListe.add(task);

                        }}
                    Dexter.withActivity(EnregistrementsActivity.this)
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {

                                    try {
                                        String PATH = "/storage/emulated/0/Documents";
                                        File fileExport = new File(PATH, "hector_notes.csv");
                                        writer = new FileWriter(fileExport);
                                        writer.write("Category;Date;Temperature (°C);Pressure (hPa);Humidity (%);Description\n");
                                        getCategoryTaskForExport(selectedExportListe, fileExport, writer);
                                        // Selection mode is left only after the export has been
                                        // started without an IOException. A denial or a failure
                                        // keeps the selection for another try.
                                        fabDeselect.hide();
                                        isSelecting = false;
                                        ivDeleteFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_supprimer_unselected));
                                        ivMoveFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_deplacer_unselected));
                                        adapterListe.cancelSelection();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Toast.makeText(EnregistrementsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    Toast.makeText(EnregistrementsActivity.this, "DENIED", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                }
                            }).check();
                }
                }
        });
        // Folder-tab delete. It only works in selection mode, and it asks for confirmation before
        // deleting the selected categories together with their notes.
        ivDeleteIconFromFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isSelecting) {
                    Toast.makeText(EnregistrementsActivity.this, getResources().getString(R.string.delete_button_toast), Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(EnregistrementsActivity.this).create();
                    dialog.setMessage(getResources().getString(R.string.dialog_delete_confirmation));
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.settings_positive_confirm_back), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deleting every category is refused. For example, with 3 categories
                            // all selected, countSelect is 3, which equals categories.size(), so
                            // the toast is shown and nothing is deleted.
                            if(countSelect != categories.size() ){
                                Log.d("result : ", "CountSelect : " + String.valueOf(countSelect) + ", categ size : " + categories.size());
                                List<Category> listeSelectedCateg = new ArrayList<>();
                                for(Category category : categories ){
                                    if(category.isSelected()){
                                        listeSelectedCateg.add(category);
                                    }}
                                // The deletion runs in the background. The lines after it clear
                                // the in-memory flags and the selection UI straight away.
                                deleteCategoryAsyncTask(listeSelectedCateg);
                                for(Category category : categories){ category.setSelected(false);}
                                categoriesAdapter.notifyDataSetChanged();
                                isSelecting = false;
                                ivNewFolder.setBackground(getDrawable(R.drawable.ic_ajouter_un_dossier));
                                ivDeleteIconFromFolder.setBackground(getDrawable(R.drawable.ic_supprimer_unselected));
                                fabDeselect.hide();
                                gridView.invalidateViews();
                                // onResume is called directly to reuse its steps: reload
                                // categories and tasks, hide the FAB and reset isSelecting and the
                                // list icons.
                                onResume();

                            }else {
                                Toast.makeText(EnregistrementsActivity.this, getResources().getString(R.string.toast_prevent_deletion_of_all_categories), Toast.LENGTH_SHORT).show();                                    }

                       }
                 });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.settings_negative_confirm_back), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
               }
            }
        });

        // List-tab share. Without a selection it shares all tasks. With one it shares only the
        // flagged tasks and then ends selection mode.
        ivShareFromEnregistrements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isSelecting){
                    listFinale = "";
                    getCategoryTask(taskList);
                } else {List<Task> selected = new ArrayList<>();
                    for(Task task : taskList){
                        if(task.isSelected()){ selected.add(task);}}
                    listFinale="";
                    getCategoryTask(selected);
                    adapterListe.cancelSelection();
                    fabDeselect.hide();
                    isSelecting = false;
                    ivDeleteFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_supprimer_unselected));
                    ivMoveFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_deplacer_unselected));
                }
            }
        });

        // Found here, after the folder handlers that already use it. Those handlers only run on a
        // click, and by then this field has been assigned.
        ivDeleteFromEnregistrements = findViewById(R.id.ivdeleteFromEnregistrements);
        ivDeleteFromEnregistrements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSelecting) {
                    Toast.makeText(EnregistrementsActivity.this, getResources().getString(R.string.delete_button_toast), Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(EnregistrementsActivity.this).create();
                    dialog.setMessage(getResources().getString(R.string.dialog_delete_confirmation));
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.settings_positive_confirm_back), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flagged tasks are gathered on the main thread and deleted in the
                            // background. getAllTasks and onResume then reload the lists.
                            List<Task> selectedList = new ArrayList<>();
                            for(Task task : taskList){
                                if(task.isSelected()){ selectedList.add(task);}}
                            deleteSelectionAsyncTask(selectedList);
                            getAllTasks();
                            onResume();
                            fabDeselect.hide();
                            ivDeleteFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_supprimer_unselected));
                            ivMoveFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_deplacer_unselected));
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.settings_negative_confirm_back), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                }
            }
        });

        ivMoveFromEnregistrements = findViewById(R.id.ivMoveFromEnregistrements);
        // Moves the selected notes to another category. A first dialog lists the category labels,
        // and a second one confirms the move.
        ivMoveFromEnregistrements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSelecting) {
                     Toast.makeText(EnregistrementsActivity.this, getResources().getString(R.string.move_button_toast), Toast.LENGTH_SHORT).show();
                } else {
                     AlertDialog.Builder builderSingle = new AlertDialog.Builder(EnregistrementsActivity.this);
                     builderSingle.setTitle(R.string.move_selection_dialog_title);
                     // The list shows labels, so the index "which" of the tapped row is also the
                     // index of that category in categories.
                     ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(EnregistrementsActivity.this, android.R.layout.simple_list_item_1, labels);
                     builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             // Kept in a field because the background update reads it after these
                             // dialogs have closed.
                             posit = which;
                             AlertDialog.Builder builderInner = new AlertDialog.Builder(EnregistrementsActivity.this);
                             builderInner.setMessage(getResources().getString(R.string.dialog_delete_confirmation));
                             builderInner.setPositiveButton(getResources().getString(R.string.settings_positive_confirm_back), new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     // The selected tasks are collected before cancelSelection is
                                     // called on the adapter, so this list holds exactly what the
                                     // user picked.
                                     List<Task> selectedTaskList = new ArrayList<>();
                                     for(Task task : taskList){
                                         if(task.isSelected()){ selectedTaskList.add(task);}}
                                     adapterListe.cancelSelection();
                                     updateSelectedTasksIdAsyncTask(selectedTaskList);
                                     getAllTasks();
                                     onResume();
                                     fabDeselect.hide();
                                     ivDeleteFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_supprimer_unselected));
                                     ivMoveFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_deplacer_unselected));
                                     dialog.dismiss();
                                 }
                             });
                             builderInner.setNegativeButton(getResources().getString(R.string.settings_negative_confirm_back), new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                 }
                             });
                             builderInner.show();
                         }
                     });
                     builderSingle.show();
                }
            }
        });

        // The FAB leaves selection mode on both tabs: it cancels the list selection, clears every
        // category flag and puts all icons back to their default look.
        fabDeselect = findViewById(R.id.fabLeaveSelectedMode);
        fabDeselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapterListe.cancelSelection();
                fabDeselect.hide();
                ivDeleteFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_supprimer_unselected));
                ivMoveFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_deplacer_unselected));
                isSelecting=false;
                ivNewFolder.setBackground(getDrawable(R.drawable.ic_ajouter_un_dossier));
                ivDeleteIconFromFolder.setBackground(getDrawable(R.drawable.ic_supprimer_unselected));
                for(Category category : categories){ category.setSelected(false);}
                categoriesAdapter.notifyDataSetChanged();
                gridView.invalidateViews();
            }
        });

        // Creating a folder is blocked in selection mode. Otherwise the shared dialog opens with
        // editText as its content.
        ivNewFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelecting) {
                    Toast.makeText(EnregistrementsActivity.this, getResources().getString(R.string.new_category_when_selection_mode), Toast.LENGTH_SHORT).show();
                } else {
                    dialog.setTitle(getResources().getString(R.string.category_name));
                    dialog.setView(editText);
                    editText.setPadding(50, 30, 50, 0);
                    editText.setBackground(null);
                    editText.requestFocus();
                    // Asks for the soft keyboard to be visible when the dialog window appears, so
                    // the user can type the name at once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.save_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Empty or whitespace-only names are refused. An accepted name is
                            // stored untrimmed, so " Garden " keeps its spaces.
                            if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                                Toast.makeText(EnregistrementsActivity.this, R.string.dialog_empty_category_warning, Toast.LENGTH_SHORT).show();
                            } else {
                                // The insert runs in the background, and onResume then reloads the
                                // category grid.
                                insertCategoryAsyncTask(editText.getText().toString());
                                onResume();
                                InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                editText.setText("");
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });

        // Sets the default font for views inflated through ViewPump. attachBaseContext wraps the
        // context so that this interceptor applies to this activity.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/AvenirLTStd-Light.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Installs the tab-switch handlers. They use fabDeselect and the list icons, which are
        // assigned above.
        bottomBarListeEtDossier();

        ImageView ivBack =  findViewById(R.id.ivRetourEnregist);
        view = findViewById(R.id.view);
        recyclerView = findViewById(R.id.recycler_enregistrements);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The cast needs the view's background to be an AnimationDrawable. Each frame fades in and
        // out over 3000 ms.
        AnimationDrawable animationDrawable = (AnimationDrawable) view.getBackground();
        animationDrawable.setEnterFadeDuration(3000);
        animationDrawable.setExitFadeDuration(3000);
        animationDrawable.start();

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnregistrementsActivity.this.onBackPressed();
            }
        });

        // First load of the list tab. The result sets taskList and builds adapterListe.
        getAllTasks();


        // List search. Each edit filters the adapter that exists at that moment. A later
        // getAllTasks builds a new adapter, which starts without a filter.
        editTextSearchListe.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("tasklist avant search :", taskList.toString());
                (EnregistrementsActivity.this.adapterListe).getFilter().filter(editTextSearchListe.getText());
            }
        });

    }
    /**
     * Runs after onCreate and each time the user comes back from another screen, such as a
     * category's notes. It reloads both data sets and ends any selection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadSpinnerData();
        getAllTasks();
        fabDeselect.hide();
        isSelecting=false;
        ivDeleteFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_supprimer_unselected));
        ivMoveFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_deplacer_unselected));
    }

    /**
     * Loads the tasks of the chosen categories off the main thread, then hands them to
     * getCategoryTask, which builds the share text.
     */
    private void shareTasksFromCategoryView(final List<Category> listeSelectedCateg){
         class getTasksFromFolderView extends AsyncTask<Void, Void, Void> {

            List<Task> listeDesTachesDesCategoriesSelectionees = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                // Tasks are appended category by category, so the shared text follows the order of
                // the selected categories.
                for(Category category : listeSelectedCateg){
                    ArrayList<Task> t = new ArrayList<>(DatabaseClient
                            .getInstance(getApplicationContext())
                            .getAppDatabase()
                            .daoAccess()
                            .getCategory(category.getId()));
                    listeDesTachesDesCategoriesSelectionees.addAll(t);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                listFinale = "";
                // Reset here too, because getCategoryTask appends to listFinale instead of
                // replacing it.
                getCategoryTask(listeDesTachesDesCategoriesSelectionees);
            }
        }
        new getTasksFromFolderView().execute();
    }

    /**
     * Same loading step as shareTasksFromCategoryView, but the result goes to the CSV writer
     * instead of a text share.
     */
    private void exportTasksFromCategoryView(final List<Category> listeSelectedCateg, final File file, final FileWriter writer){
        class getTasksFromFolderView extends AsyncTask<Void, Void, Void> {

            List<Task> listeDesTachesDesCategoriesSelectionees = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                for(Category category : listeSelectedCateg){
                    ArrayList<Task> t = new ArrayList<>(DatabaseClient
                            .getInstance(getApplicationContext())
                            .getAppDatabase()
                            .daoAccess()
                            .getCategory(category.getId()));
                    listeDesTachesDesCategoriesSelectionees.addAll(t);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                listFinale = "";
                getCategoryTaskForExport(listeDesTachesDesCategoriesSelectionees, file, writer);
            }
        }
        new getTasksFromFolderView().execute();
    }

    /**
     * Get the label for each category, from the DB id
     * And handle the string formatting
     * Get the date and convert it
     * @param selected
     */
    private void getCategoryTask(final List<Task> selected){

        // For each task it looks up the category label, formats the date and appends a text block.
        // It then sends the accumulated text through a chooser.
        class GetCategoryTask extends AsyncTask<Void, Void, Void> {
            Category category;
            @Override
            protected Void doInBackground(Void... voids) {
                for(Task task : selected){
                    // One database lookup per task. Two tasks in the same category are looked up
                    // twice.
                    category = DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().daoAccess().getCategoryFromId(task.getIdCategory());
                    // The pattern gives day/month/four-digit year followed by 24-hour hours and
                    // minutes.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    String fDate = formatter.format(task.getDate());
                    // Example block: "Note : Garden", then the formatted date, then Temperature,
                    // Humidity and Pressure as stored, each on its own line, followed by a blank
                    // line that separates it from the next task.
                    String temp= "Note : " + category.getCatlabel() + "\nDate : "  + fDate + "\n"+"Temperature : " + task.getTemp() + "\nHumidity : " + task.getHum() + "\nPressure : " + task.getPress() + "\n\n";
                    listFinale  += temp;
                }

                return null;
            }
            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                // onPostExecute runs on the main thread, so the chooser can be started here from
                // the activity.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, listFinale);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share with"));}}
        new GetCategoryTask().execute();
    }

    /**
     * A CSV field as written: in double quotes, inner quotes doubled, when it holds the ';'
     * separator, a quote or a line break; otherwise unchanged.
     */
    static String csvField(String field) {
        // With (?s), the dot also matches line breaks, so a break anywhere in the field counts.
        // Examples: a;b becomes "a;b", say "hi" becomes "say ""hi""", and plain stays plain. null
        // is returned unchanged.
        return field != null && field.matches("(?s).*[;\"\r\n].*") ? "\"" + field.replace("\"", "\"\"") + "\"" : field;
    }

    /**
     * Appends one CSV row per task to the writer the caller opened and wrote the header to. It
     * then closes the writer and shares the file.
     */
    private void getCategoryTaskForExport(final List<Task> selected, final File file, final FileWriter writer){

        class GetCategForExport extends AsyncTask<Void, Void, Void> {
            Category category;
            @Override
            protected Void doInBackground(Void... voids) {
                for(Task task : selected){
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    String fDate = formatter.format(task.getDate());
                    category = DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().daoAccess().getCategoryFromId(task.getIdCategory());
                    // If writing one row fails, the error is logged and the loop goes on with the
                    // next task.
                    try {
                        // Unit suffixes are stripped so the number columns stay numeric, for
                        // example "21.5°C" becomes "21.5" and "1013hPa" becomes "1013". The
                        // description is quoted where CSV needs it (csvField).
                        writer.write(category.getCatlabel() + ";"  + fDate + ";" + task.getTemp().replace("°C", "") + ";" + task.getPress().replace("hPa", "") + ";" + task.getHum().replace("%", "") + ";" + csvField(task.getDesc()) + "\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
             @Override
             protected void onPostExecute(Void v) {
                 super.onPostExecute(v);
                 try {
                     // The writer is flushed and closed before the URI is shared, so the receiving
                     // app reads the complete file.
                     writer.flush();
                     writer.close();
                     // The authority string has to match a FileProvider declared in the manifest,
                     // otherwise getUriForFile throws.
                     Uri myUri = FileProvider.getUriForFile(EnregistrementsActivity.this, "com.milelia.hector.provider", file);
                     Intent sendIntent = new Intent(Intent.ACTION_SEND);
                     String type = "text/csv";
                     sendIntent.setType(type);
                     // The file goes as a content URI in EXTRA_STREAM with type text/csv, not as
                     // inline text.
                     sendIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                     startActivity(Intent.createChooser(sendIntent,"Export with"));
                 } catch (IOException e) {
                     e.printStackTrace();
                 }
             }
         }
        new GetCategForExport().execute();
    }

    /**
     * For each selected category, its notes are deleted first, then the category row, so no note
     * is left pointing at a removed category id.
     */
    private void deleteCategoryAsyncTask(final List<Category> selectedList) {
        class deleteCategoryLabel extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                for(Category category : selectedList){
                    List<Task> tasks = DatabaseClient.getInstance(getBaseContext())
                            .getAppDatabase()
                            .daoAccess()
                            .getCategory(category.getId());

                    DatabaseClient.getInstance(getBaseContext())
                            .getAppDatabase()
                            .daoAccess()
                            .deleteSelection(tasks);
                    getAllTasks();
                    DatabaseClient.getInstance(getBaseContext())
                            .getAppDatabase()
                            .daoAccess()
                            .deleteCategory(category);
                } return null;}
            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v); }}
        new deleteCategoryLabel().execute();
    }

    /**
     * Deletes the given tasks in one DAO call on a background thread. The caller reloads the list
     * afterwards.
     */
    private void deleteSelectionAsyncTask(final List<Task> selectedList) {

        class deleteSelection extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                DatabaseClient.getInstance(getBaseContext())
                        .getAppDatabase()
                        .daoAccess()
                        .deleteSelection(selectedList);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
            }
        }
            new deleteSelection().execute();
        }

    /**
     * Moves the selected tasks to the category picked in the move dialog, then writes them back in
     * one update.
     */
    private void updateSelectedTasksIdAsyncTask(final List<Task> selectedTaskList) {
        class updateSeletedTaskIds extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                for(Task task : selectedTaskList){
                    // Example: with labels ["Garden", "Home"] and the second row tapped, posit is
                    // 1, so every task gets the id of categories.get(1).
                    task.setIdCategory(categories.get(posit).getId());
                }
                DatabaseClient.getInstance(getBaseContext())
                        .getAppDatabase()
                        .daoAccess()
                        .updateSelected(selectedTaskList);
                return null;
            }
            @Override
            protected void onPostExecute(Void v) { super.onPostExecute(v); }
        }
        new updateSeletedTaskIds().execute();
    }

    private void getAllTasks() {

        // Reads every task. The list is stored in taskList on the background thread and also
        // returned to onPostExecute.
        class GetTasks extends AsyncTask<Void, Void, List<Task>> {

            @Override
            protected List<Task> doInBackground(Void... voids) {

                taskList = DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().daoAccess().getAll();
                return taskList;
            }

            @Override
            protected void onPostExecute(List<Task> tasks) {
                super.onPostExecute(tasks);
                // The adapter gets the same list object that taskList holds. Handlers that scan
                // taskList for isSelected therefore see the same Task objects the adapter shows.
                adapterListe = new TasksAdapter(EnregistrementsActivity.this, tasks);

                // Mirrors the adapter's selection mode: the FAB, the active or inactive delete and
                // move icons, and isSelecting all follow it.
                adapterListe.setOnTasksAdapterListener(new TasksAdapter.OnTasksAdapterListener() {
                    @Override
                    public void selectionMode(TasksAdapter adapter, boolean selectionMode) {
                        if(selectionMode){
                            fabDeselect.show();
                            ivDeleteFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_supprimer));
                            ivMoveFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_deplacer));
                            isSelecting = selectionMode;
                        } else {
                            fabDeselect.hide();
                            ivDeleteFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_supprimer_unselected));
                            ivMoveFromEnregistrements .setBackground(getResources().getDrawable(R.drawable.ic_deplacer_unselected));
                            isSelecting = selectionMode;
                        }}});
                recyclerView.setAdapter(adapterListe);
                recyclerView.scheduleLayoutAnimation();
                // With no tasks, tvPrevent is shown in place of the empty list.
                if(tasks.size() == 0){
                    tvPrevent.setVisibility(View.VISIBLE);
                } else{tvPrevent.setVisibility(View.INVISIBLE);}
            }
        }
        GetTasks gt = new GetTasks();
        gt.execute();
    }

    /**
     * Called after each category load. It builds a new CategoriesAdapter over categories with the
     * current isSelecting value and installs the search and click handlers on the grid.
     */
    public void gereAffichageDossiers() {
        try {
            categoriesAdapter = new CategoriesAdapter(this, categories,isSelecting);
            gridView.setAdapter(categoriesAdapter);
            // This runs on every reload, so the previous search listener is replaced, not stacked.
            editTextSearch.removeTextChangedListener(categorySearchWatcher);
            editTextSearch.addTextChangedListener(categorySearchWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    (EnregistrementsActivity.this.categoriesAdapter).getFilter().filter(editTextSearch.getText());
                }
            });

                // In selection mode a tap toggles the category's flag and cell background.
                // Otherwise it opens that category's notes.
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                         if (isSelecting) { // Gérer si on est en mode "sélection"
                                if(categoriesAdapter.getItem(position).isSelected()){
                                    view.findViewById(R.id.constraintCategory).setBackground(getDrawable(R.drawable.categ_cell_unselected));
                                    categoriesAdapter.getItem(position).setSelected(false);
                                } else {
                                    view.findViewById(R.id.constraintCategory).setBackground(getDrawable(R.drawable.categ_cell_selected));
                                    categoriesAdapter.getItem(position).setSelected(true);
                                }
                             // Recounted from the flags on every tap, so the count stays correct
                             // however the selection was built.
                             countSelect = 0;
                             for (Category category : categories){
                                 if(category.isSelected() == true){
                                     countSelect +=1;
                                 }
                             }
                             Log.d("value countSelect fol: ", String.valueOf(countSelect));

                             // When the last selected category is tapped off, selection mode ends.
                             // For example, with two selected, tapping both gives 0.
                             if(countSelect == 0){

                                 ivDeleteIconFromFolder.setBackground(getDrawable(R.drawable.ic_supprimer_unselected));
                                 fabDeselect.hide();
                                 isSelecting=false;
                                 categoriesAdapter.notifyDataSetChanged();
                                 gridView.invalidateViews();
                             }
                            } else { // Gérer l'affichage des notes de la catégorie
                                // Only positions inside categories open a screen. The category and
                                // the total category count go with the intent.
                                if(position < categories.size()){
                                    Category category = categoriesAdapter.getItem(position);
                                    Intent intent = new Intent(EnregistrementsActivity.this, EnregistrementsByCategoryActivity.class);
                                    intent.putExtra("INTENT_CATEGORY", category);
                                    intent.putExtra("CATEGORY_LIST_SIZE", categories.size());
                                    ActivityOptions options = ActivityOptions.makeCustomAnimation(getBaseContext(), R.anim.activity_in, R.anim.activity_out);
                                    startActivity(intent, options.toBundle());
                                }
                            }
                    }
                });


                gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // A long press enters selection mode, or adds the pressed category to the
                        // selection, so countSelect is recounted from the flags.
                        isSelecting=true;
                        fabDeselect.show();
                        ivDeleteIconFromFolder.setBackground(getDrawable(R.drawable.ic_supprimer));
                        view.findViewById(R.id.constraintCategory).setBackgroundResource(R.drawable.categ_cell_selected);
                        categoriesAdapter.getItem(position).setSelected(true);
                        countSelect = 0;
                        for (Category category : categories){
                            if(category.isSelected()){
                                countSelect +=1;
                            }
                        }
                        return true;
                    }
                });
            }
            catch (Exception exception) {
                // Any exception thrown while building the grid is shown as a toast with its
                // message.
                Toast.makeText(EnregistrementsActivity.this, exception.getMessage().toString(),Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Wires the two bottom-bar tabs. Each one shows its own content and action icons, hides
         * the other's, and ends any selection.
         */
        private void bottomBarListeEtDossier(){
        linearLayoutDossier= findViewById(R.id.linearlayoutDossier);
        linearLayoutDossier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going to the folders ends any list selection before the folder grid is shown.
                iconsListe.setVisibility(View.GONE);
                iconsDossier.setVisibility(View.VISIBLE);
                fabDeselect.hide();
                ivDeleteFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_supprimer_unselected));
                ivMoveFromEnregistrements.setBackground(getResources().getDrawable(R.drawable.ic_deplacer_unselected));
                adapterListe.cancelSelection();
                isSelecting = false;
                findViewById(R.id.includeFolder).setVisibility(View.VISIBLE);
                findViewById(R.id.includeListe).setVisibility(View.INVISIBLE);
                logoBottomDossier.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_folder_open_black_24dp));
                tvBottomDossier.setTextColor(getResources().getColor(R.color.colorPrimary));
                logoBottomListe.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_menu_black_unselected));
                tvBottomListe.setTextColor(getResources().getColor(R.color.color_primary_unselected));

                // The tutorial dialog appears while "affichage" is still true, its default. It
                // becomes false only when the user confirms, so dismissing the dialog another way
                // shows it again next time.
                SharedPreferences sharedPreferences = getSharedPreferences("TUTORIAL", Context.MODE_PRIVATE);
                Boolean showDialog =sharedPreferences.getBoolean("affichage", true);

                if(showDialog){
                    AlertDialog noteDetailleDialog = new AlertDialog.Builder(EnregistrementsActivity.this).create();
                    noteDetailleDialog.setMessage(EnregistrementsActivity.this.getResources().getString(R.string.first_open_note_tutorial_dialog));
                    noteDetailleDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.settings_positive_confirm_back), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences sharedPreferences = getSharedPreferences("TUTORIAL", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("affichage", false);
                            editor.apply();
                            dialog.dismiss();
                    }});
                    noteDetailleDialog.show();
                }

            }
        });

        linearLayoutListe = findViewById(R.id.linearlayoutListe);
        linearLayoutListe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iconsDossier.setVisibility(View.GONE);
                iconsListe.setVisibility(View.VISIBLE);
                // Switching to the list tab resets isSelecting, clears the folders' flags and
                // redraws the grid, so a grid tap opens a category again.
                findViewById(R.id.includeFolder).setVisibility(View.INVISIBLE);
                findViewById(R.id.includeListe).setVisibility(View.VISIBLE);
                logoBottomDossier.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_folder_open_black_unselected));
                tvBottomDossier.setTextColor(getResources().getColor(R.color.color_primary_unselected));
                logoBottomListe.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_menu_black_24dp));
                tvBottomListe.setTextColor(getResources().getColor(R.color.colorPrimary));
                fabDeselect.hide();
                isSelecting=false;
                for(Category category : categories){ category.setSelected(false);}
                categoriesAdapter.notifyDataSetChanged();
                gridView.invalidateViews();
                ivNewFolder.setBackground(getDrawable(R.drawable.ic_ajouter_un_dossier));
                ivDeleteIconFromFolder.setBackground(getDrawable(R.drawable.ic_supprimer_unselected));
            }
        });
    }

    /**
     * Empty bodies required by AdapterView.OnItemSelectedListener.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Wraps the base context so ViewPump can intercept view inflation and apply the Calligraphy
     * font set in onCreate.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Starts the category load. Its onPostExecute rebuilds the folder grid through
     * gereAffichageDossiers.
     */
    public void loadSpinnerData() {
       new GetAllCategoriesTask().execute();
    }

    /**
     * The back transition runs after the default back handling, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        IntentUtil.backAnimation(this);
    }

    /**
     * Inserts a category holding only the label on a background thread. The id and the other
     * fields are left to the Category class and the DAO.
     */
    private void insertCategoryAsyncTask(final String sLabel) {
        class InsertCategoryLabel extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                Category category = new Category();

                category.setCatlabel(sLabel);

                DatabaseClient.getInstance(getBaseContext())
                        .getAppDatabase()
                        .daoAccess()
                        .insertCategory(category);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
            }
        }
        new InsertCategoryLabel().execute();
    }

    /**
     * Replaces categories and rebuilds labels in the same order. It also stores each category's
     * note count from getCount, one query per category.
     */
    class GetAllCategoriesTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... voids) {
            categories = DatabaseClient.getInstance(getBaseContext()).getAppDatabase().daoAccess().getAllCategories();    //Add all categories
            labels.clear();
            for (Category category : categories) {
                labels.add(category.getCatlabel());
                category.setNbTasks(DatabaseClient.getInstance(getBaseContext()).getAppDatabase().daoAccess().getCount(category.getId()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Runs on the main thread, so the grid adapter can be rebuilt here from the new list.
            gereAffichageDossiers();

        }
    }
}
