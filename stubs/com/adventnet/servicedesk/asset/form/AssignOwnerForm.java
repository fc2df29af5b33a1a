// Stand-in for the service-desk platform's AssignOwnerForm: the form assigning an owner to an asset.
package com.adventnet.servicedesk.asset.form;

/** The same fields as the asset's form: its user and department. */
public class AssignOwnerForm extends AssetDefForm {
}
