<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>角色功能</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<jsp:include page="menu.jsp"/>
<h2>角色<c:forEach var="role" items="${roles}"><c:if test="${role.roleId == param.roleId}">【<c:out value="${role.name}"/>】</c:if></c:forEach>的功能</h2>
<form action="role_function.htm" method="post"><input type="hidden" name="roleId" value="<c:out value="${param.roleId}"/>"/>
<c:forEach var="f" items="${allFuns}"><label><input type="checkbox" name="selRight" value="${f.functionId}"<c:forEach var="rf" items="${rolefuns}"><c:if test="${rf.functionId == f.functionId}"> checked="checked"</c:if></c:forEach>/><c:out value="${f.name}"/></label><br/>
</c:forEach>
<input type="submit" value="保存"/></form>
</body></html>
