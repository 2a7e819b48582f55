<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>标签图片统计</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/><jsp:include page="menu.jsp"/>
<form action="tag.htm">标签 <input type="text" name="tagValue" value="<c:out value="${tagValue}"/>"/>
排序 <select name="cntquery"><option value="">按编号</option><option value="1"<c:if test="${query == '1'}"> selected</c:if>>按图片数</option><option value="2"<c:if test="${query == '2'}"> selected</c:if>>按已发布图片数</option></select>
第 <input type="text" name="pageNo" value="${pagerMap.pageNo}" size="3"/>/${pagerMap.totalPage} 页（共 ${pagerMap.totalRecord} 个标签） <input type="submit" value="查询"/></form>
<c:url var="export" value="tagCntexport.htm"><c:param name="tagValue" value="${tagValue}"/><c:param name="query" value="${query}"/></c:url>
<p><a href="${export}">导出Excel</a></p>
<table border="1"><tr><th>编号</th><th>标签</th><th>草稿图片</th><th>暂扣图片</th><th>发布图片</th><th>图片总数</th></tr>
<c:forEach var="e" items="${listmap}"><tr><td>${e.key}</td><td><c:out value="${e.value.tagName}"/></td><td>${e.value.ccnt}</td><td>${e.value.dcnt}</td><td>${e.value.pcnt}</td><td>${e.value.acnt}</td></tr></c:forEach>
</table>
</body></html>
