// Stand-in for the service-desk platform's list-view model: the view's name and its configuration as the list-view registry gives it.
package com.adventnet.client.view.web;

import com.adventnet.persistence.DataObject;

/**
 * Holds a view's name and configuration unchanged.
 */
public class ViewModel {

    private final String viewName;
    private final DataObject viewConfiguration;

    public ViewModel(String viewName, DataObject viewConfiguration) {
        this.viewName = viewName;
        this.viewConfiguration = viewConfiguration;
    }

    public String getViewName() {
        return viewName;
    }

    /** Holds the ACTableViewConfig row of the view (CVNAME: the view's custom view). */
    public DataObject getViewConfiguration() {
        return viewConfiguration;
    }
}
