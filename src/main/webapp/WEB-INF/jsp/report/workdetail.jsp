<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<html><head><title>编辑工作量明细</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/><jsp:include page="menu.jsp"/><jsp:include page="userform.jsp"/>
<c:url var="export" value="workdetailexport.htm"><c:param name="timeFrom" value="${from}"/><c:param name="timeTo" value="${to}"/><c:param name="userInfoId" value="${userInfoId}"/></c:url>
<p><a href="${export}">导出Excel</a></p>
<table border="1"><tr><th>日期</th><th>图集</th><th>图片数</th><th>分类</th><th>状态</th></tr>
<c:forEach var="g" items="${groupList}"><tr><td><fmt:formatDate value="${g.createAt}" pattern="yyyy-MM-dd"/></td>
<td><a href="<c:out value="${domainName}"/>photo/${g.groupId}.html">${g.name}</a></td><td>${g.photoCnt}</td><td><c:out value="${g.category.name}"/></td>
<td>${g.status == 1 ? '已发' : (g.status == -1 ? '暂扣' : '草稿')}</td></tr></c:forEach>
</table>
</body></html>
