/*
 * Describes a static page publishing task as a row of phl_publish_task, mapped by gelivable DAO
 * annotations and marked deprecated. It holds only plain fields with getters and setters, and each
 * task is tied to a transaction task through transactionId.
 */
package cn.melneria.photolib.entity;

import java.util.Date;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.Id;

/**
 * 静态页面发布任务
 */
@Deprecated
@Entity(tableName = "phl_publish_task")
public class PublishTask {

    @Id
    @Column(name = "publish_task_id")
    private long publishTaskId;
    /**
     * Number of pages the task covers; as a primitive int it reads 0 when never set.
     */
    @Column(name = "page_count")
    private int pageCount;
    /**
     * 事务任务id
     */
    @Column(name = "transaction_id")
    private long transactionId;

    /**
     * Outcome of the task as a bare int, with no constants for its values defined in this class.
     */
    private int result;
    private String uri;

    /**
     * Stored in column publish_at, and it stays null until a time is set.
     */
    @Column(name = "publish_at")
    private Date publishAt;


    public long getPublishTaskId() {
        return publishTaskId;
    }

    public void setPublishTaskId(long publishTaskId) {
        this.publishTaskId = publishTaskId;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Date getPublishAt() {
        return publishAt;
    }

    public void setPublishAt(Date publishAt) {
        this.publishAt = publishAt;
    }
}
