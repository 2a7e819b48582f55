<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>图集管理</title>
<script src="${pageContext.request.contextPath}/js/tree.js"></script>
<script>
var cid = ${category.categoryId}, pageNo = ${pageNo}, STATUS = {'1': '已发布', '0': '草稿', '-1': '暂扣'};
function getCate(id) { location.href = 'list.htm?id=' + id; }
function load(p) {
	var x = new XMLHttpRequest();
	x.open('GET', 'getGroupList.htm?cId=' + cid + '&pageNo=' + p);
	x.onload = function() { show(JSON.parse(x.responseText), p); };
	x.send();
}
// 名称保存时已转义为 html
function show(r, p) {
	pageNo = p;
	var rows = r.data || [], h = '';
	for (var i = 0; i < rows.length; i++) {
		var g = rows[i], q = 'id=' + g.id + '&pageNo=' + p;
		h += '<tr><td><input type="checkbox" name="sel" value="' + g.id + '"/></td><td>' + g.id + '</td><td>' + g.name + '</td><td>' + STATUS[g.status]
			+ '</td><td><input type="text" size="2" id="kinds' + g.id + '" value="' + g.kinds + '"/></td><td>' + g.needComment + '</td><td>' + g.createUser + ' ' + g.createAt
			+ '</td><td>' + g.updateUser + ' ' + g.updateAt + '</td><td>' + g.pv + '/' + g.ip + '/' + g.uv
			+ '</td><td><a href="editgroup.htm?' + q + '&pid=' + cid + '">编辑</a> <a href="photo.htm?id=' + g.id + '">图片</a> <a href="focus.htm?id=' + g.id
			+ '">焦点</a> <a href="batch_removefocus.htm?id=' + g.id + '">取消本分类焦点</a> <a href="daily.htm?id=' + g.id + '">日统计</a> <a href="delete.htm?id=' + g.id
			+ '" onclick="return confirm(\'删除?\')">删除</a> <a href="lock.htm?' + q + '">暂扣</a> <a href="publish.htm?' + q + '">发布</a></td></tr>';
	}
	document.getElementById('grid').innerHTML = h;
	var pages = Math.ceil((r.total || 0) / 20), nav = '共 ' + (r.total || 0) + ' 个，第 ' + p + '/' + pages + ' 页';
	if (p > 1) nav += ' <a href="#" onclick="load(' + (p - 1) + ');return false;">上一页</a>';
	if (p < pages) nav += ' <a href="#" onclick="load(' + (p + 1) + ');return false;">下一页</a>';
	document.getElementById('nav').innerHTML = nav;
}
function checked() {
	var ids = [], boxes = document.getElementsByName('sel');
	for (var i = 0; i < boxes.length; i++) {
		if (boxes[i].checked) ids.push(boxes[i].value);
	}
	if (!ids.length) alert('请先选择图集');
	return ids;
}
function batch(action) {
	var ids = checked(), f = document.forms.batchForm, values = [];
	if (!ids.length) return;
	for (var i = 0; i < ids.length; i++) values.push(document.getElementById('kinds' + ids[i]).value);
	f.action = action; f.ids.value = ids.join(','); f.values.value = values.join(','); f.pageNo.value = pageNo;
	f.submit();
}
function move(f) {
	var ids = checked();
	f.ids.value = ids.join(',');
	return ids.length > 0;
}
function categorySelected(id, name) {
	document.forms.moveForm.cid_to.value = id;
	document.getElementById('cidToName').innerHTML = '';
	document.getElementById('cidToName').appendChild(document.createTextNode(name));
}
</script></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<table><tr><td valign="top"><div id="tree"></div></td><td valign="top">
<h2>分类【<c:out value="${category.name}"/>】(${category.categoryId}) 的图集</h2>
<p><a href="editgroup.htm?pid=${category.categoryId}&amp;pageNo=${pageNo}">新建图集</a> | <a href="trash.htm?id=${category.categoryId}">回收站</a> | <a href="search_group.htm">图集查询</a></p>
<table border="1"><tr><th></th><th>ID</th><th>名称</th><th>状态</th><th>样式</th><th>评论</th><th>创建</th><th>更新</th><th>pv/ip/uv</th><th></th></tr>
<tbody id="grid"></tbody></table>
<p id="nav"></p>
<form name="batchForm" method="post"><input type="hidden" name="ids"/><input type="hidden" name="values"/><input type="hidden" name="pageNo"/>
选中的：<input type="button" value="发布" onclick="batch('batch_publish.htm')"/> <input type="button" value="暂扣" onclick="batch('batch_lock.htm')"/>
<input type="button" value="删除" onclick="batch('batch_delete.htm')"/>
<input type="button" value="修改样式" onclick="batch('batch_changekinds.htm')"/></form>
<form name="moveForm" action="move.htm" method="post" onsubmit="return move(this)"><input type="hidden" name="ids"/><input type="hidden" name="cid" value="${category.categoryId}"/>
选中的移到分类：<input type="text" name="cid_to" size="8"/> <span id="cidToName"></span>
<a href="#" onclick="window.open('../category/select.htm', 'select', 'width=400,height=500');return false;">选择分类</a> <input type="submit" value="移动"/></form>
</td></tr></table>
<script>drawTree('tree', ${categoryArray}); load(pageNo);</script>
</body></html>
