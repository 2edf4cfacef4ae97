package cn.solviza.inn.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 基类
 */
public class BaseRecord implements Serializable {
    /**
     * Shared id, time and remark for records parsed from JSON. Subclasses fill these through the
     * setters in their own fromJson methods.
     */
    private long id;
    private Date time;
    private String remark;


    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return the time
     */
    public Date getTime() {
        return time;
    }

    /**
     * @param time the time to set
     */
    public void setTime(Date time) {
        this.time = time;
    }

    /**
     * @return the remark
     */
    public String getRemark() {
        return remark;
    }

    /**
     * @param remark the remark to set
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }
}
