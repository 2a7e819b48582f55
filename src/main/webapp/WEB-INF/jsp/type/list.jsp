<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>图集类型</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<p><a href="edittype.htm">新增类型</a></p>
<table border="1"><tr><th>ID</th><th>名称</th><th></th></tr>
<c:forEach var="type" items="${typeList}"><tr><td>${type.typeId}</td><td><c:out value="${type.name}"/></td>
<td><a href="edittype.htm?id=${type.typeId}">修改</a> <a href="delete.htm?id=${type.typeId}">删除</a></td></tr></c:forEach>
</table>
</body></html>
