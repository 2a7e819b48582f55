<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ include file="lady.jspf" %>
<html><head><title>编辑标签</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<h3>${command.extraTagId == 0 ? '新建标签' : '编辑标签'}</h3>
<form name="tagForm" action="edittag.htm" method="post">
<input type="hidden" name="id" value="${command.extraTagId}"/><input type="hidden" name="parentId" value="${command.parentId}"/>
<input type="hidden" name="pageNo" value="<c:out value="${pageNo}"/>"/>
<table border="1"><tr><td>父标签</td><td><a href="list.htm?id=${command.parentId}">${command.parentId}</a></td></tr>
<tr><td>标签</td><td><input type="text" name="tagValue" value="<c:out value="${command.tagValue}"/>"/></td></tr>
<tr><td>标题</td><td><input type="text" name="title" value="<c:out value="${command.title}"/>" size="50"/></td></tr>
<c:if test="${lady}"><tr><td>分类ID</td><td><input type="text" name="categoryId" value="${command.categoryId}"/> <span id="cateName"><c:out value="${command.category.name}"/></span>
<a href="#" onclick="window.open('../category/select.htm', 'cate', 'width=400,height=500'); return false;">选择分类</a></td></tr></c:if>
</table>
<input type="submit" value="保存"/> <a href="list.htm?id=${command.parentId}">返回</a></form>
<script>
function categorySelected(id, name) {
	document.forms['tagForm'].elements['categoryId'].value = id;
	document.getElementById('cateName').innerHTML = '';
	document.getElementById('cateName').appendChild(document.createTextNode(name));
}
</script>
</body></html>
