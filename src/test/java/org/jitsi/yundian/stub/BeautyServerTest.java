/*
 * Runs a fresh BeautyServer on a free loopback port for each test and exercises its calls over
 * real HTTP POSTs. It covers shop paging, sorting and filtering, login, registration and password
 * reset by code, and an order from booking to comment. post() form-encodes name/value pairs and
 * parses the JSON answer, and postAsUser() puts the seeded user's credentials in front. Each test
 * starts a new server that reloads the data, so orders and codes don't carry over between tests.
 */
package org.jitsi.yundian.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of the backend stand-in that the app's jobs rest on. */
public class BeautyServerTest {
    private static final String[] USER = {"phone", "13800000000", "password", "123456"};
    private BeautyServer server;

    @Before
    public void start() {
        server = BeautyServer.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private JsonObject post(String call, String... fields) throws IOException {
        StringBuilder body = new StringBuilder();
        // fields alternates names and values, so it must have an even length. An odd length fails
        // on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.port() + "/beauty/" + call + ".html").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on any non-2xx status. An unknown call (404) or a server error
        // (500) therefore fails the test instead of returning JSON.
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private JsonObject postAsUser(String call, String... fields) throws IOException {
        // The credentials come first. A later field with the same name would overwrite them,
        // because the server's form() puts each pair into the map in order.
        String[] all = new String[USER.length + fields.length];
        System.arraycopy(USER, 0, all, 0, USER.length);
        System.arraycopy(fields, 0, all, USER.length, fields.length);
        return post(call, all);
    }

    /**
     * Fetches one page of shops in 广州. Along the way it checks each record's city, that its number
     * strings parse, and that it has a cover image URL.
     */
    private List<String> shops(String sortType, int page, int total) throws IOException {
        JsonObject r = post("shopList", "city", "广州", "sort_type", sortType, "page", "" + page, "total", "" + total);
        assertEquals("1", r.get("status").getAsString());
        List<String> names = new ArrayList<>();
        for (var e : r.getAsJsonArray("data")) {
            JsonObject shop = e.getAsJsonObject();
            assertEquals("广州", shop.get("city").getAsString());
            Double.parseDouble(shop.get("location_x").getAsString()); // the app parses these strings
            Float.parseFloat(shop.get("credit_level").getAsString());
            assertNotNull(shop.getAsJsonObject("cover_image").get("imageUrl"));
            names.add(shop.get("name").getAsString());
        }
        return names;
    }

    @Test
    public void shopListPagesAndFilters() throws IOException {
        List<String> all = shops("1", 0, 100);
        assertEquals(5, all.size());
        // page and total select the slice [page*total, page*total+total). With total 2, pages 0, 1
        // and 2 hold 2, 2 and 1 shops, which together must equal the single-page list.
        List<String> paged = new ArrayList<>(shops("1", 0, 2));
        paged.addAll(shops("1", 1, 2));
        paged.addAll(shops("1", 2, 2));
        assertEquals(all, paged);
        // Page 3 would start at 6, which is clamped to 5. The slice [5, 5) is empty, and shops()
        // has already checked that status is still 1.
        assertEquals(0, shops("1", 3, 2).size()); // past the end: an empty array
        List<String> down = shops("2", 0, 100);
        // Sort 2 is sort 1 reversed, both ordered by each shop's lowest project price. So the
        // first shop ascending is the last one descending.
        assertEquals(all.get(0), down.get(4));
        // Sort types 3 and 4 carry their argument after the digit. For 3 it is a brand the shop
        // must match exactly; for 4 it is a category that one of the shop's projects must have.
        assertEquals(List.of("丽人美甲（天河店）"), shops("3OPI", 0, 100));
        assertEquals(List.of("丽人美甲（天河店）", "花漾美睫工作室"), shops("4美睫", 0, 100));
        // Leaving out city is refused with status 0 in a normal 200 answer, not with an HTTP
        // error.
        assertEquals("0", post("shopList", "sort_type", "1", "page", "0", "total", "5").get("status").getAsString());
        assertEquals("兰蔻,雅诗兰黛", post("brandList", "search_keyword", "兰", "page", "0", "total", "20")
                .get("data").getAsString());
    }

    @Test
    public void loginRefusesWrongPassword() throws IOException {
        JsonObject bad = post("login", "phone", "13800000000", "password", "wrong");
        assertEquals("0", bad.get("status").getAsString());
        assertEquals("用户名或密码错误", bad.get("reason").getAsString());
        assertEquals("0", post("userOrderList", "phone", "13800000000", "password", "wrong", "type", "1",
                "page", "0", "total", "10").get("status").getAsString());
        JsonObject ok = postAsUser("login");
        assertEquals("1", ok.get("status").getAsString());
        assertEquals("小美", ok.get("name").getAsString());
    }

    @Test
    public void registerNeedsTheSentCode() throws IOException {
        assertEquals("该手机号已注册", post("register", "phone", "13800000000").get("reason").getAsString());
        String phone = "13900000009";
        assertEquals("1", post("register", "phone", phone).get("status").getAsString());
        // lastCode reads the random six-digit code that register just generated. The wrong code is
        // chosen so that it always differs from it.
        String code = server.lastCode(phone);
        String wrong = code.equals("000000") ? "111111" : "000000";
        JsonObject refused = post("submitRegisterInfo", "phone", phone, "password", "pw1", "register_code", wrong);
        assertEquals("验证码错误", refused.get("reason").getAsString());
        // A refused submit creates no user, so login still fails.
        assertEquals("0", post("login", "phone", phone, "password", "pw1").get("status").getAsString());
        assertEquals("1", post("submitRegisterInfo", "phone", phone, "password", "pw1", "register_code", code)
                .get("status").getAsString());
        assertEquals("1", post("login", "phone", phone, "password", "pw1").get("status").getAsString());
        // forgetPassword: only a known phone, then its new code sets the new password
        assertEquals("该手机号未注册", post("forgetPassword", "phone", "13700000000").get("reason").getAsString());
        // For a known phone, submitting the new code overwrites the existing user's password
        // instead of creating a second user.
        post("forgetPassword", "phone", phone);
        post("submitRegisterInfo", "phone", phone, "password", "pw2", "register_code", server.lastCode(phone));
        assertEquals("1", post("login", "phone", phone, "password", "pw2").get("status").getAsString());
    }

    @Test
    public void orderGoesInProgressThenToCommentThenDone() throws IOException {
        // Tomorrow at 14:00 is one of the bookable hours (10 to 20, even hours only) and always
        // lies in the future, so the booking is accepted whatever time the test runs.
        String time = LocalDate.now().plusDays(1) + " 14:00";
        JsonObject made = postAsUser("submitOrder", "project_id", "1", "time", time, "address", "天河路1号", "service_type", "1");
        String id = made.get("order_id").getAsString();
        assertEquals("0", postAsUser("submitOrder", "project_id", "2", "time", time, "address", "x", "service_type", "1")
                .get("status").getAsString()); // the artificer is booked then
        // data2 is tomorrow, given as six flags for 10:00 to 20:00. The third flag (14:00) is 0
        // because of the order just made.
        assertEquals("1,1,0,1,1,1", post("artificerTime", "artificer_id", "1").getAsJsonObject("data2").get("time").getAsString());
        // Type 2 lists orders in status 1 (in progress), type 3 lists status 2 (awaiting a
        // comment), and type 1 lists all of them.
        assertEquals(1, orders("2").size());
        assertEquals("0", postAsUser("submitComment", "order_id", id, "content", "好").get("status").getAsString());
        assertEquals("2", postAsUser("orderFinish", "order_id", id).get("order_status").getAsString());
        assertEquals("0", postAsUser("orderFinish", "order_id", id).get("status").getAsString());
        assertEquals(1, orders("3").size());
        // The comment sets the order to status 3, which removes it from the type-3 list. The
        // comment is inserted at the front of the comment list, so it comes back first for the
        // artificer.
        assertEquals("3", postAsUser("submitComment", "order_id", id, "content", "手法很好").get("order_status").getAsString());
        assertEquals(0, orders("3").size());
        assertEquals("3", orders("1").get(0).getAsJsonObject().get("order_status").getAsString());
        JsonArray comments = post("artificerCommentList", "artificer_id", "1", "page", "0", "total", "10").getAsJsonArray("data");
        assertEquals("手法很好", comments.get(0).getAsJsonObject().get("content").getAsString());
    }

    private JsonArray orders(String type) throws IOException {
        return postAsUser("userOrderList", "type", type, "page", "0", "total", "10").getAsJsonArray("data");
    }
}
