/*
 * Servlet that, on GET or POST, pushes one of two search indexes over HTTP. It uses the photo
 * index when indexName is pchouse_photo and the tag index for any other value, including a missing
 * one. Each run builds an HttpIndexWriter keyed by the index name, a file-based history recorder
 * and the matching runner over the data source of the transactionManager bean, then calls execute.
 */
package cn.melneria.photolib.pchouse.search;

import cn.melneria.photolib.search.HousePhotoIndexRunner;
import cn.melneria.photolib.search.HouseTagIndexRunner;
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

public class HouseSearchHttp extends HttpServlet {

	private static String indexName4Photo = "pchouse_photo";
	private static String indexKey4Photo = "YOUR_PHOTO_INDEX_KEY";
	private static String indexFolder = "";
	/**
	 * Resolved once, when the class is initialised, from the searchUrl bean.
	 */
	private static String indexUpdateUrl = EnvUtils.getEnv().getBean("searchUrl", String.class);

	private static String indexName4Tag = "pchouse_photo_tag";
	private static String indexKey4Tag = "YOUR_TAG_INDEX_KEY";

	private static final Logger LOG = LoggerFactory.getLogger(HouseSearchHttp.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOG.info("HouseSearchHttp is start......");
		try {
			String indexName = request.getParameter("indexName");
			// Only a case-insensitive "true" asks for a full rebuild; a missing parameter means an
			// ordinary run.
			boolean isWhole = "true".equalsIgnoreCase(request.getParameter("isWhole"));
			DataSourceTransactionManager transactionManager = EnvUtils.getEnv()
					.getBean("transactionManager", DataSourceTransactionManager.class);
			if ("pchouse_photo".equals(indexName)) {
				generateIndexFileAndPost(transactionManager.getDataSource(), isWhole);
			} else {
				generateIndexFileAndPost4Tag(transactionManager.getDataSource(), isWhole);
			}
		} catch (InterruptedException e) {
			System.out.println("家居图库快搜推送错误！！");
			e.printStackTrace();
		}
		LOG.info("HouseSearchHttp is end......");
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void generateIndexFileAndPost(DataSource searchDataSource, boolean isWhole) throws InterruptedException {
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(indexName4Photo, indexKey4Photo);
		HttpIndexWriter writer = new HttpIndexWriter(indexUpdateUrl, keyMap);
		FileIndexHistroyRecorder histroyRecorder = new FileIndexHistroyRecorder("append_", indexFolder);
		FixedFrequencyIndexRunner runner;
		runner = new HousePhotoIndexRunner(indexName4Photo, histroyRecorder, writer, searchDataSource);
		if (isWhole) {
			// For a full rebuild, the history record is cleared and every document deleted ("*:*")
			// before execute, so both the record and the index start empty.
			histroyRecorder.clearRecord(indexName4Photo);
			runner.deleteByQuery("*:*");
		}
		runner.execute();
	}

	public void generateIndexFileAndPost4Tag(DataSource searchDataSource, boolean isWhole) throws InterruptedException {
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(indexName4Tag, indexKey4Tag);
		HttpIndexWriter writer = new HttpIndexWriter(indexUpdateUrl, keyMap);
		FileIndexHistroyRecorder histroyRecorder = new FileIndexHistroyRecorder("append_", indexFolder);
		FixedFrequencyIndexRunner runner;
		// Same sequence as generateIndexFileAndPost, with the tag index name, tag key and
		// HouseTagIndexRunner.
		runner = new HouseTagIndexRunner(indexName4Tag, histroyRecorder, writer, searchDataSource);
		if (isWhole) {
			histroyRecorder.clearRecord(indexName4Tag);
			runner.deleteByQuery("*:*");
		}
		runner.execute();
	}
}
