<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>图集类型</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<form action="edittype.htm" method="post"><input type="hidden" name="id" value="${command.typeId}"/>
名称 <input type="text" name="name" value="<c:out value="${command.name}"/>"/> <input type="submit" value="保存"/></form>
</body></html>
