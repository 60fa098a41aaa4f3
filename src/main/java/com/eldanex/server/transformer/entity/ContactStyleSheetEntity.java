/*
 * Plain holder that pairs a file name with a ContactStyleSheet; both values are set and read
 * through getters and setters, with no checks and no defaults.
 */
package com.eldanex.server.transformer.entity;

import com.eldanex.transformer.ContactStyleSheet;

public class ContactStyleSheetEntity {

    private String fileName;

    private ContactStyleSheet styleSheet;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ContactStyleSheet getStyleSheet() {
        return styleSheet;
    }

    public void setStyleSheet(ContactStyleSheet styleSheet) {
        this.styleSheet = styleSheet;
    }
}
