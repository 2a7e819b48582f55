<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>用户</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<jsp:include page="menu.jsp"/>
<table border="1"><tr><th>用户ID</th><th>账号</th><th>姓名</th></tr>
<c:forEach var="u" items="${users}"><tr><td>${u.id}</td><td><a href="user.htm?userId=${u.id}"><c:out value="${u.account}"/></a></td><td><c:out value="${u.name}"/></td></tr></c:forEach>
</table>
</body></html>
