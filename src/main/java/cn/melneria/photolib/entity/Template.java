/*
 * Maps one row of phl_template to an object that holds the image settings a template uses. These
 * are flags for which output variants are wanted (thumb, source, wap, normal watermark), a width
 * and height for each variant, a crop type, a watermark position and a commands string. The
 * picture sizes tied to a template are not stored in the row. getPicSizes looks them up on demand,
 * either from ids set in memory or from the phl_template_phl_pic_size join table keyed by
 * templateId. getById loads one template by primary key.
 */
package cn.melneria.photolib.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.gelivable.dao.Transient;
import org.springframework.dao.DataAccessException;

@Entity(tableName = "phl_template")
public class Template {
	
	/**
	 * Primary key. getPicSizes also binds it as the join-table parameter, so it must be set before
	 * that call whenever picSizeIds is empty.
	 */
	@Id
	@Column(name = "template_id")
	private long templateId;
	private String name;
	/**
	 * The need* flags are plain ints read straight from their columns; nothing in this class
	 * checks or limits their values.
	 */
	@Column(name = "need_thumb")
	private int needThumb;
	@Column(name = "need_source")
	private int needSource;
	@Column(name = "need_wap")
	private int needWap;
	@Column(name = "need_normal_water")
	private int needNormalWater;

	/**
	 * Each width is a long while its height is an int, and the getters and setters keep those same
	 * types.
	 */
	@Column(name = "thumb_width")
	private long thumbWidth;
	@Column(name = "thumb_height")
	private int thumbHeight;
	
	@Column(name = "normal_width")
	private long normalWidth;
	@Column(name = "normal_height")
	private int normalHeight;
	
	@Column(name = "wap_width")
	private long wapWidth;
	@Column(name = "wap_height")
	private int wapHeight;
	
	@Column(name = "source_width")
	private long sourceWidth;
	@Column(name = "source_height")
	private int sourceHeight;

	@Column(name = "crop_type")
	private String cropType;
	
	/**
	 * Not persisted. When it holds at least one id it takes precedence over the join table in
	 * getPicSizes, so setting {3, 5} makes that method load exactly the PicSize rows with ids 3
	 * and 5.
	 */
	@Transient
	private long[] picSizeIds;
	
	@Column(name = "watermark_position")
	private String watermarkPosition;
	
	@Column(name = "commands")
	private String commands;
	
	/** 
	 * 获取模板关联的图片格式(非数据库字段)<br/>
	 * 设置了picSizeIds时按其读取, 否则从phl_template_phl_pic_size关联表读取
	 */
	@JSONField(serialize = false, deserialize = false)
	public List<PicSize> getPicSizes() {
		// Any RuntimeException is written to stderr as its class and cause, and null is returned
		// instead of a list, so callers must check for null.
		try {
			// An empty array is handled the same as null and falls through to the join-table
			// query.
			if (picSizeIds != null && picSizeIds.length > 0) {
				return GeliUtils.getDao().list(PicSize.class, picSizeIds);				
			} else {
				// The query selects only pic_size_id for the rows that the join table links to
				// this template's id.
				String sql = "select a.pic_size_id from phl_pic_size a, phl_template_phl_pic_size b " +
						"where b.template_id = ? and a.pic_size_id = b.pic_size_id";
				return GeliUtils.getDao().list(PicSize.class, sql, templateId);				
			}
		} catch (RuntimeException e) {
			System.err.println(e.getClass() + " -- " + e.getCause());
			return null;
		} 
	}
	
	public long getTemplateId() {
		return templateId;
	}
	
	public void setTemplateId(long templateId) {
		this.templateId = templateId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getNeedThumb() {
		return needThumb;
	}
	
	public void setNeedThumb(int needThumb) {
		this.needThumb = needThumb;
	}
	
	public int getNeedSource() {
		return needSource;
	}
	
	public void setNeedSource(int needSource) {
		this.needSource = needSource;
	}
	
	public int getNeedWap() {
		return needWap;
	}
	
	public void setNeedWap(int needWap) {
		this.needWap = needWap;
	}
	
	public int getNeedNormalWater() {
		return needNormalWater;
	}
	
	public void setNeedNormalWater(int needNormalWater) {
		this.needNormalWater = needNormalWater;
	}
	
	public long getThumbWidth() {
		return thumbWidth;
	}
	
	public void setThumbWidth(long thumbWidth) {
		this.thumbWidth = thumbWidth;
	}
	
	public int getThumbHeight() {
		return thumbHeight;
	}
	
	public void setThumbHeight(int thumbHeight) {
		this.thumbHeight = thumbHeight;
	}
	
	public long getNormalWidth() {
		return normalWidth;
	}
	
	public void setNormalWidth(long normalWidth) {
		this.normalWidth = normalWidth;
	}
	
	public int getNormalHeight() {
		return normalHeight;
	}
	
	public void setNormalHeight(int normalHeight) {
		this.normalHeight = normalHeight;
	}
	
	public long getWapWidth() {
		return wapWidth;
	}
	
	public void setWapWidth(long wapWidth) {
		this.wapWidth = wapWidth;
	}
	
	public int getWapHeight() {
		return wapHeight;
	}
	
	public void setWapHeight(int wapHeight) {
		this.wapHeight = wapHeight;
	}
	
	public long getSourceWidth() {
		return sourceWidth;
	}
	
	public void setSourceWidth(long sourceWidth) {
		this.sourceWidth = sourceWidth;
	}
	
	public int getSourceHeight() {
		return sourceHeight;
	}

	public void setSourceHeight(int sourceHeight) {
		this.sourceHeight = sourceHeight;
	}

	public String getCropType() {
		return cropType;
	}
	
	public void setCropType(String cropType) {
		this.cropType = cropType;
	}
	
	public long[] getPicSizeIds() {
		return picSizeIds;
	}
	
	public void setPicSizeIds(long[] picSizeIds) {
		this.picSizeIds = picSizeIds;
	}
	
	public String getWatermarkPosition() {
		return watermarkPosition;
	}

	public void setWatermarkPosition(String watermarkPosition) {
		this.watermarkPosition = watermarkPosition;
	}

	public String getCommands() {
		return commands;
	}
	
	public void setCommands(String commands) {
		this.commands = commands;
	}
	
	@JSONField(deserialize = false, serialize = false)
	public static Template getById(long id) {
		// A DataAccessException from the dao becomes null, so callers see a failed lookup the same
		// way as a missing template.
		try {
			return GeliUtils.getDao().find(Template.class, id);
		} catch (DataAccessException e) {
			return null;
		}
	}
	
	public static final String LADY_PRODUCT_TEMPLATE = "ladyproduct";
	
	public static final String LADY_PHOTO_TEMPLATE = "pclady";
	
	/** 家居库模板 */
	public static final String HOUSE_PHOTO_TEMPLATE = "housephotolib";
	
	/** 游戏库模板 */
	public static final String GAME_PHOTO_TEMPLATE = "pcgames";
	
	/**
	 * Only the id and the name are printed, so templateId 7 with name "a" gives "Template {id:7,
	 * name:a".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Template {id:").append(templateId);
		sb.append(", name:").append(name);
		return sb.toString();
	}
}
