// The state of the shop backend stand-in (see BeautyServer) and its answers to the app's calls.
package org.jitsi.yundian.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

/**
 * Records are kept as JSON objects in the shape the app reads, except that image fields hold an
 * image name: {@link #out} turns {@code icon}/{@code imageUrl} names into URLs and
 * {@code cover_image}/{@code show_image}/{@code image_content} names into image objects.
 * Derived numbers (comment counts, floor_num) are computed when answered.
 */
final class BeautyStore {
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final int[] HOURS = {10, 12, 14, 16, 18, 20};
    private static final Set<String> IMAGE_KEYS = Set.of("cover_image", "show_image", "image_content");
    private static final Set<String> URL_KEYS = Set.of("icon", "imageUrl");
    private static final String IMAGE_WIDTH = "320";

    /** A refused call; the message is the reason shown to the user. */
    static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refused(String reason) {
            super(reason, null, false, false);
        }
    }

    static final class User {
        String id, phone, password, name, icon;
        Set<String> artificers = new LinkedHashSet<>(), shops = new LinkedHashSet<>(), projects = new LinkedHashSet<>();
    }

    private final String base;
    private final List<String> brands, categories;
    private final List<JsonObject> banners, shops, artificers, projects, comments, topics, questions, replies, gifts;
    private final List<JsonObject> orders = new ArrayList<>(), registrations = new ArrayList<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>(), lastCodes = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Function<Map<String, String>, JsonObject>> calls = new HashMap<>();
    private final Map<String, Function<Map<String, String>, String>> pages = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int seq = 1000;

    BeautyStore(JsonObject data, String base) {
        this.base = base;
        Gson gson = new Gson();
        brands = Arrays.asList(gson.fromJson(data.get("brands"), String[].class));
        categories = Arrays.asList(gson.fromJson(data.get("categories"), String[].class));
        banners = list(data, "banners");
        shops = list(data, "shops");
        artificers = list(data, "artificers");
        projects = list(data, "projects");
        comments = list(data, "comments");
        topics = list(data, "topics");
        questions = list(data, "questions");
        replies = list(data, "replies");
        gifts = list(data, "gifts");
        for (JsonElement e : data.getAsJsonArray("users")) {
            User u = gson.fromJson(e, User.class);
            users.put(u.phone, u);
        }
        Map<String, Integer> floors = new HashMap<>();
        for (JsonObject r : replies) {
            r.addProperty("floor", String.valueOf(floors.merge(parentOf(r), 1, Integer::sum)));
        }
        registerCalls();
        registerPages();
    }

    private static List<JsonObject> list(JsonObject data, String key) {
        List<JsonObject> l = new ArrayList<>();
        if (data.has(key)) {
            data.getAsJsonArray(key).forEach(e -> l.add(e.getAsJsonObject()));
        }
        return l;
    }

    synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    /** The answer to a call, or null for an unknown call. */
    synchronized JsonObject call(String name, Map<String, String> p) {
        Function<Map<String, String>, JsonObject> f = calls.get(name);
        if (f == null) {
            return null;
        }
        try {
            return f.apply(p);
        } catch (Refused r) {
            return refusal(r.getMessage());
        }
    }

    boolean isWebPage(String name) {
        return pages.containsKey(name);
    }

    synchronized String webPage(String name, Map<String, String> fields) {
        return pages.get(name).apply(fields);
    }

    // ---- the calls ----

    private void registerCalls() {
        calls.put("top", p -> ok("data", out(banners)));
        calls.put("brandList", p -> {
            String key = p.getOrDefault("search_keyword", "").trim().toLowerCase();
            List<String> found = brands.stream().filter(b -> b.toLowerCase().contains(key)).collect(Collectors.toList());
            int[] range = range(p, found.size());
            return ok("data", String.join(",", found.subList(range[0], range[1])));
        });
        calls.put("categoryList", p -> ok("data", String.join(",", categories)));
        calls.put("shopList", p -> page(p, sorted(inCity(shops, need(p, "city")), need(p, "sort_type"),
                this::lowestPrice, "shop_id"), Function.identity()));
        calls.put("artificerList", p -> page(p, sorted(inCity(artificers, need(p, "city")), need(p, "sort_type"),
                a -> Double.parseDouble(str(a, "credit_level")), "artificer_id"), this::artificerView));
        calls.put("artificerProjectList", p -> {
            String id = str(find(artificers, need(p, "artificer_id"), "技师"), "id");
            return page(p, sorted(projectsOf("artificer_id", id), p.getOrDefault("sort_type", "0"),
                    pr -> Double.parseDouble(str(pr, "present_price")), null), Function.identity());
        });
        calls.put("shopProjectList", p -> page(p, projectsOf("shop_id", str(find(shops, need(p, "shop_id"), "店铺"), "id")),
                Function.identity()));
        calls.put("projectList", p -> {
            String city = city(need(p, "city"));
            return page(p, filter(projects, pr -> city.equals(city(str(owner(pr), "city")))), Function.identity());
        });
        calls.put("artificerProjectInfo", p -> projectInfo(need(p, "project_id"), "1"));
        calls.put("shopProjectInfo", p -> projectInfo(need(p, "project_id"), "2"));
        calls.put("artificerTime", p -> artificerTime(str(find(artificers, need(p, "artificer_id"), "技师"), "id")));
        calls.put("artificerCommentList", p -> {
            String id = str(find(artificers, need(p, "artificer_id"), "技师"), "id");
            return page(p, filter(comments, c -> id.equals(str(c, "artificer_id"))), Function.identity());
        });
        collection("Artificer", "artificer_id", artificers, "技师", u -> u.artificers);
        collection("Shop", "shop_id", shops, "店铺", u -> u.shops);
        collection("Project", "project_id", projects, "项目", u -> u.projects);
        calls.put("userArtificerList", p -> page(p, collected(user(p).artificers, artificers), this::artificerView));
        calls.put("userShopList", p -> page(p, collected(user(p).shops, shops), Function.identity()));
        calls.put("userProjectList", p -> page(p, collected(user(p).projects, projects), Function.identity()));
        calls.put("login", p -> userAnswer(user(p)));
        calls.put("register", p -> {
            if (users.containsKey(phone(p))) {
                throw new Refused("该手机号已注册");
            }
            return sendCode(phone(p));
        });
        calls.put("forgetPassword", p -> {
            if (!users.containsKey(phone(p))) {
                throw new Refused("该手机号未注册");
            }
            return sendCode(phone(p));
        });
        calls.put("submitRegisterInfo", this::submitRegisterInfo);
        calls.put("submitUserName", p -> {
            User u = user(p);
            u.name = need(p, "name").trim();
            return ok("name", u.name);
        });
        calls.put("submitUserIcon", p -> {
            User u = user(p);
            u.icon = store(need(p, "icon"), "u" + u.id);
            return ok("icon", url(u.icon));
        });
        calls.put("userOrderList", p -> {
            User u = user(p);
            String type = need(p, "type");
            String status = Map.of("1", "", "2", "1", "3", "2").get(type);
            if (status == null) {
                throw new Refused("订单类型错误");
            }
            return page(p, filter(orders, o -> u.id.equals(str(o, "user_id"))
                    && (status.isEmpty() || status.equals(str(o, "order_status")))), Function.identity());
        });
        calls.put("submitOrder", this::submitOrder);
        calls.put("orderFinish", p -> {
            JsonObject o = order(p, "1", "该订单不是进行中的订单");
            o.addProperty("order_status", "2");
            if (o.has("artificer_id")) {
                increment(find(artificers, str(o, "artificer_id"), "技师"), "order_num");
            }
            return ok("order_id", str(o, "order_id"), "order_status", "2");
        });
        calls.put("submitComment", p -> {
            String content = need(p, "content").trim();
            JsonObject o = order(p, "2", "该订单不是待评价的订单");
            User u = user(p);
            JsonObject c = new JsonObject();
            for (String k : new String[] {"artificer_id", "shop_id", "project_id", "order_id"}) {
                if (o.has(k)) {
                    c.add(k, o.get(k));
                }
            }
            c.addProperty("name", u.name);
            c.addProperty("icon", u.icon);
            c.addProperty("time", now());
            c.addProperty("content", content);
            c.addProperty("level", "1");
            c.add("show_image", storeAll(p.get("images"), "c"));
            comments.add(0, c);
            o.addProperty("order_status", "3");
            return ok("order_id", str(o, "order_id"), "order_status", "3");
        });
        calls.put("submitShopRegisterInfo", p -> {
            JsonObject r = new JsonObject();
            for (String k : new String[] {"user_id", "regist_number", "fullname", "name", "ownername", "idcode", "city",
                    "detailaddress", "telephone"}) {
                r.addProperty(k, need(p, k).trim());
            }
            for (String k : new String[] {"description", "lat", "lng"}) {
                r.addProperty(k, p.getOrDefault(k, ""));
            }
            r.addProperty("zhuceimage", store(need(p, "zhuceimage"), "reg"));
            r.addProperty("idimage", store(need(p, "idimage"), "reg"));
            r.addProperty("id", next());
            r.addProperty("time", now());
            registrations.add(r);
            return ok("id", str(r, "id"));
        });
        calls.put("topicList", p -> page(p, titled(topics, p), this::floorView));
        calls.put("questionList", p -> page(p, titled(questions, p), this::floorView));
        calls.put("topicReplyList", p -> page(p, repliesOf(find(topics, need(p, "topic_id"), "话题")), Function.identity()));
        calls.put("questionReplyList", p -> page(p, repliesOf(find(questions, need(p, "question_id"), "问题")), Function.identity()));
        calls.put("topicReply", p -> reply(p, find(topics, need(p, "topic_id"), "话题")));
        calls.put("questionReply", p -> reply(p, find(questions, need(p, "question_id"), "问题")));
        calls.put("submitTopic", p -> {
            User u = user(p);
            JsonObject t = post(u, need(p, "title"));
            t.addProperty("text_content", need(p, "text_content").trim());
            t.add("image_content", storeAll(p.get("images"), "t"));
            topics.add(0, t);
            return ok("data", out(floorView(t)));
        });
        calls.put("submitQuestion", p -> {
            JsonObject q = post(user(p), need(p, "title"));
            questions.add(0, q);
            return ok("data", out(floorView(q)));
        });
    }

    private void collection(String what, String idKey, List<JsonObject> all, String label, Function<User, Set<String>> set) {
        calls.put("userFrom" + what, p -> {
            User u = user(p);
            return ok("is_store", set.apply(u).contains(str(find(all, need(p, idKey), label), "id")) ? "1" : "0");
        });
        calls.put("userTo" + what, p -> {
            User u = user(p);
            set.apply(u).add(str(find(all, need(p, idKey), label), "id"));
            return ok("is_store", "1");
        });
        calls.put("userCancle" + what, p -> {
            User u = user(p);
            set.apply(u).remove(str(find(all, need(p, idKey), label), "id"));
            return ok("is_store", "0");
        });
    }

    private JsonObject projectInfo(String id, String serviceType) {
        JsonObject pr = find(projects, id, "项目");
        if (!serviceType.equals(str(pr, "service_type"))) {
            throw new Refused("项目不存在");
        }
        JsonObject v = pr.deepCopy();
        if (serviceType.equals("1")) {
            v.add("artificer", artificerView(owner(pr)));
        } else {
            v.add("shop", owner(pr).deepCopy());
        }
        return ok("data", out(v));
    }

    private JsonObject artificerTime(String artificerId) {
        JsonObject answer = ok();
        LocalDateTime now = LocalDateTime.now();
        for (int d = 0; d < 3; d++) {
            LocalDate day = now.toLocalDate().plusDays(d);
            List<String> slots = new ArrayList<>();
            for (int h : HOURS) {
                LocalDateTime t = day.atTime(h, 0);
                slots.add(t.isAfter(now) && !booked(artificerId, t.format(MINUTE)) ? "1" : "0");
            }
            JsonObject o = new JsonObject();
            o.addProperty("date", day.toString());
            o.addProperty("time", String.join(",", slots));
            answer.add("data" + (d + 1), o);
        }
        return answer;
    }

    private boolean booked(String artificerId, String time) {
        return orders.stream().anyMatch(o -> artificerId.equals(str(o, "artificer_id")) && time.equals(str(o, "time")));
    }

    private JsonObject submitOrder(Map<String, String> p) {
        User u = user(p);
        JsonObject pr = find(projects, need(p, "project_id"), "项目");
        String type = str(pr, "service_type");
        if (!type.equals(need(p, "service_type"))) {
            throw new Refused("服务类型与项目不符");
        }
        LocalDateTime t;
        try {
            String s = need(p, "time").trim();
            t = LocalDateTime.parse(s.substring(0, Math.min(16, s.length())), MINUTE);
        } catch (DateTimeParseException e) {
            throw new Refused("预约时间格式错误");
        }
        if (t.getMinute() != 0 || Arrays.stream(HOURS).noneMatch(h -> h == t.getHour()) || !t.isAfter(LocalDateTime.now())) {
            throw new Refused("预约时间不可用");
        }
        String time = t.format(MINUTE);
        JsonObject o = new JsonObject();
        o.addProperty("order_id", next());
        o.addProperty("user_id", u.id);
        o.addProperty("project_id", str(pr, "id"));
        if (type.equals("1")) {
            if (booked(str(pr, "artificer_id"), time)) {
                throw new Refused("该时间已被预约");
            }
            o.addProperty("artificer_id", str(pr, "artificer_id"));
            o.addProperty("address", need(p, "address").trim());
        } else {
            o.addProperty("shop_id", str(pr, "shop_id"));
            o.addProperty("address", str(owner(pr), "address"));
        }
        o.addProperty("name", str(pr, "name"));
        o.addProperty("total_price", str(pr, "present_price"));
        o.addProperty("order_status", "1");
        o.add("cover_image", pr.get("cover_image"));
        o.addProperty("service_type", type);
        o.addProperty("time", time);
        o.addProperty("create_time", now());
        orders.add(0, o);
        increment(pr, "order_num");
        return ok("order_id", str(o, "order_id"), "order_status", "1");
    }

    /** The caller's order named by order_id, which must be in {@code status}. */
    private JsonObject order(Map<String, String> p, String status, String wrongStatus) {
        User u = user(p);
        String id = need(p, "order_id").trim();
        JsonObject o = orders.stream().filter(x -> id.equals(str(x, "order_id")) && u.id.equals(str(x, "user_id")))
                .findFirst().orElseThrow(() -> new Refused("订单不存在"));
        if (!status.equals(str(o, "order_status"))) {
            throw new Refused(wrongStatus);
        }
        return o;
    }

    private JsonObject submitRegisterInfo(Map<String, String> p) {
        String phone = phone(p), password = need(p, "password").trim(), code = need(p, "register_code").trim();
        if (!code.equals(pendingCodes.get(phone))) {
            throw new Refused("验证码错误");
        }
        pendingCodes.remove(phone);
        User u = users.get(phone);
        if (u == null) {
            u = new User();
            u.id = next();
            u.phone = phone;
            u.name = "用户" + phone.substring(7);
            u.icon = "user_default";
            users.put(phone, u);
        }
        u.password = password;
        return userAnswer(u);
    }

    private JsonObject sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        pendingCodes.put(phone, code);
        lastCodes.put(phone, code);
        System.out.println("[beauty] verification code for " + phone + ": " + code);
        return ok();
    }

    private JsonObject reply(Map<String, String> p, JsonObject parent) {
        User u = user(p);
        String text = need(p, "reply_content").trim();
        JsonObject r = new JsonObject();
        String key = topics.contains(parent) ? "topic_id" : "question_id";
        r.addProperty(key, str(parent, "id"));
        r.addProperty("name", u.name);
        r.addProperty("icon", u.icon);
        r.addProperty("text_content", text);
        r.addProperty("time", now());
        r.addProperty("floor", String.valueOf(repliesOf(parent).size() + 1));
        if (key.equals("topic_id")) {
            r.add("image_content", storeAll(p.get("images"), "r"));
        }
        replies.add(r);
        return ok("data", out(r));
    }

    private JsonObject post(User u, String title) {
        JsonObject o = new JsonObject();
        o.addProperty("id", next());
        o.addProperty("name", u.name);
        o.addProperty("icon", u.icon);
        o.addProperty("title", title.trim());
        o.addProperty("time", now());
        return o;
    }

    // ---- web pages (posted as token=<JSON>) ----

    private void registerPages() {
        pages.put("topView", f -> banners.stream().filter(b -> str(b, "id").equals(f.get("top_id"))).findFirst()
                .map(b -> html(str(b, "title"), img(str(b, "cover_image")) + para(str(b, "text"))))
                .orElse(html("信息详情", para("信息不存在"))));
        pages.put("discountContentInfo", f -> projects.stream().filter(pr -> str(pr, "id").equals(f.get("project_id")))
                .findFirst().map(pr -> html(str(pr, "name"), img(str(pr, "show_image")) + para(discount(pr))
                        + para(str(pr, "description")) + para(str(pr, "service_info"))
                        + para("适用：" + str(owner(pr), "name"))))
                .orElse(html("信息说明", para("项目不存在"))));
        pages.put("userGiftInfo", f -> {
            User u = pageUser(f);
            if (u == null) {
                return html("我的礼品", para("请先登录"));
            }
            return gifts.stream().filter(g -> u.id.equals(str(g, "user_id")) && str(g, "id").equals(f.get("gift_id")))
                    .findFirst().map(g -> html(str(g, "name"), para(str(g, "content"))))
                    .orElse(html("我的礼品", para("礼品不存在")));
        });
        pages.put("artificerRegister", f -> html("技师注册", greeting(pageUser(f))
                + para("平台已有 " + artificers.size() + " 位技师入驻，服务覆盖"
                + artificers.stream().map(a -> str(a, "city")).distinct().collect(Collectors.joining("、")) + "。")
                + para("请准备身份证、从业资格证书和作品照片，提交后我们将在三个工作日内与您联系。")));
        pages.put("shopRegister", f -> {
            User u = pageUser(f);
            long mine = u == null ? 0 : registrations.stream()
                    .filter(r -> str(r, "user_id").equals(u.phone) || str(r, "user_id").equals(u.id)).count();
            return html("商家注册", greeting(u) + para("平台已有 " + shops.size() + " 家商家入驻。")
                    + para("请在 App 的“商家注册”中填写营业执照与法人信息。")
                    + (mine > 0 ? para("您已提交 " + mine + " 份申请，正在审核中。") : ""));
        });
    }

    private User pageUser(Map<String, String> f) {
        User u = users.get(f.getOrDefault("phone", ""));
        return u != null && u.password.equals(f.get("password")) ? u : null;
    }

    private static String greeting(User u) {
        return para(u == null ? "请先登录后再提交申请。" : u.name + "，您好！");
    }

    private static String discount(JsonObject pr) {
        String c = str(pr, "discount_content");
        if (c.isEmpty()) {
            return "该项目暂无优惠";
        }
        switch (str(pr, "discount_type")) {
            case "1": return c + "元现金优惠";
            case "2": return c + "元优惠券";
            default: return c;
        }
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body style=\"font-family:sans-serif;padding:12px\"><h3>"
                + esc(title) + "</h3>" + body + "</body></html>";
    }

    private static String para(String text) {
        return "<p>" + esc(text) + "</p>";
    }

    private String img(String name) {
        return "<img src=\"" + url(name) + "\" style=\"width:100%\">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- images ----

    /** The bytes of an image: an uploaded one, or a plain placeholder PNG coloured after its name. */
    synchronized byte[] image(String name) {
        return images.computeIfAbsent(name, n -> {
            BufferedImage im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            int[] px = ((DataBufferInt) im.getRaster().getDataBuffer()).getData();
            Arrays.fill(px, Color.HSBtoRGB((n.hashCode() & 0xff) / 255f, 0.3f, 0.95f));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(im, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    /** Stores a base64 picture and answers its name. */
    private String store(String base64, String prefix) {
        try {
            String name = prefix + "_" + next();
            images.put(name, Base64.getMimeDecoder().decode(base64.trim()));
            return name;
        } catch (IllegalArgumentException e) {
            throw new Refused("图片数据错误");
        }
    }

    private JsonArray storeAll(String commaJoined, String prefix) {
        JsonArray a = new JsonArray();
        if (commaJoined != null) {
            for (String s : commaJoined.split(",")) {
                if (!s.isBlank()) {
                    a.add(store(s, prefix));
                }
            }
        }
        return a;
    }

    private String url(String name) {
        return base + "/img/" + name + ".png";
    }

    // ---- helpers ----

    /** A record as the app reads it: image names become URLs or image objects. */
    private JsonElement out(JsonElement e, String key) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(en -> o.add(en.getKey(), out(en.getValue(), en.getKey())));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(out(x, key)));
            return a;
        }
        if (e.isJsonPrimitive() && IMAGE_KEYS.contains(key)) {
            JsonObject img = new JsonObject();
            img.addProperty("imageUrl", url(e.getAsString()));
            img.addProperty("imageWidth", IMAGE_WIDTH);
            return img;
        }
        return e.isJsonPrimitive() && URL_KEYS.contains(key) ? new JsonPrimitive(url(e.getAsString())) : e;
    }

    private JsonElement out(JsonObject o) {
        return out(o, "");
    }

    private JsonArray out(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        l.forEach(o -> a.add(out(o)));
        return a;
    }

    private JsonObject artificerView(JsonObject a) {
        JsonObject v = a.deepCopy();
        int[] n = new int[4];
        comments.stream().filter(c -> str(a, "id").equals(str(c, "artificer_id")))
                .forEach(c -> n[Math.max(1, Math.min(3, Integer.parseInt(str(c, "level"))))]++);
        v.addProperty("comment_num", String.valueOf(n[1] + n[2] + n[3]));
        v.addProperty("positive_comment_num", String.valueOf(n[1]));
        v.addProperty("moderate_comment_num", String.valueOf(n[2]));
        v.addProperty("negative_comment_num", String.valueOf(n[3]));
        return v;
    }

    private JsonObject floorView(JsonObject topicOrQuestion) {
        JsonObject v = topicOrQuestion.deepCopy();
        v.addProperty("floor_num", String.valueOf(repliesOf(topicOrQuestion).size()));
        return v;
    }

    private JsonObject page(Map<String, String> p, List<JsonObject> l, Function<JsonObject, JsonObject> view) {
        int[] range = range(p, l.size());
        JsonArray a = new JsonArray();
        l.subList(range[0], range[1]).forEach(o -> a.add(out(view.apply(o))));
        return ok("data", a);
    }

    /** The slice [from, to) of a list of {@code size} that page and total select. */
    private static int[] range(Map<String, String> p, int size) {
        int page = num(p, "page"), total = num(p, "total");
        if (page < 0 || total <= 0) {
            throw new Refused("分页参数错误");
        }
        int from = (int) Math.min(size, (long) page * total);
        return new int[] {from, (int) Math.min(size, (long) from + total)};
    }

    /**
     * sort_type: "1" key up, "2" key down, "3"+brand only that brand, "4"+category only those with a
     * project of that category (owners' projects found by {@code ownerKey}); anything else keeps
     * the order.
     */
    private List<JsonObject> sorted(List<JsonObject> l, String sort, ToDoubleFunction<JsonObject> key, String ownerKey) {
        List<JsonObject> r = new ArrayList<>(l);
        Comparator<JsonObject> up = Comparator.comparingDouble(key);
        String arg = sort.length() > 1 ? sort.substring(1).trim() : "";
        if (sort.equals("1")) {
            r.sort(up);
        } else if (sort.equals("2")) {
            r.sort(up.reversed());
        } else if (sort.startsWith("3") && ownerKey != null) {
            r.removeIf(o -> !arg.equals(str(o, "brand")));
        } else if (sort.startsWith("4") && ownerKey != null) {
            r.removeIf(o -> projectsOf(ownerKey, str(o, "id")).stream().noneMatch(pr -> arg.equals(str(pr, "category"))));
        }
        return r;
    }

    private double lowestPrice(JsonObject shop) {
        return projectsOf("shop_id", str(shop, "id")).stream()
                .mapToDouble(pr -> Double.parseDouble(str(pr, "present_price"))).min().orElse(0);
    }

    private List<JsonObject> projectsOf(String ownerKey, String id) {
        return filter(projects, pr -> id.equals(str(pr, ownerKey)));
    }

    private JsonObject owner(JsonObject project) {
        return project.has("artificer_id") ? find(artificers, str(project, "artificer_id"), "技师")
                : find(shops, str(project, "shop_id"), "店铺");
    }

    private List<JsonObject> inCity(List<JsonObject> l, String city) {
        return filter(l, o -> city(city).equals(city(str(o, "city"))));
    }

    private static String city(String c) {
        c = c.trim();
        return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
    }

    private List<JsonObject> titled(List<JsonObject> l, Map<String, String> p) {
        String key = p.getOrDefault("title", "").trim();
        return filter(l, o -> str(o, "title").contains(key));
    }

    private List<JsonObject> repliesOf(JsonObject parent) {
        String key = (topics.contains(parent) ? "t:" : "q:") + str(parent, "id");
        return filter(replies, r -> key.equals(parentOf(r)));
    }

    private static String parentOf(JsonObject reply) {
        return reply.has("topic_id") ? "t:" + str(reply, "topic_id") : "q:" + str(reply, "question_id");
    }

    private static List<JsonObject> collected(Set<String> ids, List<JsonObject> all) {
        List<JsonObject> l = filter(all, o -> ids.contains(str(o, "id")));
        List<String> order = new ArrayList<>(ids);
        l.sort(Comparator.comparingInt(o -> -order.indexOf(str(o, "id")))); // newest first
        return l;
    }

    private static List<JsonObject> filter(List<JsonObject> l, Predicate<JsonObject> keep) {
        return l.stream().filter(keep).collect(Collectors.toCollection(ArrayList::new));
    }

    private static JsonObject find(List<JsonObject> l, String id, String what) {
        return l.stream().filter(o -> str(o, "id").equals(id.trim())).findFirst()
                .orElseThrow(() -> new Refused(what + "不存在"));
    }

    private User user(Map<String, String> p) {
        String phone = p.getOrDefault("phone", "").trim(), password = p.getOrDefault("password", "");
        if (phone.isEmpty() || password.isEmpty()) {
            throw new Refused("请先登录");
        }
        User u = users.get(phone);
        if (u == null || !u.password.equals(password.trim())) {
            throw new Refused("用户名或密码错误");
        }
        return u;
    }

    private JsonObject userAnswer(User u) {
        return ok("id", u.id, "phone", u.phone, "name", u.name, "icon", url(u.icon));
    }

    private static String phone(Map<String, String> p) {
        String phone = need(p, "phone").trim();
        if (!phone.matches("1\\d{10}")) {
            throw new Refused("请输入有效的手机号码");
        }
        return phone;
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isBlank()) {
            throw new Refused("缺少参数：" + key);
        }
        return v;
    }

    private static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(need(p, key).trim());
        } catch (NumberFormatException e) {
            throw new Refused("参数错误：" + key);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static void increment(JsonObject o, String key) {
        o.addProperty(key, String.valueOf(Integer.parseInt(str(o, key)) + 1));
    }

    private String next() {
        return String.valueOf(seq++);
    }

    private static String now() {
        return LocalDateTime.now().format(MINUTE);
    }

    static JsonObject ok(Object... keyValues) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "1");
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) keyValues[i], (JsonElement) v);
            } else {
                o.addProperty((String) keyValues[i], String.valueOf(v));
            }
        }
        return o;
    }

    static JsonObject refusal(String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "0");
        o.addProperty("reason", reason);
        return o;
    }
}
