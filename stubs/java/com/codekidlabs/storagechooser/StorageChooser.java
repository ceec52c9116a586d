// Stand-in for StorageChooser of the storage-chooser library (com.codekidlabs.storagechooser),
// which no reachable registry serves. Written from this app's callers only: a directory chooser
// over external storage in an AlertDialog.
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the folders of external storage; a tap opens a folder ("..", the parent), "select" hands
 * the open folder's path to the listener, and "new folder", when allowed, creates one in it.
 */
public class StorageChooser {

    /** The only chooser type this stand-in has. */
    public static final String DIRECTORY_CHOOSER = "dir";

    private static final String PARENT = "..";

    private final Activity activity;
    private final boolean allowAddFolder;
    private final Content content;
    private final File root = Environment.getExternalStorageDirectory();
    private File current = root;
    private OnSelectListener listener;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    /** Told the chosen folder's absolute path. */
    public interface OnSelectListener {
        void onSelect(String path);
    }

    private StorageChooser(Builder builder) {
        activity = builder.activity;
        allowAddFolder = builder.allowAddFolder;
        content = builder.content;
    }

    /** The listener is read when a folder is selected, so it may be set after show(). */
    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        pathView = new TextView(activity);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        pathView.setPadding(padding, padding / 2, padding, padding / 2);
        ListView list = new ListView(activity);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String name = adapter.getItem(position);
            open(PARENT.equals(name) ? current.getParentFile() : new File(current, name));
        });
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pathView);
        layout.addView(list);
        open(root);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(content.overviewHeading)
                .setView(layout)
                .setPositiveButton(content.selectLabel, (dialog, which) -> {
                    if (listener != null) {
                        listener.onSelect(current.getAbsolutePath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (allowAddFolder) {
            builder.setNeutralButton(content.newFolderLabel, null);
        }
        AlertDialog dialog = builder.show();
        if (allowAddFolder) {
            // Set after show() so that the chooser stays open behind the new-folder dialog.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> askNewFolder());
        }
    }

    /** Shows a folder: its name under the storage label, and its sub-folders by name. */
    private void open(File folder) {
        current = folder;
        String relative = folder.getAbsolutePath().substring(root.getAbsolutePath().length());
        pathView.setText(content.internalStorageText + relative);
        List<String> names = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !file.getName().startsWith(".")) {
                    names.add(file.getName());
                }
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        if (!folder.equals(root)) {
            names.add(0, PARENT);
        }
        adapter.clear();
        adapter.addAll(names);
    }

    private void askNewFolder() {
        EditText nameView = new EditText(activity);
        nameView.setSingleLine(true);
        nameView.setHint(content.textfieldHintText);
        new AlertDialog.Builder(activity)
                .setTitle(content.newFolderLabel)
                .setView(nameView)
                .setPositiveButton(content.createLabel, (dialog, which) -> {
                    String name = nameView.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(activity, content.textfieldErrorText, Toast.LENGTH_SHORT).show();
                    } else if (new File(current, name).mkdir()) {
                        Toast.makeText(activity, content.folderCreatedToastText, Toast.LENGTH_SHORT).show();
                        open(current);
                    } else {
                        Toast.makeText(activity, content.folderErrorToastText, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Builds a StorageChooser. Only DIRECTORY_CHOOSER is known here. */
    public static class Builder {

        private Activity activity;
        private boolean allowAddFolder;
        private Content content;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        /** Not needed here: the chooser is a dialog of the activity. */
        public Builder withFragmentManager(FragmentManager fragmentManager) {
            return this;
        }

        /** Not needed here: this chooser shows no memory bar. */
        public Builder withMemoryBar(boolean memoryBar) {
            return this;
        }

        /** Not needed here: this chooser always lets the user browse into folders. */
        public Builder allowCustomPath(boolean allowCustomPath) {
            return this;
        }

        /** Not needed here: the chooser always chooses a directory. */
        public Builder setType(String type) {
            return this;
        }

        public Builder allowAddFolder(boolean allowAddFolder) {
            this.allowAddFolder = allowAddFolder;
            return this;
        }

        public Builder withContent(Content content) {
            this.content = content;
            return this;
        }

        public StorageChooser build() {
            return new StorageChooser(this);
        }
    }
}
