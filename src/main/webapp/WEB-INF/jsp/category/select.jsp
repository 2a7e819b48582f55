<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>选择分类</title>
<script src="${pageContext.request.contextPath}/js/tree.js"></script>
<script>function select(id, name) { window.opener.categorySelected(id, name); window.close(); }</script></head>
<body><p>点分类名选择：</p><div id="tree"></div><script>drawTree('tree', ${categoryTree});</script>
</body></html>
