<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>图集焦点</title>
<script>
function categorySelected(id, name) {
	document.forms.focusForm.category_id.value = id;
	document.getElementById('cateName').innerHTML = '';
	document.getElementById('cateName').appendChild(document.createTextNode(name));
}
</script></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<h2>图集【${group.name}】(${group.groupId}) 的焦点图</h2>
<p><a href="list.htm?id=${category.categoryId}">返回分类【<c:out value="${category.name}"/>】</a></p>
<table border="1"><tr><th>ID</th><th>分类</th><th>链接</th><th>顺序</th><th></th></tr>
<c:forEach var="f" items="${focusList}"><tr><td>${f.focusId}</td><td>${f.categoryId} <c:out value="${f.category.name}"/></td><td><c:out value="${f.url}"/></td><td>${f.seq}</td>
<td><a href="delete_focus.htm?id=${f.focusId}" onclick="return confirm('删除?')">删除</a></td></tr></c:forEach>
</table>
<form name="focusForm" action="add_focus.htm" method="post"><input type="hidden" name="id" value="${group.groupId}"/>
加到分类：<input type="text" name="category_id" size="8" value="${category.categoryId}"/> <span id="cateName"></span>
<a href="#" onclick="window.open('../category/select.htm', 'select', 'width=400,height=500');return false;">选择分类</a>
链接：<input type="text" name="url" size="50"/> <input type="submit" value="添加焦点"/></form>
</body></html>
