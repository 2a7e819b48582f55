/*
 * Maps one row of phl_group to a photo set and loads related rows on demand through
 * GeliUtils.getDao(): counter, users, category, type, description, week counter, photos and
 * template, each keyed by an id field on the instance. Most lookups catch DataAccessException and
 * give null, or an empty Photo for the first photo, while getPhotos and getPhotoCnt let it
 * propagate. The first photo and the photo list are cached in transient fields after a successful
 * load. A blank cover falls back to the first photo's normal URL, so groupId should be set before
 * cover is read or set. Sized image URLs are built by inserting a size suffix into the cover path.
 */
package cn.melneria.photolib.entity;

import cn.melneria.photolib.util.AppLog;
import cn.melneria.photolib.util.StringUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.gelivable.dao.Transient;
import org.springframework.dao.DataAccessException;

/**
 * 
 * 套图<br>
 * 对应表phl_group
 * 
 */
@Entity(tableName = "phl_group")
public class Group {

	/**
	 * Status codes compared with the status field; STATUS_ALL holds 9, apart from the three state
	 * values that follow.
	 */
	public static final int STATUS_ALL = 9;
	/** 上线 */
	public static final int STATUS_NORMAL = 1;
	/** 草稿 */
	public static final int STATUS_DRAFT = 0;
	public static final int STATUS_DELETE = -1;
	
	/**
	 * Primary key, mapped to group_id; every lookup below that filters by group_id uses it, and a
	 * value of 0 or less makes getFirstPhoto and getPhotos skip their queries.
	 */
	@Id
	@Column(name="group_id")
	private long groupId;
	private String name;
	private String cover;
	private String source;
	private int status;
	private String propstr;
	private String propstr2;
	@Column(name="need_comment")
	private int needComment;
	
	@Column(name="category_id")
	private long categoryId;
	@Column(name="original_category_id")
	private long originalCategoryId;
	
	@Column(name="series_id")
	private long seriesId;
	@Column(name="series_seq")
	private int seriesSeq;
	@Column(name="type_id")
	private long typeId;
	@Column(name="create_by")
	private long createBy;
	@Column(name="update_by")
	private long updateBy;
    @Column(name="create_at")
	private Date createAt;
    @Column(name="update_at")
	private Date updateAt;
    @Column(name="home_page")
	private String homePage;
    @Column(name="template_id")
	private long templateId;
    @Column(name="vote_num")
	private int voteNum;
    private int kinds;
	
	/**
	 * Fields from here down are Transient and so not mapped to phl_group columns; photos and
	 * firstPhoto act as caches for the getters that load them.
	 */
	@Transient
	private String tag;
	@Transient
	private long[] tagIds;
	@Transient
	private long[] photoIds;
	@Transient
	private List<Photo> photos;
	@Transient
	private Photo firstPhoto;
	/**
	 * Starts as the empty string, so getFiltedDesc and toString see text rather than null until a
	 * description is set.
	 */
	@Transient
	private String description = "";
	@Transient
	private String firstImgUrl;
	@Transient
	private int relativeHeight;
	
	public static final int NEED_COMMENT = 1;
	public static final int NOT_NEED_COMMENT = 0;
	
	/**
	 * Loads a group by primary key; a DataAccessException is logged with the id and turned into
	 * null, so callers must check for null.
	 */
	public static Group getById(long id) {
		try {
			return GeliUtils.getDao().find(Group.class, id);
		} catch (DataAccessException e) {
			AppLog.LOG.error("not found Group: {}", id);
			return null;
		}
	}
	
	/**
	 * Returns the first phl_counter row for this group, or null when none matches or the query
	 * fails. The JSONField flags keep fastjson from using this getter, so serializing a group runs
	 * no query; the same holds for the other flagged getters.
	 */
	@JSONField(deserialize = false, serialize = false)
	public Counter getCounter() {
		String sql = "SELECT counter_id FROM phl_counter WHERE group_id = ? limit 0, 1";
		try {
			List<Counter> listCounter = GeliUtils.getDao().list(Counter.class, sql, new Object[] { groupId });
			if(listCounter.isEmpty()) {
				return null;
			} else {
				return listCounter.get(0);
			}
		} catch (DataAccessException e) {
			AppLog.LOG.error("not found Counter by group id: {}", groupId);
			return null;
		}
	}

	@JSONField(deserialize = false, serialize = false)
	public User getCreateUser() {
		try {
			return GeliUtils.getDao().find(User.class, createBy);
		} catch (DataAccessException e) {
			AppLog.LOG.error("not found User: {}", createBy);
			return null;
		}
	}
	
    /**
     * Like getCreateUser but keyed by updateBy, and a failed lookup returns null without logging.
     */
    @JSONField(deserialize = false, serialize = false)
    public User getUpdateUser() {
        try {
            return GeliUtils.getDao().find(User.class, updateBy);
        } catch (DataAccessException e) {
            return null;
        }
    }
	
	/**
	 * Keyed by categoryId, not originalCategoryId; a failed lookup returns null silently.
	 */
	@JSONField(deserialize = false, serialize = false)
	public Category getCategory() {
		try {
			return GeliUtils.getDao().find(Category.class, categoryId);
		} catch (DataAccessException e) {
			return null;
		}
	}
    
    @JSONField(deserialize = false, serialize = false)
    public Type getType() {
		try {
			return GeliUtils.getDao().find(Type.class, typeId);
		} catch (DataAccessException e) {
			AppLog.LOG.error("not found Type: {}", typeId);
			return null;
		}
    }
	
    /**
     * First phl_group_desc row for this group, or null on no rows or an error; the query has no
     * ORDER BY, so with several rows the database picks which one comes back.
     */
    @JSONField(deserialize = false, serialize = false)
    public GroupDesc getGroupDesc() {
        
        try {
            String sql = "select group_desc_id from phl_group_desc where group_id = ? limit 0,1";
            List<GroupDesc> descs = GeliUtils.getDao().list(GroupDesc.class, sql, new Object[] { groupId });
            if (descs.isEmpty()) {
                return null;
            }
            return descs.get(0);
        } catch (DataAccessException e) {
            return null;
        }
    }
    
    /**
     * Same pattern as getGroupDesc against phl_week_counter.
     */
    @JSONField(deserialize = false, serialize = false)
    public WeekCounter getWeekCounter() {
        
        try {
            String sql = "select week_counter_id from phl_week_counter where group_id = ? limit 0,1";
            List<WeekCounter> counters = GeliUtils.getDao().list(WeekCounter.class, sql, new Object[] { groupId });
            if (counters.isEmpty()) {
                return null;
            }
            return counters.get(0);
        } catch (DataAccessException e) {
            return null;
        }
    }
    
	/**
	 * Loads the lowest-seq photo once and caches it in firstPhoto, ignoring query errors. When
	 * nothing is found, a new empty Photo is returned but not cached, so callers never get null
	 * and the next call queries again.
	 */
	@JSONField(deserialize = false, serialize = false)
	public Photo getFirstPhoto() {
		if(groupId > 0 && firstPhoto == null) {
			try {
				String sql = "select photo_id from phl_photo where group_id = ? order by seq limit 0,1";
				List<Photo> listPhoto = GeliUtils.getDao().list(Photo.class, sql, new Object[] { groupId });
				if(!listPhoto.isEmpty()) {
					firstPhoto = listPhoto.get(0);
				}
			} catch (DataAccessException e) {
				
			}
		} 
		if(firstPhoto == null) {
			return new Photo();
		}
		return firstPhoto;
	}

	/**
	 * Loads all photos ordered by seq and caches the list; unlike getFirstPhoto it does not catch
	 * DataAccessException, and with groupId 0 or less and nothing set it returns null. Once
	 * cached, later table changes are not seen by this instance.
	 */
	@JSONField(deserialize = false, serialize = false)
	public List<Photo> getPhotos() {
		if (groupId > 0 && photos == null) {
			photos = GeliUtils.getDao().list(Photo.class, "select photo_id from phl_photo where group_id = ? order by seq", groupId);
		}
		return photos;
	}

	@JSONField(deserialize = false, serialize = false)
	public Template getTemplate() {
		try {
			return GeliUtils.getDao().find(Template.class, templateId);
		} catch (DataAccessException e) {
			AppLog.LOG.error("not found Type: {}", templateId);
			return null;
		}
	}

	public String getFirstImgUrl() {
		return firstImgUrl;
	}

	public void setFirstImgUrl(String firstImgUrl) {
		this.firstImgUrl = firstImgUrl;
	}
	
	/**
	 * Splits a URL around its size marker. Example: "pic/a_medium.jpg" splits on "_medium" into
	 * "pic/a" and ".jpg"; "pic/b.jpg" has no marker, so it splits at the last dot into "pic/b" and
	 * ".jpg". Null or empty input gives two empty strings.
	 */
	private String[] getUrlSuffix(String url){
		String[] arrayUrl = {"",""};
		if("".equals(url)||url==null) return arrayUrl;
		if(url.contains("_medium")){
			String[] urls = url.split("_medium");
			arrayUrl[0] = urls[0];
			arrayUrl[1] = urls[1];
			return arrayUrl;
		}
		// With no dot the index is -1, substring throws, and the catch leaves both parts empty, so
		// appendUrl returns only the size suffix.
		int index = url.lastIndexOf(".");
		try{
			arrayUrl[0] = url.substring(0,index);
			arrayUrl[1] = url.substring(index,url.length());	
		} catch(Exception e){
		}
		return arrayUrl;
	}
	
	/**
	 * Reads the cover field directly rather than getCover(), so a blank cover is not filled from
	 * the first photo here; with "pic/a_medium.jpg" and "_270x180" the result is
	 * "pic/a_270x180.jpg".
	 */
	private String appendUrl(String size){
		String[] arrayUrl = getUrlSuffix(cover);
		return arrayUrl[0] + size + arrayUrl[1];
	}
	
	public String getUrl690x460() {
		return appendUrl("_690x460");
	}
	
	public String getUrl270x180() {
		return appendUrl("_270x180");
	}
	
	public String getUrl180x120() {
		return appendUrl("_180x120");
	}
	
	/**
	 * Maps each comma-separated tag to its GBK URL encoding, keeping input order in a
	 * LinkedHashMap. For "a,b" the keys are a then b. A repeated tag keeps one entry, spaces
	 * around commas stay in the key, a tag that fails to encode is left out, and a null tag yields
	 * a null map rather than an empty one.
	 */
	public Map<String, Object> getEncoderTag(){
		Map<String, Object> map = null;
		String tag = this.tag;
		if(tag!=null){
			map = new LinkedHashMap<String, Object>();
			String[] tags = tag.split(",");
			for(String tag1 : tags){
				try {
					map.put(tag1,URLEncoder.encode(tag1, "GBK"));
				} catch (Exception ignore) {
				}
			}
		}
		return map;
	}
	
	public String getUrl210x() {
		return appendUrl("_210x");
	}
	
	public String getUrl170x105() {
		return appendUrl("_170x105");
	}
	
	public String getUrl140x185() {
		return appendUrl("_140x185");
	}
	
	public String getUrl100x100() {
		return appendUrl("_100x100");
	}
	
	public String getUrl260x360() {
		return appendUrl("_260x360");
	}

	public int getRelativeHeight() {
		return relativeHeight;
	}

	public void setRelativeHeight(int relativeHeight) {
		this.relativeHeight = relativeHeight;
	}

	public String getUrl330x220() {
		return appendUrl("_330x220");
	}
	
	public long getGroupId() {
		return groupId;
	}

	/**
	 * A blank description gives the empty string without calling html2Text.
	 */
	@JSONField(deserialize = false, serialize = false)
	public String getFiltedDesc() {
		if (StringUtils.isNotBlank(description)) {
			return StringUtils.html2Text(description);
		} else {
			return "";
		}
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A blank cover is replaced by the first photo's normal URL and stored back in the field, so
	 * this getter may query the database and changes state.
	 */
	public String getCover() {
		if (StringUtils.isBlank(cover)) {
			cover = getFirstPhoto().getNormalUrl();
		}
		return cover;
	}

	/**
	 * A blank argument is replaced the same way through getFirstPhoto, which needs groupId set
	 * first; with groupId 0 the fallback comes from an empty Photo.
	 */
	public void setCover(String cover) {
		if (StringUtils.isBlank(cover)) {
			cover = getFirstPhoto().getNormalUrl();
		}
		this.cover = cover;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPropstr() {
		return propstr;
	}

	public void setPropstr(String propstr) {
		this.propstr = propstr;
	}

	public String getPropstr2() {
		return propstr2;
	}

	public void setPropstr2(String propstr2) {
		this.propstr2 = propstr2;
	}
	
	public int getNeedComment() {
		return needComment;
	}

	public void setNeedComment(int needComment) {
		this.needComment = needComment;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public long getOriginalCategoryId() {
		return originalCategoryId;
	}

	public void setOriginalCategoryId(long originalCategoryId) {
		this.originalCategoryId = originalCategoryId;
	}

	public long getSeriesId() {
		return seriesId;
	}

	public void setSeriesId(long seriesId) {
		this.seriesId = seriesId;
	}

	public int getSeriesSeq() {
		return seriesSeq;
	}

	public void setSeriesSeq(int seriesSeq) {
		this.seriesSeq = seriesSeq;
	}

	public long getTypeId() {
		return typeId;
	}

	public void setTypeId(long typeId) {
		this.typeId = typeId;
	}
	
	public long[] getTagIds() {
		return tagIds;
	}

	public void setTagIds(long[] tagIds) {
		this.tagIds = tagIds;
	}

	public long[] getPhotoIds() {
		return photoIds;
	}

	public void setPhotoIds(long[] photoIds) {
		this.photoIds = photoIds;
	}

	public long getCreateBy() {
		return createBy;
	}

	public void setCreateBy(long createBy) {
		this.createBy = createBy;
	}

    public long getUpdateBy() {
        return updateBy;
    }

    public void setUpdateBy(long updateBy) {
        this.updateBy = updateBy;
    }

    public Date getCreateAt() {
		return createAt;
	}

	public void setCreateAt(Date createAt) {
		this.createAt = createAt;
	}

    public Date getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(Date updateAt) {
        this.updateAt = updateAt;
    }

    public String getHomePage() {
        return homePage;
    }

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(long templateId) {
		this.templateId = templateId;
	}

	public int getVoteNum() {
		return voteNum;
	}

	public void setVoteNum(int voteNum) {
		this.voteNum = voteNum;
	}

	public int getKinds() {
		return kinds;
	}

	public void setKinds(int kinds) {
		this.kinds = kinds;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@JSONField(deserialize = false, serialize = false)
	public String getDescription() {
		return description;
	}

	@JSONField(deserialize = false, serialize = false)
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Runs a COUNT on every call, with no caching and no catch of DataAccessException, and never
	 * loads the photos themselves.
	 */
	@JSONField(deserialize = false, serialize = false)
	public int getPhotoCnt() {
		String sql = "select count(1) from phl_photo where group_id = ?";
		return GeliUtils.getDao().count(sql, groupId);
	}
	
	/**
	 * Calls getCategory, so building the string queries the database; a null category prints as
	 * empty.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Group {id:").append(groupId);
		sb.append(", name:").append(name);
		Category category = getCategory();
		sb.append(", category:").append(category == null ? "" : category.getName());
		sb.append(", needComment:").append(needComment);
		sb.append(", status:").append(status);
		sb.append(", description:").append(description).append("}");
		return sb.toString();
	}

}
