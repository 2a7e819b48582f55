/*
 * Lists, creates, updates and deletes templates through geliDao, and lists every picture size.
 * Both list queries select only the id column and pass the entity class so geliDao can return
 * entities. Unlike PicSizeService, no timestamps are set here.
 */
package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.PicSize;
import cn.melneria.photolib.entity.Template;

import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class TemplateService extends AbstractService {

	/**
	 * 获取所有模板
	 * 
	 * @return 模板列表
	 */
	public List<Template> findAllTemplate() {
		String sql = "select template_id from phl_template";
		return geliDao.list(Template.class, sql);
	}

	/**
	 * 删除模板
	 * 
	 * @param template
	 *            模板
	 */
	@Transactional
	public void removeTemplate(Template template) {
		geliDao.delete(template, template.getTemplateId());
	}

	/**
	 * 获取所有图片尺寸
	 * 
	 * @return 图片尺寸列表
	 */
	public List<PicSize> findAllPicSize() {
		// Uses ascending id order, the same order PicSizeService.pagerPicSize uses for its pages.
		String sql = "select pic_size_id from phl_pic_size order by pic_size_id asc";
		return geliDao.list(PicSize.class, sql);
	}

	/**
	 * 创建模板
	 * 
	 * @param template
	 *            模板
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void createTemplate(Template template) {
		// The template is stored as given, with no date fields stamped first.
		geliDao.create(template);
		LOG.debug("createTemplate - {}", geliDao.object2String(template));
	}

	/**
	 * 更新模板
	 * 
	 * @param template
	 *            模板
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void updateTemplate(Template template) {
		// The field name "commands" is passed to geliDao.update along with the template.
		// PicSizeService calls update with the entity alone.
		geliDao.update(template, "commands");
		LOG.debug("updateTemplate - {}", geliDao.object2String(template));
	}
}
