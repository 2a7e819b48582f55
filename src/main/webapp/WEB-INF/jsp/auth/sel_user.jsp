<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>选择用户</title>
<script>function selectUser(id) { window.opener.document.forms['aclForm'].userId.value = id; window.close(); }</script></head>
<body>
<form action="sel_user.htm">账号：<input type="text" name="account" value="<c:out value="${param.account}"/>"/>
或 地区ID：<input type="text" name="areaId" value="<c:out value="${param.areaId}"/>"/> 部门ID：<input type="text" name="deptId" value="<c:out value="${param.deptId}"/>"/>
<input type="submit" value="查找"/></form>
${userPage}
</body></html>
