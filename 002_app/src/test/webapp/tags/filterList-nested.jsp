<%-- Test page: the filter list of each facet, in a conditional inside the facet list. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="t" uri="urn:renretia:tags" %>
<t:renretia>
<t:response platformName="platforms.solr"/>
<div id="filters"><t:facetList response="${response}" facetNames="category"><t:conditional test="true"><t:filterList show="2"/></t:conditional></t:facetList></div>
</t:renretia>
