// Stand-in for Content of the storage-chooser library (com.codekidlabs.storagechooser), which no
// reachable registry serves. Written from this app's callers only.
package com.codekidlabs.storagechooser;

/** The texts StorageChooser shows. */
public class Content {

    String createLabel;
    String internalStorageText;
    String selectLabel;
    String overviewHeading;
    String newFolderLabel;
    String textfieldErrorText;
    String textfieldHintText;
    String folderCreatedToastText;
    String folderErrorToastText;

    public void setCreateLabel(String text) {
        createLabel = text;
    }

    public void setInternalStorageText(String text) {
        internalStorageText = text;
    }

    public void setSelectLabel(String text) {
        selectLabel = text;
    }

    public void setOverviewHeading(String text) {
        overviewHeading = text;
    }

    public void setNewFolderLabel(String text) {
        newFolderLabel = text;
    }

    public void setTextfieldErrorText(String text) {
        textfieldErrorText = text;
    }

    public void setTextfieldHintText(String text) {
        textfieldHintText = text;
    }

    public void setFolderCreatedToastText(String text) {
        folderCreatedToastText = text;
    }

    public void setFolderErrorToastText(String text) {
        folderErrorToastText = text;
    }
}
