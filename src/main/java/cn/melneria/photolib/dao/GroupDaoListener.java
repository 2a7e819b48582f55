/*
 * Enriches a Group right after it is selected. It loads the group's tags in stored order into a
 * comma-joined tag string and an id array, then derives the cover URL and a relative height from
 * the group's first photo. Only PostSelect does anything; other events leave the entity untouched.
 */
package cn.melneria.photolib.dao;

import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.entity.Tag;

import java.util.List;

import org.gelivable.dao.DaoListener;
import org.gelivable.dao.GeliDao;
import org.springframework.beans.factory.annotation.Autowired;

public class GroupDaoListener implements DaoListener{

    @Autowired
    GeliDao geliDao;

    @Override
    public Class getEntityType() {
        return Group.class;
    }

    @Override
    public void onEvent( Event event, Object entity ) {
        Group group = (Group)entity;
        switch (event) {
        case PostSelect: {
            // The exists clause drops link rows whose tag no longer exists in phl_tag, so the id
            // array holds only live tags.
            String getTagSql = "select b.tag_id from  phl_group_phl_tag b "
                    + "where b.group_id = ? "
                    + " and exists (select 1 from phl_tag a where a.tag_id = b.tag_id) "
                    + " order by b.seq";
            List<Tag> tags = geliDao.list(Tag.class,getTagSql,group.getGroupId());
            if(tags != null){
                StringBuilder tagText = new StringBuilder();
                int tagSize = tags.size();
                long[] tagIds = new long[tagSize];
                for(int i=0;i<tagSize;i++){
                    Tag tag = tags.get(i);
                    // The comma goes only between values, e.g. tags sky and sea give "sky,sea".
                    if(i != 0)
                        tagText.append(',');
                    tagText.append(tag.getValue());
                    tagIds[i] = tag.getTagId();
                }
                group.setTag(tagText.toString());
                group.setTagIds(tagIds);
            }
            
            Photo photo = group.getFirstPhoto();
            group.setFirstImgUrl(photo.getNormalUrl());
            int height = photo.getHeight();
            long width = photo.getWidth();
            // Height scaled to a 210-unit width: 300 high by 400 wide gives 63000/400 = 157 after
            // integer division, and a zero width gives 0 instead of dividing by zero.
            group.setRelativeHeight((int)(width != 0 ? height * 210/ width : 0));
            
        }
        break;
        }
    }
}
