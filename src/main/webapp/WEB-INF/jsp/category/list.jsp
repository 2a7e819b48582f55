<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>分类管理</title>
<script src="${pageContext.request.contextPath}/js/tree.js"></script>
<script>
var cid = ${category.categoryId}, statusText = {'1': '发布', '0': '草稿', '-1': '暂扣'};
function getCate(id) { location.href = 'list.htm?id=' + id; }
function esc(s) { return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/"/g, '&quot;'); }
function ask(url, text) { var s = prompt(text); if (s) location.href = url + encodeURIComponent(s); return false; }
function categorySelected(id, name) { document.getElementById('pid_to').value = id; document.getElementById('pid_to_name').textContent = name; }
function checkedIds() {
	var boxes = document.getElementsByName('ids'), ids = [];
	for (var i = 0; i < boxes.length; i++) { if (boxes[i].type == 'checkbox' && boxes[i].checked) ids.push(boxes[i].value); }
	return ids.join(',');
}
function moveAjax() {
	var x = new XMLHttpRequest();
	x.open('POST', 'moveCategory.htm');
	x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	x.onload = function() { alert(x.responseText); if (x.responseText == 'success') location.reload(); };
	x.send('pid=' + cid + '&pid_to=' + document.getElementById('pid_to').value + '&ids=' + checkedIds());
}
function loadChildren() {
	var x = new XMLHttpRequest();
	x.open('GET', 'getChildren.htm?cId=' + cid);
	x.onload = function() {
		var rows = JSON.parse(x.responseText).data, h = '';
		for (var i = 0; i < rows.length; i++) {
			var r = rows[i], id = r.id;
			h += '<tr><td><input type="checkbox" name="ids" form="batch" value="' + id + '"/></td><td>' + id + '</td>'
				+ '<td><a href="list.htm?id=' + id + '">' + esc(r.name) + '</a></td><td>' + statusText[r.status] + '</td>'
				+ '<td>' + r.createAt + '</td><td>' + r.updateAt + '</td><td>' + esc(r.updateUser) + '</td>'
				+ '<td><input type="hidden" name="ids" form="seqForm" value="' + id + '"/><input type="text" name="seqs" form="seqForm" size="3" value="' + r.seq + '"/></td>'
				+ '<td><a href="editcategory.htm?id=' + id + '">编辑</a> <a href="delete.htm?id=' + id + '" onclick="return confirm(\'删除?\')">删除</a>'
				+ ' <a href="lock.htm?id=' + id + '">暂扣</a> <a href="publish.htm?id=' + id + '">发布</a> <a href="trash.htm?id=' + id + '">回收站</a>'
				+ ' <a href="focus.htm?id=' + id + '">焦点</a> <a href="#" onclick="return ask(\'move_seq.htm?id=' + id + '&seq=\', \'排到第几位?\')">排序</a></td></tr>';
		}
		document.getElementById('grid').innerHTML = h;
	};
	x.send();
}
</script></head>
<body onload="loadChildren()"><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<table><tr><td valign="top"><div id="tree"></div><script>drawTree('tree', ${categoryArray});</script></td>
<td valign="top">
<h2>分类【<c:out value="${category.name}"/>】(${category.categoryId})</h2>
<p><a href="editcategory.htm?pid=${category.categoryId}">新建子分类</a> | <a href="editcategory.htm?id=${category.categoryId}">编辑本分类</a>
| <a href="publish_all_cate.htm?id=${category.categoryId}">发布全部子分类</a> | <a href="trash.htm?id=${category.categoryId}">回收站</a>
| <a href="focus.htm?id=${category.categoryId}">焦点</a></p>
<table border="1"><tr><th></th><th>ID</th><th>名称</th><th>状态</th><th>创建时间</th><th>修改时间</th><th>修改人</th><th>序号</th><th></th></tr>
<tbody id="grid"></tbody></table>
<form id="batch" action="batch_publish.htm"><input type="hidden" name="pid" value="${category.categoryId}"/>
<input type="submit" value="批量发布"/> <input type="submit" formaction="batch_lock.htm" value="批量暂扣"/>
移到：<input type="text" id="pid_to" name="pid_to" size="6"/> <span id="pid_to_name"></span>
<a href="#" onclick="window.open('select.htm', 'select', 'width=400,height=500');return false;">选择分类</a>
<input type="submit" formaction="move.htm" value="移动"/> <input type="button" onclick="moveAjax()" value="移动(不刷新)"/></form>
<form id="seqForm" action="batch_updateSeq.htm"><input type="submit" value="保存序号"/></form>
</td></tr></table>
</body></html>
