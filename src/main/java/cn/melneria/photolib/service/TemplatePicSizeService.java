/*
 * Links templates to picture sizes. A link is added by persisting the entity through geliDao. A
 * link is removed with a direct SQL delete that matches both ids.
 */
package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.TemplatePicSize;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class TemplatePicSizeService extends AbstractService {

	/**
	 * 创建模板图片尺寸
	 * 
	 * @param templatePicSize
	 *            模板图片尺寸
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void createTemplatePicSize(TemplatePicSize templatePicSize) {
		geliDao.create(templatePicSize);
		LOG.debug("createTemplatePicSize - {}", geliDao
				.object2String(templatePicSize));
	}

	/**
	 * 删除模板图片尺寸
	 * 
	 * @param templateId
	 *            模板id
	 * @param picSizeId
	 *            图片尺寸id
	 */
	@Transactional
	public void removeTemplatePicSize(long templateId, long picSizeId) {

		// Both conditions must match, so only this one template-size pairing is removed and the
		// template's other sizes stay. If no row matches, nothing is deleted, and the returned row
		// count is ignored.
		String del_sql = "delete from phl_template_phl_pic_size where template_id = ? and pic_size_id = ?";
		geliDao.getSimpleJdbcTemplate()
				.update(del_sql, templateId, picSizeId);
		
	}

}
