<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>清管理员缓存</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<jsp:include page="menu.jsp"/>
<p>管理员缓存已清除。</p>
</body></html>
