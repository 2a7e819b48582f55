/*
 * Rebuilds search index data for either photos or photo groups when called over HTTP. GET and POST
 * both read the parameters indexName, type and isWhole, and then pick one of four methods. The
 * file methods always clear the stored history for their index before running. The HTTP methods
 * clear that history and delete every indexed document only when isWhole is true. Each method
 * builds a writer, a history recorder with prefix "append_" and an index runner for the chosen
 * index, then calls execute on the runner.
 */
package cn.melneria.photolib.pclady.search;

import cn.melneria.photolib.search.LadyGroupIndexRunner;
import cn.melneria.photolib.search.LadyPhotoIndexRunner;
import cn.melneria.search.common.FileBaseIndexWriter;
import cn.melneria.search.common.HttpIndexWriter;
import cn.melneria.search.common.IndexWriter;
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

/** 时尚图库HTTP索引Servlet */
public class LadySearchHttp extends HttpServlet {
    private static final Logger LOG = LoggerFactory
            .getLogger(LadySearchHttp.class);
    /**
     * Used as the runner's index name, as the history record to clear, and as the key in the map
     * given to the HTTP writer.
     */
    private static String indexName4Photo = "pclady_photo";
    private static String indexKey4Photo = "PHOTO_INDEX_KEY_PLACEHOLDER";
    private static String indexFolder = "";
    /**
     * Read once, when the class is initialized, from the environment bean "searchUrl", and shared
     * by both HTTP push methods.
     */
    private static String indexUpdateUrl = EnvUtils.getEnv().getBean("searchUrl", String.class);

    private static String indexName4Group = "pclady_photo_group";
    private static String indexKey4Group = "GROUP_INDEX_KEY_PLACEHOLDER";

    /**
     * GET请求 <br/>
     * <br/>
     * 参数列表: <br/>
     * indexName 索引名 <br/>
     * type 索引类型 <br/>
     * isWhole 是否全量
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOG.info("LadySearchHttp is start......");
        try {
            String indexName = request.getParameter("indexName");
            String type = request.getParameter("type");
            // Only "true" in any case counts; a missing parameter gives false, because
            // equalsIgnoreCase returns false for null.
            boolean isWhole = "true".equalsIgnoreCase(request.getParameter("isWhole"));
            // The data source is taken from this transaction manager bean on each request and
            // passed to whichever method runs.
            DataSourceTransactionManager transactionManager = EnvUtils.getEnv().getBean("transactionManager",
                    DataSourceTransactionManager.class);
            // Any other value, including a missing indexName, goes to the group branch. For
            // example, indexName=pclady_photo_group&type=file runs generateData4Group.
            if ("pclady_photo".equals(indexName)) {
                // The check is case-sensitive, so "File" or a missing type leads to the HTTP push
                // path.
                if ("file".equals(type))
                    generateData(transactionManager.getDataSource());// 图片索引数据文件
                else
                    generateIndexFileAndPost(transactionManager.getDataSource(), isWhole);// 图片索引数据Http推送
            } else {
                if ("file".equals(type))
                    generateData4Group(transactionManager.getDataSource());// 图片组数据文件
                else
                    generateIndexFileAndPost4Group(transactionManager.getDataSource(), isWhole);// 图片组数据Http推送
            }
        } catch (InterruptedException e) {
            System.out.println("时尚图库快搜推送错误！！");
            e.printStackTrace();
        }
        LOG.info("LadySearchHttp is end......");
    }

    /**
     * POST请求
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST is handled as GET, so both read the same query parameters.
        this.doGet(request, response);
    }

    /** 生成时尚图库图片索引文件，并推送到索引服务器 */
    public void generateIndexFileAndPost(DataSource searchDataSource, boolean isWhole) throws InterruptedException {
        // HTTP
        Map<String, String> keyMap = new HashMap<String, String>();
        keyMap.put(indexName4Photo, indexKey4Photo);
        HttpIndexWriter writer = new HttpIndexWriter(indexUpdateUrl, keyMap);
        // This recorder is built with the same prefix and folder as the one in generateData.
        FileIndexHistroyRecorder histroyRecorder = new FileIndexHistroyRecorder("append_", indexFolder);
        FixedFrequencyIndexRunner runner = new LadyPhotoIndexRunner(indexName4Photo, histroyRecorder, writer,
                searchDataSource);
        // The history record is cleared and all documents are removed with a match-all query
        // before execute, so a whole run starts from an empty index.
        if (isWhole) {// 全量操作，删除索引中的数据以及清除记忆文件
            histroyRecorder.clearRecord(indexName4Photo);
            runner.deleteByQuery("*:*");
        }
        runner.execute();
    }

    /**
     * 生成时尚图库图片索引文件（全量）
     */
    public void generateData(DataSource searchDataSource) throws InterruptedException {
        // 文件目录
        IndexWriter writer = new FileBaseIndexWriter(indexFolder, false);
        // The history record is cleared on every call, so the file output is always a whole
        // rebuild.
        FileIndexHistroyRecorder histroyRecorder = new FileIndexHistroyRecorder("append_", indexFolder);
        histroyRecorder.clearRecord(indexName4Photo);
        FixedFrequencyIndexRunner runner = new LadyPhotoIndexRunner(indexName4Photo, histroyRecorder, writer,
                searchDataSource);
        runner.execute();
    }

    /** 生成时尚图库图片组索引文件，并推送到索引服务器 */
    public void generateIndexFileAndPost4Group(DataSource searchDataSource, boolean isWhole) throws InterruptedException {
        // HTTP
        Map<String, String> keyMap = new HashMap<String, String>();
        // The key map holds only the group index entry.
        keyMap.put(indexName4Group, indexKey4Group);
        HttpIndexWriter writer = new HttpIndexWriter(indexUpdateUrl, keyMap);
        FileIndexHistroyRecorder histroyRecorder = new FileIndexHistroyRecorder("append_", indexFolder);
        // Works like the photo push path but uses the group runner and the group index name.
        FixedFrequencyIndexRunner runner = new LadyGroupIndexRunner(indexName4Group, histroyRecorder, writer,
                searchDataSource);
        if (isWhole) {// 全量操作，删除索引中的数据以及清除记忆文件
            histroyRecorder.clearRecord(indexName4Group);
            runner.deleteByQuery("*:*");
        }
        runner.execute();
    }

    /**
     * 生成时尚图库图片组索引文件（全量）
     */
    public void generateData4Group(DataSource searchDataSource) throws InterruptedException {
        // 文件目录
        IndexWriter writer = new FileBaseIndexWriter(indexFolder, false);
        FileIndexHistroyRecorder histroyRecorder = new FileIndexHistroyRecorder("append_", indexFolder);
        // The record is cleared before the runner is built, as in generateData.
        histroyRecorder.clearRecord(indexName4Group);
        FixedFrequencyIndexRunner runner = new LadyGroupIndexRunner(indexName4Group, histroyRecorder, writer,
                searchDataSource);
        runner.execute();
    }
}
