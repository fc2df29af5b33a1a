<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %><!DOCTYPE html>
<%-- The rows of a list view after its controller, pre-processor and column transformers. --%>
<%!
    static String esc(Object o) {
        return o == null ? "" : String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<html><head><title><%= esc(request.getAttribute("viewName")) %></title></head><body>
<h1><%= esc(request.getAttribute("viewName")) %></h1>
<% if (request.getAttribute("customFilter") != null) { %><pre id="customFilter"><%= esc(request.getAttribute("customFilter")) %></pre><% } %>
<table id="listView" border="1">
<tr><% for (Object c : (List) request.getAttribute("listColumns")) { %><th><%= esc(c) %></th><% } %></tr>
<% for (Object row : (List) request.getAttribute("listRows")) { %><tr><%
     for (Object cell : (List) row) { Map m = (Map) cell; Object link = m.get("LINK"); %><td><%
       if (link != null) { %><a href="<%= esc(link) %>"><% } %><%= m.get("VALUE") == null ? "" : m.get("VALUE") %><% if (link != null) { %></a><% } %></td><% } %></tr>
<% } %>
</table>
</body></html>
