/*
 * Holds a template's id, name, value and its parameter, script and style strings, plus an image
 * base URL, all as public strings. fromJson reads them with optString, so missing keys become ""
 * and parsing never stops early. copy, used by clone, builds a new instance with the same values.
 * toString returns templateName for display.
 */
package cn.solviza.inn.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 模版设置
 */
public class TemplateConfig implements Serializable {

    public String templateId;
    public String templateName;
    public String templateValue;
    /**
     * Kept as the raw string from "params_json"; it is not parsed here. jsJson and cssJson are
     * handled the same way.
     */
    public String paramsJson; // 参数Json
    public String jsJson;
    public String cssJson;
    public String imageBaseUrl;


    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public String toString() {
        return templateName;
    }

    /**
     * 把json转换成对象
     *
     * @param jsonObj json对象
     * @return TemplateConfig
     */
    public static TemplateConfig fromJson(JSONObject jsonObj) {
        TemplateConfig item = new TemplateConfig();

        item.templateId = jsonObj.optString("id");
        item.templateName = jsonObj.optString("name");
        item.templateValue = jsonObj.optString("value");

        item.paramsJson = jsonObj.optString("params_json");
        item.jsJson = jsonObj.optString("js_json");
        item.cssJson = jsonObj.optString("css_json");
        item.imageBaseUrl = jsonObj.optString("image_base_url");
        return item;
    }

    /**
     * Assigns each field in turn; any new field must be added here too, or copies will lose it.
     */
    public TemplateConfig copy() {
        TemplateConfig item = new TemplateConfig();
        item.templateId = templateId;
        item.templateName = templateName;
        item.templateValue = templateValue;
        item.paramsJson = paramsJson;
        item.jsJson = jsJson;
        item.cssJson = cssJson;
        item.imageBaseUrl = imageBaseUrl;

        return item;
    }
}
