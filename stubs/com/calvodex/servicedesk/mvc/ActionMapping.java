// Stand-in for the service-desk platform's ActionMapping: one *.do path of the action registry with its forwards.
package com.calvodex.servicedesk.mvc;

import java.util.Map;

public class ActionMapping {

    private final String parameter;
    private final Map<String, String> forwards;

    public ActionMapping(String parameter, Map<String, String> forwards) {
        this.parameter = parameter;
        this.forwards = forwards;
    }

    /** Name of the request parameter that picks the method of a dispatching action. */
    public String getParameter() {
        return parameter;
    }

    /** The forward of that name from the registry, or null when the registry names none. */
    public ActionForward findForward(String name) {
        String view = forwards.get(name);
        return view == null ? null : new ActionForward(name, view);
    }
}
