<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title>mspAccount</title></head><body>
<%@ include file="page.jspf" %>
</body></html>
