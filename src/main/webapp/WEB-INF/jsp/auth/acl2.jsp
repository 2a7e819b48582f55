<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>分类授权</title>
<script>function selUser() { window.open('sel_user.htm', 'sel_user', 'width=600,height=400'); }</script></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<jsp:include page="menu.jsp"/>
<h2>分类【<c:out value="${category.name}"/>】(${resourceId}) 的授权</h2>
<table border="1"><tr><th>用户</th><th>角色</th><th></th></tr>
<c:forEach var="acl" items="${acls}"><tr><td>${acl.userId} <c:out value="${acl.userInfo.account} ${acl.userInfo.name}"/></td><td><c:out value="${acl.role.name}"/></td>
<td><a href="del_acl.htm?userId=${acl.userId}&amp;roleId=${acl.roleId}&amp;resourceId=${acl.resourceId}">撤销</a></td></tr></c:forEach>
</table>
<form name="aclForm" action="add_acl.htm" method="post"><input type="hidden" name="resourceId" value="${resourceId}"/>
用户ID：<input type="text" name="userId"/> <a href="#" onclick="selUser();return false;">选择用户</a>
角色：<select name="roleId"><c:forEach var="role" items="${roles}"><option value="${role.roleId}"><c:out value="${role.name}"/></option></c:forEach></select>
<input type="submit" value="授权"/></form>
</body></html>
