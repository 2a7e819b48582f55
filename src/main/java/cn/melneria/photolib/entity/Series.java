/*
 * Maps phl_series, a named series that points to its category through categoryId. It is a plain
 * bean; nothing here loads the category or checks that categoryId refers to an existing row.
 */
package cn.melneria.photolib.entity;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.Id;

/**
 * 套图系列, 属于一个分类<br>
 * 对应表phl_series
 */
@Entity(tableName = "phl_series")
public class Series {

	@Id
	@Column(name = "series_id")
	private long seriesId;
	@Column(name = "category_id")
	private long categoryId;
	private String name;

	public long getSeriesId() {
		return seriesId;
	}

	public void setSeriesId(long seriesId) {
		this.seriesId = seriesId;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
