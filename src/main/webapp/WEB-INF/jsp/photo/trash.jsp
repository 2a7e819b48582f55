<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>图片回收站</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<h3><c:out value="${category.name}"/> &gt; <a href="../group/photo.htm?id=${group.groupId}">${group.name}</a> &gt; 图片回收站</h3>
<form action="batch_restore_photo.htm" method="post"><input type="hidden" name="id" value="${group.groupId}"/>
<table border="1"><tr><th></th><th>图片</th><th>ID</th><th>名称</th></tr>
<c:forEach var="p" items="${photoList}"><tr><td><input type="checkbox" name="pid" value="${p.photoId}"/></td><td><img src="<c:out value="${p.url}"/>" height="60"/></td>
<td>${p.photoId}</td><td><c:out value="${p.name}"/></td></tr></c:forEach></table>
<input type="submit" value="恢复"/> <input type="submit" value="彻底删除" formaction="batch_destroy_photo.htm"/></form>
</body></html>
