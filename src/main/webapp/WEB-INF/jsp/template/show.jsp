<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>模板尺寸</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<h3>模板【<c:out value="${template.name}"/>】的图片尺寸</h3>
<table border="1"><tr><th>ID</th><th>名称</th><th>宽</th><th>高</th><th></th></tr>
<c:forEach var="size" items="${template.picSizes}"><tr><td>${size.picSizeId}</td><td><c:out value="${size.name}"/></td><td>${size.width}</td><td>${size.height}</td>
<td><a href="delete_picsize.htm?tid=${template.templateId}&amp;pid=${size.picSizeId}">移除</a></td></tr></c:forEach>
</table>
<form action="update_picsize.htm"><input type="hidden" name="templateId" value="${template.templateId}"/>
<select name="picSizeId"><c:forEach var="size" items="${picSizeList}"><option value="${size.picSizeId}"><c:out value="${size.name}"/> ${size.width}x${size.height}</option></c:forEach></select>
<input type="submit" value="添加尺寸"/></form>
</body></html>
