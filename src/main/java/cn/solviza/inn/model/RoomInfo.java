/*
 * Serializable base for a room or room group, holding an id, name, description, thumbnail path and
 * a selected flag through plain accessors. Being Serializable, it can be put into Intent extras or
 * a Bundle.
 */
package cn.solviza.inn.model;

import java.io.Serializable;

/**
 * 房间(组)基类
 */
public class RoomInfo implements Serializable {

    private long id; // 编号
    private String name; // 名称
    private String description; // 描述
    private String thumbnail; // 缩略图的路径
    /**
     * UI selection state stored on the model, so it is serialized along with the rest.
     */
    private boolean selected; // 是否已选中


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @param thumbnail the thumbnail to set
     */
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }


    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
