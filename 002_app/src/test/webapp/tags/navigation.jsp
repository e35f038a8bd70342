<%-- Test page: the breadcrumbs and the pagination (a window of 5 pages) of the query. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="t" uri="urn:renretia:tags" %>
<t:renretia>
<t:response platformName="platforms.solr"/>
<div id="breadcrumbs"><t:breadcrumbs response="${response}"/></div>
<div id="pages"><t:pagination response="${response}" maximumNumberOfPages="5" showLast="true" firstLabel="first" previousLabel="previous" nextLabel="next"/></div>
</t:renretia>
