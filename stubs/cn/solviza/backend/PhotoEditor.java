/*
 * Part of the replacement backend server (see ReplacementServer): the photo editor's catalogues (label effects, web effects, animations, fonts with their files) and uploaded images, kept in memory.
 */
package cn.solviza.backend;

import cn.solviza.backend.ReplacementServer.Failure;
import cn.solviza.backend.ReplacementServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class PhotoEditor {

    /** The fonts this machine has (Debian's fonts-dejavu-core), of which the served fonts are copies. */
    static final String MACHINE_FONTS = "/usr/share/fonts/truetype/dejavu";

    final ReplacementServer server;

    /** The photo's web effects (ylq.getEffects): {dir, name, preview}; the first is "none". */
    public final List<JSONObject> effects = new ArrayList<JSONObject>();
    /** The sticker animations (ylq.getAnimations): {dir, name, preview}; the first is "none". */
    public final List<JSONObject> animations = new ArrayList<JSONObject>();
    /** The label effects (ylq.getLabelEffects): {id, name, value, params_json, js_json, css_json, image_base_url}. */
    public final List<JSONObject> labelEffects = new ArrayList<JSONObject>();
    /** The fonts (ylq.getFontList) with their files under files/. */
    public final List<JSONObject> fonts = new ArrayList<JSONObject>();
    /** Panoramas (ylqa.getPanoList, ylqa.getInfoBypanoid): {panoId, title, thumb, latitude, longitude}. */
    public final List<JSONObject> panos = new ArrayList<JSONObject>();
    /** Uploaded images (ylq.uploadImage): file name -> bytes. */
    public final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

    public PhotoEditor(ReplacementServer server) {
        this.server = server;
        try {
            effects.add(effect("none", "无特效", new Color(0x888888)));
            effects.add(effect("snow", "雪花", new Color(0xeeeeff)));
            effects.add(effect("rain", "雨滴", new Color(0x4466aa)));
            effects.add(effect("heart", "爱心", new Color(0xdd3366)));
            animations.add(effect("none", "无动画", new Color(0x888888)));
            animations.add(effect("shake", "摇摆", new Color(0x33aa66)));
            animations.add(effect("zoom", "缩放", new Color(0xaa8833)));
            labelEffects.add(new JSONObject().put("id", "1").put("name", "打字机").put("value", "typewriter")
                    .put("params_json", "{\"asc\":\"顺序\",\"desc\":\"倒序\"}").put("js_json", "").put("css_json", "")
                    .put("image_base_url", ""));
            labelEffects.add(new JSONObject().put("id", "2").put("name", "闪烁").put("value", "blink")
                    .put("params_json", "").put("js_json", "").put("css_json", "").put("image_base_url", ""));
            addFont(1, "方正卡通", "fzkatong", "你好", "DejaVuSans-Bold.ttf");
            addFont(2, "华文行楷", "hwxingkai", "客栈", "DejaVuSerif.ttf");
            String thumb = server.putFile("pano_1.png", image(new Color(0x3399cc)));
            panos.add(new JSONObject().put("panoId", 1001).put("title", "洱海日出").put("thumb", thumb)
                    .put("latitude", 25.6065).put("longitude", 100.2676));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.command("ylq.getEffects", r -> new JSONObject().put("effects", new JSONArray(effects)));
        server.command("ylq.getAnimations", r -> new JSONObject().put("effects", new JSONArray(animations)));
        server.command("ylq.getLabelEffects", r -> new JSONObject().put("effects", new JSONArray(labelEffects)));
        server.command("ylq.getFontList", r -> new JSONObject().put("list", new JSONArray(fonts)));
        server.command("ylq.uploadImage", this::uploadImage);
        server.command("ylqa.getPanoList", r -> new JSONObject().put("code", 1).put("list", new JSONArray(panos)));
        server.command("ylqa.getInfoBypanoid", this::panoInfo);
    }

    private JSONObject effect(String dir, String name, Color color) throws Exception {
        String preview = server.putFile("effect_" + dir + ".png", image(color));
        return new JSONObject().put("dir", dir).put("name", name).put("preview", preview);
    }

    /** A font: its file and its sample file, both a copy of that font of this machine, served under files/. */
    public JSONObject addFont(long id, String name, String enName, String demoText, String machineFont) throws Exception {
        byte[] file = Files.readAllBytes(Paths.get(MACHINE_FONTS, machineFont));
        String fontFile = server.putFile(enName + ".ttf.zip", file);
        String sampleFile = server.putFile(enName + "-sample.ttf.zip", file);
        JSONObject font = new JSONObject().put("id", id).put("name", name).put("en_name", enName)
                .put("fontFile", fontFile).put("fontFileSize", file.length)
                .put("demo_text", demoText).put("demo_font_file", sampleFile)
                .put("demo_pic", "").put("remark", "");
        fonts.add(font);
        return font;
    }

    /** Stores the uploaded `picture` (needs a session) and answers its name and address. */
    private JSONObject uploadImage(Request r) throws Exception {
        Accounts.Account account = server.accounts.session(r);
        byte[] picture = r.files.get("picture");
        if (picture == null || picture.length == 0) {
            throw new Failure(400, null, "没有图片");
        }
        String name = "sticker_" + account.uid + "_" + (images.size() + 1) + ".jpg";
        images.put(name, picture);
        return new JSONObject().put("picture", name).put("picture_url", server.putFile(name, picture));
    }

    /** The image url of the panorama with that id, or null. */
    public String panoUrl(String panoId) {
        JSONObject pano = pano(panoId);
        return pano == null ? null : pano.optString("thumb");
    }

    /** The panorama with that id, or null. */
    private JSONObject pano(String panoId) {
        for (JSONObject pano : panos) {
            if (String.valueOf(pano.optLong("panoId")).equals(panoId)) {
                return pano;
            }
        }
        return null;
    }

    /** The panorama's place: {data: {code, latitude, longitude}}. */
    private JSONObject panoInfo(Request r) throws Exception {
        JSONObject pano = pano(r.get("panoId"));
        if (pano != null) {
            return new JSONObject().put("data", new JSONObject().put("code", 1)
                    .put("latitude", pano.getDouble("latitude")).put("longitude", pano.getDouble("longitude")));
        }
        return new JSONObject().put("data", new JSONObject().put("code", 0).put("value", "没有这个全景"));
    }

    private static byte[] image(Color color) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
