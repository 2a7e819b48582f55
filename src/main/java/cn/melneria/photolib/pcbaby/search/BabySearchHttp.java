/*
 * Servlet that rebuilds or extends a search index of photo groups on request. doGet, which doPost
 * also calls, reads isWhole and takes the DataSource from the transactionManager bean. It passes
 * both to generateIndexFileAndPost, which wires an HttpIndexWriter, a FileIndexHistroyRecorder and
 * a BabyPhotoIndexRunner together and runs them. The static settings are read once when the class
 * loads.
 */
package cn.melneria.photolib.pcbaby.search;

import cn.melneria.photolib.search.BabyPhotoIndexRunner;
import cn.melneria.search.common.HttpIndexWriter;
import cn.melneria.search.common.freqindex.FileIndexHistroyRecorder;
import cn.melneria.search.common.freqindex.FixedFrequencyIndexRunner;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.gelivable.web.EnvUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/** 亲子图库HTTP索引Servlet，参数 isWhole 是否全量 */
public class BabySearchHttp extends HttpServlet {
	private static final Logger LOG = LoggerFactory.getLogger(BabySearchHttp.class);
	private static String indexName4Group = "pcbaby_photo_group";
	private static String indexKey4Group = "YOUR_INDEX_KEY";
	private static String indexFolder = "";
	private static String indexUpdateUrl = EnvUtils.getEnv().getBean("searchUrl", String.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LOG.info("BabySearchHttp is start......");
		try {
			// Only a case-insensitive "true" selects a full rebuild; a missing or different value
			// means false.
			boolean isWhole = "true".equalsIgnoreCase(req.getParameter("isWhole"));
			DataSourceTransactionManager transactionManager = EnvUtils.getEnv().getBean("transactionManager", DataSourceTransactionManager.class);
			generateIndexFileAndPost(transactionManager.getDataSource(), isWhole);
		} catch (InterruptedException e) {
			System.out.println("亲子图库快搜推送错误！！");
			e.printStackTrace();
		}
		LOG.info("BabySearchHttp is end......");
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	public void generateIndexFileAndPost(DataSource searchDataSource, boolean isWhole) throws InterruptedException {
		Map<String, String> keyMap = new HashMap<String, String>();
		// The writer gets a map from index name to its key, which here holds only the photo-group
		// index.
		keyMap.put(indexName4Group, indexKey4Group);
		HttpIndexWriter writer = new HttpIndexWriter(indexUpdateUrl, keyMap);
		FileIndexHistroyRecorder histroyRecorder = new FileIndexHistroyRecorder("append_", indexFolder);
		FixedFrequencyIndexRunner runner = new BabyPhotoIndexRunner(indexName4Group, histroyRecorder, writer, searchDataSource);
		if (isWhole) {
			// For a full run, the recorded history for this index is cleared and every document is
			// deleted with the match-all query *:* before execute starts.
			histroyRecorder.clearRecord(indexName4Group);
			runner.deleteByQuery("*:*");
		}
		runner.execute();
	}
}
