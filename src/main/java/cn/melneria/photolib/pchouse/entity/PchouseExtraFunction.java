/*
 * Maps rows of the phl_extra_function table onto an entity through Geli annotations, holding an
 * id, a tag value and a title with plain accessors. The static getById fetches one row by primary
 * key through the shared Geli DAO.
 */
package cn.melneria.photolib.pchouse.entity;

import cn.melneria.photolib.entity.ExtraFunction;
import cn.melneria.photolib.util.AppLog;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.springframework.dao.DataAccessException;

@Entity(tableName = "phl_extra_function")
public class PchouseExtraFunction  extends ExtraFunction {

	/**
	 * Primary key column; getById hands its id argument to the DAO lookup on this key.
	 */
	@Id
	@Column(name = "extra_function_id")
	private long extraFunctionId;
	@Column(name = "tag_value")
	private String tagValue;
	@Column(name = "title")
	private String title;

    public static PchouseExtraFunction getById(long id) {
        try {
        	// If the DAO lookup throws a DataAccessException, the id is logged and null is
        	// returned, so callers check for null instead of catching.
        	return GeliUtils.getDao().find(PchouseExtraFunction.class, id);
        } catch (DataAccessException e) {
            AppLog.LOG.error("not found PchouseExtraFunction: {}", id);
            return null;
        }
    }
	/**
	 * @return the extraFunctionId
	 */
	public long getExtraFunctionId() {
		return extraFunctionId;
	}
	/**
	 * @param extraFunctionId the extraFunctionId to set
	 */
	public void setExtraFunctionId(long extraFunctionId) {
		this.extraFunctionId = extraFunctionId;
	}
	/**
	 * @return the tagValue
	 */
	public String getTagValue() {
		return tagValue;
	}
	/**
	 * @param tagValue the tagValue to set
	 */
	public void setTagValue(String tagValue) {
		this.tagValue = tagValue;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
}
