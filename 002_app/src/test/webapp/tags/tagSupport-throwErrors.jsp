<%-- Test page: a tag outside any other that fails (no such platform) with throwErrors and
     redirectOnError. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="t" uri="urn:renretia:tags" %>
before
<t:response platformName="platforms.nosuch" throwErrors="true" redirectOnError="true"/>
after
