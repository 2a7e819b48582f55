/*
 * Turns lists of beans or maps into jxl Excel sheets or property maps, and reads uploaded sheets
 * back into beans by reflection. processLabels fills the shared headers and outFields lists, which
 * copyProperties, convert and writeDataToExcel then read, so each call replaces the columns left
 * by the previous one. Dotted paths such as "dept.name" are resolved one segment at a time by
 * getReadMethodValue and setWriteMethodValue. On import, importExcelData flattens rows from every
 * sheet of every uploaded file into numbered string lists, and importExcel pushes each cell
 * through typeConvert into a new bean.
 */
package cn.melneria.photolib.util;

import cn.melneria.photolib.exception.AppException;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;

/**
 * 
 * @Title:ExcelUtils
 * @Description: Bean实体导出Excel 翻译得到Excel所需数据，和列标题
 */
public class ExcelUtils {

	/**
	 * Used for Date cells whenever datetimeFormat is null or blank.
	 */
	public final static String DEFUALT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * headers and outFields are parallel: the same index gives a column's title and its property
	 * path.
	 */
	private List<String> headers = new ArrayList<String>();
	private List<String> outFields = new ArrayList<String>();
	private String datetimeFormat;

	
	
	public String getDatetimeFormat() {
		return datetimeFormat;
	}

	public void setDatetimeFormat(String datetimeFormat) {
		this.datetimeFormat = datetimeFormat;
	}

	/**
	 * 源对象中属性的值转换到目标对象中
	 * 
	 * @param source
	 *            源对象
	 * @param target
	 *            目标对象
	 * @throws Exception
	 */
	public void copyProperties(Object source, Map<String, Object> target)
			throws Exception {
		if (source == null) {
			throw new NullPointerException("Source must not be null");
		}
		if (target == null) {
			throw new NullPointerException("Target must not be null");
		}
		
		// Columns come from the source only when none are set yet; later calls reuse the columns
		// from the previous processLabels.
		if (outFields.isEmpty()) {
			processLabels(source, null);
		}
		for (int i = 0; i < outFields.size(); i++) {
			String name = outFields.get(i);
			
			Object value = null;
			value = getReadMethodValue(source, name);
			target.put(name, value == null ? "" : value);
		}
	}
	
	/**
	 * @Title: convert
	 * @Description: 源对象中属性的值转换到目标对象中
	 * @param source
	 * @param labels "id:id，name:名称"
	 * @return
	 */
	public List<Map<String, Object>> convert(List<Object> source, String[]labels) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		if (source == null || source.size() <= 0) {
			return result;
		}
		
		// Columns are taken from labels, or from the first element's properties when labels are
		// empty.
		processLabels(source.size() == 0 ? null : source.get(0), labels);
		
		for (Object item : source) {
			Map<String, Object> target = new HashMap<String, Object>();
			
			try {
				// A failing item still adds its partly filled map, so result indexes stay aligned
				// with source.
				copyProperties(item, target);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			result.add(target);
		}
		return result;
	}
	
	private boolean isUsableProperty(Class<?> clazz) {
		boolean usable = false;
		// Accepts only String, Number and Date subtypes; e.g. Integer qualifies but Boolean does
		// not, though primitive boolean passes the isPrimitive check in processLabels.
		if (String.class.isAssignableFrom(clazz) || Number.class.isAssignableFrom(clazz) || Date.class.isAssignableFrom(clazz)) {
			usable = true;
		}
		
		return usable;
	}

	public Object getReadMethodValue(Object source, String name) {
		
		if (name == null || name.trim().length() == 0) {
			return "";
		}
		
		String tmpName = name.trim();
		// A path without a dot is a single segment read directly from source.
		if (tmpName.indexOf(".") == -1) {
			Method readMethod = null;
			// 检查是否是方法调用，如xxx.getxxx()
			
			if (tmpName.endsWith("()")) {
				// "total()" becomes "total" and is looked up with getMethod, so only public
				// no-argument methods, inherited ones included, are found.
				tmpName = tmpName.substring(0, tmpName.length() - 2);
				
				try {
					readMethod = source.getClass().getMethod(tmpName);
				} catch (SecurityException e) {
				} catch (NoSuchMethodException e) {
				}
				
				if (readMethod == null) {
					return "";
				}
			} else {
				PropertyDescriptor sourcePd = BeanUtils.getPropertyDescriptor(source.getClass(), tmpName);
				if (sourcePd == null || sourcePd.getReadMethod() == null) {
					return "";
				}
				readMethod = sourcePd.getReadMethod();
			}
			
			// Needed to call public getters declared in non-public classes, which reflection would
			// otherwise refuse.
			if (!Modifier.isPublic(readMethod.getDeclaringClass().getModifiers())) {
				readMethod.setAccessible(true);
			}
			Object value = null;
			try {
				// Invocation failures are swallowed, leaving value null, so the caller gets "" as
				// for a null property.
				value = readMethod.invoke(source);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
			if (value == null) {
				return "";
			}
			if ((value instanceof Map) || (value instanceof Collection)) {
				// 不支持Map或集合类型
				return "";
			}
			
			return value;
		} else {
			// The path splits at the first dot: "user.address.city" reads "user", then resolves
			// "address.city" on that value.
			String firstName = tmpName.substring(0, tmpName.indexOf("."));
			String lastName = tmpName.substring(tmpName.indexOf(".") + 1);
			Method readMethod = null;
			// 检查是否是方法调用，如xxx.getxxx()
			
			if (firstName.endsWith("()")) {
				firstName = firstName.substring(0, firstName.length() - 2);
				try {
					readMethod = source.getClass().getMethod(firstName);
				} catch (SecurityException e) {
				} catch (NoSuchMethodException e) {
				}
				
				if (readMethod == null) {
					return "";
				}
			} else {
				PropertyDescriptor sourcePd = BeanUtils.getPropertyDescriptor(source.getClass(), firstName);
				if (sourcePd == null || sourcePd.getReadMethod() == null) {
					return "";
				}
				readMethod = sourcePd.getReadMethod();
			}
			
			if (!Modifier.isPublic(readMethod.getDeclaringClass().getModifiers())) {
				readMethod.setAccessible(true);
			}
			Object value = null;
			try {
				value = readMethod.invoke(source);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
			if (value == null) {
				return "";
			}
			if ((value instanceof Map) || (value instanceof Collection)) {
				// 不支持Map或集合类型
				return "";
			}
			
			return getReadMethodValue(value, lastName);
		}
	}
	
	/**
	 * Assigns a text value to a possibly dotted property path, converting it to the setter's
	 * parameter type; a missing setter is ignored silently.
	 */
	public void setWriteMethodValue(Object source, String property, String value) throws Exception {
		
		if (source == null) {
			throw new NullPointerException("Source must not be null");
		}
		
		if (property == null || "".equals(property.trim())) {
			throw new NullPointerException("property must not be null");
		}
		
		String tmpName = property.trim();
		if (tmpName.indexOf(".") == -1) {
			PropertyDescriptor sourcePd = BeanUtils.getPropertyDescriptor(source.getClass(), tmpName);
			if (sourcePd == null || sourcePd.getWriteMethod() == null) {
				return;
			}
			Method writeMethod = sourcePd.getWriteMethod();
			
			if (!Modifier.isPublic(writeMethod.getDeclaringClass().getModifiers())) {
				writeMethod.setAccessible(true);
			}
			
			Class<?>[] paramTypes = writeMethod.getParameterTypes();
			if (paramTypes == null || paramTypes.length == 0) {
				// 设置方法必须有参数
				return;
			}
			
			Class<?> paramType = paramTypes[0];
			Object target = typeConvert(value, paramType);
			
			// typeConvert returns null for empty input (non-String) or unsupported types, in which
			// case the setter is not called and the property keeps its value.
			if(target != null){
				writeMethod.invoke(source, target);
			}
			
		} else {
			String firstName = tmpName.substring(0, tmpName.indexOf("."));
			String lastName = tmpName.substring(tmpName.indexOf(".") + 1);
			
			PropertyDescriptor sourcePd = BeanUtils.getPropertyDescriptor(source.getClass(), firstName);
			if (sourcePd == null || sourcePd.getWriteMethod() == null) {
				return;
			}
			
			Method writeMethod = sourcePd.getWriteMethod();
			if (!Modifier.isPublic(writeMethod.getDeclaringClass().getModifiers())) {
				writeMethod.setAccessible(true);
			}
			Class<?>[] paramTypes = writeMethod.getParameterTypes();
			if (paramTypes == null || paramTypes.length == 0) {
				// 设置方法必须有参数
				return;
			}
			
			Class<?> paramType = paramTypes[0];
			// If the intermediate object is null, one is created with its type's no-argument
			// constructor and stored before recursing, so "dept.name" works on a bean whose dept
			// is unset.
			Object subSource = sourcePd.getReadMethod() == null ? null : sourcePd.getReadMethod().invoke(source);
			if (subSource == null) {
				subSource = paramType.newInstance();
				writeMethod.invoke(source, subSource);
			}
			setWriteMethodValue(subSource, lastName, value);
		}
	}
	
	/**
	 * Conversion by exact class match; number parse failures throw NumberFormatException. Booleans
	 * are true only for "true" ignoring case, so "1" gives false.
	 */
	public Object typeConvert(String source, Class<?> target) throws ParseException{
		
		if (target != String.class && StringUtils.isEmpty(source)) {
			return null;
		} else if (target == Date.class) {
			return Constants.yyyyMmDdHhMmSs.parse(source);
			
		} else if (target == int.class || target == Integer.class) {
			return Integer.parseInt(source);
		} else if (target == byte.class || target == Byte.class) {
			return Byte.parseByte(source);
		} else if (target == short.class || target == Short.class) {
			return Short.parseShort(source);
		} else if (target == float.class || target == Float.class) {
			return Float.parseFloat(source);
		} else if (target == double.class || target == Double.class) {
			return Double.parseDouble(source);
		} else if (target == long.class || target == Long.class) {
			return Long.parseLong(source);
		} else if (target == Boolean.class || target == boolean.class) {
			return Boolean.parseBoolean(source);
		} else if (target == String.class) {
			return source;
		} else {
			return null;
		}
	}
	
	// 初始化headers和outFields
	private void processLabels(Object source, String[] labels) {
		// Both lists are recreated, so the columns never mix across calls.
		outFields = new ArrayList<String>();
		headers = new ArrayList<String>();
		if (labels == null || labels.length == 0) {
			if (source == null) {
				// 不能根据空对象来获取属性名称，因为这可能导致不确定的问题（如外表头行不定长）
				throw new NullPointerException("Source must not be null");
			}
			
			if (source instanceof Map) {
				// 若源数据为Map
				Map<?, ?> map = (Map<?, ?>)source;
				// Map columns follow the map's own key order.
				CollectionUtils.addAll(outFields, map.keySet().iterator());
			} else {
				// 若源数据为普通对象
				PropertyDescriptor[] sourcePds = BeanUtils.getPropertyDescriptors(source.getClass());
				// 输出有效属性
				for (int i = 0; i < sourcePds.length; i++) {
					PropertyDescriptor sourcePd = sourcePds[i];
					// 不输出"class"属性
					if ("class".equals(sourcePd.getName())) {
						continue;
					}
					// 缺少读或写方法的属性不导出
					if (sourcePd.getWriteMethod() == null || sourcePd.getReadMethod() == null) {
						continue;
					}
					
					Method readMethod = sourcePd.getReadMethod();
					if (readMethod.isVarArgs()) {
						outFields.add(sourcePd.getName());
					} else if (readMethod.getReturnType().isPrimitive()) {
						// 支持8大primitive类型
						outFields.add(sourcePd.getName());
					} else if (isUsableProperty(readMethod.getReturnType())) {
						// 支持可以直接使用的其他类型
						outFields.add(sourcePd.getName());
					}
				}
			}
			// Without labels, header titles are just the field names.
			headers.addAll(outFields);
		} else {
			for (String label : labels) {
				// "createAt:创建时间" gives field createAt, header 创建时间; "name" or "name:" gives name
				// for both; "a:b:c" and ":x" are skipped.
				String[] ss = label.trim().split(":");
				if (ss.length > 0 && ss.length <= 2 && ss[0].trim().length() != 0) {
					outFields.add(ss[0].trim());
					if (ss.length == 1 || ss[1].trim().length() == 0) {
						headers.add(ss[0].trim());
					} else {
						headers.add(ss[1].trim());
					}
				}
			}
		}
	}
	
	/**
	 * @Title: writeDataToExcel
	 * @Description: 把数据写入Excel
	 * @param workbook
	 * @param result : 源数据
	 * @param labels : "id:id，name:名称"
	 * @throws RowsExceededException
	 * @throws WriteException
	 *  String[] labels = new String[] {"id:时间Id", "name", "createAt:创建时间"};
	 */
	public void writeDataToExcel(WritableWorkbook workbook, List<?> result, String[] labels) throws RowsExceededException, WriteException {
		if (workbook == null) {
			throw new NullPointerException("WritableWorkbook must not be null");
		}
		// Unlike convert, an empty result throws, because the columns may be derived from its
		// first element.
		if (result == null || result.size() == 0) {
			throw new NullPointerException("Result - this collection must not be empty: it must contain at least 1 element");
		}
		
		processLabels(result.get(0), labels);
		// 创建工作表
		WritableSheet sheet = workbook.createSheet("First Sheet", 0);
		int col = 0;
		int row = 0;
		// 初始化时间格式
		WritableCellFormat wcfDatetimeFormat = new WritableCellFormat(
				new DateFormat(StringUtils.isNotBlank(datetimeFormat) ? datetimeFormat : DEFUALT_DATETIME_FORMAT));
		// 写标题
		col = 0;
		for (String title : headers) {
			// Row 0 holds the headers; data rows start at row 1.
			Label label = new Label(col ++, row, title);
			sheet.addCell(label);
		}
		
		for (int i = 0; i < result.size(); i ++) {
			col = 0;
			row ++;
			Object data = result.get(i);

			for (String name : outFields) {
				Object value = null;
				// Map rows are read by key, so a missing key turns into the text "null" through
				// String.valueOf, while missing bean properties turn into "".
				if (data instanceof Map) {
					value = ((Map<?, ?>)data).get(name);
				} else {
					// 获取属性值
					value = getReadMethodValue(data, name);
				}
				// Dates become real DateTime cells in the chosen format; all other values are
				// written as text.
				if (value instanceof Date) {
					DateTime dateTime = new DateTime(col ++, row, (Date)value, wcfDatetimeFormat);
					sheet.addCell(dateTime);
				} else {
					Label label = new Label(col ++, row, String.valueOf(value));
					sheet.addCell(label);
				}
			}
		}
	}
	
	/**
	 * @Title: exportExcel
	 * @Description: 导出Excel
	 * @param response
	 * @param result : 源数据
	 * @param labels : "id:时间Id" 第一部分为属性，第二部分为显示名（若没有显示名，则直接使用属性名）中间用冒号隔开
	 * @param filename : 输出文件名（自动添加.xls）
	 * @return
	 */
	public String exportExcel(HttpServletRequest request, HttpServletResponse response, List<?> result, String[] labels, String filename) {
		
		// The empty check here reports a message instead of the exception writeDataToExcel would
		// throw.
		if (result == null || result.size() == 0) {
			return "结果集不能为空";
		}
		
		WritableWorkbook workbook = null;
		try {
			// The sheet goes to the stream FileUtils.exportFile returns for filename plus ".xls".
			OutputStream output = FileUtils.exportFile(request, response, filename + ".xls");
			
			workbook = Workbook.createWorkbook(output);
			writeDataToExcel(workbook, result, labels);
			workbook.write();
			return "数据导出成功";
		} catch (IOException e) {
			return "数据导出失败IOException：" + e;
		} catch (RowsExceededException e) {
			return "数据导出失败RowsExceededException:" + e;
		} catch (WriteException e) {
			return "数据导出失败WriteException:" + e;
		} finally {
			try {
				if (workbook != null) {
					// Closing the workbook after write is what completes the file output; close
					// errors are only printed.
					workbook.close();
					workbook = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}
		}
		
		
	}

	/**
	 * Has no empty check, so a null or empty result makes writeDataToExcel throw
	 * NullPointerException, which reaches the caller.
	 */
	public String exportExcel(List<?> result, String[] labels, File file) {

		WritableWorkbook workbook = null;
		FileOutputStream fos = null;
		try {
			
			fos = new FileOutputStream(file);
			workbook = Workbook.createWorkbook(fos);
			writeDataToExcel(workbook, result, labels);
			workbook.write();
			return "数据导出成功";
		} catch (IOException e) {
			return "数据导出失败IOException：" + e;
		} catch (RowsExceededException e) {
			return "数据导出失败RowsExceededException:" + e;
		} catch (WriteException e) {
			return "数据导出失败WriteException:" + e;
		} finally {
			try {
				// The workbook is closed before the file stream it writes into.
				if (workbook != null) {
					workbook.close();
					workbook = null;
				}
				if (fos != null) {
					fos.close();
					fos = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @Title: importExcelData
	 * @Description: 读取上传的Excel里的数据
	 * @param request
	 * @param row 从第几行开始
	 * @param size 每一行有多少个String
	 * @return String : 表格内容
	 * @throws IOException
	 * @throws FileUploadException
	 * @throws BiffException
	 */
	public Map<Integer, List<String>> importExcelData(HttpServletRequest request, int row, int size) throws IOException, FileUploadException, BiffException {
		// Keys run 0, 1, 2… across all files and sheets in reading order. The method returns null
		// when no file was uploaded, or when a workbook has no sheets.
		Map<Integer, List<String>> result = new HashMap<Integer, List<String>>();
		int num = 0;
		List<InputStream> inputStreams = FileUtils.importFile(request);
		if(inputStreams.size() == 0) return null;
		for (InputStream inputStream : inputStreams) {// 遍历文件
			Workbook wb = Workbook.getWorkbook(inputStream);// 获取excel对象
			if (wb == null)
				return null;
			Sheet[] sheet = wb.getSheets();
			if (sheet == null || sheet.length == 0)
				return null;
			for (int i = 0; i < sheet.length; i++) {// 遍历表格
				int rowNum = sheet[i].getRows();
				if (rowNum == 0)
					continue;
				// row is 0-based, so row 1 skips a single header row on every sheet.
				for (int j = row; j < rowNum; j++) {// 遍历每一行
					Cell[] cells = sheet[i].getRow(j);
					// Empty rows are skipped without taking a number.
					if (cells == null || cells.length == 0)
						continue;
					List<String> lists = new ArrayList<String>();
					// Each list always holds exactly size entries: with size 3, cells [a,b] give
					// [a,b,""], and five cells give only the first three.
					if (cells.length < size) {//若每行单数单元大于cells，则认为结果cells数量是相等的，并且空单元为“”
						for (int k = 0; k < size; k ++) {
							if (k < cells.length) {
								lists.add(cells[k].getContents());
							} else {
								lists.add("");
							}
						}
					} else {//若每行单数单元小于cells,则认为只取前包含cells单元
						for (int k = 0; k < cells.length && k < size; k ++) {
							lists.add(cells[k].getContents());
						}
					}
					result.put(num, lists);
					num ++;
				}
			}
		}
		return result;
	}
	
	/**
	 * @Title: importExcel
	 * @Description: 把表格读成bean
	 * @param request
	 * @param source :实体
	 * @param propertys 属性集合
	 * @param row : 第几行开始，row从0开始
	 * @return
	 */
	public <E> List<E> importExcel(HttpServletRequest request, Class<E> source, String[] propertys, int row) {
		Map<Integer, List<String>> table = null;
		try {
			// propertys.length sets the row width, so each cell index matches a property index.
			table = importExcelData(request, row, propertys.length);
		} catch (Exception e) {
			throw new AppException("导入失败：" + e.getMessage(), e);
		}
		if (table == null || table.size() == 0) return null;
		List<E> result = new ArrayList<E>();
		// Walking 0 to size-1 matches the consecutive keys importExcelData assigns.
		for (int i = 0; i < table.size(); i ++) {
			List<String> lists = table.get(i);
			E target = null;
			try {
				target = source.newInstance();
			} catch (Exception e) {
				// Failure to instantiate, or to set any single cell, returns null for the whole
				// import and drops the rows already built.
				return null;
			}
			for (int k = 0; k < lists.size(); k ++) {
				try {
					setWriteMethodValue(target, propertys[k], lists.get(k));
				} catch (Exception e) {
					return null;
				}
			}
			result.add(target);
		}
		return result;
	}
}
