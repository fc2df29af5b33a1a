// Stand-in for the service-desk platform's ActionForward: a named view path an action returns.
package com.calvodex.servicedesk.mvc;

public class ActionForward {

    private String name;
    private String path;

    public ActionForward(String path) {
        this.path = path;
    }

    public ActionForward(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
