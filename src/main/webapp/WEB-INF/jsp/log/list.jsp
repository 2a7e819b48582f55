<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<html><head><title>操作日志</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<form action="list.htm">日期 <input type="text" name="timeFrom" value="<c:out value="${from}"/>"/> 至 <input type="text" name="timeTo" value="<c:out value="${to}"/>"/> (yyyy-MM-dd)
用户 <select name="user"><option value="">全部</option><c:forEach var="u" items="${userList}"><option value="${u.userId}"<c:if test="${u.userId == user.userId}"> selected</c:if>><c:out value="${u.account}"/></option></c:forEach></select>
动作 <input type="text" name="action" value="<c:out value="${action}"/>"/>
第 <input type="text" name="pageNo" value="${page.pageNo}" size="3"/>/${page.totalPage} 页（共 ${page.totalRecord} 条） <input type="submit" value="查询"/></form>
<table border="1"><tr><th>时间</th><th>用户</th><th>动作</th><th>详情</th><th>IP</th></tr>
<c:forEach var="log" items="${logList}"><tr><td><fmt:formatDate value="${log.time}" pattern="yyyy-MM-dd HH:mm:ss"/></td><td><c:out value="${log.user.account}"/></td>
<td><c:out value="${log.action}"/></td><td><c:out value="${log.detail}"/></td><td><c:out value="${log.ip}"/></td></tr></c:forEach>
</table>
</body></html>
