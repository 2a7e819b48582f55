// Stand-in for the picture library client: an upload transaction is a folder <root>/<tid> of images,
// with their extra sizes named <name>_<w>x<h>.<ext> beside them.
package cn.melneria.piclib.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PictureReader {
	private static final Pattern EXTRA = Pattern.compile("(.+)_\\d+x\\d+(\\.[^.]+)");
	private String root;
	private String baseUrl;

	public void setRoot(String root) {
		this.root = root;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public List<Picture> readByTransaction(long tid) throws IOException {
		File dir = new File(root, String.valueOf(tid));
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("没有该上传事务：" + dir);
		}
		Arrays.sort(files); // 原图 a.jpg 排在它的 a_WxH.jpg 之前
		Map<String, Picture> pictures = new LinkedHashMap<String, Picture>();
		for (File file : files) {
			Image image = read(tid, file);
			if (image == null) {
				continue;
			}
			Matcher m = EXTRA.matcher(file.getName());
			Picture picture = m.matches() ? pictures.get(m.group(1) + m.group(2)) : null;
			if (picture != null) {
				picture.extras.add(image);
			} else {
				picture = new Picture();
				picture.source = image;
				pictures.put(file.getName(), picture);
			}
		}
		if (pictures.isEmpty()) {
			throw new IOException("上传事务中没有图片：" + dir);
		}
		return new ArrayList<Picture>(pictures.values());
	}

	/** 不是图片的文件返回 null */
	private Image read(long tid, File file) throws IOException {
		BufferedImage img = file.isFile() ? ImageIO.read(file) : null;
		if (img == null) {
			return null;
		}
		Image image = new Image();
		image.url = baseUrl + tid + "/" + file.getName();
		image.imgSize = (int) file.length();
		image.width = img.getWidth();
		image.height = img.getHeight();
		return image;
	}

	public static class Picture {
		private Image source;
		private List<Image> extras = new ArrayList<Image>();

		public Image getSource() {
			return source;
		}

		public List<Image> getExtras() {
			return extras;
		}
	}

	public static class Image {
		private String url;
		private int imgSize;
		private int width;
		private int height;

		public String getUrl() {
			return url;
		}

		public int getImgSize() {
			return imgSize;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}
}
