/*
 * Wraps a Category as an auth Resource whose id is the category id and whose ancestors run from
 * the root resource down through the category's route.
 */
package cn.melneria.photolib.entity;

import cn.melneria.auth.Resource;
import cn.melneria.photolib.exception.AppException;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类资源
 * 
 */
public class AppResource implements Resource {
	private Category category;
	
	public AppResource(Category category) {
		this.category = category;
	}
	
	public static Resource getById(String id) {
		// The root is matched by its own id, ignoring case, or by "0". Any other id must parse as
		// a long, or Long.valueOf throws NumberFormatException; an unknown category throws
		// AppException.
		if (RootResource.getResourceId().equalsIgnoreCase(id) || "0".equals(id)) {
			return RootResource;
		}
		
		Category cate = Category.getById(Long.valueOf(id));
		if (cate == null) {
			throw new AppException("没有指定的系统资源(栏目分类): " + id);
		}
		
		return new AppResource(cate);
	}
	
	@Override
	public String getResourceId() {
		return String.valueOf(category.getCategoryId());
	}

	@Override
	public String getName() {
		return category.getName();
	}

	@Override
	public List<String> getAncestors() {
		List<String> result = new ArrayList<String>();
		result.add(RootResource.getResourceId());
		for (Category c:category.getRoute()) {
			result.add(String.valueOf(c.getCategoryId()));
		}
		return result;
	}

}
