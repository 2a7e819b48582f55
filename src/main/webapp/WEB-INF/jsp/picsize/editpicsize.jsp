<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>图片尺寸</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<form action="editpicsize.htm" method="post"><input type="hidden" name="id" value="${command.picSizeId}"/>
名称 <input type="text" name="name" value="<c:out value="${command.name}"/>"/> 宽 <input type="text" name="width" value="${command.width}" size="5"/>
高 <input type="text" name="height" value="${command.height}" size="5"/> <input type="submit" value="保存"/></form>
</body></html>
