// Stand-in for the service-desk platform's DesignerObject: the report designer's module tree of a user. Report modules
// are not kept here, so no module has a parent.
package com.adventnet.servicedesk.reports.utils;

public class DesignerObject {

    public static DesignerObject getDesignerObject(Long userId) {
        return new DesignerObject();
    }

    public Long getParentModuleId(Long moduleId) {
        return null;
    }
}
