<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>选择标签</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/><%@ include file="picker.jspf" %>
<form action="select.htm" method="get">标签 <input type="text" name="tagValue" value="<c:out value="${tagValue}"/>"/> <input type="submit" value="查找"/> <a href="select.htm">从根浏览</a></form>
<c:if test="${empty tagValue}"><p>当前：<c:choose><c:when test="${not empty extag}"><c:out value="${extag.tagValue}"/>
<a href="#" data-value="<c:out value="${extag.tagValue}"/>" onclick="select(${extag.extraTagId}, this.getAttribute('data-value')); return false;">选择</a>
<a href="select.htm?id=${extag.parentId}">上一级</a></c:when><c:otherwise>根</c:otherwise></c:choose></p></c:if>
<table border="1"><tr><th>ID</th><th>标签（点击看子标签）</th><th></th></tr>
<c:forEach var="t" items="${list}"><tr><td>${t.extraTagId}</td><td><a href="select.htm?id=${t.extraTagId}"><c:out value="${t.tagValue}"/></a></td>
<td><a href="#" data-value="<c:out value="${t.tagValue}"/>" onclick="select(${t.extraTagId}, this.getAttribute('data-value')); return false;">选择</a></td></tr></c:forEach>
</table>
<c:url var="pageUrl" value="select.htm"><c:param name="id" value="${empty param.id ? '0' : param.id}"/><c:param name="tagValue" value="${tagValue}"/><c:param name="pageSize" value="${pager.pageSize}"/></c:url>
<c:set var="pg" value="${pager}"/><%@ include file="/WEB-INF/jsp/common/paging.jspf" %>
</body></html>
