/*
 * Groups, for one date, the booking entries and the room list as public lists. Both lists start
 * empty rather than null, so callers can add to them or iterate over them at once.
 */
package cn.solviza.inn.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 指定日期的可用房间
 */
public class RoomAvailability implements Serializable {


    /**
     * Null until assigned; no constructor sets it.
     */
    public Date date;
    public List<RoomBase> rooms = new ArrayList<RoomBase>(); // 预订列表
    public List<Room> items = new ArrayList<Room>(); // 房间清单
}
