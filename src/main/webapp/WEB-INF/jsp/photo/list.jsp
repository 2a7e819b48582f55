<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>编辑图片</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<h3><c:out value="${category.name}"/> &gt; <a href="../group/photo.htm?id=${group.groupId}">${group.name}</a> &gt; 第 ${index} / ${photoTotal} 张</h3>
<p><c:if test="${prevPhotoId > 0}"><a href="list.htm?id=${prevPhotoId}">上一张</a></c:if> <c:if test="${nextPhotoId > 0}"><a href="list.htm?id=${nextPhotoId}">下一张</a></c:if></p>
<p><img src="<c:out value="${photo.url}"/>" height="300"/><br/>${photo.width}x${photo.height}, ${photo.fileSize} 字节</p>
<form action="update.htm" method="post"><input type="hidden" name="id" value="${photo.photoId}"/>
<table><tr><td>名称</td><td><input type="text" name="name" value="<c:out value="${photo.name}"/>" size="60"/></td></tr>
<tr><td>标签</td><td><input type="text" id="tag" name="tag" value="<c:out value="${photo.tag}"/>" size="60"/>
<c:if test="${isHome}"><br/>空间：<c:forEach var="s" items="${homespaceList}"><a href="#" onclick="var t=document.getElementById('tag');t.value+=(t.value?',':'')+this.innerHTML;return false;"><c:out value="${s}"/></a> </c:forEach></c:if></td></tr>
<tr><td>描述</td><td><textarea name="description" rows="5" cols="60"><c:out value="${photo.description}"/></textarea></td></tr>
<tr><td>链接</td><td><input type="text" name="link" value="<c:out value="${photo.link}"/>" size="60"/></td></tr></table>
<input type="submit" value="保存"/></form>
</body></html>
