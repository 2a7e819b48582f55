/*
 * Servlet that refreshes or rebuilds the pconline_fashion_group search index when called. A GET or
 * POST reads the isWhole flag, takes the DataSource from the transactionManager bean and passes
 * both to generateIndexFileAndPost. That method wires an HttpIndexWriter keyed by index name, a
 * file-based history recorder and an ITFashionPhotoIndexRunner, then runs it. The index name, key,
 * folder and update URL are static fields shared by every request.
 */
package cn.melneria.photolib.pconline.search;

import cn.melneria.photolib.search.ITFashionPhotoIndexRunner;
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

public class OnlineSearchHttp extends HttpServlet {
	private static final Logger LOG = LoggerFactory.getLogger(OnlineSearchHttp.class);
	private static String indexName4Photo = "pconline_fashion_group";
	private static String indexKey4Photo = "YOUR_INDEX_KEY";
	private static String indexFolder = "";
	/**
	 * Read once, when the class is initialised, from the searchUrl bean, so the environment must
	 * already be up when the servlet class loads.
	 */
	private static String indexUpdateUrl = EnvUtils.getEnv().getBean("searchUrl", String.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LOG.info("OnlineSearchHttp is start......");
		try {
			// Only the string true, in any letter case, selects a full rebuild; a missing or other
			// value gives an incremental run.
			boolean isWhole = "true".equalsIgnoreCase(req.getParameter("isWhole"));
			DataSourceTransactionManager transactionManager = EnvUtils.getEnv().getBean("transactionManager",DataSourceTransactionManager.class);
			generateIndexFileAndPost(transactionManager.getDataSource(), isWhole);
		} catch (InterruptedException e) {
			System.out.println("电脑图库快搜推送错误！！");
			e.printStackTrace();
		}
		LOG.info("OnlineSearchHttp is end......");
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	public void generateIndexFileAndPost(javax.sql.DataSource searchDataSource, boolean isWhole) throws InterruptedException {
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(indexName4Photo, indexKey4Photo);
		HttpIndexWriter writer = new HttpIndexWriter(indexUpdateUrl, keyMap);
		FileIndexHistroyRecorder histroyRecorder = new FileIndexHistroyRecorder("append_", indexFolder);
		FixedFrequencyIndexRunner runner = new ITFashionPhotoIndexRunner(indexName4Photo, histroyRecorder, writer, searchDataSource);
		// A full rebuild clears the recorded history for this index and deletes every document
		// with *:* before execute runs.
		if (isWhole) {
			histroyRecorder.clearRecord(indexName4Photo);
			runner.deleteByQuery("*:*");
		}
		runner.execute();
	}

}
