<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>用户授权</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<jsp:include page="menu.jsp"/>
<h2>用户 ${userInfo.id} <c:out value="${userInfo.account} ${userInfo.name}"/> 的授权</h2>
<table border="1"><tr><th>分类</th><th>角色</th><th></th></tr>
<c:forEach var="acl" items="${acls}"><tr><td><a href="acl2.htm?resourceId=${acl.resourceId}">${acl.resourceId} <c:out value="${acl.resource.name}"/></a></td><td><c:out value="${acl.role.name}"/></td>
<td><a href="del_acl.htm?userId=${acl.userId}&amp;roleId=${acl.roleId}&amp;resourceId=${acl.resourceId}">撤销</a></td></tr></c:forEach>
</table>
</body></html>
