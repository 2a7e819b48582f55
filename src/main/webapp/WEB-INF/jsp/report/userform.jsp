<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<form>日期 <input type="text" name="timeFrom" value="<c:out value="${from}"/>"/> 至 <input type="text" name="timeTo" value="<c:out value="${to}"/>"/> (yyyy-MM-dd)
编辑 <select name="userInfoId"><option value="">全部</option><c:forEach var="u" items="${userList}"><option value="${u.id}"<c:if test="${u.id == userInfoId}"> selected</c:if>><c:out value="${u.name}（${u.account}）"/></option></c:forEach></select>
<c:if test="${not empty page}">第 <input type="text" name="pageNo" value="${page.pageNo}" size="3"/>/${page.totalPage} 页（共 ${page.totalRecord} 个图集）</c:if> <input type="submit" value="查询"/></form>
