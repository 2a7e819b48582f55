<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ include file="lady.jspf" %>
<html><head><title>查询标签</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<c:set var="st" value="${empty param.status ? '9' : param.status}"/>
<form action="search_tag.htm" method="get"><input type="hidden" name="pageNo" value="1"/>
标签ID <input type="text" name="extraTagId" value="<c:out value="${param.extraTagId}"/>" size="8"/>
标签 <input type="text" name="tagValue" value="<c:out value="${param.tagValue}"/>"/>
更新时间 <input type="text" name="timeFrom" value="<c:out value="${param.timeFrom}"/>" size="10"/> 至 <input type="text" name="timeTo" value="<c:out value="${param.timeTo}"/>" size="10"/>（yyyy-MM-dd）
状态 <select name="status"><option value="9">全部</option><option value="1"${st == '1' ? ' selected' : ''}>已发布</option>
<option value="0"${st == '0' ? ' selected' : ''}>未发布</option><option value="-1"${st == '-1' ? ' selected' : ''}>暂扣</option></select>
<c:if test="${lady}">图集数 <input type="text" name="smallNum" value="<c:out value="${param.smallNum}"/>" size="4"/> 至 <input type="text" name="bigNum" value="<c:out value="${param.bigNum}"/>" size="4"/></c:if>
<input type="submit" value="查询"/><c:if test="${lady}"> <input type="submit" formaction="export.htm" formmethod="post" value="导出 Excel"/></c:if></form>
<table border="1"><tr><th>ID</th><th>标签</th><th>标题</th><c:if test="${lady}"><th>分类</th><th>图集数</th></c:if><th>状态</th><th>更新时间</th><th></th></tr>
<c:forEach var="t" items="${extagList}"><tr><td>${t.extraTagId}</td><td><c:out value="${t.tagValue}"/></td><td><c:out value="${t.title}"/></td>
<c:if test="${lady}"><td><c:out value="${t.category.name}"/></td><td>${t.groupCount}</td></c:if><td>${t.status == 1 ? '已发布' : (t.status == -1 ? '暂扣' : '未发布')}</td>
<td><fmt:formatDate value="${t.updateAt}" pattern="yyyy-MM-dd HH:mm"/></td>
<td><a href="edittag.htm?id=${t.extraTagId}">编辑</a> <a href="list.htm?id=${t.parentId}">所在层</a></td></tr></c:forEach>
</table>
<c:url var="pageUrl" value="search_tag.htm"><c:param name="extraTagId" value="${param.extraTagId}"/><c:param name="tagValue" value="${param.tagValue}"/>
<c:param name="timeFrom" value="${param.timeFrom}"/><c:param name="timeTo" value="${param.timeTo}"/><c:param name="status" value="${st}"/>
<c:param name="smallNum" value="${param.smallNum}"/><c:param name="bigNum" value="${param.bigNum}"/></c:url>
<c:set var="pg" value="${page}"/><%@ include file="/WEB-INF/jsp/common/paging.jspf" %>
</body></html>
