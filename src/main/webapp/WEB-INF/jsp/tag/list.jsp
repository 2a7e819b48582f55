<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ include file="lady.jspf" %>
<html><head><title>标签</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<c:set var="pid"><c:out value="${param.id}" default="0"/></c:set>
<p>当前：<c:choose><c:when test="${not empty extag}"><c:out value="${extag.tagValue}"/> (${extag.extraTagId}) <a href="list.htm?id=${extag.parentId}">上一级</a></c:when><c:otherwise>${pid}</c:otherwise></c:choose>
| <a href="edittag.htm?pid=${pid}">新建子标签</a> | <a href="search_tag.htm">查询标签</a> | <a href="batch.htm">批量修改图片标签</a></p>
<form action="batch_publish.htm" method="post"><input type="hidden" name="pageNo" value="${page.pageNo}"/>
<table border="1"><tr><th></th><th>ID</th><th>标签</th><th>标题</th><c:if test="${lady}"><th>分类</th></c:if><th>状态</th><th>更新时间</th><th></th></tr>
<c:forEach var="t" items="${extagList}"><tr><td><input type="checkbox" name="ids" value="${t.extraTagId}"/></td><td>${t.extraTagId}</td>
<td><a href="list.htm?id=${t.extraTagId}" title="子标签"><c:out value="${t.tagValue}"/></a></td><td><c:out value="${t.title}"/></td>
<c:if test="${lady}"><td><c:out value="${t.category.name}"/></td></c:if><td>${t.status == 1 ? '已发布' : (t.status == -1 ? '暂扣' : '未发布')}</td>
<td><fmt:formatDate value="${t.updateAt}" pattern="yyyy-MM-dd HH:mm"/></td>
<td><a href="edittag.htm?id=${t.extraTagId}&pageNo=${page.pageNo}">编辑</a> <a href="publish.htm?id=${t.extraTagId}&pageNo=${page.pageNo}">发布</a>
<a href="lock.htm?id=${t.extraTagId}&pageNo=${page.pageNo}">暂扣</a> <a href="delete.htm?id=${t.extraTagId}" onclick="return confirm('删除此标签？')">删除</a></td></tr></c:forEach>
</table>
<input type="submit" value="发布所选"/> <input type="submit" formaction="batch_lock.htm" value="暂扣所选"/></form>
<c:set var="pg" value="${page}"/><c:set var="pageUrl" value="list.htm?id=${pid}"/><%@ include file="/WEB-INF/jsp/common/paging.jspf" %>
<c:if test="${lady}"><form action="import.htm?id=${pid}" method="post" enctype="multipart/form-data">
Excel 导入到本级（.xls，第一行为表头，列：标签、标题、分类名称；已有的标签被更新）<input type="file" name="file"/> <input type="submit" value="导入"/></form></c:if>
</body></html>
