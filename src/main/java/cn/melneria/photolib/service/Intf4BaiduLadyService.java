package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.Category;
import cn.melneria.photolib.entity.Config;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.GroupDesc;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.util.Pager;
import cn.melneria.photolib.util.SqlBuilder;
import cn.melneria.photolib.util.StringUtils;
import cn.melneria.photolib.util.TagForBaidu;
import cn.melneria.photolib.vo.VLadyPhoto;
import cn.melneria.photolib.vo.VLadyPic;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.math.NumberUtils;
import org.gelivable.dao.GeliDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a Spring repository bean, which is a singleton by default, so one instance and its
 * set_id field serve every caller.
 */
@Repository
public class Intf4BaiduLadyService extends AbstractService {

	/**
	 * Used only to add the child categories of the two pet categories.
	 */
	@Autowired
	private FrontService frontService;
	
    /**
     * Runs the dress-feed query and returns Group entities directly.
     */
    @Autowired
    protected GeliDao geliDao;

    /**
     * Id of the most recently converted pet group, kept as a string and starting at "0"; both pet
     * conversion methods write it.
     */
    String set_id = "0";


    /**
     * (分页)返回VLadyPhoto列表
     */
    @Transactional
    public List<VLadyPhoto> getVLadyPhotoList(int pageNo, int pageSize, boolean isFirst, String time) {
        // Builds the pet query for the requested page and converts each Group on it in order; a
        // null or empty page gives an empty list. With isFirst true no time window is applied, so
        // every matching group is paged.
        VLadyPhoto item = null;
        List<VLadyPhoto> itemList = new ArrayList<VLadyPhoto>();

        Pager<Group> groupPager = getAllGroups(pageNo, pageSize, isFirst, time);
        List<Group> groupList = groupPager.getPage(pageNo, Group.class);
        if (groupList != null && groupList.size() > 0) {
            for (int i = 0; i < groupList.size(); i++) {
                Group group = groupList.get(i);
                item = getVLadyPhotoItem(group);
                itemList.add(item);
            }
        }
        return itemList;
    }

    /**
     * 根据时间段获取数据列表
     */
    public List<VLadyPhoto> getVLadyPhotoList(String fromtime, String nowtime) {
    	// Dress feed: groups are filtered by the fixed tag list and an update-time range that ends
    	// at nowtime and may start at fromtime. When nothing matches, an empty list is returned
    	// rather than null.
    	List<VLadyPhoto> photoList = new ArrayList<VLadyPhoto>();
    	VLadyPhoto photoItem = null;
        List<String> tags = getBaiduTags();
        List<Group> dressGroups = getDressGroups(fromtime, nowtime, tags);
        if (dressGroups == null || dressGroups.size() == 0) {
        	return photoList;
        }
        for (Group group : dressGroups) {
        	photoItem = getVladyPhotoDress(group);
        	photoList.add(photoItem);
        }
        return photoList;
    }

    /**
     * Fixed tag values, at least one of which a dress group must carry; a new list is built on
     * each call, so callers may modify it.
     */
    public List<String> getBaiduTags(){
    	List<String> tags = new ArrayList<String>();
    	tags.add("流行趋势");
    	tags.add("新品发布");
    	tags.add("明星活动");
    	tags.add("时装周");
    	tags.add("秀场动态");
    	tags.add("时装");
    	tags.add("礼服");
    	tags.add("鞋履");
    	tags.add("手袋");
    	tags.add("珠宝");
    	tags.add("腕表");
    	tags.add("时尚杂志");
    	tags.add("明星写真");
    	tags.add("广告大片");
    	tags.add("秀场大片");
    	tags.add("日韩街拍");
    	tags.add("甜美街拍");
    	tags.add("欧美街拍");
    	tags.add("时尚街拍");
    	tags.add("优雅街拍");
    	tags.add("明星街拍");
    	tags.add("名媛街拍");
    	tags.add("显瘦搭配");
    	tags.add("白富美搭配");
    	tags.add("小个子搭配");
    	tags.add("情侣搭配");
    	tags.add("显腿长搭配");
    	tags.add("聚会/约会搭配");
    	tags.add("日系搭配");
    	tags.add("时尚搭配");
    	tags.add("韩范搭配");
    	tags.add("度假搭配");
    	tags.add("明星搭配");
    	tags.add("通勤搭配");
    	tags.add("休闲搭配");
    	tags.add("潮人搭配");
    	tags.add("复古搭配");
    	tags.add("名媛搭配");
    	tags.add("初秋搭配");
    	tags.add("秋冬搭配");
    	tags.add("春夏搭配");
		tags.add("Michael Kors");
		tags.add("longchamp");
		tags.add("Tory Burch");
		tags.add("kate spade");
		tags.add("小i,t");
		tags.add("Topshop");
		tags.add("Marc Jacobs");
		tags.add("Alexander Wang");
		tags.add("Vivienne Westwood");
    	return tags;
    }

    /**
     * 按标签和更新时间查询有版权的图集
     */
    public List<Group> getDressGroups(String from, String to, List<String> tags) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("SELECT DISTINCT g.group_id FROM phl_group g , phl_category c , "
				+ "phl_group_phl_tag gt, phl_tag t ");
		sqlBuilder.appendSql(" WHERE g.STATUS = 1 AND c.status = 1 AND g.propstr2 = '有版权' AND g.category_id = c.category_id ");
		sqlBuilder.appendSql(" AND g.group_id = gt.group_id  AND t.tag_id = gt.tag_id ");
		// The upper bound is always applied, so to must be supplied; a blank from leaves the range
		// open at the start.
		sqlBuilder.appendSql(" AND g.update_at <= ").appendValue(to);
		if(StringUtils.isNotBlank(from)){
			sqlBuilder.appendSql(" AND g.update_at >= ").appendValue(from);
		}
		// Each tag is added as a separate value for the IN list instead of being written into the
		// SQL text.
		sqlBuilder.appendSql(" AND t.VALUE IN ").appendValues(tags.toArray());
		sqlBuilder.appendSql(" ORDER BY g.group_id DESC ");

		// Rows come back newest group id first.
		return geliDao.list(Group.class, sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt());
	}

    /**
     * 获取所有Group列表
     */
    public Pager<Group> getAllGroups(int pageNo, int pageSize, boolean isFirst, String time) {
        // The category half and the tag half select the same three columns (set_id, cateId,
        // create_at), which lets UNION ALL combine them. A group that is in a pet category and
        // also carries a pet tag appears twice. Each half is parenthesised so that its own ORDER
        // BY stays valid.
        SqlBuilder sqlBuilder = getAllGroupsByCateSQL(isFirst, time).appendSql(" union all ");
        sqlBuilder = getAllGroupsByTagSQL(isFirst, time, sqlBuilder);

        // Logs the assembled SQL and values at debug level.
        LOG.debug("getAllGroups - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());

        // Paging is left to Pager, which receives the full SQL and values together with the page
        // number and size.
        return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
    }

    /**
     * Appends the tag half to the builder it is given and returns that same builder, so it must
     * come after the category half and the " union all " separator. The two tag values are literal
     * in the SQL, not added as values.
     */
    public SqlBuilder getAllGroupsByTagSQL(boolean isFirst, String time, SqlBuilder sqlBuilder) {
        sqlBuilder.appendSql("( SELECT pg.group_id set_id,pg.category_id cateId,pg.create_at create_at ")
                .appendSql(" FROM phl_group pg ")
                .appendSql(" JOIN phl_group_phl_tag pgpt ON pg.group_id = pgpt.group_id ")
                .appendSql(" JOIN phl_tag pt ON pt.tag_id = pgpt.tag_id ")
                .appendSql(" WHERE pt.value in ('狗狗','猫猫')")
                .appendSql(" and pg.status = 1");
        // For an incremental run, applies the same seven-day window as the category half.
        if (!isFirst) {
            getTimeSql(time, sqlBuilder);
        }
        sqlBuilder.appendSql(" order by pg.group_id desc )");
        return sqlBuilder;
    }

    /**
     * Starts from categories 817 and 1054; each id is added, and the same list is handed to
     * getAllChildren so child categories can join the IN list too.
     */
    public SqlBuilder getAllGroupsByCateSQL(boolean isFirst, String time) {
        long[] cateArr = {817l, 1054l};
        List<Long> cateIds = new ArrayList<Long>();
        for (int i = 0; i < cateArr.length; i++) {
            Category cate = Category.getById(cateArr[i]);
            cateIds.add(cate.getCategoryId());
            frontService.getAllChildren(cate.getCategoryId(), 1, cateIds);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.appendSql("( SELECT pg.group_id set_id,pg.category_id cateId,pg.create_at create_at FROM phl_group pg ")
                .appendSql(" WHERE pg.category_id in ")
                .appendValues(cateIds.toArray())
                .appendSql(" and pg.status = ").appendValue(1);
        if (!isFirst) {
            getTimeSql(time, sqlBuilder);
        }
        sqlBuilder.appendSql(" order by pg.group_id desc )");
        return sqlBuilder;
    }

    /**
     * 作业时间段搜索后的sql
     *
     * @param time
     * @param sqlBuilder
     * @return
     */
    public String getTimeSql(String time, SqlBuilder sqlBuilder) {
        //获取开始结束时间（圈时间范围）
        String week_ago_time = null;
        // Appends a condition that matches groups updated or created between midnight seven days
        // before time and midnight of time itself. time must be in yyyyMMdd form, or
        // IllegalArgumentException is thrown. The builder is changed in place, and the returned
        // string is only a snapshot of its SQL.
        String now_time = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            // Seven days in milliseconds is 60*60*24*1000*7 = 604,800,000, which is below the int
            // limit of 2,147,483,647, so the int product does not overflow before it is subtracted
            // from the long.
            week_ago_time = sdf.format(new Date(sdf.parse(time).getTime() - (60 * 60 * 24 * 1000 * 7)));
            now_time = sdf.format(new Date(sdf.parse(time).getTime()));
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex);
        }

        SimpleDateFormat simple = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        Date dateBegin = null;
        Date dateEnd = null;

        try {
            // Both bounds are rebuilt at 00:00:00, so the window covers whole days and ends at the
            // start of the given day.
            dateBegin = simple.parse(week_ago_time + " 00:00:00");
            dateEnd = simple.parse(now_time + " 00:00:00");
        } catch (ParseException e) {
        }

        sqlBuilder.appendSql(" AND (pg.update_at BETWEEN ");
        sqlBuilder.appendValue(dateBegin);
        sqlBuilder.appendSql(" AND ");
        sqlBuilder.appendValue(dateEnd);

        // The OR sits inside the parenthesis opened above, so it cannot bypass the status and
        // category conditions added earlier.
        sqlBuilder.appendSql(" OR pg.create_at BETWEEN ");
        sqlBuilder.appendValue(dateBegin);
        sqlBuilder.appendSql(" AND ");
        sqlBuilder.appendValue(dateEnd);
        sqlBuilder.appendSql(")");

        return sqlBuilder.getSql();
    }

    /**
     * 将Group中的图片转换为VLadyPic列表
     */
    public List<VLadyPic> getVLadyPicItem(Group group) {
        // Converts each photo of the group into one VLadyPic, in the order group.getPhotos returns
        // them.
        List<VLadyPic> vpicList = new ArrayList<VLadyPic>();
        VLadyPic vpic = null;
        if (!set_id.equals(group.getGroupId())) {
            set_id = group.getGroupId() + "";
        }
        List<Photo> photoList = group.getPhotos();
        for (Photo photo : photoList) {
            vpic = new VLadyPic();

            String set_from_url = "http://photo.lady.example/group/" + photo.getPhotoId() + ".html?ad=10107";

            // The photo with seq 1 is marked as the cover (1); every other photo gets 0.
            if (photo.getSeq() == 1) {
            	vpic.setPicIfCov(1);
            } else {
            	vpic.setPicIfCov(0);
			}

            vpic.setPicId(photo.getPhotoId() + "");
            vpic.setPicType("宠物");
            vpic.setPicUrl(photo.getSourceUrl());
            vpic.setPicFromUrl(set_from_url);
            String tag = group.getTag();
            // Normalises the group tag string: each comma, full-width comma, space, semicolon or
            // full-width semicolon becomes a comma, then each run of commas becomes "$$". For
            // example "a, b；c" becomes "a,,b,c", then "a$$b$$c", which splits into [a, b, c].
            String _tag = tag.replaceAll(",|，| |;|；", ",");
            _tag = _tag.replaceAll(",+", "\\$\\$");

            List<String> tagLst = Arrays.asList(_tag.split("\\$\\$"));

            // The category id is reparsed from its string form; NumberUtils.toInt gives 0 when
            // parsing fails, and 0 falls to the default branch.
            int cateId = NumberUtils.toInt(group.getCategory().getCategoryId()+"");
            // Categories 817 and 1054 each get their own category tag, optionally followed by "$$"
            // and a dog or cat tag. The dog tag GG is checked first, so a group that has both
            // keeps only the dog tag. The cat tag is written as a fixed literal rather than MM's
            // value.
            switch (cateId) {
				case 817:
					if(tagLst.contains(TagForBaidu.GG.getValue())){
						vpic.setPicTag(TagForBaidu.MCQT.getValue() + "$$" + TagForBaidu.GG.getValue());
					}else if(tagLst.contains(TagForBaidu.MM.getValue())){
			        	vpic.setPicTag(TagForBaidu.MCQT.getValue() + "$$" + "喵星人");
			        }else{
					    vpic.setPicTag(TagForBaidu.MCQT.getValue());
				    }
					break;
				case 1054:
					if(tagLst.contains(TagForBaidu.GG.getValue())){
						vpic.setPicTag(TagForBaidu.BXCLY.getValue() + "$$" + TagForBaidu.GG.getValue());
			        }else if(tagLst.contains(TagForBaidu.MM.getValue())){
			        	vpic.setPicTag(TagForBaidu.BXCLY.getValue() + "$$" + "喵星人");
			        }else{
						vpic.setPicTag(TagForBaidu.BXCLY.getValue());
					}
					break;
				default:
					// Outside the two categories only the dog or cat tag is set, and a group with
					// neither gets no picture tag.
					if(tagLst.contains(TagForBaidu.GG.getValue())){
						vpic.setPicTag(TagForBaidu.GG.getValue());
			        }else if(tagLst.contains(TagForBaidu.MM.getValue())){
			        	vpic.setPicTag("喵星人");
			        }
					break;
			}

            // The description falls back from the photo to the group and then to "". Whichever
            // text is used is cut to 200 characters, so a 250-character text keeps only characters
            // 0 to 199.
            GroupDesc groupDesc = group.getGroupDesc();
            String gdesc = (groupDesc == null) ? null : groupDesc.getDescription();
            String pdesc = photo.getDescription();
            if (pdesc != null) {

                if(StringUtils.length(pdesc) > 200){
                    vpic.setPicDesc(StringUtils.substring(pdesc, 0, 200));
                }else{
                    vpic.setPicDesc(pdesc);
                }

            } else {
                if(gdesc != null && StringUtils.length(gdesc) > 200){
                    vpic.setPicDesc(StringUtils.substring(gdesc, 0, 200));
                }else{
                    vpic.setPicDesc((gdesc == null) ? "" : gdesc);
                }
            }
            // A photo without a name takes the group's name as its title.
            vpic.setPicTitle((photo.getName() != null) ? photo.getName() : group.getName());
            vpic.setSetPicSeq(photo.getSeq());
            // Picture time is the group's creation time in epoch milliseconds, as a string; the
            // set's ext field uses the same value.
            vpic.setPicTime(group.getCreateAt().getTime() + "");
            vpicList.add(vpic);
        }
        return vpicList;
    }

    /**
     * 将项Group转换为VLadyPhoto
     */
    public VLadyPhoto getVLadyPhotoItem(Group group) {
        // Converts the pictures first through getVLadyPicItem, which already updates set_id, and
        // then fills the set fields from the group.
        VLadyPhoto vphoto = new VLadyPhoto();
        List<VLadyPic> vpicList = getVLadyPicItem(group);
        if (!set_id.equals(group.getGroupId())) {
            set_id = group.getGroupId() + "";
        }
        vphoto.setPicAppId(group.getGroupId());
        GroupDesc groupDesc = group.getGroupDesc();
        // Uses 0 as the description id when the group has no description record.
        vphoto.setPicDesAppId((groupDesc == null) ? 0 : groupDesc.getGroupDescId());
        vphoto.setSetPicNum(group.getPhotoCnt() + "");
        vphoto.setSetType("宠物");
        String desc = (groupDesc == null) ? null : groupDesc.getDescription();
        // Applies the same 200-character cut and empty-string fallback as the picture description,
        // but uses only the group description.
        if(desc != null && StringUtils.length(desc) > 200){
            vphoto.setSetDesc(StringUtils.substring(desc, 0, 200));
        }else{
            vphoto.setSetDesc((desc == null) ? "" : desc);
        }

        vphoto.setSetTitle(group.getName());
        vphoto.setSetExt(group.getCreateAt().getTime() + "");
        vphoto.setSetClass(0);
        vphoto.setPicList(vpicList);
        return vphoto;
    }

    /**
     * 写文件
     */
    public void writeFile(String text, boolean isFirst, int pageNo) {
        // Reads publishRoot from a properties file on the classpath; a load failure is rethrown as
        // RuntimeException.
        InputStream is = getClass().getResourceAsStream("/intf4Baidu.properties");
        Properties props = new Properties();
        String publishUrl = null;
        try {
            props.load(is);
            publishUrl = props.getProperty("publishRoot");
        } catch (IOException e) {
            System.err.println("载入properties文件异常");
            throw new RuntimeException(e);
        }

        // A full export writes alldata_<pageNo>.xml and an incremental one writes
        // data_<pageNo>.xml; for example, incremental page 3 becomes publishRoot/data_3.xml.
        if (isFirst) {
            publishUrl = publishUrl + "/alldata_" + pageNo + ".xml";
        } else {
            publishUrl = publishUrl + "/data_" + pageNo + ".xml";
        }
        // Writes the page as GBK, then re-encodes the same file to UTF-8; a re-encoding failure is
        // rethrown.
        writeFile(publishUrl, text);
        try {
            transferFile(publishUrl, publishUrl);
        } catch (IOException e) {
            System.err.println("文件转码失败！");
            throw new RuntimeException(e);

        }
    }


    /**
     * 把服饰的xml写入文件
     */
    public boolean writeFile(String text) {
        // Writes the dress feed under the directory taken from config record 1, then re-encodes it
        // to UTF-8. Returns true only when re-encoding succeeds; a re-encoding failure is printed
        // and gives false, while a write failure still throws RuntimeException.
        String publishUrl = null;
        boolean flag = false;
        Config config =  Config.getById(1l);
        String url = config.get("baiduDress_url");
        publishUrl = url + "/baidupclady.xml";
        writeFile(publishUrl, text);
        try {
            transferFile(publishUrl, publishUrl);
            flag = true;
        } catch (IOException e) {
            System.err.println("文件转码失败！");
            e.printStackTrace();

        }
        return flag;
    }

    /**
     * Creates missing parent directories, then overwrites destFilePath with the text encoded as
     * GBK, so empty text gives an empty file. Write errors are wrapped in RuntimeException, and
     * the stream is closed in finally, with close errors ignored.
     */
    public void writeFile(String destFilePath, String text) {
        File toFile = new File(destFilePath);
        if (toFile.getParentFile().exists() == false) {
            toFile.getParentFile().mkdirs();
        }
        if (StringUtils.isEmpty(text)) {
            text = "";
        }
        OutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(toFile)));
            out.write(text.getBytes("GBK"));
            out.flush();

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * @throws IOException
     * @Title transferFile
     * @Description 将文件转码
     */
    public void transferFile(String srcFileName, String destFileName) throws IOException {
        // Reads the whole source into memory as GBK lines and closes it before opening the
        // destination. Callers pass the same path for both, and opening the destination first
        // would truncate the file before it was read. Each line, including the last, gets the
        // platform line separator appended.
        String line_separator = System.getProperty("line.separator");
        FileInputStream fis = new FileInputStream(srcFileName);
        StringBuffer content = new StringBuffer();
        DataInputStream in = new DataInputStream(fis);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "GBK"));
        String line = null;
        while ((line = reader.readLine()) != null)
            content.append(line + line_separator);
        reader.close();
        in.close();
        fis.close();
        // Writes the destination as UTF-8, replacing whatever it held before.
        Writer ow = new OutputStreamWriter(
                new FileOutputStream(destFileName), "utf-8");
        ow.write(content.toString());
        ow.close();
    }

    /**
     * Builds a dress set record: pictures first, then title, description, type, tags and update
     * time.
     */
    public VLadyPhoto getVladyPhotoDress(Group group) {
        VLadyPhoto vphoto = new VLadyPhoto();
        List<VLadyPic> vpicList = getVLadyPicDress(group);
        vphoto.setPicList(vpicList);
        vphoto.setSetTitle(group.getName());
        GroupDesc groupDesc = group.getGroupDesc();
        String desc = null;
        if (groupDesc != null) {
            desc = groupDesc.getDescription();
        }
        // Strips HTML from the group description before the 500-character cut; a group without a
        // description gets "".
        if (desc != null) {
            desc = StringUtils.html2Text(desc);
        }
        else {
            desc = "";
        }
        if (StringUtils.length(desc) > 500) {
            vphoto.setSetDesc(StringUtils.substring(desc, 0, 500));
        } else {
            vphoto.setSetDesc(desc);
        }
        vphoto.setSetType("服饰");
        // Only commas count as separators here, with each run becoming "$$"; for example "a,,b,c"
        // becomes "a$$b$$c".
        String tag = group.getTag();
        tag = tag.replaceAll(",+", "\\$\\$");
        vphoto.setSetTag(tag);
        vphoto.setSetKeyWord("");
        vphoto.setSetLevel(1);
        Date upTime = group.getUpdateAt();
        // Converts the update time from milliseconds to whole seconds by integer division, so
        // 12,345 ms becomes 12.
        long unixTime = upTime.getTime() / 1000;
        vphoto.setUnixtime(unixTime);
        return vphoto;
    }

    /**
     * Converts at most the first 20 photos, so a group of 35 photos yields 20 pictures; a null or
     * empty photo list yields an empty list.
     */
    public List<VLadyPic> getVLadyPicDress(Group group) {
        List<VLadyPic> vpicList = new ArrayList<VLadyPic>();
        List<Photo> photoList = group.getPhotos();
        VLadyPic vpic = null;
        Photo photo = null;
        if (photoList != null && photoList.size() > 0) {
            for (int i = 0; i < photoList.size() && i < 20; i++) {
                photo = photoList.get(i);
                vpic = new VLadyPic();
                vpic.setPicUrl(photo.getSourceUrl());
                String set_from_url = "http://photo.lady.example/group/" + photo.getPhotoId() + ".html#ldjc4ta=bd_photo";
                vpic.setPicFromUrl(set_from_url);
                String pname = photo.getName();
                // A blank photo name falls back to the group name.
                if (StringUtils.isBlank(pname)) {
                    vpic.setPicTitle(group.getName());
                } else {
                    vpic.setPicTitle(pname);
                }
                String pdesc = photo.getDescription();
                // A non-blank photo description is stripped of HTML and cut to 500 characters.
                // Otherwise the group description is treated the same way, or "" is used when the
                // group has none.
                if (StringUtils.isNotBlank(pdesc)) {
                    pdesc = StringUtils.html2Text(pdesc);
                    if (StringUtils.length(pdesc) > 500) {
                        vpic.setPicDesc(StringUtils.substring(pdesc, 0, 500));
                    } else {
                        vpic.setPicDesc(pdesc);
                    }
                } else {
                    GroupDesc groupDesc = group.getGroupDesc();
                    String gdesc = null;
                    if (groupDesc != null) {
                        gdesc = groupDesc.getDescription();
                    }
                    if (gdesc != null) {
                        gdesc = StringUtils.html2Text(gdesc);
                    } else {
                        gdesc = "";
                    }
                    if (StringUtils.length(gdesc) > 500) {
                        vpic.setPicDesc(StringUtils.substring(gdesc, 0, 500));
                    } else {
                        vpic.setPicDesc(gdesc);
                    }
                }
                vpic.setSetPicSeq(photo.getSeq());
                vpicList.add(vpic);
            }
        }
        return vpicList;
    }
}
