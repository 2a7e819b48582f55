/*
 * Stand-in for the Geli ORM (org.gelivable), which cannot be had: a small replacement written from its callers.
 * Maps @Entity classes to their tables, loads every entity by key (firing the DaoListeners' PostSelect),
 * and keeps no cache: every find reads the row, so setCache and deleteCache have nothing to do.
 * New ids come from its own counter table geli_id, which it creates.
 */
package org.gelivable.dao;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

import com.alibaba.fastjson.JSON;

@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
public class GeliDao {
	public static final RowMapper<Long> longIdRowMapper = new RowMapper<Long>() {
		public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
			return rs.getLong(1);
		}
	};
	public static final RowMapper<String> stringIdRowMapper = new RowMapper<String>() {
		public String mapRow(ResultSet rs, int rowNum) throws SQLException {
			return rs.getString(1);
		}
	};

	private JdbcTemplate jdbcTemplate;
	private SimpleJdbcTemplate simpleJdbcTemplate;
	private List<DaoListener> listeners = new ArrayList<DaoListener>();
	private final Map<Class, Mapping> mappings = new HashMap<Class, Mapping>();

	public GeliDao() {
		GeliUtils.dao = this;
	}

	public void setDataSource(DataSource dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource) {
			// Connector/J 8 reads datetime columns as LocalDateTime; the callers' row maps expect java.sql.Timestamp, as the old driver gave
			protected RowMapper<Map<String, Object>> getColumnMapRowMapper() {
				return new ColumnMapRowMapper() {
					protected Object getColumnValue(ResultSet rs, int index) throws SQLException {
						Object value = super.getColumnValue(rs, index);
						return value instanceof LocalDateTime ? Timestamp.valueOf((LocalDateTime) value) : value;
					}
				};
			}
		};
		simpleJdbcTemplate = new SimpleJdbcTemplate(jdbcTemplate);
		jdbcTemplate.execute("create table if not exists geli_id (tbl varchar(64) primary key, id bigint not null)");
	}

	public void setListeners(List<DaoListener> listeners) {
		this.listeners = listeners;
	}

	public SimpleJdbcTemplate getSimpleJdbcTemplate() {
		return simpleJdbcTemplate;
	}

	/** The columns of one entity class: key fields first, in field order. */
	static class Mapping {
		String table;
		List<Field> ids = new ArrayList<Field>();
		List<Field> fields = new ArrayList<Field>();
		Map<Field, String> columns = new HashMap<Field, String>();

		String where() {
			StringBuilder sb = new StringBuilder(" where ");
			for (int i = 0; i < ids.size(); i++) {
				sb.append(i > 0 ? " and " : "").append(columns.get(ids.get(i))).append(" = ?");
			}
			return sb.toString();
		}

		Object[] keyValues(Object id) {
			return id instanceof Mid ? ((Mid) id).values : new Object[] { id };
		}
	}

	synchronized Mapping mapping(Class type) {
		Mapping m = mappings.get(type);
		if (m != null) {
			return m;
		}
		m = new Mapping();
		List<Class> chain = new ArrayList<Class>();
		for (Class c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			chain.add(0, c);
			Entity entity = (Entity) c.getAnnotation(Entity.class);
			if (entity != null && m.table == null) {
				m.table = entity.tableName();
			}
		}
		if (m.table == null) {
			throw new IllegalArgumentException(type.getName() + " is not an @Entity");
		}
		for (Class c : chain) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(Transient.class) || f.isSynthetic()) {
					continue;
				}
				f.setAccessible(true);
				Column column = f.getAnnotation(Column.class);
				m.columns.put(f, column != null ? column.name() : f.getName());
				m.fields.add(f);
				if (f.isAnnotationPresent(Id.class)) {
					m.ids.add(f);
				}
			}
		}
		mappings.put(type, m);
		return m;
	}

	private static Object get(Field f, Object entity) {
		try {
			return f.get(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object read(ResultSet rs, String column, Class type) throws SQLException {
		if (type == long.class || type == Long.class) {
			return rs.getLong(column);
		} else if (type == int.class || type == Integer.class) {
			return rs.getInt(column);
		} else if (type == double.class || type == Double.class) {
			return rs.getDouble(column);
		} else if (type == float.class || type == Float.class) {
			return rs.getFloat(column);
		} else if (type == boolean.class || type == Boolean.class) {
			return rs.getBoolean(column);
		} else if (type == String.class) {
			return rs.getString(column);
		} else if (java.util.Date.class.isAssignableFrom(type)) {
			return rs.getTimestamp(column);
		}
		return rs.getObject(column);
	}

	public <T> T find(final Class<T> type, Object id) {
		final Mapping m = mapping(type);
		List<T> rows = jdbcTemplate.query("select * from " + m.table + m.where(), m.keyValues(id), new RowMapper<T>() {
			public T mapRow(ResultSet rs, int rowNum) throws SQLException {
				try {
					T entity = type.newInstance();
					for (Field f : m.fields) {
						Object value = read(rs, m.columns.get(f), f.getType());
						if (value != null || !f.getType().isPrimitive()) {
							f.set(entity, value);
						}
					}
					return entity;
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		if (rows.isEmpty()) {
			throw new EmptyResultDataAccessException(type.getSimpleName() + "-" + Arrays.toString(m.keyValues(id)) + " not found", 1);
		}
		T entity = rows.get(0);
		for (DaoListener listener : listeners) {
			if (listener.getEntityType().isAssignableFrom(type)) {
				listener.onEvent(DaoListener.Event.PostSelect, entity);
			}
		}
		return entity;
	}

	/** Runs an id-only query: the key of each row is its first column(s). */
	private List<Object> keys(Class type, String sql, Object... params) {
		final int n = Math.max(1, mapping(type).ids.size());
		return jdbcTemplate.query(sql, params, new RowMapper<Object>() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				if (n == 1) {
					return rs.getObject(1);
				}
				Object[] values = new Object[n];
				for (int i = 0; i < n; i++) {
					values[i] = rs.getObject(i + 1);
				}
				return new Mid(values);
			}
		});
	}

	public <T> List<T> list(Class<T> type, Object[] ids) {
		List<T> result = new ArrayList<T>();
		for (Object id : ids) {
			try {
				result.add(find(type, id));
			} catch (EmptyResultDataAccessException e) {
				// a key whose row is gone is left out
			}
		}
		return result;
	}

	public <T> List<T> list(Class<T> type, long[] ids) {
		Object[] keys = new Object[ids.length];
		for (int i = 0; i < ids.length; i++) {
			keys[i] = ids[i];
		}
		return list(type, keys);
	}

	public <T> List<T> list(Class<T> type, String sql, Object... params) {
		return list(type, keys(type, sql, params).toArray());
	}

	public <T> List<T> page(Class<T> type, String sql, int pageNo, int pageSize, Object... params) {
		Object[] all = Arrays.copyOf(params, params.length + 2);
		all[params.length] = (Math.max(pageNo, 1) - 1) * pageSize;
		all[params.length + 1] = pageSize;
		return list(type, sql + " limit ?,?", all);
	}

	public <T> T findFirst(Class<T> type, String sql, Object... params) {
		for (Object key : keys(type, sql, params)) {
			List<T> found = list(type, new Object[] { key });
			if (!found.isEmpty()) {
				return found.get(0);
			}
		}
		return null;
	}

	public int count(String sql, Object... params) {
		Number n = jdbcTemplate.queryForObject(sql, params, Number.class);
		return n == null ? 0 : n.intValue();
	}

	public long generateId(Class type) {
		final Mapping m = mapping(type);
		final String pk = m.columns.get(m.ids.get(0));
		return jdbcTemplate.execute(new org.springframework.jdbc.core.ConnectionCallback<Long>() {
			public Long doInConnection(java.sql.Connection con) throws SQLException {
				JdbcTemplate one = new JdbcTemplate(new org.springframework.jdbc.datasource.SingleConnectionDataSource(con, true));
				one.update("insert ignore into geli_id (tbl, id) values (?, 0)", m.table);
				one.update("update geli_id set id = last_insert_id(greatest(id, (select coalesce(max(" + pk + "), 0) from "
						+ m.table + ")) + 1) where tbl = ?", m.table);
				return one.queryForObject("select last_insert_id()", Long.class);
			}
		});
	}

	public long create(Object entity) {
		Mapping m = mapping(entity.getClass());
		long id = 0;
		if (m.ids.size() == 1) {
			Field f = m.ids.get(0);
			id = ((Number) get(f, entity)).longValue();
			if (id == 0) {
				id = generateId(entity.getClass());
				try {
					f.set(entity, f.getType() == int.class ? (Object) (int) id : (Object) id);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
		Object[] values = new Object[m.fields.size()];
		for (int i = 0; i < values.length; i++) {
			Field f = m.fields.get(i);
			cols.append(i > 0 ? "," : "").append(m.columns.get(f));
			marks.append(i > 0 ? ",?" : "?");
			values[i] = get(f, entity);
		}
		jdbcTemplate.update("insert into " + m.table + " (" + cols + ") values (" + marks + ")", values);
		return id;
	}

	public int update(Object entity) {
		return update(entity, null);
	}

	/** Updates the named fields, each given by its column or by its Java property; all fields when null. */
	public int update(Object entity, String names) {
		Mapping m = mapping(entity.getClass());
		List<String> wanted = names == null ? null : Arrays.asList(names.replace(" ", "").toLowerCase().split(","));
		StringBuilder set = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (Field f : m.fields) {
			String column = m.columns.get(f);
			if (m.ids.contains(f) || (wanted != null && !wanted.contains(column.toLowerCase())
					&& !wanted.contains(f.getName().toLowerCase()))) {
				continue;
			}
			set.append(values.isEmpty() ? "" : ",").append(column).append(" = ?");
			values.add(get(f, entity));
		}
		if (values.isEmpty()) {
			return 0;
		}
		for (Field f : m.ids) {
			values.add(get(f, entity));
		}
		return jdbcTemplate.update("update " + m.table + " set " + set + m.where(), values.toArray());
	}

	public int delete(Object entity, Object id) {
		Mapping m = mapping(entity.getClass());
		return jdbcTemplate.update("delete from " + m.table + m.where(), m.keyValues(id));
	}

	public void setCache(Class type, Object entity, long id) {
	}

	public void deleteCache(Class type, long id) {
	}

	public void deleteCache(String key) {
	}

	public String object2String(Object entity) {
		return JSON.toJSONString(entity);
	}
}
