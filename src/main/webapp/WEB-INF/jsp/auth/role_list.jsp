<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>角色</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<jsp:include page="menu.jsp"/>
<table border="1"><tr><th>ID</th><th>名称</th><th>顺序</th><th>级别</th><th>说明</th><th></th></tr>
<c:forEach var="role" items="${roles}"><tr><form action="update_role.htm" method="post"><td>${role.roleId}<input type="hidden" name="roleId" value="${role.roleId}"/></td>
<td><input type="text" name="name" value="<c:out value="${role.name}"/>"/></td><td><input type="text" name="displayOrder" value="${role.displayOrder}" size="4"/></td>
<td><input type="text" name="rank" value="${role.rank}" size="4"/></td><td><input type="text" name="description" value="<c:out value="${role.description}"/>"/></td>
<td><input type="submit" value="修改"/> <a href="role_function.htm?roleId=${role.roleId}">功能</a> <a href="del_role.htm?roleId=${role.roleId}">删除</a></td></form></tr></c:forEach>
<tr><form action="add_role.htm" method="post"><td>新角色</td><td><input type="text" name="name"/></td><td><input type="text" name="displayOrder" value="0" size="4"/></td>
<td><input type="text" name="rank" value="0" size="4"/></td><td><input type="text" name="description"/></td><td><input type="submit" value="添加"/></td></form></tr>
</table>
</body></html>
