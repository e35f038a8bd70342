<%-- Test page: an image of each result's id, in a conditional inside the result list. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="t" uri="urn:renretia:tags" %>
<t:renretia>
<t:response platformName="platforms.solr"/>
<div id="images"><t:resultList response="${response}"><t:conditional test="true"><t:image fieldName="id" imageServiceUrl="" fieldPrefix="/img/"/></t:conditional></t:resultList></div>
</t:renretia>
