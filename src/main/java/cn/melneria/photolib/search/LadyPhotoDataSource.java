/*
 * Turns photo rows from a photo library database into field maps for a paged indexing job, and
 * lists the photo ids to drop from the index. Two offset-paged readers each build their SQL from
 * the from/to window and bind their parameters in that same placeholder order. For each appended
 * row, extractAppendData fills the map and runs extra per-row lookups for photo tags, group tags
 * and a fallback cover on the base class's current connection. The statements for those lookups
 * are prepared lazily and kept in fields across rows, so they are tied to that connection.
 */
package cn.melneria.photolib.search;

import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.data.DBPageDataSource;
import cn.melneria.search.common.data.DataProcessor;
import cn.melneria.search.common.data.DbDataReader;
import cn.melneria.search.common.data.OffsetPageDataReader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class LadyPhotoDataSource extends DBPageDataSource {
    /**
     * Pool that createConnection draws each connection from; an SQLException is wrapped in
     * IndexException.
     */
    private DataSource searchDataSource;
    
    /**
     * Prefix codes that getCloumnWeigth puts before the group's creation time; only some of them
     * are used there.
     */
    protected final String beauty = "20";			/* 时尚 美女 */
    protected final String hairstyle ="19"; 		/* 时尚 发型 */
    protected final String tshow = "18";			/* 时尚 T台秀场 */
    protected final String shoes = "17";			/* 时尚 鞋 */
    protected final String handbag = "16";			/* 时尚 包 */
    protected final String jewelry = "15";			/* 时尚　珠宝 */
    protected final String furnishings = "14";		/* 时尚 家居饰品 */
    
    protected final String design = "13";			/* 设计利器 */
    protected final String landscape = "12";
    protected final String pets = "11";
    protected final String blogpic = "10";		/* 博文配图 */
        
    /**
     * Pattern for the time part of score_column_time; one shared instance formats every row.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Statements for the per-row lookups, null until first use and then reused for each later row
     * on the same connection.
     */
    private PreparedStatement photoTagPS = null;
    private PreparedStatement tagPS= null;
    private PreparedStatement coverPS = null;
    private String tagSql = "select b.value as tag from phl_group_phl_tag a, phl_tag b where a.tag_id = b.tag_id and a.group_id = ?";
    private String photoTagSql = "select b.value as tag from phl_photo_phl_tag a,phl_tag b where a.tag_id = b.tag_id and a.photo_id = ?";
    
    /**
     * Fallback cover queries: first the url of the group's first photo by seq, then the type 2 pic
     * file of that first photo.
     */
    private static final String coverSql = "select url from phl_photo where group_id=? order by seq limit 0,1";
    private static final String coverSql2 = "select f.url from phl_pic_file f, phl_photo p where f.photo_id = p.photo_id and f.type = 2 and p.group_id=? order by p.seq limit 0, 1";

    /**
     * from may be null for a run with no lower bound; to is read in every append query.
     */
    public LadyPhotoDataSource(Date from, Date to, int pageSize, DataSource searchDataSource) {
        super(from, to, pageSize);
        this.searchDataSource = searchDataSource;
    }

    @Override
    protected Connection createConnection() throws IndexException {
        try {
			return searchDataSource.getConnection();
		} catch (SQLException e) {
			throw new IndexException(e);
		}
    }

    /**
     * Always returns true; the tag, group tag and cover lookups each run one more query for the
     * row.
     */
    @Override
    protected boolean extractAppendData(ResultSet rs, Map<String, Object> map) throws SQLException,InterruptedException {
        map.put("id", rs.getString("id"));
        map.put("title", rs.getString("title"));
        map.put("date", rs.getDate("create_at"));
        map.put("tag",getPhotoTag(rs));
        map.put("group_tag",getTag(rs));
        map.put("group_id", rs.getString("group_id"));
        map.put("group_name", rs.getString("group_name"));
        map.put("cover", getCover(rs));
        map.put("propstr", rs.getString("propstr"));
        map.put("normal_URL", rs.getString("normal_URL"));
        map.put("thumb_URL", rs.getString("thumb_URL"));
        map.put("url", rs.getString("url"));
        // score_column_time is a category prefix plus the creation time, or empty for other
        // categories; access is the group's page-view count from phl_counter.
        map.put("score_column_time", getCloumnWeigth(rs));//Category_id
        map.put("access", rs.getString("acs"));//PV
        map.put("summary", rs.getString("summary"));
        map.put("category_id", rs.getString("category_id"));
        map.put("cluster_category", rs.getString("cluster_category"));
        
        return true;
    }

    @Override
    protected String extractDeleteKey(ResultSet rs) throws SQLException, InterruptedException {
        return rs.getString("id");
    }

    @Override
    protected DbDataReader createAppendReader(int pageSize, Connection conn, DataProcessor appendProcessor) {
        return new OffsetPageDataReader(conn, pageSize, appendProcessor) {
            @Override
            protected void setStatParams(PreparedStatement stat, int offset, int pageSize) throws SQLException {
            	// Order must match the placeholders in getSql: with from set, from, to, from, to
            	// for the group and category windows, then offset at 5 and pageSize at 6; with
            	// from null only to at 1, then offset at 2 and pageSize at 3.
            	int index = 1;
                if (from != null) {	
                	stat.setTimestamp(index++, new Timestamp(from.getTime()));
                    stat.setTimestamp(index++, new Timestamp(to.getTime()));
                    stat.setTimestamp(index++, new Timestamp(from.getTime()));
                    stat.setTimestamp(index++, new Timestamp(to.getTime()));
                } else {
                    stat.setTimestamp(index++, new Timestamp(to.getTime()));
                }
            	stat.setInt(index ++, offset);
            	stat.setInt(index ++, pageSize);
            }

            @Override
            protected String getSql() {
                // Medium and thumbnail urls insert a suffix before the last dot of p.url, e.g.
                // a/b.jpg has length 7 and its dot is 4th from the end, so a/b + _medium + .jpg
                // gives a/b_medium.jpg; without p.url the type 2 and type 3 pic files are used.
                // The WHERE keeps only rows whose category and group have status 1.
                String sql = "SELECT p.photo_id AS id, "
                	+ "CASE WHEN p.name IS NULL THEN g.name ELSE p.name END title,"
                	+ "CASE WHEN p.description IS NOT NULL THEN p.description ELSE SUBSTRING(gd.description,1,4000) END summary,"
                	+ "CASE WHEN p.url IS NOT NULL THEN CONCAT(SUBSTRING(p.url, 1, LENGTH(p.url)-INSTR(REVERSE(p.url), '.')),'_medium',SUBSTRING(p.url,LENGTH(p.url)-INSTR(REVERSE(p.url), '.')+1)) ELSE pf.url END normal_url,"
                	+ "CASE WHEN p.url IS NOT NULL THEN CONCAT(SUBSTRING(p.url, 1, LENGTH(p.url)-INSTR(REVERSE(p.url), '.')),'_small',SUBSTRING(p.url,LENGTH(p.url)-INSTR(REVERSE(p.url), '.')+1)) ELSE tf.url END thumb_url,"
                	+ "CONCAT('http://photo.site.example/group/',p.photo_id,'.html') AS url,"
                	+ "g.create_at,g.group_id,g.name AS group_name,g.cover,g.category_id,g.propstr AS propstr,s.pv AS acs,c.name AS cluster_category "
                	+ "FROM phl_photo p "
                	+ "LEFT JOIN phl_group g ON p.group_id = g.group_id "
                	+ "LEFT JOIN phl_group_desc gd ON g.group_id = gd.group_id "
                	+ "LEFT JOIN phl_pic_file pf ON p.photo_id = pf.photo_id AND pf.type = 2 "
                	+ "LEFT JOIN phl_pic_file tf ON p.photo_id = tf.photo_id AND tf.type = 3 "
                	+ "LEFT JOIN phl_counter s ON g.group_id = s.group_id "
                	+ "LEFT JOIN phl_category c ON g.category_id = c.category_id "
                	+ "WHERE c.status = 1 AND g.status = 1 ";
                
                // A windowed run takes groups or categories updated strictly between from and to;
                // a run without from takes every group updated before to.
                if(from != null){
                       sql +="AND ((g.update_at > ? and g.update_at < ?) OR (c.update_at > ? and c.update_at < ?))";
                }else{
                	   sql +="AND g.update_at < ?";
                }
                // The fixed sort order is what lets limit offset,pageSize walk the rows page by
                // page.
                sql += " order by g.group_id, p.photo_id limit ?,?";
                return sql;
            }
        };
    }

    @Override
    protected DbDataReader createDeleteReader(int pageSize, Connection conn, DataProcessor deleteProcessor) {
        return new OffsetPageDataReader(conn, pageSize, deleteProcessor) {
            @Override
            protected void setStatParams(PreparedStatement stat, int offset, int pageSize) throws SQLException {
            	// Binds the window and paging only when from is set, the only case in which getSql
            	// builds a query.
            	int index = 1;
                if (from != null) {
                    stat.setTimestamp(index ++, new Timestamp(from.getTime()));
                    stat.setTimestamp(index ++, new Timestamp(to.getTime()));
                    stat.setTimestamp(index ++, new Timestamp(from.getTime()));
                    stat.setTimestamp(index ++, new Timestamp(to.getTime()));
                    stat.setInt(index ++, offset);
                    stat.setInt(index ++, pageSize);
                } 
            }

            @Override
            protected String getSql() {
                String sql = null;
                  
                // Picks photos whose group or category was set to status -1 inside the window;
                // with from null the method returns null.
                if(from != null){
                	sql = "SELECT p.photo_id AS id FROM phl_photo p "
                    	+ "LEFT JOIN phl_group g ON p.group_id = g.group_id "
                    	+ "LEFT JOIN phl_category c ON g.category_id = c.category_id "
                    	+ "WHERE (g.update_at > ? AND g.update_at < ? AND g.status = -1) " 
                    	+ " OR (c.update_at > ? AND c.update_at < ? AND c.status = -1)"
                    	+ " order by p.photo_id asc limit ?,?";
                }
                return sql;
            }
        };
    }
    
    /**
     * Collects every tag value linked to the current row's photo id, an empty list if none.
     */
    protected List<String> getPhotoTag(ResultSet rs) throws SQLException, InterruptedException{
        if(photoTagPS == null){
            photoTagPS = getCurrentDBConn().prepareStatement(photoTagSql);
        }
        photoTagPS.setLong(1,rs.getLong("id"));
        ResultSet tagRS = photoTagPS.executeQuery();
        List<String> tag = new ArrayList<String>();
        while(tagRS.next()){
            tag.add(tagRS.getString("tag"));
        }
        tagRS.close();
        return tag;
    }
    
    /**
     * Same lookup as getPhotoTag, keyed by the row's group id, giving the group's tags.
     */
    protected List<String> getTag(ResultSet rs) throws SQLException, InterruptedException{
        if(tagPS == null){
        	tagPS = getCurrentDBConn().prepareStatement(tagSql);
        }
        tagPS.setLong(1,rs.getLong("group_id"));
        ResultSet tagRS = tagPS.executeQuery();
        List<String> tag = new ArrayList<String>();
        while(tagRS.next()){
            tag.add(tagRS.getString("tag"));
        }
        tagRS.close();
        return tag;
    }
    
    /**
     * Keeps the group's cover column when it is non-blank; otherwise tries coverSql, then
     * coverSql2, and returns the original null or blank value when both find no row.
     */
    protected String getCover(ResultSet rs) throws SQLException, InterruptedException{
        String cover = rs.getString("cover");
        if(cover == null || cover.trim().length() == 0){
        	if(coverPS == null){
        		coverPS = getCurrentDBConn().prepareStatement(coverSql);
        	}
        	coverPS.setLong(1,rs.getLong("group_id"));
            ResultSet coverRS = coverPS.executeQuery();
            if(coverRS.next()){
                cover = coverRS.getString("url");
            }else{
            	coverPS.close();
            	coverRS.close();
            	
            	// The cached statement is swapped for coverSql2 just for this query.
            	coverPS = getCurrentDBConn().prepareStatement(coverSql2);
            	coverPS.setLong(1,rs.getLong("group_id"));
                coverRS = coverPS.executeQuery();
                if(coverRS.next()){
                    cover = coverRS.getString("url");
                }
                // the next call must start again with coverSql
                coverRS.close();
                coverPS.close();
                coverPS = null;
            }
            coverRS.close();
        }
        return cover;
    }
    //获取栏目权重  栏目编号加上时间例如:  2010-01-17 10:23:51
    protected String getCloumnWeigth (ResultSet rs) throws SQLException{
    	// Category ids are compared as strings: 583, 2, 3, 4, 5 and 777 map to prefixes 19, 18,
    	// 16, 17, 15 and 14; e.g. category 4 gives 17 followed by the 19-character creation time,
    	// and any other id gives an empty string.
    	if(rs.getString("category_id").equals("583")){
    		return hairstyle+getDate(rs);
    	}else if(rs.getString("category_id").equals("2")){
    		return tshow+getDate(rs);
    	}else if(rs.getString("category_id").equals("3")){//包包
    		return handbag+getDate(rs);
    	}else if(rs.getString("category_id").equals("4")){//鞋
    		return shoes+getDate(rs);
    	}else if(rs.getString("category_id").equals("5")){//珠宝 
    		return jewelry+getDate(rs);
    	}else if(rs.getString("category_id").equals("777")){//家居
    		return furnishings+getDate(rs);
    	}
    	return "";//栏目为空的 去掉。
    }
    
    protected String getDate (ResultSet rs) throws SQLException{
    	// Uses the full create_at timestamp, so the time of day appears in the weight.
    	return dateFormat.format(rs.getTimestamp("create_at"));
    }

}
