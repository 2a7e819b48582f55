/*
 * Maps one row of phl_group_daily_counter, a group's vote count for a given date, and offers a
 * static lookup of that row by group and date.
 */
package cn.melneria.photolib.entity;

import java.util.Date;
import java.util.List;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;

/**
 * 
 * 套图日统计<br>
 * 对应表phl_group_daily_counter
 * 
 */
@Entity(tableName = "phl_group_daily_counter")
public class GroupDailyCounter {

    @Id
    @Column(name="group_daily_counter_id")
    private long groupDailyCounterId;
    
    @Column(name="group_id")
    private long groupId;
    
    /**
     * Compared for equality in the lookup, so the caller's Date must match the stored value as the
     * database compares it.
     */
    @Column(name="count_date")
    private Date countDate;
    
    @Column(name="vote_num")
    private int voteNum;
    
    @Column(name="update_at")
    private Date updateAt;
    

    /**
     * Returns the first row whose group_id and count_date equal the arguments, or null when none
     * match. DataAccessException is not caught here. Without ORDER BY, if several rows share a
     * group and date, which one is returned is not fixed.
     */
    public static GroupDailyCounter getByGroupIdAndCountDate(long groupId, Date countDate) {
        String sql = "SELECT group_daily_counter_id FROM phl_group_daily_counter where group_id = ? and count_date = ? ";
        List<GroupDailyCounter> list = GeliUtils.getDao().list(GroupDailyCounter.class, sql, new Object[] { groupId, countDate });
        GroupDailyCounter gdc = null;
        if (list != null && list.size() != 0) {
            gdc = list.get(0);
        }
        return gdc;
    }
    
    public long getGroupDailyCounterId() {
        return groupDailyCounterId;
    }

    public void setGroupDailyCounterId(long groupDailyCounterId) {
        this.groupDailyCounterId = groupDailyCounterId;
    }

    
    public long getGroupId() {
        return groupId;
    }

    
    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    
    public Date getCountDate() {
        return countDate;
    }

    
    public void setCountDate(Date countDate) {
        this.countDate = countDate;
    }

    
    public int getVoteNum() {
        return voteNum;
    }

    
    public void setVoteNum(int voteNum) {
        this.voteNum = voteNum;
    }

    
    public Date getUpdateAt() {
        return updateAt;
    }

    
    public void setUpdateAt(Date updateAt) {
        this.updateAt = updateAt;
    }

}
