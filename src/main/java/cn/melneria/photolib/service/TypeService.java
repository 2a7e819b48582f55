/*
 * Lists, creates, updates and deletes types through geliDao. Writes run in transactions, and the
 * list selects only type_id and lets geliDao return Type entities. Every other type field is
 * stored exactly as the caller set it.
 */
package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.Type;

import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class TypeService extends AbstractService {

	/**
	 * 获取所有分类
	 * 
	 * @return 分类列表
	 */
	public List<Type> findAllType() {
		String sql = "select type_id from phl_type";
		return geliDao.list(Type.class, sql);
	}

	/**
	 * 删除分类
	 * 
	 * @param type
	 *            分类
	 */
	@Transactional
	public void removeType(Type type) {
		geliDao.delete(type, type.getTypeId());
	}

	/**
	 * 创建分类
	 * 
	 * @param type
	 *            分类
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void createType(Type type) {
		geliDao.create(type);
		LOG.debug("createType - {}", geliDao.object2String(type));
	}

	/**
	 * 更新分类
	 * 
	 * @param type
	 *            分类
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void updateType(Type type) {
		// The field name "name" is passed to geliDao.update along with the type. PicSizeService
		// calls update with the entity alone.
		geliDao.update(type, "name");
		LOG.debug("updateType - {}", geliDao.object2String(type));
	}
}
