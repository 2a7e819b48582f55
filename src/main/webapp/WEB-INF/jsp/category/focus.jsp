<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>分类焦点</title>
<script>
function up(a) { var tr = a.parentNode.parentNode, prev = tr.previousElementSibling; if (prev && prev.id != 'head') tr.parentNode.insertBefore(tr, prev); return false; }
function ask(url) { var s = prompt('排到第几位?'); if (s) location.href = url + encodeURIComponent(s); return false; }
</script></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<c:set var="id" value="${category.categoryId}"/>
<h2>分类【<a href="list.htm?id=${id}"><c:out value="${category.name}"/></a>】的焦点</h2>
<form id="order" action="batch_move_focus.htm" method="post"><input type="hidden" name="id" value="${id}"/>
<table border="1"><tr id="head"><th></th><th>焦点ID</th><th>序号</th><th>图集</th><th>图片</th><c:if test="${empty page}"><th>大图</th><th>大图取第几张</th></c:if><c:if test="${not empty page}"><th>样式</th></c:if><th></th></tr>
<c:forEach var="f" items="${focusList}"><tr><td><input type="checkbox" name="fids" form="del" value="${f.focusId}"/></td>
<td>${f.focusId}<input type="hidden" name="fid" value="${f.focusId}"/></td><td>${f.seq}</td>
<td>${f.groupId} ${f.group.name}</td><td><img src="<c:out value="${f.url}"/>" height="60" alt="<c:out value="${f.url}"/>"/></td>
<c:if test="${empty page}"><td><select name="adflags"><option value="0">否</option><option value="1" ${f.adflag == 1 ? 'selected' : ''}>是</option></select></td>
<td><input type="text" name="adseq" value="${f.adseq}" size="3"/></td></c:if>
<c:if test="${not empty page}"><td><input type="hidden" name="ids" form="kinds" value="${f.groupId}"/><input type="text" name="values" form="kinds" value="${f.group.kinds}" size="2"/></td></c:if>
<td><a href="#" onclick="return up(this)">上移</a> <a href="#" onclick="return ask('move_focus.htm?id=${id}&amp;fid=${f.focusId}&amp;seq=')">排到</a>
<a href="delete_focus.htm?id=${id}&amp;fid=${f.focusId}" onclick="return confirm('删除?')">删除</a></td></tr></c:forEach>
</table>
<c:if test="${not empty focusList}"><input type="submit" value="保存顺序"/></c:if></form>
<form id="del" action="batch_delete_focus.htm"><input type="hidden" name="id" value="${id}"/><input type="submit" value="删除选中"/></form>
<c:if test="${not empty page and not empty focusList}"><form id="kinds" action="batch_changekinds.htm" method="post"><input type="hidden" name="pageNo" value="${page.pageNo}"/><input type="submit" value="修改样式"/></form></c:if>
<c:set var="pg" value="${page}"/><c:set var="pageUrl" value="focus.htm?id=${id}"/><%@ include file="/WEB-INF/jsp/common/paging.jspf" %>
</body></html>
