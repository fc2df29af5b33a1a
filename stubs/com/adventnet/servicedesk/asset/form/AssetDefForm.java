// Stand-in for the service-desk platform's AssetDefForm.
package com.adventnet.servicedesk.asset.form;

public class AssetDefForm {
}
