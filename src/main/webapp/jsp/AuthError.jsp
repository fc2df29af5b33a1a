<%@ page contentType="text/html; charset=UTF-8" %><% response.setStatus(HttpServletResponse.SC_FORBIDDEN); %><!DOCTYPE html>
<%-- Where an action sends a user who may not do what was asked (MSPWorkOrderAction's job-sheet print). --%>
<html><head><title>AuthError</title></head><body>
<h1>AuthError</h1>
<p>You are not permitted to perform this operation.</p>
</body></html>
