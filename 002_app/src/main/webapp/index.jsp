<%-- The welcome page: sends the visitor on to the example search page. --%>
<% response.sendRedirect(request.getContextPath() + "/search/"); %>
