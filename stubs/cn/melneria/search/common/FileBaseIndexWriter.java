/* Stand-in for the index-building framework (cn.melneria.search.common), which cannot be had: writes each update command as a JSON line to <folder>/<indexName>.json. */
package cn.melneria.search.common;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class FileBaseIndexWriter implements IndexWriter {
	private String folder;
	private boolean append;
	private Set<String> started = new HashSet<String>();

	/** append false: this writer starts each index's file anew */
	public FileBaseIndexWriter(String folder, boolean append) {
		this.folder = folder;
		this.append = append;
	}

	public void send(String indexName, Map<String, ?> command) {
		String line = JSON.toJSONString(command, SerializerFeature.WriteDateUseDateFormat) + "\n";
		try {
			FileUtils.write(Paths.get(folder, indexName + ".json").toFile(), line, "UTF-8", append || !started.add(indexName));
		} catch (IOException e) {
			throw new IndexException(e);
		}
	}
}
