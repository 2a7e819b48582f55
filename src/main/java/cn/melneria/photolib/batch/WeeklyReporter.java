/*
 * Batch job that sums each group's daily pv, ip and uv counters over the week before a count date
 * and writes one row per group into phl_week_counter. main takes the date from the first argument
 * in yyyy-mm-dd form or else uses today, then calls init, run and cleanUp in that order. init
 * loads analyzer.properties from the classpath and opens a MySQL connection with its database.*
 * settings. Any exception is printed to standard output and ends the run, which then skips
 * cleanUp.
 */
package cn.melneria.photolib.batch;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class WeeklyReporter {
	private Connection con;
	private Properties config;
	private static Date countDate;
	
	public static void main(String[] args) {
		try {
			if(args.length>0) {
				countDate = Date.valueOf(args[0]);
			}
			else {
				// Going through the date's string drops the time of day, leaving midnight, so the
				// query bounds compare whole days.
				countDate = Date.valueOf(new java.sql.Date(System.currentTimeMillis()).toString());
			}
			WeeklyReporter reporter = new WeeklyReporter();			
			reporter.init();
			reporter.run();
			reporter.cleanUp();
		}
		catch(Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	
	void init() throws Exception{
		loadConfig();
		connectDB();
		
	}
	
	void loadConfig() throws IOException {
		config = new Properties();
		InputStream is = WeeklyReporter.class.getResourceAsStream("/analyzer.properties");
		try {
			config.load(is);
		}
		finally {
			// Errors while closing are ignored so they cannot hide a failure from load.
			if(is != null) try { is.close(); }catch(Exception e) {}
		}
	}
	
	void connectDB() throws ClassNotFoundException, SQLException {
		String url=config.getProperty("database.url");
		String user=config.getProperty("database.user");
		String password=config.getProperty("database.password");
		Class.forName("com.mysql.jdbc.Driver");
		this.con = DriverManager.getConnection(url, user, password);
	}
	
	void cleanUp() throws SQLException {
		if(con!=null){
			con.close();
		}
	}
	
	void run() throws SQLException {
		// Autocommit is off so the inserts commit in chunks rather than row by row.
		con.setAutoCommit(false);
		// For a count date D the window runs from D minus seven days through the day before D; D
		// itself is excluded.
		String querySql="SELECT g.group_id, SUM(d.pv) AS pv, SUM(d.ip) AS ip ,SUM(d.uv) AS uv "
				+"FROM phl_daily_counter d, phl_group g "
				+"  WHERE g.group_id = d.group_id " 
				+"   AND d.count_date >= DATE_SUB(?, INTERVAL 1 WEEK) "
				+" AND d.count_date < ? "
				+"  GROUP BY g.group_id";
		
		PreparedStatement qps = con.prepareStatement(querySql);
		qps.setDate(1, countDate);
		qps.setDate(2, countDate);
		ResultSet queryRS  = qps.executeQuery();
		
		String idSql="SELECT MAX(week_counter_id) FROM phl_week_counter";
		ResultSet idRs = con.prepareStatement(idSql).executeQuery();
		// New ids continue from the current maximum; on an empty table MAX gives NULL, which
		// getLong reads as 0, so ids start at 1.
		long weekCounterId=1;
		if(idRs.next()){
			weekCounterId=idRs.getLong(1)+1;
		}
		
		// When the insert meets an existing key, only the three counters and update_at are
		// overwritten.
		String weekSql="INSERT INTO phl_week_counter (week_counter_id, group_id, pv, ip, uv, update_at) values (?, ?, ?, ?, ?, now())"
				+ "ON DUPLICATE KEY UPDATE " 
		        +" pv = ?,ip = ?,uv = ?, update_at = now()"; 
		        
		PreparedStatement ps = con.prepareStatement(weekSql);
		int count=1;
		while(queryRS.next()){
			long groupId = queryRS.getLong("group_id");
			int pv=queryRS.getInt("pv");
			int ip=queryRS.getInt("ip");
			int uv=queryRS.getInt("uv");
			ps.setLong(1, weekCounterId);
    		ps.setLong(2, groupId);
    		ps.setInt(3, pv);
    		ps.setInt(4, ip);
    		ps.setInt(5, uv);
    		ps.setInt(6, pv);
    		ps.setInt(7, ip);
    		ps.setInt(8, uv);
    		ps.addBatch();
    		weekCounterId++;
    		// flush every 1000 rows and at the last row
    		if(count==1000||queryRS.isLast()){
    			ps.executeBatch();
    			con.commit();
    			count=1;
    		}
    		else {
    			count++;
    		}
		}
		ps.close();
		// Any row in the table with a null pv, not only this run's, is set to 0 and committed with
		// the last step.
		String nullPvSql = "update phl_week_counter set pv = 0 where pv is null";
		ps = con.prepareStatement(nullPvSql);
		ps.executeUpdate();
		con.commit();
		
	}
	
}
