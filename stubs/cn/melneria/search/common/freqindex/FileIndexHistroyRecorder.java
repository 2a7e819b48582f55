/* Stand-in for the index-building framework (cn.melneria.search.common), which cannot be had: keeps each index's last time (milliseconds) in the file <folder>/<prefix><indexName>. */
package cn.melneria.search.common.freqindex;

import cn.melneria.search.common.IndexException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class FileIndexHistroyRecorder implements IndexHistoryRecorder {
	private String prefix;
	private String folder;

	public FileIndexHistroyRecorder(String prefix, String folder) {
		this.prefix = prefix;
		this.folder = folder;
	}

	private File file(String indexName) {
		return Paths.get(folder, prefix + indexName).toFile();
	}

	public Date getLastTime(String indexName) {
		try {
			return file(indexName).exists() ? new Date(Long.parseLong(FileUtils.readFileToString(file(indexName), "UTF-8").trim())) : null;
		} catch (IOException e) {
			throw new IndexException(e);
		}
	}

	public void record(String indexName, Date time) {
		try {
			FileUtils.write(file(indexName), String.valueOf(time.getTime()), "UTF-8");
		} catch (IOException e) {
			throw new IndexException(e);
		}
	}

	public void clearRecord(String indexName) {
		file(indexName).delete();
	}
}
