/*
 * Exports a list of UnityModelCSV readings as a CSV file for temperature, humidity or pressure.
 * checkIsPdf opens a dialog: the positive choice writes into the app's files directory and opens a
 * share chooser, and the negative choice opens a directory picker and, after writing, shows the
 * saved path in a snackbar with a copy action. Both routes end in writeWithCsvListWriter, which
 * picks the header and cell processors from the HeaderType. The context must be an ExportActivity,
 * since snackbars, the picker and the transition cast it.
 */
package com.milelia.hector.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.codekidlabs.storagechooser.Content;
import com.codekidlabs.storagechooser.StorageChooser;
import com.google.android.material.snackbar.Snackbar;
import com.milelia.hector.R;
import com.milelia.hector.activity.ExportActivity;
import com.milelia.hector.model.UnityModelCSV;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanWriter;
import org.supercsv.io.ICsvBeanWriter;
import org.supercsv.prefs.CsvPreference;

public class CreatePdfOrCsv {

    private final static String TAG = "CreatePdfOrCsv";

    /**
     * Held for the life of this object and cast to ExportActivity in several places.
     */
    private Context mContext;

    /**
     * Chooses the CSV columns and becomes part of the file name through its constant name.
     */
    public enum HeaderType{
        TEMPERATURE, HUMIDITY, PRESSURE
    }

    public CreatePdfOrCsv(Context mContext) {
        this.mContext = mContext;

    }

    /**
     * Writes nothing by itself; output happens only once the user picks an option in the dialog.
     */
    public void checkIsPdf(List<UnityModelCSV> models, HeaderType headerType){
        createDialogSaveLocation(models, headerType);

    }


    private void createDialogSaveLocation(final List<UnityModelCSV> models, final HeaderType headerType) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_save_options_title)
                .setMessage(R.string.dialog_save_options_message)
                .setPositiveButton(R.string.dialog_save_options_positive_button, (dialog, which) -> {
                    try {
                        // Positive choice writes into the app's files directory and then shares
                        // the file; an IOException is printed and told in a snackbar.
                        writeWithCsvListWriter(models, mContext.getApplicationContext().getFilesDir().getAbsolutePath(), true, headerType);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Snackbar.make(((ExportActivity) mContext).findViewById(android.R.id.content), R.string.export_file_not_saved, Snackbar.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.dialog_save_options_negative_button, (dialog, which) -> {
                    // Nothing is written until the user picks a directory in the chooser.
                    openStorageChooser(models, headerType);
                })
                .show();
    }

    /**
     * isUnsafeWrite decides what follows a successful write: true opens the share chooser for the
     * file, and false shows the directory path in a snackbar.
     */
    private void writeWithCsvListWriter(List<UnityModelCSV> models, String path, boolean isUnsafeWrite, HeaderType headerType) throws IOException {
        final File directory = new File(path);
        String fileName;
        File file = null;
        DateTime dateTime = new DateTime();
        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd-MM-yyyy HH-mm-ss");
        // Produces names such as HectorData_TEMPERATURE_ followed by day-month-year and
        // hour-minute-second separated by hyphens, ending in .csv; two exports of the same type
        // within one second get the same name.
        fileName = "HectorData_"+ headerType + "_" + fmt.print(dateTime) + ".csv";
        Log.d(TAG, "writeWithCsvListWriter: "+fileName);
        // If the directory cannot be written, no file is created and an IOException is thrown.
        if (directory.canWrite()) {
            file = new File(directory, fileName);
            ICsvBeanWriter beanWriter = null;
            try {
                // Opens the file to overwrite, not append, using Super CSV's north European Excel
                // preference, which separates cells with semicolons.
                beanWriter = new CsvBeanWriter(new FileWriter(file, false), CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE);
                final CellProcessor[] processors = getProcessors(headerType);
                // The header names double as bean property names, so each must match a getter on
                // UnityModelCSV and line up one-to-one with the processors.
                final String[] header = getHeaderCSV(headerType);
                // write the header
                beanWriter.writeHeader(header);
                for (final UnityModelCSV model : models) {
                    // An empty model list still yields a file holding only the header row.
                    beanWriter.write(model, header, processors);
                }
            } finally {
                if (beanWriter != null) {
                    // Closing in finally flushes and releases the file even when a write throws;
                    // the exception then propagates to the dialog or chooser handler.
                    beanWriter.close();
                }
            }

        } else {
            throw new IOException("Cannot write in " + directory.getAbsolutePath());
        }
        // file is always set by this point, because the unwritable branch throws before reaching
        // it.
        if (isUnsafeWrite) {
            sendFileInMail(file);
        } else {
            String pathFile = String.format(mContext.getResources().getString(R.string.export_file_saved), directory.getAbsolutePath());
            Snackbar.make(((ExportActivity) mContext).findViewById(android.R.id.content), pathFile, Snackbar.LENGTH_LONG)
                    .setAction(R.string.export_snackbar_action_copy, view -> {
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The copy action puts the directory path, not the full file path, on the
                        // clipboard.
                        ClipData clip = ClipData.newPlainText("FILE_PATH", directory.getAbsolutePath());
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                    }).show();
        }
    }

    private void sendFileInMail(File file) {
        // The authority is the package name plus ".provider", so a FileProvider with that
        // authority must be declared, and its paths must cover the files directory, for this call
        // to succeed.
        Uri uri = FileProvider.getUriForFile(mContext,
                mContext.getApplicationContext().getPackageName() + ".provider", file);
        String title = "Export CSV";
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("application/csv");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Export CSV");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

        Intent shareIntent = Intent.createChooser(sendIntent, title);
        mContext.startActivity(shareIntent);
        ((ExportActivity)mContext).overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    }

    private void openStorageChooser(List<UnityModelCSV> models, HeaderType headerType)
    {
        // Configured as a directory picker that accepts typed paths and new folders, with its
        // labels supplied by initLocalizationChooser.
        StorageChooser chooser = new StorageChooser.Builder()
                .withActivity((ExportActivity) mContext)
                .withFragmentManager(((ExportActivity) mContext).getFragmentManager())
                .withMemoryBar(false)
                .allowCustomPath(true)
                .setType(StorageChooser.DIRECTORY_CHOOSER)
                .allowAddFolder(true)
                .withContent(initLocalizationChooser())
                .build();
        chooser.show(); // show dialog

        // The selected path is used as the target directory, and a write failure is reported in a
        // snackbar instead of propagating.
        chooser.setOnSelectListener(path -> {
            try {
                writeWithCsvListWriter(models, path, false, headerType);
            } catch (IOException e) {
                e.printStackTrace();
                Snackbar.make(((ExportActivity) mContext).findViewById(android.R.id.content), R.string.export_file_not_saved, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private CellProcessor[] getProcessors(HeaderType type) {
        final CellProcessor[] processors;
        // Every type gets the same three processors, in column order: the name must be non-null,
        // the date is formatted as day/month/year hour:minute, and a null reading is allowed and
        // written as an empty cell.
        switch (type){
            case HUMIDITY:
                processors = new CellProcessor[]{
                        new NotNull(),
                        new FmtDate("dd/MM/yyyy HH:mm"),
                        new Optional()};
                break;
            case PRESSURE:
                processors = new CellProcessor[]{
                        new NotNull(),
                        new FmtDate("dd/MM/yyyy HH:mm"),
                        new Optional()};
                break;
            case TEMPERATURE:
            default:
                processors = new CellProcessor[]{
                        new NotNull(),
                        new FmtDate("dd/MM/yyyy HH:mm"),
                        new Optional()};
                break;
        }
        return processors;
    }

    private String[] getHeaderCSV(HeaderType type){
        final String[] header;
        // Only the third column changes with the type, naming the reading property; any type not
        // listed falls through to temperature.
        switch (type){
            case HUMIDITY:
                header = new String[]{"hectorName", "date", "humidity"};
                break;
            case PRESSURE:
                header = new String[]{"hectorName", "date", "pressure"};
                break;
            case TEMPERATURE:
            default:
                header = new String[]{"hectorName", "date", "temperature"};
                break;
        }
        return header;
    }

    /**
     * Supplies the localized texts for the storage chooser's buttons, hints and toasts.
     */
    private Content initLocalizationChooser() {
        Content content = new Content();
        content.setCreateLabel(mContext.getString(R.string.label_create));
        content.setInternalStorageText(mContext.getString(R.string.title_storage_chooser_internal));
        content.setSelectLabel(mContext.getString(R.string.label_select));
        content.setOverviewHeading(mContext.getString(R.string.title_storage_chooser));
        content.setNewFolderLabel(mContext.getString(R.string.new_folder));
        content.setTextfieldErrorText(mContext.getString(R.string.error_tip_empty_field));
        content.setTextfieldHintText(mContext.getString(R.string.hint_folder_name));
        content.setFolderCreatedToastText(mContext.getString(R.string.create_folder_success));
        content.setFolderErrorToastText(mContext.getString(R.string.create_folder_error));

        return content;
    }

}
