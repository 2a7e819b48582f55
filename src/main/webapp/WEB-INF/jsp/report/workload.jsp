<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>编辑工作量</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/><jsp:include page="menu.jsp"/><jsp:include page="userform.jsp"/>
<c:if test="${empty from or empty to}"><p>请填写起止日期。</p></c:if>
<table border="1"><tr><th>编辑</th><th>草稿</th><th>已发布</th><th>暂扣</th><th>全部</th><th></th></tr>
<c:forEach var="u" items="${userList}"><c:if test="${empty userInfo or u.id == userInfo.id}"><c:set var="id" value="${u.id}"/>
<tr><td><c:out value="${u.name}（${u.account}）"/></td><td><c:set var="k">${id}</c:set>${map[k]}</td><td><c:set var="k">${id}publish</c:set>${map[k]}</td>
<td><c:set var="k">${id}lock</c:set>${map[k]}</td><td><c:set var="k">${id}all</c:set>${map[k]}</td>
<td><c:url var="detail" value="workdetail.htm"><c:param name="userInfoId" value="${id}"/><c:param name="timeFrom" value="${from}"/><c:param name="timeTo" value="${to}"/></c:url><a href="${detail}">明细</a></td></tr></c:if></c:forEach>
</table>
</body></html>
