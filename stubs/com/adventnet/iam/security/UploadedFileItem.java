// Stand-in for the service-desk platform's UploadedFileItem: one file of a multipart request (its form field and the
// file it was saved to).
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {
    private final String fieldName;
    private final File uploadedFile;

    public UploadedFileItem(String fieldName, File uploadedFile) {
        this.fieldName = fieldName;
        this.uploadedFile = uploadedFile;
    }

    public String getFieldName() {
        return fieldName;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }
}
