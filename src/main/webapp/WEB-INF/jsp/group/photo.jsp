<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>组图图片</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<h3><c:out value="${category.name}"/> &gt; ${group.name} (${group.groupId})</h3>
<p>模板：<c:out value="${groupTemplate.name}"/> | <a href="photo.htm?id=${group.groupId}&view=tile">平铺</a> | <a href="photo.htm?id=${group.groupId}&view=list">列表</a>
| <a href="../photo/trash.htm?id=${group.groupId}">图片回收站</a></p>
<c:choose><c:when test="${view == 'list'}">
<script>function up(b){var r=b.parentNode.parentNode,p=r.previousElementSibling;if(p&&p.querySelector('input[name=pid]'))r.parentNode.insertBefore(r,p);}
function down(b){var r=b.parentNode.parentNode,n=r.nextElementSibling;if(n)r.parentNode.insertBefore(n,r);}</script>
<form action="../photo/batchUpdatePhoto.htm" method="post"><input type="hidden" name="id" value="${group.groupId}"/>
<table border="1"><tr><th>序号</th><th>图片</th><th>ID</th><th>名称</th><th>描述</th><th>尺寸</th><th>大小</th><th></th></tr>
<c:forEach var="p" items="${group.photos}" varStatus="s"><tr><td>${s.count}</td><td><img src="<c:out value="${p.url}"/>" height="60"/></td>
<td>${p.photoId}<input type="hidden" name="pid" value="${p.photoId}"/></td><td><input type="text" name="name" value="<c:out value="${p.name}"/>"/></td>
<td><input type="text" name="description" value="<c:out value="${p.description}"/>" size="40"/></td><td>${p.width}x${p.height}</td><td>${p.fileSize}</td>
<td><button type="button" onclick="up(this)">上移</button> <button type="button" onclick="down(this)">下移</button>
<a href="../photo/list.htm?id=${p.photoId}">编辑</a> <a href="delete_photo.htm?pid=${p.photoId}">删除</a></td></tr></c:forEach>
</table><input type="submit" value="保存名称和描述"/> <input type="submit" value="保存顺序" formaction="move_photo_batch.htm"/></form>
</c:when><c:otherwise>
<form id="batch" action="batch_update_photo.htm" method="post"><input type="hidden" name="id" value="${group.groupId}"/>
<input type="submit" value="批量改名"/> <input type="submit" value="批量删除" formaction="delete_photo_batch.htm"/></form>
<table border="1"><tr><c:forEach var="p" items="${group.photos}" varStatus="s"><td valign="top"><img src="<c:out value="${p.url}"/>" height="120"/><br/>
<input type="checkbox" name="itemIds" value="${p.photoId}" form="batch"/>${s.count}. <c:out value="${p.name}"/><br/>
<input type="text" name="name_${p.photoId}" value="<c:out value="${p.name}"/>" form="batch"/><input type="hidden" name="old_name_${p.photoId}" value="<c:out value="${p.name}"/>" form="batch"/><br/>
<form action="move_photo.htm"><input type="hidden" name="pid" value="${p.photoId}"/>移到第<input type="text" name="seq" value="${s.count}" size="2"/>张<input type="submit" value="移动"/></form>
<a href="../photo/list.htm?id=${p.photoId}">编辑</a> <a href="delete_photo.htm?pid=${p.photoId}">删除</a></td><c:if test="${s.count % 5 == 0}"></tr><tr></c:if></c:forEach></tr></table>
</c:otherwise></c:choose>
<h4>从图片库上传</h4>
<form action="upload_photo.htm" method="post"><input type="hidden" name="id" value="${group.groupId}"/>上传事务号 <input type="text" name="tid"/>
<c:forEach var="ps" items="${groupTemplate.picSizes}"><label><input type="checkbox" name="picSizeIds" value="${ps.picSizeId}" checked="checked"/><c:out value="${ps.name}"/> ${ps.width}x${ps.height}</label></c:forEach>
<c:if test="${empty groupTemplate.picSizes}"><input type="hidden" name="picSizeIds" value="0"/></c:if><input type="submit" value="上传"/></form>
<h4>按地址添加（每行：url;文件大小;宽;高）</h4>
<form action="upc_upload_photo.htm" method="post" onsubmit="var f=this;f.lines.value.split(/\r?\n/).forEach(function(l){if(l.trim()){var i=document.createElement('input');i.type='hidden';i.name='photos';i.value=l.trim();f.appendChild(i);}});">
<input type="hidden" name="id" value="${group.groupId}"/><textarea name="lines" rows="4" cols="80"></textarea><br/><input type="submit" value="添加"/></form>
</body></html>
