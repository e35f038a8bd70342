<%-- Test page: the facet list of the facets named by the parameter "names", the filter lists of a
     few facets with their show, more and order rules, and filter tabs (twice) before the last. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="t" uri="urn:renretia:tags" %>
<t:renretia>
<t:response platformName="platforms.solr"/>
<div id="names"><t:facetList response="${response}" facetNames="${param.names}"/></div>
<div id="more"><t:facet response="${response}" query="${response.query}" facetName="tags" show="3" showMore="2" showMoreLabel="More tags"/></div>
<div id="all"><t:facet response="${response}" query="${response.query}" facetName="author" show="all" showMore="2"/></div>
<div id="tabs"><t:filterTabs response="${response}" facet="${response.facets['category']}" fieldName="category" filters="Classics=Old books,Adventure|Mystery=Stories"/></div>
<div id="tabs2"><t:filterTabs response="${response}" facet="${response.facets['category']}" fieldName="category" filters="Classics=Old books,Adventure|Mystery=Stories"/></div>
<div id="order"><t:facet response="${response}" query="${response.query}" facetName="category"><t:filterList show="3" order="alphabetical"/></t:facet></div>
</t:renretia>
