package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.ExtraFunction;
import cn.melneria.photolib.entity.ExtraTag;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.exception.AppException;
import cn.melneria.photolib.util.Pager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ExtraService {

    public ExtraFunction getExtraFunction(long id) {
        return null;
    }

    // TODO no implement
    public void saveExtraFunction(Group group, Map<String, String[]> params) {

    }

    // TODO no implement
    public void saveExtraFunction(Map<String, String[]> params) {

    }

    // TODO no implement
    public List getAllExtra() {
        return null;
    }

    // TODO no implement
    public ExtraFunction searchExtra(String tagValue) {
        return null;
    }

    // TODO no implement
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void removeExtra(long extra_id) {

    }

    public String getTitleByTagValue(String tag) {
        return null;
    }

    // TODO no implement
    public Pager getExtraTagByparenTag(long tid) {
        return null;
    }

    // TODO no implement
    public List getTagListByPager(Pager pager) {
        return null;
    }

    // TODO no implement
    public ExtraTag getExtraTag(long tid) {
        return null;
    }

    // TODO no implement
    public ExtraFunction getNewTagByparent(long tid) {
        return null;
    }

    // TODO no implement
    public void savaExtraTag(Map<String, String[]> params) {

    }

    // TODO no implement
    public void updateExtraTag(Map<String, String[]> params) {
    }

    // TODO no implement
    public void removeTag(long id) {
    }

    // TODO no implement
    public void publishTag(List<Long> id, long userid) {
    }

    // TODO no implement
    public void lockTag(List<Long> id, long userid) {
    }

    // TODO no implement
    public long getTagParentId(long id) {
        return id;
    }

    // TODO no implement
    public List getTagListByValue(String tagValue) {
        return null;
    }

    // TODO no implement
    public Pager getTagPagerByValue(String tagValue, int pageNo, int pageSize) {
        return null;
    }

    // TODO no implement
    public List findAllExtraTag() {
        return null;
    }

    // TODO no implement
    public List getExtraTagByCount(List<Long> idList, long extraTagId) {
        return null;
    }

    // TODO no implement
    public Pager searchTag(long extraTagId, String tagValue, Date from, Date to, int status, int gnum, int lnum) {
        return null;
    }

    // TODO no implement
    public Pager getQueryByTagC(String query, String tagValue, List<Long> cateList, int pageSize) {
        return null;
    }

    // TODO no implement
    public Map<Long, Map<String, Object>> getPhotoCountByTag(List<String> tagList, List<Long> idList) {
        return null;
    }

    // TODO no implement
    public List<String> getQueryListTag(Pager pager) {
        return null;
    }

    // TODO no implement
    public List<String> getQueryByAllTagC(String query, String tagValue, List<Long> cateList) {
        return null;
    }

    // TODO no implement
    public ExtraFunction getExtraTagByValue(String tagValue) {
        return null;
    }

    // TODO no implement
    public void importExtraTag(long parentId, long userId) throws AppException {
    }

    // TODO no implement
    public void exportExtraTag(long extraTagId, String tagValue, Date from, Date to, int status) {
    }

    // TODO no implement
    public Pager pagerChildrenExtraTag(long parentExtraTagId, int pageNo, int pageSize) {
        return null;
    }

    // TODO no implement
    public Map<Object, Map<String, Long>> getPhotoAndTag(List<Photo> photos) {
        return null;
    }

    // TODO no implement
    public Map<String, Long> getParseTags(String tagStr) {
        return null;
    }

    // TODO no implement
    public Map<Object, Map<String, Long>> getGroupAndTag(List<Group> groups) {

        return null;
    }

}
