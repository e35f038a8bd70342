<%-- Test page: a tag that fails (no such platform) with redirectOnError, inside another tag. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="t" uri="urn:renretia:tags" %>
<t:renretia>
before
<t:response platformName="platforms.nosuch" redirectOnError="true"/>
after
</t:renretia>
