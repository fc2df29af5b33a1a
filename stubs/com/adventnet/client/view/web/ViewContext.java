// Stand-in for the service-desk platform's ViewContext: one list view in one request, with its state parameters kept in the session.
package com.adventnet.client.view.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * State parameters live in a session map under "viewState." plus the view name, created on first
 * use.
 */
public class ViewContext {

    private final HttpServletRequest request;
    private final ViewModel model;

    public ViewContext(HttpServletRequest request, ViewModel model) {
        this.request = request;
        this.model = model;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public ViewModel getModel() {
        return model;
    }

    public Object getStateParameter(String name) {
        return state().get(name);
    }

    public void setStateParameter(String name, Object value) {
        state().put(name, value);
    }

    private Map<String, Object> state() {
        String key = "viewState." + model.getViewName();
        Map<String, Object> state = (Map<String, Object>) request.getSession().getAttribute(key);
        if (state == null) {
            state = new HashMap<String, Object>();
            request.getSession().setAttribute(key, state);
        }
        return state;
    }
}
