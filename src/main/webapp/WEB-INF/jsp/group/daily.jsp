<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<html><head><title>图集日统计</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<h2>图集 <c:out value="${param.id}"/> 的访问统计</h2>
<form action="daily.htm" method="get"><input type="hidden" name="id" value="<c:out value="${param.id}"/>"/>
<input type="text" name="timeFrom" size="10" value="${timeFrom}"/> 至 <input type="text" name="timeTo" size="10" value="${timeTo}"/> <input type="submit" value="查看"/></form>
<p>总计：pv ${groupCunter.pv}，ip ${groupCunter.ip}，uv ${groupCunter.uv}</p>
<table border="1"><tr><th>日期</th><th>pv</th><th>ip</th><th>uv</th></tr>
<c:forEach var="d" items="${dailyCounterList}"><tr><td><fmt:formatDate value="${d.countDate}" pattern="yyyy-MM-dd"/></td><td>${d.pv}</td><td>${d.ip}</td><td>${d.uv}</td></tr></c:forEach>
</table>
</body></html>
