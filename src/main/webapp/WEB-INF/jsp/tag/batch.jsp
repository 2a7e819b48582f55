<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>批量修改图片标签</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<c:if test="${not empty result}"><p><b><c:out value="${result}"/></b></p></c:if>
<form name="batchForm" action="batch.htm" method="post"><table border="1">
<tr><td>原标签ID</td><td><input type="text" name="sourceTagId" value="<c:out value="${param.sourceTagId}"/>"/> <a href="#" onclick="pick('sourceTagId'); return false;">选择</a> <span id="sourceTagIdName"></span></td></tr>
<tr><td>新标签ID</td><td><input type="text" name="targetTagId" value="<c:out value="${param.targetTagId}"/>"/> <a href="#" onclick="pick('targetTagId'); return false;">选择</a> <span id="targetTagIdName"></span></td></tr>
<tr><td>方式</td><td><label><input type="radio" name="handleWay" value="1" checked/>给有原标签的图片增加新标签</label>
<label><input type="radio" name="handleWay" value="2"${param.handleWay == '2' ? ' checked' : ''}/>把图片的原标签改为新标签</label></td></tr>
</table><input type="submit" value="执行"/></form>
<script>
var field;
function pick(name) {
	field = name;
	window.open('tree_select.htm', 'tag', 'width=400,height=600,scrollbars=yes');
}
function tagSelected(id, value) {
	document.forms['batchForm'].elements[field].value = id;
	document.getElementById(field + 'Name').innerHTML = '';
	document.getElementById(field + 'Name').appendChild(document.createTextNode(value));
}
</script>
</body></html>
