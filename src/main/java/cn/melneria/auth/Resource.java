/*
 * Describes a resource by id, name and ancestor ids, and supplies a shared root resource.
 */
package cn.melneria.auth;

import java.util.ArrayList;
import java.util.List;

public interface Resource {
	static Resource RootResource = new Resource(){
				List<String> ancestors = new ArrayList<String>(); 
				public String getResourceId() {
					return "1";
				}
				public String getName() {
					return "整个系统";
				}
				// Lazily fills the list with the root's own id under a lock, so concurrent first
				// calls cannot add it twice.
				public synchronized List<String> getAncestors(){
					if(ancestors.isEmpty()){
						ancestors.add(getResourceId());					
					}
					return ancestors;
				}
			};
	/**
	 * 唯一Id
	 * @return id
	 */
	String getResourceId();
	
	/**
	 * 资源名称
	 * @return 名称
	 */
	String getName();
	
	/**
	 * 资源祖先们
	 * @return 祖先们
	 */
	List<String> getAncestors();
}
