// Stand-in for the service-desk platform's MVC controller servlet: serves *.do from the action registry (mvc-actions.properties).
package com.calvodex.servicedesk.mvc;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * For a *.do path the registry names the action class ("action./Path.do"), the form class
 * ("form./Path.do"), the dispatch parameter ("parameter./Path.do") and the views of its forwards
 * ("forward./Path.do.NAME", falling back to the global "forward.NAME"). The form is made afresh,
 * filled from the request parameters through its setters and put in the request under "form" and
 * under its name ("name./Path.do", by default the form's class name);
 * then execute(mapping, form, request, response) runs and the request goes on to the view of the
 * forward it returns (a null forward leaves what the action wrote).
 */
public class ActionServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(ActionServlet.class.getName());
    private static Properties registry;
    private final Map<String, Object> actions = new ConcurrentHashMap<String, Object>();

    static synchronized Properties registry() throws IOException {
        if (registry == null) {
            Properties p = new Properties();
            try (InputStream in = ActionServlet.class.getResourceAsStream("/mvc-actions.properties")) {
                p.load(in);
            }
            registry = p;
        }
        return registry;
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getServletPath();
        Properties reg = registry();
        String actionClass = reg.getProperty("action." + path);
        if (actionClass == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action for " + path);
            return;
        }
        if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
            request = uploaded(request);
        }
        HashMap previous = MSPThreadLocal.get();
        boolean ownContext = previous == null || previous.get("1") == null;
        try {
            if (ownContext) {
                MSPThreadLocal.set(accountContext(request));
            } else if (previous.get("15") == null) {
                previous.put("15", request);
            }
            Object action = actions.computeIfAbsent(actionClass, ActionServlet::create);
            ActionForm form = null;
            String formClass = reg.getProperty("form." + path);
            if (formClass != null) {
                form = (ActionForm) create(formClass);
                FormFiller.fill(form, request);
                request.setAttribute("form", form);
                request.setAttribute(reg.getProperty("name." + path, form.getClass().getSimpleName()), form);
            }
            Map<String, String> forwards = new HashMap<String, String>();
            for (String key : reg.stringPropertyNames()) {
                if (key.startsWith("forward.") && !key.startsWith("forward./")) {
                    forwards.put(key.substring("forward.".length()), reg.getProperty(key));
                }
            }
            String own = "forward." + path + ".";
            for (String key : reg.stringPropertyNames()) {
                if (key.startsWith(own)) {
                    forwards.put(key.substring(own.length()), reg.getProperty(key));
                }
            }
            ActionMapping mapping = new ActionMapping(reg.getProperty("parameter." + path), forwards);
            Method execute = action.getClass().getMethod("execute", ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
            ActionForward forward = (ActionForward) execute.invoke(action, mapping, form, request, response);
            if (forward != null && forward.getPath() != null && !response.isCommitted()) {
                request.setAttribute("forwardName", forward.getName() != null ? forward.getName() : forward.getPath().replaceAll("\\?.*", ""));
                request.getRequestDispatcher(forward.getPath()).forward(request, response);
            }
        } catch (InvocationTargetException e) {
            LOGGER.log(Level.SEVERE, "Action of " + path + " failed", e.getCause());
            throw new ServletException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        } finally {
            if (ownContext) {
                MSPThreadLocal.remove();
            }
        }
    }

    /**
     * The account the request works in, as the MSP code reads it from the thread-local map
     * (key "1", the account id as text, "0" for all accounts): the persistentAccountId parameter,
     * else the one kept in the session; key "14" whether the user may view every account; key
     * "15" holds the request itself.
     */
    private static HashMap accountContext(HttpServletRequest request) {
        String accountId = request.getParameter("persistentAccountId");
        if (accountId == null && request.getSession(false) != null) {
            accountId = (String) request.getSession().getAttribute("persistentAccountId");
        }
        if (accountId == null || !accountId.matches("-?\\d+")) {
            accountId = "0";
        }
        request.getSession().setAttribute("persistentAccountId", accountId);
        HashMap resources = new HashMap();
        resources.put("1", accountId);
        resources.put("14", Boolean.valueOf(canViewAll()));
        resources.put("15", request);
        return resources;
    }

    private static boolean canViewAll() {
        try {
            return MSPAPIAdminUtil.getInstance().canUserViewAll();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A multipart request as the platform's upload filter hands it on: each file saved in a folder of its own under
     * the attachment path (temp), listed in the request attribute MULTIPART_FORM_REQUEST, and its name the value of
     * its field among the parameters.
     */
    private static HttpServletRequest uploaded(HttpServletRequest request) throws IOException, ServletException {
        Map<String, String[]> params = new HashMap<String, String[]>(request.getParameterMap());
        ArrayList<UploadedFileItem> files = new ArrayList<UploadedFileItem>();
        for (Part part : request.getParts()) {
            if (part.getSubmittedFileName() != null && !part.getSubmittedFileName().isEmpty()) {
                File file = new File(ServiceDeskUtil.getInstance().getAttachmentPath(), "temp/" + UUID.randomUUID() + "/" + new File(part.getSubmittedFileName()).getName());
                file.getParentFile().mkdirs();
                part.write(file.getAbsolutePath());
                files.add(new UploadedFileItem(part.getName(), file));
                String[] values = params.getOrDefault(part.getName(), new String[0]);
                values = Arrays.copyOf(values, values.length + 1);
                values[values.length - 1] = file.getName();
                params.put(part.getName(), values);
            }
        }
        request.setAttribute("MULTIPART_FORM_REQUEST", files);
        return new HttpServletRequestWrapper(request) {
            public String getParameter(String name) {
                return params.containsKey(name) ? params.get(name)[0] : null;
            }

            public String[] getParameterValues(String name) {
                return params.get(name);
            }

            public Map<String, String[]> getParameterMap() {
                return params;
            }

            public Enumeration<String> getParameterNames() {
                return Collections.enumeration(params.keySet());
            }
        };
    }

    static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
