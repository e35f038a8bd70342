<%-- Test page: a paged result list from its second item with tracked links, the response
     statistics with an added class, and the root tag's own attributes read in a nested tag (the
     locale fr_FR, or the parameter locale). --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="t" uri="urn:renretia:tags" %>
<t:renretia site="books" locale="${empty param.locale ? 'fr_FR' : param.locale}">
<t:response platformName="platforms.solr"/>
<div id="results"><t:resultList response="${response}" first="2"><t:result><t:field fieldName="title" track="true" url="http://example.org/${result.id}"/></t:result></t:resultList></div>
<div id="stats"><t:responseStatistics response="${response}" addCssClass="stats"/></div>
<div id="context"><t:conditional test="true">[${renretia.site} ${renretia.locale.language} ${renretia.locale.country}]</t:conditional></div>
</t:renretia>
