<%-- Test page: the JSON of the web service at the parameter "url", asked for with a header, then its unformatted text. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="t" uri="urn:renretia:tags" %>
<t:renretia><t:rest url="${param.url}" var="rest" type="json" headers="X-Test=1"/>[${rest.test.value.actual}]<t:rest url="${param.url}" var="raw" type="unformatted" headers="X-Test=2"/>[${raw}]</t:renretia>
