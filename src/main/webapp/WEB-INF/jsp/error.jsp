<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>出错了</title></head>
<body><p><c:out value="${exception.message}"/></p><p><a href="javascript:history.back()">返回</a></p></body></html>
