<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>选择标签</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/><%@ include file="picker.jspf" %>
<form action="tree_select.htm" method="get"><input type="hidden" name="type" value="${type}"/>
标签 <input type="text" name="tagValue" value="<c:out value="${tagValue}"/>"/> <input type="submit" value="查找"/></form>
<c:if test="${not empty tagValue}"><p>找到 ${total} 个：</p><ul><c:forEach var="t" items="${extagList}">
<li><a href="#" data-value="<c:out value="${t.tagValue}"/>" onclick="select(${t.extraTagId}, this.getAttribute('data-value')); return false;"><c:out value="${t.tagValue}"/></a> (${t.extraTagId})</li></c:forEach></ul></c:if>
<p>点击标签选择：</p>
<script src="${pageContext.request.contextPath}/js/tree.js"></script><div id="tree"></div>
<script>drawTree('tree', ${tagArray});</script>
</body></html>
