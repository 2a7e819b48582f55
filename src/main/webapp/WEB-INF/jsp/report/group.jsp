<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>分类图集统计</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/><jsp:include page="menu.jsp"/>
<h3>【<c:out value="${category.name}"/>】及子分类的图集数</h3><c:if test="${category.parentId != 0}"><p><a href="group.htm?id=${category.parentId}">上级分类</a></p></c:if>
<table border="1"><tr><th>分类</th><th>草稿</th><th>已发布</th><th>暂扣</th><th>回收站</th><th>全部</th></tr>
<c:set var="children" value="${category.children}"/>
<c:forEach var="i" begin="0" end="${children.size()}"><c:set var="cate" value="${i == 0 ? category : children[i - 1]}"/><c:set var="id" value="${cate.categoryId}"/>
<tr><td><c:choose><c:when test="${i == 0}"><b><c:out value="${cate.name}"/>（合计）</b></c:when><c:otherwise><a href="group.htm?id=${id}"><c:out value="${cate.name}"/></a></c:otherwise></c:choose></td>
<td><c:set var="k">${id}</c:set>${map[k]}</td><td><c:set var="k">${id}publish</c:set>${map[k]}</td><td><c:set var="k">${id}lock</c:set>${map[k]}</td>
<td><c:set var="k">${id}trash</c:set>${map[k]}</td><td><c:set var="k">${id}all</c:set>${map[k]}</td></tr></c:forEach>
</table>
</body></html>
