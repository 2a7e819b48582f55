/*
 * Enriches a Photo right after it is selected. It loads the photo's tags in stored order into a
 * comma-joined string and an id array, then fills the size-variant URLs. When the photo has a URL,
 * each variant is derived by inserting a suffix before the extension; otherwise all four URLs are
 * read from phl_pic_file rows by their type.
 */
package cn.melneria.photolib.dao;

import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.entity.PicFile;
import cn.melneria.photolib.entity.Tag;
import cn.melneria.photolib.util.AppLog;
import cn.melneria.photolib.util.StringUtils;

import java.util.List;

import org.gelivable.dao.DaoListener;
import org.gelivable.dao.GeliDao;
import org.gelivable.dao.GeliUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class PhotoDaoListener implements DaoListener{

	@Autowired
	private GeliDao geliDao;

	@Override
	public Class getEntityType() {
		return Photo.class;
	}

	@Override
	public void onEvent(Event event, Object entity) {
		Photo photo = (Photo)entity;
		switch (event) {
			case PostSelect: {
				String tagSql = "select b.tag_id from  phl_photo_phl_tag b "
						+ "where b.photo_id = ? "
						+ " and exists (select 1 from phl_tag a where a.tag_id = b.tag_id) "
						+ " order by b.seq";
				List<Tag> tags = geliDao.list(Tag.class,tagSql,photo.getPhotoId());
				if(tags != null){
					StringBuilder tagText = new StringBuilder();
					int tagSize = tags.size();
					long[] tagIds = new long[tagSize];
					for(int i=0;i<tagSize;i++){
						Tag tag = tags.get(i);
						if(i != 0)
							tagText.append(',');
						tagText.append(tag.getValue());
						tagIds[i] = tag.getTagId();
					}
					photo.setTagIds(tagIds);
					photo.setTag(tagText.toString());
				}

				String url = photo.getUrl();
				if (StringUtils.isNotBlank(url)){
					// The suffix is inserted before the last dot, e.g. "p/a.jpg" becomes
					// "p/a_medium.jpg", "p/a_small.jpg" and "p/a_wap.jpg".
					int idx = url.lastIndexOf('.');
					photo.setNormalUrl(url.substring(0,idx) + "_medium" + url.substring(idx));
					photo.setThumbUrl(url.substring(0,idx) + "_small" + url.substring(idx));
					photo.setWapUrl(url.substring(0,idx) + "_wap" + url.substring(idx));
				} else {
					String sql = "select pic_file_id from phl_pic_file where photo_id = ?";
					try{
						List<PicFile> picFiles = GeliUtils.getDao().list(PicFile.class, sql, photo.getPhotoId());
						if(picFiles != null && picFiles.size() > 0){
							for(PicFile pic : picFiles){
								// Type 1 sets the main URL, 2 the medium one, 3 the thumbnail and
								// 4 the wap URL. Other types are ignored, and a later file of the
								// same type overwrites an earlier one.
								if(pic.getType() == 1){
									photo.setUrl(pic.getUrl());
								}else if(pic.getType() == 2){
									photo.setNormalUrl(pic.getUrl());
								}else if(pic.getType() == 3){
									photo.setThumbUrl(pic.getUrl());
								}else if(pic.getType() == 4){
									photo.setWapUrl(pic.getUrl());
								}
							}
						}
					}catch(RuntimeException e){
						// A failed lookup is only logged and the URLs stay unset, so the select
						// still returns the photo.
						AppLog.LOG.error("not found pic file:{}\n{}; {}",e.getMessage(),sql,photo.getPhotoId());
					}
				}
			}
			break;
		}
	}
}
