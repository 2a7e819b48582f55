<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<html><head><title>图集查询</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<h2>图集查询</h2>
<form name="searchForm" action="search_group.htm" method="get"><input type="hidden" name="pageNo" value="1"/>
更新时间 <input type="text" name="timeFrom" size="10" value="<c:out value="${param.timeFrom}"/>"/> 至 <input type="text" name="timeTo" size="10" value="<c:out value="${param.timeTo}"/>"/> (yyyy-MM-dd)
更新人 <select name="userId"><option value="0">全部</option><c:forEach var="u" items="${userList}"><option value="${u.id}"${param.userId == u.id ? ' selected' : ''}><c:out value="${u.account} ${u.name}"/></option></c:forEach></select>
状态 <select name="status"><option value="9">全部</option><option value="1"${param.status == '1' ? ' selected' : ''}>已发布</option><option value="0"${param.status == '0' ? ' selected' : ''}>草稿</option><option value="-1"${param.status == '-1' ? ' selected' : ''}>暂扣</option></select><br/>
名称 <input type="text" name="name" value="<c:out value="${param.name}"/>"/> 分类ID <input type="text" name="categoryId" size="8" value="<c:out value="${param.categoryId}"/>"/>
图集ID <input type="text" name="groupId" size="8" value="<c:out value="${param.groupId}"/>"/> 图片ID <input type="text" name="photoId" size="8" value="<c:out value="${param.photoId}"/>"/>
关键字 <input type="text" name="keyWord" value="<c:out value="${param.keyWord}"/>"/>
<input type="submit" value="查询"/>
符合条件的全部图集：<button type="submit" formaction="batch_update.htm" name="type" value="lock">暂扣</button> <button type="submit" formaction="batch_update.htm" name="type" value="unlock">发布</button>
</form>
<table border="1"><tr><th>ID</th><th>名称</th><th>分类</th><th>状态</th><th>更新人</th><th>更新时间</th><th></th></tr>
<c:forEach var="g" items="${groupList}"><tr><td>${g.groupId}</td><td>${g.name}</td><td><a href="list.htm?id=${g.categoryId}"><c:out value="${g.category.name}"/></a></td>
<td>${g.status == 1 ? '已发布' : g.status == 0 ? '草稿' : '暂扣'}</td><td><c:out value="${g.updateUser.account}"/></td><td><fmt:formatDate value="${g.updateAt}" pattern="yyyy-MM-dd HH:mm:ss"/></td>
<td><a href="editgroup.htm?id=${g.groupId}&amp;pid=${g.categoryId}">编辑</a> <a href="photo.htm?id=${g.groupId}">图片</a></td></tr></c:forEach>
</table>
<c:set var="pageNo" value="${empty param.pageNo ? 1 : param.pageNo}"/>
<p>共 ${page.totalRecord} 个，第 ${pageNo}/${page.totalPage} 页
<c:if test="${pageNo > 1}"><a href="#" onclick="go(${pageNo - 1});return false;">上一页</a></c:if>
<c:if test="${pageNo < page.totalPage}"><a href="#" onclick="go(${pageNo + 1});return false;">下一页</a></c:if></p>
<script>function go(p) { var f = document.forms.searchForm; f.pageNo.value = p; f.submit(); }</script>
</body></html>
