/*
 * Stand-in for the app's backend server (not the real one). A small working replacement on the
 * JDK's com.sun.net.httpserver: the catalogue comes from data.xml (shipped beside this class),
 * accounts, favourites, sign-ups, saved scenes and uploads are kept in memory. It binds 127.0.0.1
 * only. Paths follow src/main/assets/server.properties:
 *   boss_url  /api/<endpoint>      (XML, or JSON where the app sends type=2)
 *   base_url  /UploadHeadImg, /userFeedback, /cmdop.php (opcode=6: a scene file or mesh)
 *   d360_url  /upload360
 *   time_url  /time                (its reply carries the Date header)
 *   files     /api/files/: img/<name>.png placeholder images, apk/<file>, scene/<no>/<tw4>.tw4 with
 *             the models/ and textures/ it lists, and what was uploaded (avatars, saved scenes, 360 zips)
 * Run alone: java stubserver.StubServer [port] (default 8080). SMS codes are logged and readable
 * through lastCode(phone).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StubServer {

	public static final String BOSS_PATH = "/api/";
	public static final String BASE_PATH = "/";
	public static final String D360_PATH = "/upload360";
	public static final String TIME_PATH = "/time";
	public static final String FILES_PATH = BOSS_PATH + "files/";
	private static final int CODES_PER_DAY = 5;

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final String host;
	private final Document data;
	private final long today;
	private final Random random = new Random();
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// State kept in memory.
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, Integer> codeCounts = new HashMap<String, Integer>();
	private final List<Match> matches = new ArrayList<Match>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private int nextUid = 1, nextId = 1;
	private boolean verbose;

	static class User {
		int uid;
		String phone = "", pwd = "", token = "", name = "", head = "", email = "", openid = "", loginTime = "";
		final Set<String> designs = new LinkedHashSet<String>(), goods = new LinkedHashSet<String>();
		final Map<String, String[]> signed = new LinkedHashMap<String, String[]>(); // event id -> {ua_id, code}
	}

	static class Match {
		String id, designNo, goodsIds, file;
		int uid;
	}

	private StubServer(int port) throws Exception {
		InputStream in = StubServer.class.getResourceAsStream("data.xml");
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		in.close();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		today = c.getTimeInMillis();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		host = "http://127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/", ex -> {
			try {
				serve(ex);
			} catch (Throwable t) {
				t.printStackTrace();
				send(ex, 500, "text/plain", ("server error: " + t).getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		});
		http.setExecutor(pool);
		http.start();
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free port. */
	public static StubServer start(int port) {
		try {
			return new StubServer(port);
		} catch (Exception e) {
			throw new IllegalStateException("stub server did not start", e);
		}
	}

	public static void main(String[] args) {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.verbose = true;
		System.out.println("[stubserver] serving " + server.bossUrl() + " (boss), " + server.baseUrl()
				+ " (base), " + server.d360Url() + " (360), " + server.timeUrl() + " (time)");
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public String bossUrl() {
		return host + BOSS_PATH;
	}

	public String baseUrl() {
		return host + BASE_PATH;
	}

	public String d360Url() {
		return host + D360_PATH;
	}

	public String timeUrl() {
		return host + TIME_PATH;
	}

	// ---- what a test can read or set ----

	/** The last verification code "sent by SMS" to this phone, or null. */
	public synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	/** The uid registered for this phone, or -1. */
	public synchronized int uidOf(String phone) {
		for (User u : users.values()) {
			if (u.phone.equals(phone)) {
				return u.uid;
			}
		}
		return -1;
	}

	public synchronized String tokenOf(int uid) {
		User u = users.get(uid);
		return u == null ? null : u.token;
	}

	/** Gives the user an e-mail address, which "login" takes as the account as well as the phone. */
	public synchronized void setEmail(int uid, String email) {
		users.get(uid).email = email;
	}

	/** Makes the user's token stale, as a login elsewhere would; the app then gets 9996. */
	public synchronized void expireToken(int uid) {
		User u = users.get(uid);
		if (u != null) {
			u.token = newToken();
		}
	}

	/** Each feedback received: its form fields, plus "files" (the count of attached files). */
	public synchronized List<Map<String, String>> feedbacks() {
		return new ArrayList<Map<String, String>>(feedbacks);
	}

	/** An uploaded file by the path it is served under below FILES_PATH (see the upload replies), or null. */
	public synchronized byte[] uploaded(String path) {
		return uploads.get(path);
	}

	/** Offers the version as a forced update (isup 1) or an optional one (isup 0). */
	public synchronized void setForcedUpdate(boolean forced) {
		all("edition").get(0).setAttribute("isup", forced ? "1" : "0");
	}

	// ---- request handling ----

	private void serve(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> q = new LinkedHashMap<String, String>();
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		parseForm(ex.getRequestURI().getRawQuery(), q);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			readBody(ex, q, files);
		}
		if (verbose) {
			System.out.println("[stubserver] " + ex.getRequestMethod() + " " + path + " " + q.keySet());
		}
		if (path.startsWith(FILES_PATH)) {
			serveFile(ex, path.substring(FILES_PATH.length()));
			return;
		}
		if (path.equals(BASE_PATH + "cmdop.php")) {
			serveSceneFile(ex, q);
			return;
		}
		String reply;
		synchronized (this) {
			if (path.startsWith(BOSS_PATH)) {
				reply = api(path.substring(BOSS_PATH.length()), q, files);
			} else if (path.equals(D360_PATH)) {
				reply = upload360(q, files);
			} else if (path.equals(TIME_PATH)) {
				reply = "<response><status>0</status></response>";
			} else if (path.equals(BASE_PATH + "UploadHeadImg")) {
				reply = uploadHead(q, files);
			} else if (path.equals(BASE_PATH + "userFeedback")) {
				reply = feedback(q, files);
			} else {
				reply = null;
			}
		}
		if (reply == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, reply.startsWith("{") ? "application/json; charset=utf-8" : "text/xml; charset=utf-8",
					reply.getBytes(StandardCharsets.UTF_8));
		}
	}

	private String api(String name, Map<String, String> q, Map<String, byte[]> files) {
		boolean json = "2".equals(q.get("type"));
		switch (name) {
			// accounts
			case "checkReg":
				return byPhone(q.get("shoujihao")) != null ? status(0, "该手机号已注册") : status(9992, "该手机号未注册");
			case "VerificationCode":
				return sendCode(q.get("shoujihao"));
			case "VerificationUser":
				return verifyUser(q);
			case "MobileRegister":
				return register(q);
			case "login":
				return login(q);
			case "AppWechatLogin":
				return wechatLogin(q);
			case "SetNewPWD":
				return setPassword(q);
			case "GetUserInfo":
				return userInfo(q);
			case "UserLogOut": {
				User u = auth(q);
				if (u == null) {
					return status(9996, "登录已失效，请重新登录");
				}
				u.token = "";
				return status(0, "退出成功");
			}
			// catalogue: goods
			case "getGoodsCategoryLevel1":
				return categories();
			case "getGoodsCategoryLevel2":
				return subCategories(q.get("goods_category_id"));
			case "getGoodsSearch":
			case "getGoodsTypeGoods":
				return goodsSearch(q);
			case "getGoodsInfo":
				return goodsInfo(q.get("goods_id"));
			case "getShopInfoByGoodsid":
				return shopsOf(q.get("goods_id"), q.get("partner_id"));
			case "getGoodsModes":
				return goodsModes();
			case "activityGoods": {
				Element ev = byId("event", q.get("aid"));
				List<String> ids = new ArrayList<String>();
				if (ev != null) {
					for (Element o : children(ev, "offer")) {
						ids.add(o.getAttribute("goods"));
					}
				}
				return goodsList(ids, ev);
			}
			case "getDesignGoods": {
				Element d = design(q.get("designId"));
				return goodsList(d == null ? new ArrayList<String>() : words(d.getAttribute("goods")), null);
			}
			case "designGoodsList":
				return designGoodsJson(q.get("designId"), toInt(q.get("uid"), -1));
			// catalogue: designs and houses
			case "getPlateTypes":
				return plateTypes();
			case "getBuildingHouseLayouts":
				return buildings();
			case "getRoomList":
				return roomList();
			case "designSolutionListApp":
				return json ? spaceDesignsJson(q) : houseDesigns(q);
			case "getDesignSolutionByNo":
				return designList(byNo(q.get("designId")));
			case "designRoom":
				return designRooms(q.get("designId"));
			case "recommendSolution":
				return designList(designsWhere("recommend", "1"));
			case "recommendHouseSolution":
				return designList(designsWhere("house", q.get("house_type_id")));
			case "getGoodsDesigns": {
				List<Element> list = new ArrayList<Element>();
				for (Element d : all("design")) {
					if (words(d.getAttribute("goods")).contains(q.get("goods_id"))) {
						list.add(d);
					}
				}
				return designList(list);
			}
			case "recommendHouse":
				return recommendHouses();
			// events
			case "activityList":
				return activityList(q);
			case "recommendActivity": {
				List<Element> list = new ArrayList<Element>();
				for (Element ev : all("event")) {
					if (words(ev.getAttribute("recommend")).contains(q.get("recommend"))) {
						list.add(ev);
					}
				}
				return events(list, null, "0");
			}
			case "goodsActivity":
				return events(eventsOffering(Collections.singletonList(q.get("goodsid"))), null, "0");
			case "getDesignActivitys": {
				Element d = design(q.get("designId"));
				return events(eventsOffering(d == null ? new ArrayList<String>() : words(d.getAttribute("goods"))), null, "0");
			}
			case "userActivity":
				return userActivity(q);
			// favourites
			case "userDesignFavorites":
			case "userDesignDelete":
			case "userGoodsFavorites":
			case "userGoodsDelete":
				return favourite(name, q);
			case "checkUserDesign":
			case "checkUserGoods": {
				User u = auth(q);
				if (u == null) {
					return known(q) ? status(9996, "登录已失效，请重新登录") : status(1, "未登录");
				}
				boolean design = name.equals("checkUserDesign");
				boolean in = design ? u.designs.contains(q.get("designId")) : u.goods.contains(q.get("goodsid"));
				return in ? status(0, "已收藏") : status(1, "未收藏");
			}
			case "userDesign": {
				User u = auth(q);
				if (u == null) {
					return status(9996, "登录已失效，请重新登录");
				}
				List<Element> list = new ArrayList<Element>();
				for (String no : u.designs) {
					list.add(design(no));
				}
				return designList(list);
			}
			case "userGoods": {
				User u = auth(q);
				if (u == null) {
					return status(9996, "登录已失效，请重新登录");
				}
				return goodsList(new ArrayList<String>(u.goods), null);
			}
			// saved scenes
			case "userMatchDesign":
				return saveMatch(q, files);
			case "userMatchDesignList":
				return matchList(q);
			case "deleteUserMatchDesign":
				return deleteMatches(q);
			// version
			case "getProductEditionInfo":
				return edition();
			default:
				return null;
		}
	}

	// ---- accounts ----

	private String sendCode(String phone) {
		if (phone == null || !phone.matches("1\\d{10}")) {
			return status(9993, "手机号码格式错误");
		}
		String day = phone + "@" + today;
		int count = codeCounts.containsKey(day) ? codeCounts.get(day) : 0;
		if (count >= CODES_PER_DAY) {
			return status(1, "今日获取验证码次数已达上限");
		}
		codeCounts.put(day, count + 1);
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		System.out.println("[stubserver] SMS to " + phone + ": 验证码 " + code);
		return status(0, "验证码已发送");
	}

	private boolean takeCode(String phone, String code) {
		if (phone == null || code == null || !code.equals(codes.get(phone))) {
			return false;
		}
		codes.remove(phone);
		return true;
	}

	private String verifyUser(Map<String, String> q) {
		String phone = q.get("shoujihao");
		if (!takeCode(phone, q.get("code"))) {
			return status(9993, "验证码错误");
		}
		User u = byPhone(phone);
		if (u == null) {
			u = newUser(phone);
		}
		return loggedIn(u);
	}

	private String register(Map<String, String> q) {
		String phone = q.get("shoujihao");
		if (byPhone(phone) != null) {
			return status(9990, "该手机号已注册");
		}
		if (!takeCode(phone, q.get("code"))) {
			return status(9993, "验证码错误");
		}
		User u = newUser(phone);
		u.pwd = q.get("pwd") == null ? "" : q.get("pwd");
		return loggedIn(u);
	}

	private String login(Map<String, String> q) {
		String account = q.get("username") == null ? "" : q.get("username");
		User u = byPhone(account);
		for (User each : users.values()) {
			if (u == null && !each.email.isEmpty() && each.email.equalsIgnoreCase(account)) {
				u = each;
			}
		}
		if (u == null) {
			return status(9992, "账号未注册");
		}
		if (u.pwd.isEmpty() || !u.pwd.equalsIgnoreCase(q.get("pwd"))) {
			return status(9991, "密码错误");
		}
		return loggedIn(u);
	}

	private String wechatLogin(Map<String, String> q) {
		String openid = q.get("openid");
		if (openid == null || openid.isEmpty()) {
			return status(9993, "微信授权失败");
		}
		User u = null;
		for (User each : users.values()) {
			if (each.openid.equals(openid)) {
				u = each;
			}
		}
		if (u == null) {
			u = newUser("");
			u.openid = openid;
			u.name = q.get("username") == null ? "" : q.get("username");
			if (q.get("headimgurl") != null && !q.get("headimgurl").isEmpty()) {
				u.head = q.get("headimgurl");
			}
		}
		return loggedIn(u);
	}

	private String setPassword(Map<String, String> q) {
		User u = auth(q);
		if (u == null) {
			return status(9996, "登录已失效，请重新登录");
		}
		String p1 = q.get("pwd1");
		if (p1 == null || p1.isEmpty() || !p1.equals(q.get("pwd2"))) {
			return status(9991, "两次输入的密码不一致");
		}
		u.pwd = p1;
		return status(0, "密码设置成功");
	}

	private String userInfo(Map<String, String> q) {
		User u = auth(q);
		if (u == null) {
			return status(9996, "登录已失效，请重新登录");
		}
		StringBuilder b = new StringBuilder("<response><status>0</status><user>");
		el(b, "id", u.uid);
		el(b, "username", u.name);
		el(b, "token", u.token);
		el(b, "headimgurl", u.head);
		el(b, "loginTime", u.loginTime);
		el(b, "email", u.email);
		el(b, "mobile", u.phone);
		el(b, "openid", u.openid);
		return b.append("</user></response>").toString();
	}

	private User newUser(String phone) {
		User u = new User();
		u.uid = nextUid++;
		u.phone = phone;
		u.name = phone;
		u.head = img("avatar_default");
		users.put(u.uid, u);
		return u;
	}

	/** A new token for the user (any older one is stale now), answered with uid and token. */
	private String loggedIn(User u) {
		u.token = newToken();
		u.loginTime = timeFormat.format(new Date());
		StringBuilder b = new StringBuilder("<response><status>0</status>");
		el(b, "message", "登录成功");
		el(b, "uid", u.uid);
		el(b, "token", u.token);
		return b.append("</response>").toString();
	}

	private String newToken() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
	}

	private User byPhone(String phone) {
		for (User u : users.values()) {
			if (!u.phone.isEmpty() && u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	/** The user named by uid whose token matches, or null. */
	private User auth(Map<String, String> q) {
		User u = users.get(toInt(q.get("uid"), -1));
		return u != null && !u.token.isEmpty() && u.token.equals(q.get("token")) ? u : null;
	}

	/** Whether the uid names a user at all (a stale token then answers 9996; an unknown caller is a guest). */
	private boolean known(Map<String, String> q) {
		return users.containsKey(toInt(q.get("uid"), -1));
	}

	// ---- goods ----

	private String categories() {
		StringBuilder b = new StringBuilder("<response><status>0</status><list>");
		for (Element c : all("category")) {
			b.append("<item>");
			el(b, "goods_category_id", c.getAttribute("id"));
			el(b, "goods_category_name", c.getAttribute("name"));
			el(b, "goods_num", goodsUnder(c).size());
			b.append("</item>");
		}
		return b.append("</list></response>").toString();
	}

	private String subCategories(String categoryId) {
		StringBuilder b = new StringBuilder("<response><status>0</status><list>");
		Element c = byId("category", categoryId);
		if (c != null) {
			for (Element sub : children(c, "sub")) {
				b.append("<group>");
				el(b, "goods_category_id", sub.getAttribute("id"));
				el(b, "goods_category_name", sub.getAttribute("name"));
				el(b, "goods_num", goodsUnder(sub).size());
				b.append("<types>");
				for (Element t : children(sub, "type")) {
					b.append("<type>");
					el(b, "goods_type_id", t.getAttribute("id"));
					el(b, "goods_type_name", t.getAttribute("name"));
					el(b, "goods_type_icon", img("type_" + t.getAttribute("id")));
					el(b, "num", goodsUnder(t).size());
					b.append("</type>");
				}
				b.append("</types></group>");
			}
		}
		return b.append("</list></response>").toString();
	}

	/** Goods of a category, sub-category or type element. */
	private List<Element> goodsUnder(Element node) {
		List<Element> list = new ArrayList<Element>();
		for (Element g : all("goods")) {
			Element t = byId("type", g.getAttribute("type"));
			for (Element n = t; n != null; n = n.getParentNode() instanceof Element ? (Element) n.getParentNode() : null) {
				if (n == node) {
					list.add(g);
					break;
				}
			}
		}
		return list;
	}

	private String goodsSearch(Map<String, String> q) {
		String key = q.get("keyword") == null ? "" : q.get("keyword").trim().toLowerCase();
		String type = q.get("goods_type_id");
		List<String> ids = new ArrayList<String>();
		for (Element g : all("goods")) {
			if (type != null && !type.isEmpty() && !type.equals("-1") && !type.equals(g.getAttribute("type"))) {
				continue;
			}
			Element t = byId("type", g.getAttribute("type"));
			Element sub = (Element) t.getParentNode();
			String text = g.getAttribute("name") + " " + t.getAttribute("name") + " " + sub.getAttribute("name") + " "
					+ ((Element) sub.getParentNode()).getAttribute("name") + " " + brandName(g) + " " + g.getAttribute("style")
					+ " " + g.getAttribute("series");
			if (key.isEmpty() || text.toLowerCase().contains(key)) {
				ids.add(g.getAttribute("id"));
			}
		}
		return goodsList(page(ids, q), null);
	}

	/** Goods records for fetchGoodsList; with an event, its activity price and id. */
	private String goodsList(List<String> ids, Element event) {
		StringBuilder b = new StringBuilder("<response><status>0</status><list>");
		for (String id : ids) {
			Element g = byId("goods", id);
			if (g == null) {
				continue;
			}
			List<Element> prices = children(g, "price");
			List<Element> events = new ArrayList<Element>();
			for (Element ev : eventsOffering(Collections.singletonList(id))) {
				if (!"4".equals(eventStatus(ev))) {
					events.add(ev);
				}
			}
			b.append("<item>");
			el(b, "goods_id", id);
			el(b, "goods_name", g.getAttribute("name"));
			el(b, "goods_img1", img("goods_" + id + "_1"));
			el(b, "partner_count", prices.size());
			el(b, "shop_count", prices.size());
			el(b, "goods_price_lowest", priceOf(g, true));
			el(b, "goods_price_highest", priceOf(g, false));
			el(b, "goods_unit_price", g.getAttribute("unit"));
			el(b, "activity_count", events.size());
			Element ev = event != null ? event : events.isEmpty() ? null : events.get(0);
			el(b, "activity_id", ev == null ? "" : ev.getAttribute("id"));
			el(b, "goods_activity_price", ev == null ? "" : offerPrice(ev, id));
			el(b, "goods_status", prices.isEmpty() ? "0" : "1");
			b.append("</item>");
		}
		return b.append("</list></response>").toString();
	}

	private String goodsInfo(String id) {
		Element g = byId("goods", id);
		if (g == null) {
			return status(1, "商品不存在");
		}
		StringBuilder b = new StringBuilder("<response><status>0</status><goods>");
		el(b, "goods_id", id);
		el(b, "goods_name", g.getAttribute("name"));
		el(b, "goods_reference_price", g.getAttribute("reference"));
		el(b, "goods_price_lowest", priceOf(g, true));
		el(b, "goods_price_highest", priceOf(g, false));
		for (int i = 1; i <= toInt(g.getAttribute("images"), 1); i++) {
			el(b, "goods_img" + i, img("goods_" + id + "_" + i));
		}
		el(b, "goods_brand_name", brandName(g));
		el(b, "goods_series", g.getAttribute("series"));
		el(b, "goods_spec", g.getAttribute("spec"));
		el(b, "goods_color", g.getAttribute("color"));
		el(b, "goods_dimension", g.getAttribute("dimension"));
		el(b, "goods_style", g.getAttribute("style"));
		b.append("<properties>");
		for (Element p : children(g, "prop")) {
			b.append("<item>");
			el(b, "goods_property_id", p.getAttribute("id"));
			el(b, "goods_custom_property", p.getAttribute("name"));
			el(b, "goods_property_value", p.getAttribute("value"));
			b.append("</item>");
		}
		return b.append("</properties></goods></response>").toString();
	}

	private String shopsOf(String goodsId, String partnerId) {
		StringBuilder b = new StringBuilder("<response><status>0</status><list>");
		Element g = byId("goods", goodsId);
		if (g != null) {
			for (Element p : children(g, "price")) {
				Element shop = byId("shop", p.getAttribute("shop"));
				if (partnerId != null && !partnerId.isEmpty() && !partnerId.equals(shop.getAttribute("id"))) {
					continue;
				}
				Element ev = null;
				for (Element each : eventsOffering(Collections.singletonList(goodsId))) {
					if (each.getAttribute("shop").equals(shop.getAttribute("id")) && !"4".equals(eventStatus(each))) {
						ev = each;
					}
				}
				b.append("<item>");
				el(b, "merchant_shop_id", shop.getAttribute("id"));
				el(b, "merchant_shop_name", shop.getAttribute("name"));
				el(b, "merchant_shop_address", shop.getAttribute("address"));
				el(b, "shop_price", p.getAttribute("value"));
				el(b, "activity_id", ev == null ? "" : ev.getAttribute("id"));
				if (ev != null) { // the app takes an event's price, where there is one, as the shop's
					el(b, "goods_activity_price", offerPrice(ev, goodsId));
				}
				b.append("</item>");
			}
		}
		return b.append("</list></response>").toString();
	}

	/** One template per top category, holding its goods (t_id before its m_id records). */
	private String goodsModes() {
		StringBuilder b = new StringBuilder("<response><status>0</status><list>");
		for (Element c : all("category")) {
			List<Element> goods = goodsUnder(c);
			if (goods.isEmpty()) {
				continue;
			}
			b.append("<mode>");
			el(b, "t_id", c.getAttribute("id"));
			el(b, "name", c.getAttribute("name"));
			for (Element g : goods) {
				Element t = byId("type", g.getAttribute("type"));
				b.append("<template>");
				el(b, "m_id", g.getAttribute("id"));
				el(b, "goods_id", g.getAttribute("id"));
				el(b, "site", ((Element) t.getParentNode()).getAttribute("name"));
				el(b, "title", g.getAttribute("name"));
				el(b, "subtitle", brandName(g) + " " + t.getAttribute("name"));
				el(b, "goods_price", priceOf(g, true));
				el(b, "goods_img", img("goods_" + g.getAttribute("id") + "_1"));
				b.append("</template>");
			}
			b.append("</mode>");
		}
		return b.append("</list></response>").toString();
	}

	/** The goods of the design, or those placed in the user's saved scene of it (repeats kept). */
	private String designGoodsJson(String designNo, int uid) {
		Element d = design(designNo);
		if (d == null) {
			return "{\"status\":\"1\",\"message\":\"方案不存在\"}";
		}
		List<String> ids = words(d.getAttribute("goods"));
		for (Match m : matches) {
			if (m.uid == uid && m.designNo.equals(designNo)) {
				ids = words(m.goodsIds.replace('_', ' '));
			}
		}
		StringBuilder b = new StringBuilder("{\"status\":\"0\",\"message\":\"\",\"model\":[");
		String sep = "";
		for (String id : ids) {
			Element g = byId("goods", id);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("goods_id", id);
			m.put("partner_count", String.valueOf(children(g, "price").size()));
			m.put("goods_name", g.getAttribute("name"));
			m.put("goods_img1", img("goods_" + id + "_1"));
			Map<String, Object> prices = new LinkedHashMap<String, Object>();
			prices.put("goods_price_lowest", priceOf(g, true));
			prices.put("goods_price_highest", priceOf(g, false));
			m.put("prices", prices);
			b.append(sep).append(json(m));
			sep = ",";
		}
		return b.append("]}").toString();
	}

	private String priceOf(Element g, boolean lowest) {
		double best = -1;
		for (Element p : children(g, "price")) {
			double v = Double.parseDouble(p.getAttribute("value"));
			if (best < 0 || (lowest ? v < best : v > best)) {
				best = v;
			}
		}
		return best < 0 ? g.getAttribute("reference") : String.valueOf((long) best);
	}

	private String brandName(Element g) {
		Element brand = byId("brand", g.getAttribute("brand"));
		return brand == null ? "" : brand.getAttribute("name");
	}

	// ---- designs and houses ----

	private String plateTypes() {
		StringBuilder b = new StringBuilder("<response><status>0</status><list>");
		for (Element p : all("plate")) {
			b.append("<item>");
			el(b, "plate_type_id", p.getAttribute("id"));
			el(b, "plate_type", p.getAttribute("name"));
			b.append("</item>");
		}
		return b.append("</list></response>").toString();
	}

	private String buildings() {
		StringBuilder b = new StringBuilder("<response><status>0</status><list>");
		for (Element bu : all("building")) {
			b.append("<building>");
			el(b, "building_id", bu.getAttribute("id"));
			el(b, "building_name", bu.getAttribute("name"));
			for (Element h : children(bu, "house")) {
				b.append("<house>");
				el(b, "house_type_id", h.getAttribute("id"));
				el(b, "house_type_name", h.getAttribute("name"));
				b.append("</house>");
			}
			b.append("</building>");
		}
		return b.append("</list></response>").toString();
	}

	private String roomList() {
		StringBuilder b = new StringBuilder("{\"status\":\"0\",\"roomlist\":[");
		String sep = "";
		for (Element r : all("room")) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("room_dic_id", r.getAttribute("id"));
			m.put("room_dic", r.getAttribute("name"));
			b.append(sep).append(json(m));
			sep = ",";
		}
		return b.append("]}").toString();
	}

	private String recommendHouses() {
		StringBuilder b = new StringBuilder("<response><status>0</status><list>");
		for (Element h : all("house")) {
			if (!"1".equals(h.getAttribute("recommend"))) {
				continue;
			}
			Element bu = (Element) h.getParentNode();
			b.append("<item>");
			el(b, "house_type_id", h.getAttribute("id"));
			el(b, "building_id", bu.getAttribute("id"));
			el(b, "building_name", bu.getAttribute("name"));
			el(b, "house_name", h.getAttribute("name"));
			el(b, "house_img", img("house_" + h.getAttribute("id")));
			el(b, "plate_type_name", byId("plate", h.getAttribute("plate")).getAttribute("name"));
			el(b, "actual_inside_area", h.getAttribute("area"));
			b.append("</item>");
		}
		return b.append("</list></response>").toString();
	}

	/** designSolutionListApp, XML (type=1): whole houses filtered by building, house, plate type and style. */
	private String houseDesigns(Map<String, String> q) {
		List<Element> list = new ArrayList<Element>();
		for (Element d : all("design")) {
			if (!d.getAttribute("hall").equals(q.get("hallType") == null ? "2" : q.get("hallType"))) {
				continue;
			}
			Element h = byId("house", d.getAttribute("house"));
			String buildingId = h == null ? "" : ((Element) h.getParentNode()).getAttribute("id");
			if (matches(q.get("building_id"), buildingId) && matches(q.get("house_type_id"), d.getAttribute("house"))
					&& matches(q.get("plate_type_id"), h == null ? "" : h.getAttribute("plate"))
					&& matches(q.get("plate_style_id"), d.getAttribute("style"))) {
				list.add(d);
			}
		}
		StringBuilder b = new StringBuilder("<response><status>0</status><designs>");
		for (Element d : page(list, q)) {
			b.append("<item>");
			for (Map.Entry<String, String> e : designFields(d, false).entrySet()) {
				el(b, e.getKey(), e.getValue());
			}
			b.append("</item>");
		}
		b.append("</designs><styles>");
		for (Element s : all("style")) {
			b.append("<style>");
			el(b, "plate_style_id", s.getAttribute("id"));
			el(b, "plate_style_name", s.getAttribute("name"));
			b.append("</style>");
		}
		return b.append("</styles></response>").toString();
	}

	/** designSolutionListApp, JSON (type=2): single rooms filtered by room, area range and style. */
	private String spaceDesignsJson(Map<String, String> q) {
		double[][] areas = { { 0, 10 }, { 10, 16 }, { 16, 22 }, { 22, Double.MAX_VALUE } };
		List<Element> list = new ArrayList<Element>();
		for (Element d : all("design")) {
			if (!d.getAttribute("hall").equals(q.get("hallType") == null ? "1" : q.get("hallType"))) {
				continue;
			}
			int a = toInt(q.get("area"), -1);
			double area = Double.parseDouble(designFields(d, true).get("actual_inside_area"));
			if (matches(q.get("room_id"), d.getAttribute("room")) && matches(q.get("plate_style_id"), d.getAttribute("style"))
					&& (a < 0 || a >= areas.length || (area >= areas[a][0] && area < areas[a][1]))) {
				list.add(d);
			}
		}
		StringBuilder b = new StringBuilder("{\"status\":\"0\",\"model\":[");
		String sep = "";
		for (Element d : page(list, q)) {
			b.append(sep).append(json(new LinkedHashMap<String, Object>(designFields(d, true))));
			sep = ",";
		}
		b.append("],\"style\":[");
		sep = "";
		for (Element s : all("style")) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("plate_style_id", s.getAttribute("id"));
			m.put("plate_style_name", s.getAttribute("name"));
			b.append(sep).append(json(m));
			sep = ",";
		}
		return b.append("]}").toString();
	}

	private String designList(List<Element> designs) {
		StringBuilder b = new StringBuilder("<response><status>0</status><designs>");
		for (Element d : designs) {
			if (d == null) {
				continue;
			}
			b.append("<item>");
			for (Map.Entry<String, String> e : designFields(d, false).entrySet()) {
				el(b, e.getKey(), e.getValue());
			}
			b.append("</item>");
		}
		return b.append("</designs></response>").toString();
	}

	/**
	 * A design's fields, the keys the JSON readers read. A single room has no building: "" in XML,
	 * "null" in JSON; a whole house has no room name: "" in XML, "false" in JSON.
	 */
	private Map<String, String> designFields(Element d, boolean json) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		String no = d.getAttribute("no");
		Element h = byId("house", d.getAttribute("house"));
		Element bu = h == null ? null : (Element) h.getParentNode();
		Element plate = h == null ? null : byId("plate", h.getAttribute("plate"));
		Element room = byId("room", d.getAttribute("room"));
		Element style = byId("style", d.getAttribute("style"));
		String tw4 = d.getAttribute("tw4");
		m.put("design_solution_no", no);
		m.put("design_solution_title", d.getAttribute("title"));
		m.put("design_solution_script", d.getAttribute("script"));
		m.put("design_solution_major_thumb", img("design_" + no));
		m.put("design_solution_house_map", img("design_" + no + "_house"));
		m.put("design_solution_map", img("design_" + no + "_map"));
		m.put("design_solution_tw4", tw4 + ".tw4");
		m.put("design_solution_tw4_name", tw4);
		m.put("scene_url", host + FILES_PATH + "scene/" + no + "/");
		// The owning user's id (the 3D scene lists the goods under it); a catalogue design has none: 0.
		m.put("design_solution_owner", "0");
		m.put("design_solution_desiner_name", d.getAttribute("designer"));
		m.put("building_id", bu == null ? "" : bu.getAttribute("id"));
		m.put("building_name", bu == null ? (json ? "null" : "") : bu.getAttribute("name"));
		m.put("house_type_id", h == null ? "" : h.getAttribute("id"));
		m.put("house_name", h == null ? "" : h.getAttribute("name"));
		m.put("plate_type_id", plate == null ? "" : plate.getAttribute("id"));
		m.put("plate_type_name", plate != null ? plate.getAttribute("name") : room == null ? "" : room.getAttribute("name"));
		m.put("rooms", plate == null ? "" : plate.getAttribute("rooms") + "室");
		m.put("halls", plate == null ? "" : plate.getAttribute("halls") + "厅");
		m.put("room_id", room == null ? "" : room.getAttribute("id"));
		m.put("room_name", room == null ? (json ? "false" : "") : room.getAttribute("name"));
		m.put("actual_inside_area", h != null ? h.getAttribute("area") : d.getAttribute("area"));
		m.put("plate_style_id", style == null ? "" : style.getAttribute("id"));
		m.put("type_name", style == null ? "" : style.getAttribute("name"));
		m.put("major_story", d.getAttribute("story"));
		m.put("suitable_name", d.getAttribute("suitable"));
		return m;
	}

	/** designRoom: the rooms of a design with their thumbnails. */
	private String designRooms(String no) {
		StringBuilder b = new StringBuilder("<response><status>0</status><rooms>");
		Element d = design(no);
		if (d != null) {
			int i = 1;
			for (Element s : children(d, "space")) {
				b.append("<item>");
				el(b, "room_name", s.getAttribute("name"));
				el(b, "room_thumb", img("room_" + no + "_" + i++));
				b.append("</item>");
			}
		}
		return b.append("</rooms></response>").toString();
	}

	private Element design(String no) {
		for (Element d : all("design")) {
			if (d.getAttribute("no").equals(no)) {
				return d;
			}
		}
		return null;
	}

	private List<Element> byNo(String no) {
		List<Element> list = new ArrayList<Element>();
		if (design(no) != null) {
			list.add(design(no));
		}
		return list;
	}

	private List<Element> designsWhere(String attr, String value) {
		List<Element> list = new ArrayList<Element>();
		for (Element d : all("design")) {
			if (d.getAttribute(attr).equals(value)) {
				list.add(d);
			}
		}
		return list;
	}

	// ---- events ----

	private String activityList(Map<String, String> q) {
		if (q.containsKey("aid")) {
			Element ev = byId("event", q.get("aid"));
			return events(ev == null ? new ArrayList<Element>() : Collections.singletonList(ev), null, "0");
		}
		List<Element> list = new ArrayList<Element>(all("event"));
		if ("enroll_num".equals(q.get("orders"))) {
			Collections.sort(list, (a, b) -> enrolled(b) - enrolled(a));
		}
		return events(page(list, q), null, "0");
	}

	private String userActivity(Map<String, String> q) {
		User u = auth(q);
		String eventId = q.get("activity");
		if (u == null) {
			// A guest (no such uid) asking for its events gets an empty list; a stale token, 9996.
			if (eventId == null && q.get("state") == null && !known(q)) {
				return events(new ArrayList<Element>(), null, "0");
			}
			return status(9996, "登录已失效，请重新登录");
		}
		if (eventId != null) {
			Element ev = byId("event", eventId);
			if (ev == null) {
				return status(1, "活动不存在");
			}
			if (u.signed.containsKey(eventId)) {
				return status(9995, "您已报名该活动");
			}
			long now = System.currentTimeMillis();
			if (!"1".equals(ev.getAttribute("sign")) || now < day(ev, "signStart") || now >= day(ev, "signEnd")) {
				return status(1, "当前不在报名时间内");
			}
			if (enrolled(ev) >= toInt(ev.getAttribute("max"), 0)) {
				return status(1, "报名人数已满");
			}
			String code = String.format("%08d", random.nextInt(100000000));
			u.signed.put(eventId, new String[] { String.valueOf(nextId++), code });
			StringBuilder b = new StringBuilder("<response><status>0</status>");
			el(b, "discountcode", code);
			el(b, "message", "报名成功");
			return b.append("</response>").toString();
		}
		List<Element> list = new ArrayList<Element>();
		for (String id : u.signed.keySet()) {
			Element ev = byId("event", id);
			if (q.get("state") == null || q.get("state").equals(eventStatus(ev))) {
				list.add(ev);
			}
		}
		return events(list, u, "0");
	}

	/** Event records for XmlListParser.parseActivities; for a user, a_id before ua_id and the code. */
	private String events(List<Element> list, User u, String status) {
		StringBuilder b = new StringBuilder("<response><status>" + status + "</status><list>");
		for (Element ev : list) {
			String id = ev.getAttribute("id");
			String[] signed = u == null ? null : u.signed.get(id);
			b.append("<item>");
			el(b, "a_id", id);
			el(b, "ua_id", signed == null ? "" : signed[0]);
			el(b, "code", signed == null ? "" : signed[1]);
			el(b, "title", ev.getAttribute("title"));
			el(b, "img", img("event_" + id));
			el(b, "start_time", timeFormat.format(new Date(day(ev, "start"))));
			el(b, "end_time", timeFormat.format(new Date(day(ev, "end"))));
			el(b, "sign_start_time", timeFormat.format(new Date(day(ev, "signStart"))));
			el(b, "sign_end_time", timeFormat.format(new Date(day(ev, "signEnd"))));
			el(b, "enroll_num", enrolled(ev));
			el(b, "max_num", ev.getAttribute("max"));
			el(b, "sign_flag", ev.getAttribute("sign"));
			el(b, "a_status", eventStatus(ev));
			el(b, "address", byId("shop", ev.getAttribute("shop")).getAttribute("address"));
			el(b, "phone", ev.getAttribute("phone"));
			el(b, "store_name", byId("shop", ev.getAttribute("shop")).getAttribute("name"));
			el(b, "content", ev.getAttribute("content"));
			el(b, "script", ev.getAttribute("script"));
			b.append("</item>");
		}
		return b.append("</list></response>").toString();
	}

	/** "2" not started, "3" running, "4" ended. */
	private String eventStatus(Element ev) {
		long now = System.currentTimeMillis();
		return now < day(ev, "start") ? "2" : now < day(ev, "end") ? "3" : "4";
	}

	private long day(Element ev, String attr) {
		return today + (long) (Double.parseDouble(ev.getAttribute(attr)) * 86400000L);
	}

	private int enrolled(Element ev) {
		int n = toInt(ev.getAttribute("enrolled"), 0);
		for (User u : users.values()) {
			if (u.signed.containsKey(ev.getAttribute("id"))) {
				n++;
			}
		}
		return n;
	}

	private List<Element> eventsOffering(List<String> goodsIds) {
		List<Element> list = new ArrayList<Element>();
		for (Element ev : all("event")) {
			for (Element o : children(ev, "offer")) {
				if (goodsIds.contains(o.getAttribute("goods")) && !list.contains(ev)) {
					list.add(ev);
				}
			}
		}
		return list;
	}

	private String offerPrice(Element ev, String goodsId) {
		for (Element o : children(ev, "offer")) {
			if (o.getAttribute("goods").equals(goodsId)) {
				return o.getAttribute("price");
			}
		}
		return "";
	}

	// ---- favourites, saved scenes, uploads ----

	private String favourite(String name, Map<String, String> q) {
		User u = auth(q);
		if (u == null) {
			return status(9996, "登录已失效，请重新登录");
		}
		boolean design = name.startsWith("userDesign");
		Set<String> set = design ? u.designs : u.goods;
		List<String> ids = new ArrayList<String>();
		String raw = q.get(design ? "designId" : "goodsid");
		for (String id : (raw == null ? "" : raw).split("_")) {
			if (!id.isEmpty()) {
				ids.add(id);
			}
		}
		if (name.endsWith("Favorites")) {
			for (String id : ids) {
				if (design ? design(id) == null : byId("goods", id) == null) {
					return status(9994, "收藏失败");
				}
			}
			set.addAll(ids);
			return status(0, "收藏成功");
		}
		set.removeAll(ids);
		return status(0, "已取消收藏");
	}

	private String saveMatch(Map<String, String> q, Map<String, byte[]> files) {
		User u = auth(q);
		if (u == null) {
			return "{\"status\":\"9996\",\"message\":\"登录已失效，请重新登录\"}";
		}
		byte[] scene = files.get("upfile");
		if (scene == null || design(q.get("designId")) == null) {
			return "{\"status\":\"1\",\"message\":\"保存失败\"}";
		}
		Match m = new Match();
		m.id = String.valueOf(nextId++);
		m.uid = u.uid;
		m.designNo = q.get("designId");
		m.goodsIds = q.get("goods_ids") == null ? "" : q.get("goods_ids");
		m.file = "match/" + m.id + "/custom_" + design(m.designNo).getAttribute("tw4") + ".wnw";
		uploads.put(m.file, scene);
		matches.add(m);
		return "{\"status\":\"0\",\"message\":\"保存成功\",\"id\":\"" + m.id + "\"}";
	}

	private String matchList(Map<String, String> q) {
		User u = auth(q);
		if (u == null) {
			return "{\"status\":\"9996\",\"message\":\"登录已失效，请重新登录\"}";
		}
		StringBuilder b = new StringBuilder("{\"status\":\"0\",\"message\":\"\",\"matchs\":[");
		String sep = "";
		for (Match m : matches) {
			if (m.uid != u.uid) {
				continue;
			}
			Map<String, String> f = designFields(design(m.designNo), true);
			Map<String, Object> j = new LinkedHashMap<String, Object>();
			j.put("id", m.id);
			for (String key : new String[] { "design_solution_no", "design_solution_tw4_name", "design_solution_tw4",
					"design_solution_title", "design_solution_major_thumb", "actual_inside_area", "building_name" }) {
				j.put(key, f.get(key));
			}
			j.put("house_type_name", f.get("house_name").isEmpty() ? f.get("plate_type_name") : f.get("house_name"));
			j.put("plate_type", f.get("house_name").isEmpty() ? f.get("type_name") : f.get("plate_type_name"));
			j.put("goods_ids", m.goodsIds);
			j.put("tw4", host + FILES_PATH + m.file);
			b.append(sep).append(json(j));
			sep = ",";
		}
		return b.append("]}").toString();
	}

	private String deleteMatches(Map<String, String> q) {
		User u = auth(q);
		if (u == null) {
			return "{\"status\":\"9996\",\"message\":\"登录已失效，请重新登录\"}";
		}
		List<String> ids = java.util.Arrays.asList((q.get("match_id") == null ? "" : q.get("match_id")).split("_"));
		for (Match m : new ArrayList<Match>(matches)) {
			if (m.uid == u.uid && ids.contains(m.id)) {
				matches.remove(m);
				uploads.remove(m.file);
			}
		}
		return "{\"status\":\"0\",\"message\":\"删除成功\"}";
	}

	private String uploadHead(Map<String, String> q, Map<String, byte[]> files) {
		User u = auth(q);
		if (u == null) {
			return "{\"status\":\"9996\",\"message\":\"登录已失效，请重新登录\"}";
		}
		if (files.get("upfile") == null) {
			return "{\"status\":\"1\",\"message\":\"上传失败\"}";
		}
		String path = "avatar/" + u.uid + "_" + nextId++ + ".jpg";
		uploads.put(path, files.get("upfile"));
		u.head = host + FILES_PATH + path;
		return "{\"status\":\"0\",\"message\":\"上传成功\",\"headimgurl\":\"" + u.head + "\"}";
	}

	private String feedback(Map<String, String> q, Map<String, byte[]> files) {
		if ((q.get("content") == null || q.get("content").isEmpty()) && files.isEmpty()) {
			return "{\"status\":\"1\",\"message\":\"请输入内容\"}";
		}
		Map<String, String> f = new LinkedHashMap<String, String>(q);
		f.put("files", String.valueOf(files.size()));
		feedbacks.add(f);
		System.out.println("[stubserver] feedback from " + q.get("phone") + ": " + q.get("content"));
		return "{\"status\":\"0\",\"message\":\"提交成功\"}";
	}

	/** The 360° panorama zip: checked against its md5, kept, and answered with a share id and page url. */
	private String upload360(Map<String, String> q, Map<String, byte[]> files) throws Exception {
		byte[] zip = files.get("upfile");
		Element d = design(q.get("designId"));
		if (zip == null || d == null) {
			return "{\"status\":\"1\",\"message\":\"上传失败\"}";
		}
		StringBuilder md5 = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(zip)) {
			md5.append(String.format("%02x", x));
		}
		if (q.get("mmd5") == null || !md5.toString().equalsIgnoreCase(q.get("mmd5"))) {
			return "{\"status\":\"1\",\"message\":\"文件校验失败\"}";
		}
		String id = String.valueOf(nextId++);
		uploads.put("share360/" + id + ".zip", zip);
		uploads.put("share360/" + id + ".html", ("<html><head><meta charset=\"utf-8\"><title>" + esc(d.getAttribute("title"))
				+ "</title></head><body><h1>" + esc(d.getAttribute("title")) + "</h1><p>" + esc(d.getAttribute("story"))
				+ "</p><a href=\"" + id + ".zip\">360°</a></body></html>").getBytes(StandardCharsets.UTF_8));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", "0");
		m.put("design_story", d.getAttribute("story"));
		m.put("design_title", d.getAttribute("title"));
		m.put("id", id);
		m.put("plate_map", img("design_" + d.getAttribute("no") + "_house"));
		m.put("url", host + FILES_PATH + "share360/" + id + ".html");
		return json(m);
	}

	private String edition() {
		Element e = all("edition").get(0);
		StringBuilder b = new StringBuilder("<response><status>0</status>");
		el(b, "edition_id", e.getAttribute("id"));
		el(b, "edition", e.getAttribute("name"));
		el(b, "ed_time", e.getAttribute("time"));
		el(b, "ed_explain", e.getAttribute("explain"));
		el(b, "apk_url", host + FILES_PATH + "apk/app-" + e.getAttribute("name") + ".apk");
		el(b, "isup", e.getAttribute("isup"));
		el(b, "eition_type", e.getAttribute("type"));
		el(b, "filename", "app-" + e.getAttribute("name") + ".apk");
		return b.append("</response>").toString();
	}

	// ---- files ----

	private void serveFile(HttpExchange ex, String path) throws Exception {
		byte[] body;
		String type = "application/octet-stream";
		synchronized (this) {
			body = uploads.get(path);
			String[] p = path.split("/");
			if (body != null) {
				type = path.endsWith(".html") ? "text/html; charset=utf-8" : type;
			} else if (p.length == 2 && p[0].equals("img") && p[1].endsWith(".png")) {
				body = png(p[1]);
				type = "image/png";
			} else if (p.length == 2 && p[0].equals("apk") && p[1].equals("app-" + all("edition").get(0).getAttribute("name") + ".apk")) {
				body = apk();
				type = "application/vnd.android.package-archive";
			} else if (p.length >= 3 && p[0].equals("scene")) {
				body = sceneFile(design(p[1]), path.substring(p[0].length() + p[1].length() + 2));
				type = path.endsWith(".png") ? "image/png" : "text/plain; charset=utf-8";
			}
		}
		if (body == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, type, body);
		}
	}

	/**
	 * cmdop.php?opcode=6 (base_url): one file of the scene named "<no>.tw4", its scene file or a mesh it
	 * lists; a guest may download, a known user's token must match.
	 */
	private void serveSceneFile(HttpExchange ex, Map<String, String> q) throws Exception {
		byte[] body = null;
		synchronized (this) {
			q.put("uid", q.get("userid"));
			String scene = q.get("scene") == null ? "" : q.get("scene").replaceFirst("\\.tw4$", "");
			if ("6".equals(q.get("opcode")) && q.get("file") != null && (auth(q) != null || !known(q))) {
				body = sceneFile(design(scene), q.get("file"));
				if (body == null) {
					body = sceneFile(design(scene), "models/" + q.get("file"));
				}
			}
		}
		if (body == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "application/octet-stream", body);
		}
	}

	/**
	 * A design's scene files: "<tw4>.tw4" in TW4Parser's format (one "keyword name" a line) and the
	 * files it lists, meshes under models/ and textures under textures/.
	 */
	private byte[] sceneFile(Element d, String name) throws IOException {
		if (d == null) {
			return null;
		}
		StringBuilder tw4 = new StringBuilder("# scene " + d.getAttribute("no") + " " + d.getAttribute("title") + "\n");
		tw4.append("sky sky.png\n");
		List<String> meshes = new ArrayList<String>(), textures = new ArrayList<String>();
		textures.add("sky.png");
		int i = 1;
		for (Element s : children(d, "space")) {
			meshes.add("space" + i + "_floor.msh");
			meshes.add("space" + i + "_wall.msh");
			textures.add("space" + i + "_floor.png");
			tw4.append("# ").append(s.getAttribute("name")).append("\n");
			tw4.append("mesh space").append(i).append("_floor.msh\nmesh space").append(i).append("_wall.msh\n");
			tw4.append("texture space").append(i).append("_floor.png\n");
			i++;
		}
		for (String g : words(d.getAttribute("goods"))) {
			meshes.add("goods_" + g + ".msh");
			tw4.append("mesh goods_").append(g).append(".msh\n");
		}
		tw4.append("camera 0 160 0\n");
		if (name.equals(d.getAttribute("tw4") + ".tw4")) {
			return tw4.toString().getBytes(StandardCharsets.UTF_8);
		}
		if (name.startsWith("models/") && meshes.contains(name.substring(7))) {
			return ("# mesh " + name.substring(7) + " of " + d.getAttribute("no") + "\nv 0 0 0\nv 100 0 0\nv 0 0 100\nf 1 2 3\n")
					.getBytes(StandardCharsets.UTF_8);
		}
		if (name.startsWith("textures/") && textures.contains(name.substring(9))) {
			return png(d.getAttribute("no") + "_" + name.substring(9));
		}
		return null;
	}

	private String img(String name) {
		return host + FILES_PATH + "img/" + name + ".png";
	}

	/** A plain placeholder PNG, its colour taken from the name. */
	private byte[] png(String name) throws IOException {
		byte[] cached = images.get(name);
		if (cached == null) {
			BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			Color c = new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.35f, 0.9f));
			g.setColor(c);
			g.fillRect(0, 0, 160, 120);
			g.setColor(c.darker());
			g.drawRect(0, 0, 159, 119);
			g.drawLine(0, 0, 159, 119);
			g.drawLine(0, 119, 159, 0);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			cached = out.toByteArray();
			images.put(name, cached);
		}
		return cached;
	}

	/** A stand-in apk: a zip with a manifest note, enough for the app's download and size check; its bytes never change. */
	private byte[] apk() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		ZipEntry entry = new ZipEntry("AndroidManifest.txt");
		entry.setTime(0L); // a fixed stamp: the same bytes on every request
		zip.putNextEntry(entry);
		zip.write(("stand-in package, edition " + all("edition").get(0).getAttribute("name") + "\n").getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	// ---- helpers ----

	private List<Element> all(String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = data.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	private Element byId(String tag, String id) {
		for (Element e : all(tag)) {
			if (e.getAttribute("id").equals(id)) {
				return e;
			}
		}
		return null;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	private static List<String> words(String s) {
		List<String> list = new ArrayList<String>();
		for (String w : s.trim().split("\\s+")) {
			if (!w.isEmpty()) {
				list.add(w);
			}
		}
		return list;
	}

	/** A filter value matches when it is absent, empty or "-1", or equal. */
	private static boolean matches(String filter, String value) {
		return filter == null || filter.isEmpty() || filter.equals("-1") || filter.equals(value);
	}

	/** One page: page (from 1; below 1 counts as 1) of page_size or rows items (10 if neither). */
	private static <T> List<T> page(List<T> list, Map<String, String> q) {
		int size = toInt(q.get("page_size"), toInt(q.get("rows"), 10));
		int page = Math.max(1, toInt(q.get("page"), 1));
		int from = Math.min(list.size(), (page - 1) * Math.max(size, 0));
		return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + Math.max(size, 0))));
	}

	private static int toInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/** A reply with only status and message; <status> carries no blanks (the app parses it untrimmed). */
	private static String status(int status, String message) {
		StringBuilder b = new StringBuilder("<response><status>" + status + "</status>");
		el(b, "message", message);
		return b.append("</response>").toString();
	}

	private static void el(StringBuilder b, String name, Object value) {
		b.append('<').append(name).append('>').append(esc(String.valueOf(value))).append("</").append(name).append('>');
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@SuppressWarnings("unchecked")
	private static String json(Map<String, Object> m) {
		StringBuilder b = new StringBuilder("{");
		String sep = "";
		for (Map.Entry<String, Object> e : m.entrySet()) {
			b.append(sep).append('"').append(e.getKey()).append("\":");
			if (e.getValue() instanceof Map) {
				b.append(json((Map<String, Object>) e.getValue()));
			} else {
				b.append('"').append(String.valueOf(e.getValue()).replace("\\", "\\\\").replace("\"", "\\\"")
						.replace("\n", "\\n")).append('"');
			}
			sep = ",";
		}
		return b.append('}').toString();
	}

	/** Query or form fields; values are decoded where they can be (the app leaves many unencoded). */
	private static void parseForm(String raw, Map<String, String> into) {
		if (raw == null) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
				// left as sent
			}
			if (!k.isEmpty()) {
				into.put(k, v);
			}
		}
	}

	/** A POST body: urlencoded fields, or multipart/form-data fields and files. */
	private static void readBody(HttpExchange ex, Map<String, String> q, Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		byte[] body = out.toByteArray();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.toLowerCase().startsWith("multipart/")) {
			parseForm(new String(body, StandardCharsets.UTF_8), q);
			return;
		}
		String boundary = type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
		String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
		String sep = "--" + boundary;
		for (int at = all.indexOf(sep); at >= 0;) {
			int start = at + sep.length();
			int next = all.indexOf("\r\n" + sep, start);
			if (next < 0 || all.startsWith("--", start)) {
				break;
			}
			int headEnd = all.indexOf("\r\n\r\n", start);
			if (headEnd < 0 || headEnd > next) {
				break;
			}
			String head = all.substring(start, headEnd);
			String name = head.replaceAll("(?is).*\\bname=\"([^\"]*)\".*", "$1");
			byte[] value = all.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			if (head.toLowerCase().contains("filename=")) {
				files.put(name, value);
			} else {
				q.put(name, new String(value, StandardCharsets.UTF_8));
			}
			at = next + 2;
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		if (!head) {
			out.write(body);
		}
		out.close();
	}
}
