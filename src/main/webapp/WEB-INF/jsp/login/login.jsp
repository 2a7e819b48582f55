<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>登录</title></head>
<body>
<h1>图库管理系统登录</h1>
<c:if test="${not empty message}"><p><c:out value="${message}"/></p></c:if>
<form action="login.htm" method="post">
	账号：<input type="text" name="st"/>
	<input type="submit" value="登录"/>
</form>
</body></html>
