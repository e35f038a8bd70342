<%-- Test page: filter tabs with click to remove, one of them on a value absent from the results. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="t" uri="urn:renretia:tags" %>
<t:renretia>
<t:response platformName="platforms.solr"/>
<div id="tabs"><t:filterTabs response="${response}" facet="${response.facets['category']}" fieldName="category" filters="Classics=Old books,Poetry=Verse" clickToRemove="true"/></div>
</t:renretia>
