// Stand-in for the service-desk platform's UploadedFileItem.
package com.adventnet.iam.security;

public class UploadedFileItem {
}
