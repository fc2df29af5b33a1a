// Stand-in for the service-desk platform's UploadedFileItem.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {
    // TODO-H MSPOrgDefAction.java:252 decl
    public String getFieldName() {
        return null;
    }

    // TODO-H MSPOrgDefAction.java:256 decl
    public File getUploadedFile() {
        return null;
    }
}
