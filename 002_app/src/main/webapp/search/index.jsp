<%-- The example search page: the Solr platform "platforms.solr" searched for the query of the
     request parameters (q, f, page, ...), shown with the tags in their plainest form. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="t" uri="urn:renretia:tags" %>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>Search</title>
</head>
<body>
<t:renretia>
    <t:response platformName="platforms.solr"/>

    <t:searchForm query="${response.query}" buttonLabel="Search" placeholderText="Search the books" suggest="services.suggest"/>
    <t:messageList response="${response}" type="spelling"/>
    <t:responseStatistics response="${response}"/>
    <t:breadcrumbs response="${response}"/>

    <t:facetList response="${response}" title="Refine"/>

    <t:resultList response="${response}" showEmpty="true">
        <t:result/>
        <t:noResults>No books match your search.</t:noResults>
    </t:resultList>

    <t:pagination response="${response}"/>
</t:renretia>
</body>
</html>
