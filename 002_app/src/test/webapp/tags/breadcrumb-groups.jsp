<%-- Test page: breadcrumbs grouped by field with neither query nor response, and with the query
     but no response (both render nothing), then the query's breadcrumbs, not grouped. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="t" uri="urn:renretia:tags" %>
<t:renretia>
<t:response platformName="platforms.solr"/>
<div id="none">[<t:breadcrumbs groupByField="true"/>]</div>
<div id="query">[<t:breadcrumbs query="${response.query}" groupByField="true"/>]</div>
<div id="breadcrumbs"><t:breadcrumbs response="${response}"/></div>
</t:renretia>
