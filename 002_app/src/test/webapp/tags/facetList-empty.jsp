<%-- Test page: the facet list of the facets named by the parameter "facets", of which the last
     may have no filters. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="t" uri="urn:renretia:tags" %>
<t:renretia>
<t:response platformName="platforms.solr"/>
<div id="facets"><t:facetList response="${response}"/></div>
</t:renretia>
