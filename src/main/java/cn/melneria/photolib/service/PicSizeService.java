/*
 * Creates, updates, deletes and pages picture sizes through geliDao. Creation stamps createAt and
 * updateAt with one shared instant, and an update refreshes only updateAt. The paged list orders
 * rows by ascending pic_size_id, which is the same order TemplateService.findAllPicSize uses.
 */
package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.PicSize;
import cn.melneria.photolib.util.Pager;
import cn.melneria.photolib.util.SqlBuilder;

import java.util.Date;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class PicSizeService extends AbstractService {

	/**
	 * 按id排序获取图片尺寸分页
	 * 
	 * @param pageNo
	 *            页号
	 * @param pageSize
	 *            每页大小
	 * @return 图片尺寸分页
	 */
	public Pager<PicSize> pagerPicSize(int pageNo, int pageSize) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder
				.appendSql("select pic_size_id from phl_pic_size order by pic_size_id asc");
		// No values are added to the builder, so the page depends only on pageNo and pageSize.
		return new Pager<PicSize>(sqlBuilder.getSqlExt(), sqlBuilder
				.getValuesExt(), pageNo, pageSize);
	}

	/**
	 * 创建图片尺寸
	 * 
	 * @param picSize
	 *            图片尺寸
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void createPicSize(PicSize picSize) {
		// A single timestamp is taken once, so a new row starts with createAt equal to updateAt.
		Date now = new Date();

		picSize.setCreateAt(now);
		picSize.setUpdateAt(now);
		geliDao.create(picSize);
		// Logging runs after create, so it shows the object as geliDao left it.
		LOG.debug("createPicSize - {}", geliDao.object2String(picSize));
	}

	/**
	 * 更新图片尺寸
	 * 
	 * @param picSize
	 *            图片尺寸
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void updatePicSize(PicSize picSize) {
		Date now = new Date();

		picSize.setUpdateAt(now);
		geliDao.update(picSize);
		LOG.debug("updatePicSize - {}", geliDao.object2String(picSize));
	}

	/**
	 * 删除图片尺寸
	 * 
	 * @param picSize
	 *            图片尺寸
	 */
	@Transactional
	public void removePicSize(PicSize picSize) {
		// The row to delete is chosen by getPicSizeId.
		geliDao.delete(picSize, picSize.getPicSizeId());
	}
}
