<%-- Test page: the query searched through the platform tags: a workflow with a processor that
     adds a filter, the cached platform and the batch platform. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="t" uri="urn:renretia:tags" %>
<t:renretia>
<t:workflowPlatform platformName="platforms.solr" var="workflow"><t:processor name="renretia.search.processors.query.AddFilterProcessor" field="category" actualValue="Classics"/></t:workflowPlatform>
<div id="workflow"><t:responseStatistics response="${workflow}"/></div>
<t:cachedPlatform platformName="platforms.solr" var="cached"/>
<div id="cached"><t:responseStatistics response="${cached}"/></div>
<t:batchPlatform platformName="platforms.solr" var="batch"/>
<div id="batch"><t:responseStatistics response="${batch}"/></div>
</t:renretia>
