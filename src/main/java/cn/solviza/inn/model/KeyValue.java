/*
 * Pairs a key with a display value. toString returns the value, so anything that renders the
 * object as text shows the value while code can still read the key. copy and clone produce a new
 * instance with the same two strings.
 */
package cn.solviza.inn.model;

import java.io.Serializable;

/**
 * 键值对 对应下拉框
 */
public class KeyValue implements Serializable {
    public String key;
    public String value;


    /**
     * Returns copy() rather than calling Object.clone. The class is not Cloneable, and this
     * override never throws.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public KeyValue() {

    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public KeyValue copy() {
        KeyValue obj = new KeyValue();
        obj.key = this.key;
        obj.value = this.value;
        return obj;
    }

}
