<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>编辑图集</title>
<script>
// 女性站：列出名称里出现的附加标签，点一个加进标签
function relateTag() {
	var f = document.forms.groupForm, x = new XMLHttpRequest();
	x.open('GET', 'relate_tag.htm?groupName=' + encodeURIComponent(f.elements['name'].value));
	x.onload = function() {
		var span = document.getElementById('relate'), tags = JSON.parse(x.responseText).data || [];
		span.innerHTML = tags.length ? '' : '无';
		for (var i = 0; i < tags.length; i++) {
			var a = document.createElement('a');
			a.href = '#';
			a.appendChild(document.createTextNode(tags[i].tagValue));
			a.onclick = function() { f.tag.value += (f.tag.value ? ',' : '') + this.firstChild.nodeValue; return false; };
			span.appendChild(a);
			span.appendChild(document.createTextNode(' '));
		}
	};
	x.send();
}
</script></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<h2><c:choose><c:when test="${command.groupId == 0}">新建图集</c:when><c:otherwise>编辑图集 ${command.groupId}（<a href="photo.htm?id=${command.groupId}">图片</a><c:if test="${photoId > 0}">，首图 ${photoId}</c:if>）</c:otherwise></c:choose></h2>
<%-- 名称保存时已转义为 html，原样写回，提交时才不会再转义一次 --%>
<form name="groupForm" action="editgroup.htm" method="post"><input type="hidden" name="id" value="${command.groupId}"/><input type="hidden" name="pageNo" value="<c:out value="${pageNo}"/>"/>
<table>
<tr><td>名称</td><td><input type="text" name="name" size="60" value="${command.name}"/></td></tr>
<tr><td>分类ID</td><td><input type="text" name="categoryId" value="${command.categoryId}"/> <c:out value="${command.category.name}"/></td></tr>
<tr><td>模板</td><td><select name="templateId"><option value="0">无</option><c:forEach var="t" items="${templateList}"><option value="${t.templateId}"${t.templateId == command.templateId ? ' selected' : ''}><c:out value="${t.name}"/></option></c:forEach></select></td></tr>
<tr><td>类型</td><td><select name="typeId"><option value="0">无</option><c:forEach var="t" items="${typeList}"><option value="${t.typeId}"${t.typeId == command.typeId ? ' selected' : ''}><c:out value="${t.name}"/></option></c:forEach></select></td></tr>
<tr><td>专题</td><td><select name="seriesId"><option value="0">无</option><c:forEach var="s" items="${seriesList}"><option value="${s.seriesId}"${s.seriesId == command.seriesId ? ' selected' : ''}><c:out value="${s.name}"/></option></c:forEach></select></td></tr>
<tr><td>来源</td><td><input type="text" name="source" list="sources" value="<c:out value="${command.source}"/>"/><datalist id="sources"><c:forEach var="s" items="${sourceList}"><option value="<c:out value="${s}"/>"/></c:forEach></datalist></td></tr>
<tr><td>属性</td><td><c:forEach var="p" items="${propstrList}"><label><input type="checkbox" name="propstr" value="<c:out value="${p}"/>"${fn:contains(propstr, p) ? ' checked' : ''}/><c:out value="${p}"/></label> </c:forEach></td></tr>
<tr><td>产品ID(propstr2)</td><td><input type="text" name="propstr2" value="<c:out value="${command.propstr2}"/>"/></td></tr>
<tr><td>需要评论</td><td><select name="needComment"><option value="1">是</option><option value="0"${command.needComment == 0 ? ' selected' : ''}>否</option></select></td></tr>
<tr><td>标签</td><td><input type="text" name="tag" size="60" value="<c:out value="${command.tag}"/>"/> (逗号分隔) <a href="#" onclick="relateTag();return false;">名称里的附加标签</a> <span id="relate"></span></td></tr>
<tr><td>样式</td><td><input type="text" name="kinds" value="${command.kinds}"/></td></tr>
<tr><td>封面</td><td><input type="text" name="cover" size="60" value="<c:out value="${command.cover}"/>"/></td></tr>
<tr><td>投票数</td><td><input type="text" name="voteNum" value="${command.voteNum}"/></td></tr>
<tr><td>描述</td><td><textarea name="description" rows="5" cols="60"><c:out value="${command.description}"/></textarea></td></tr>
<tr><td></td><td><label><input type="checkbox" name="updateCreateAt" value="true"/>创建时间改为现在</label></td></tr>
<%-- 站点的附加字段（extraService）：onlinephotolib 读 banner，亲子站读 userName、userId；别的站点不读 --%>
<c:catch><c:set var="banner" value="${extra.banner}"/></c:catch><c:catch><c:set var="userName" value="${extra.userName}"/><c:set var="userId" value="${extra.userId}"/></c:catch>
<tr><td>横幅(banner)</td><td><input type="text" name="banner" size="60" value="<c:out value="${banner}"/>"/></td></tr>
<tr><td>用户名/用户ID</td><td><input type="text" name="userName" value="<c:out value="${userName}"/>"/> <input type="text" name="userId" value="<c:out value="${userId}"/>"/></td></tr>
</table>
<input type="submit" value="保存"/></form>
</body></html>
