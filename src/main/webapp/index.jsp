<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Service desk (MSP)</h1></body></html>
