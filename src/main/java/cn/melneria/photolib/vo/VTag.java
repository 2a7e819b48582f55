/*
 * Bean for one node of a fixed tag tree. It holds a key and a value, and names its parent and
 * children by the values of other nodes rather than by references to VTag objects.
 */
package cn.melneria.photolib.vo;

/**
 * 静态标签树的节点: 键, 值, 父节点的值, 子节点的值
 */
public class VTag {
	private String key;
	private String value;
	private String parent;
	private String[] children;

	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getParent() {
		return parent;
	}
	public void setParent(String parent) {
		this.parent = parent;
	}
	public String[] getChildren() {
		return children;
	}
	public void setChildren(String[] children) {
		this.children = children;
	}
}
