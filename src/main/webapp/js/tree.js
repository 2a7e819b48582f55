// 把控制器给出的节点数组 [{id, pId, name, click}] 画成嵌套列表，点节点执行它的 click
function drawTree(elementId, nodes) {
	var ids = {};
	for (var i = 0; i < nodes.length; i++) {
		ids[nodes[i].id] = true;
	}
	function branch(pId, root) {
		var ul = document.createElement('ul');
		for (var i = 0; i < nodes.length; i++) {
			var node = nodes[i];
			if (root ? ids[node.pId] : node.pId != pId) {
				continue;
			}
			var li = document.createElement('li'), a = document.createElement('a');
			a.href = '#';
			a.appendChild(document.createTextNode(node.name));
			a.onclick = new Function(node.click + 'return false;');
			li.appendChild(a);
			var sub = branch(node.id, false);
			if (sub.childNodes.length) {
				li.appendChild(sub);
			}
			ul.appendChild(li);
		}
		return ul;
	}
	document.getElementById(elementId).appendChild(branch(null, true));
}
