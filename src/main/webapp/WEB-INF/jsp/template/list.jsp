<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>模板</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<p><a href="edittemplate.htm">新增模板</a></p>
<table border="1"><tr><th>ID</th><th>名称</th><th>缩略图</th><th>正常图</th><th>WAP图</th><th>原图</th><th>命令</th><th></th></tr>
<c:forEach var="t" items="${templateList}"><tr><td>${t.templateId}</td><td><c:out value="${t.name}"/></td>
<td>${t.thumbWidth}x${t.thumbHeight}</td><td>${t.normalWidth}x${t.normalHeight}</td><td>${t.wapWidth}x${t.wapHeight}</td><td>${t.sourceWidth}x${t.sourceHeight}</td>
<td><c:out value="${t.commands}"/></td>
<td><a href="edittemplate.htm?id=${t.templateId}">修改</a> <a href="show.htm?id=${t.templateId}">尺寸</a> <a href="delete.htm?id=${t.templateId}">删除</a></td></tr></c:forEach>
</table>
</body></html>
