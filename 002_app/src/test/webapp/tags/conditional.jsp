<%-- Test page: conditional bodies on the response, a test, the current result's fields (also
     from a conditional nested in another) and the active tab. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="t" uri="urn:renretia:tags" %>
<t:renretia>
<t:response platformName="platforms.solr"/>
<t:conditional response="${response}">[hits]</t:conditional>
<t:conditional test="${param.q == 'novel'}">[novel]</t:conditional>
<t:resultList response="${response}"><t:conditional category="Classics">[classic ${result.id}]</t:conditional><t:conditional test="true"><t:conditional category="Adventure">[adventure ${result.id}]</t:conditional></t:conditional></t:resultList>
<t:tabs response="${response}" fieldName="category" tabs="Classics=Old,Adventure|Mystery=Stories"><t:conditional tab="Old">[old inside]</t:conditional></t:tabs>
<t:conditional tab="Stories">[stories elsewhere]</t:conditional>
</t:renretia>
