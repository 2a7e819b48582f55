/*
 * Supplies feeds of published groups and photos: one method pages the groups of a set of
 * categories and their descendants, and the others page photos by tag. Tag requests accept a
 * TagFor360 constant name, which is translated to the stored tag value. Every tag query comes from
 * getPagerAllGroupByTagSQL, which joins tags, groups and photos and, when isFirst is 0, keeps only
 * groups updated on the day before time. getAllPhotoByTag turns one page into VPhoto records, and
 * getListTotalPage runs the tag query once per constant to report page counts.
 */
package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.Category;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.util.Pager;
import cn.melneria.photolib.util.SqlBuilder;
import cn.melneria.photolib.util.SysConfig;
import cn.melneria.photolib.util.TagFor360;
import cn.melneria.photolib.vo.VPhoto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class Intf360Service extends AbstractService {
    /**
     * frontService expands a category into its descendants; sysConfig supplies the root URL and
     * group path used to build each photo link.
     */
    @Autowired
    private FrontService frontService;
    @Autowired
    private SysConfig sysConfig;

    public Pager<Group> pagerAllGroupByCategory(String categoryIds, int pageNo, int pageSize) {

        SqlBuilder sqlBuilder = new SqlBuilder();

        List<Long> routeIds = new ArrayList<Long>();

        // categoryIds is a comma-separated id string, so "3,8" gives 3, its descendants, 8, then
        // its descendants. Each id must parse as a long with no spaces, or Long.parseLong throws
        // NumberFormatException. An id with no category makes the whole call return null. A null
        // or empty string, or one starting with a comma, leaves routeIds empty.
        if (categoryIds != null) {
            int inx = categoryIds.indexOf(",");

            long categoryId = 0L;

            if (inx > 0) {
                String[] _categoryIds = categoryIds.split(",");

                for (String id : _categoryIds) {
                    categoryId = Long.parseLong(id);

                    Category category = Category.getById(categoryId);
                    if (category == null) {
                        return null;
                    }

                    routeIds.add(categoryId);

                    frontService.getAllChildren(categoryId, 1, routeIds);
                }
            } else if (inx < 0 && !categoryIds.isEmpty()) {
                //单个分类ID
                categoryId = Long.parseLong(categoryIds);

                Category category = Category.getById(categoryId);
                if (category == null) {
                    return null;
                }

                routeIds.add(categoryId);

                frontService.getAllChildren(categoryId, 1, routeIds);
            }
        }

        sqlBuilder.appendSql("select group_id from phl_group where category_id in ");
        sqlBuilder.appendValues(routeIds.toArray());
        // Only groups with status 1 are paged, newest create_at first.
        sqlBuilder.appendSql(" and status = ").appendValue(1);
        sqlBuilder.appendSql(" order by create_at desc");

        LOG.debug("pagerAllGroupByCategory - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());

        return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
    }

    public Pager<Photo> pagerAllPhotoByTag(String tag, int pageNo, int pageSize, int isFirst, String time) {
        TagFor360[] tags = TagFor360.values();
        for (TagFor360 t : tags) {
            // The tag is compared with constant names; a match is replaced by its stored value,
            // and an unmatched tag is queried as given.
            if ((t.toString()).equals(tag)) {
                tag = t.getValue();
                break;
            }
        }
        SqlBuilder sqlBuilder = getPagerAllGroupByTagSQL(tag, isFirst, time);

        LOG.debug("pagerAllPhotoByTag - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());

        return new Pager<Photo>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
    }

    public List<VPhoto> getAllPhotoByTag(String tag, int pageNo, int pageSize, int isFirst, String time) {
        List<VPhoto> vPhotos = new ArrayList<VPhoto>(1000);
        String rootUrl = sysConfig.getPc360Url();
        String pcGroup = sysConfig.getPc360Group();

        // pageNo is given both to the Pager constructor and to getPage.
        List<Photo> photos = pagerAllPhotoByTag(tag, pageNo, pageSize, isFirst, time).getPage(pageNo, Photo.class);

        VPhoto vPhoto = null;
        Group group = null;
        for (Photo p : photos) {
            group = p.getGroup();
            vPhoto = new VPhoto();
            String title = p.getName();
            // Photo name and description fall back to the group's name and description when null.
            vPhoto.setTitle(title != null ? title : group.getName());
            String desc = p.getDescription();
            vPhoto.setDesc(desc != null ? desc : group.getGroupDesc().getDescription());

            SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmm");
            Date date = group.getUpdateAt();
            // A null group update time gives the literal "00000000"; otherwise the time is
            // formatted as yyyyMMddHHmm.
            vPhoto.setUpdateTime(date != null ? dateformat.format(date) : "00000000");
            vPhoto.setUrl(p.getSourceUrl());
            vPhoto.setType(group.getCategory().getName());
            vPhoto.setScore(0);
            // Half- and full-width commas and semicolons, and spaces, become commas; then each run
            // of commas becomes "$$" (escaped because $ is special in replaceAll replacements):
            // "a, b;c" becomes "a,,b,c" and then "a$$b$$c".
            String _tag = group.getTag().replaceAll(",|，| |;|；", ",");
            _tag = _tag.replaceAll(",+", "\\$\\$");
            vPhoto.setTag(_tag);
            // The link is rootUrl, then pcGroup, then the photo id, then ".html", joined with no
            // separator.
            vPhoto.setFromUrl(rootUrl + pcGroup + p.getPhotoId() + ".html");
            vPhotos.add(vPhoto);
        }
        return vPhotos;
    }

    public Map<String, Integer> getListTotalPage(int pageSize, int isFirst, String time) {
        Map<String, Integer> totalPages = new HashMap<String, Integer>();
        SqlBuilder sqlBuilder = null;
        TagFor360[] tags = TagFor360.values();
        for (TagFor360 t : tags) {

            sqlBuilder = getPagerAllGroupByTagSQL(t.getValue(), isFirst, time);

            // Each TagFor360 constant gets its own count through a Pager built for page 1, keyed
            // by the constant name.
            totalPages.put(t.toString(), new Pager<Photo>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), 1, pageSize).getTotalPage());
            sqlBuilder = null;
        }
        return totalPages;
    }

    private SqlBuilder getPagerAllGroupByTagSQL(String tag, int isFirst, String time) {
        SqlBuilder sql = new SqlBuilder();
        sql.appendSql("SELECT d.photo_id FROM phl_group_phl_tag a, phl_tag b, phl_group c,phl_photo d ");
        sql.appendSql("WHERE b.value = ").appendValue(tag);
        sql.appendSql(" AND a.tag_id = b.tag_id AND c.group_id = a.group_id");
        sql.appendSql(" AND c.status = ").appendValue(1);
        sql.appendSql(" AND d.group_id = c.group_id");
        // With isFirst 0, time must be yyyyMMdd; it is moved back one day, and the filter covers
        // 00:00:00 to 23:59:59 of that earlier day. Any other isFirst applies no date filter. An
        // unparsable time throws IllegalArgumentException carrying the ParseException.
        if (isFirst == 0) {
            // 非首次: 只取 time 前一天内更新的图组
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            try {
                time = sdf.format(new Date(sdf.parse(time).getTime() - 24 * 60 * 60 * 1000));
            } catch (ParseException e) {
                throw new IllegalArgumentException("time: " + time, e);
            }
            SimpleDateFormat simple = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
            Date dateBegin = null;
            Date dateEnd = null;
            try {
                // These parses read a string just produced by the yyyyMMdd formatter plus a fixed
                // time, which matches the yyyyMMdd HH:mm:ss pattern.
                dateBegin = simple.parse(time + " 00:00:00");
                dateEnd = simple.parse(time + " 23:59:59");
            } catch (ParseException e) {}
            sql.appendSql(" AND c.update_at BETWEEN ").appendValue(dateBegin);
            sql.appendSql(" AND ").appendValue(dateEnd);

        }
        // Newest groups come first by group_id, with update_at only breaking ties between photos
        // of the same group.
        sql.appendSql(" ORDER BY c.group_id DESC, c.update_at DESC");
        return sql;
    }
}
