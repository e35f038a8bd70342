<%-- The page the tags forward to on an error when redirectOnError is set (TagSupport's default
     errorPage). It shows the type and message of the error it is given as parameters. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%! private static final renretia.util.Encoder ENCODER = new renretia.util.JavaEncoder(); %>
<div class="error">
    <h3 class="title">Sorry, something went wrong</h3>
    <p class="type"><%= ENCODER.encodeForHTML(String.valueOf(request.getParameter("type"))) %></p>
    <p class="message"><%= ENCODER.encodeForHTML(String.valueOf(request.getParameter("message"))) %></p>
</div>
