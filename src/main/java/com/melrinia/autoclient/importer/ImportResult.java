/*
 * Holds the outcome of one imported document on top of KeyConfig: an error flag fixed at
 * construction, plus an optional message, number, date and a list of attachment strings.
 */
package com.melrinia.autoclient.importer;

import java.util.ArrayList;
import java.util.List;

public class ImportResult extends KeyConfig {

    private boolean error;
    private List attachments;
    private String message;
    private String docNum;
    private String docDate;

    ImportResult(boolean error) {
        this.error = error;
        // Starts as an empty list, so getAttachments never returns null and addAttachments appends
        // to earlier entries.
        this.attachments = new ArrayList();
    }

    public boolean isError() {
        return this.error;
    }

    List getAttachments() {
        return this.attachments;
    }

    void addAttachments(List attachments) {
        this.attachments.addAll(attachments);
    }

    public String getMessage() {
        return this.message;
    }

    void setMessage(String message) {
        this.message = message;
    }

    String getDocNum() {
        return docNum;
    }

    void setDocNum(String docNum) {
        this.docNum = docNum;
    }

    String getDocDate() {
        return docDate;
    }

    void setDocDate(String docDate) {
        this.docDate = docDate;
    }
}
