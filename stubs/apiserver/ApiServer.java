/*
 * Stand-in for the app's API server, written for this project. A small working server on the
 * JDK's HttpServer: it answers the app's requests (reached through -Dhttp.proxyHost/proxyPort, so
 * it sees absolute URLs and routes by path) from the Catalogue and from real per-imei state, in
 * the XML the app's parsers (xmlparser/, etouch/update/UpdateSax) read.
 *
 * Paths: /ApiManager (apiid 1-7, rtp=Login), /FanLi (type get, tixian), /version/Api?key= (GET),
 * /img/<name>.png (solid-colour PNGs made from the name), /go/*, /promo/* (small HTML pages).
 */
package apiserver;

import apiserver.Catalogue.Coupon;
import apiserver.Catalogue.Gift;
import apiserver.Catalogue.Shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class ApiServer {

	static final String OK = "1000", TYPE_ERROR = "1001", PARAMS_ERROR = "1002", FORBIDDEN = "1005", UNKNOWN = "1006";
	static final String UPDATE_KEY = "eyouhui_android";
	/** Page size of the paged lists. The offline shop list is one page: its screen asks only page 1. */
	static final int PAGE = 3, OFFLINE_PAGE = 50;
	static final int START_POINTS = 500;

	/** A failed request: its status and the text sent as error. */
	static final class Fail extends RuntimeException {
		final String status;

		Fail(String status, String msg) {
			super(msg);
			this.status = status;
		}
	}

	/** State of one device (imei). Lists hold records as String arrays, oldest first. */
	static final class Dev {
		final String uid;
		int points = START_POINTS, printed, mailed;
		long cents;
		final LinkedHashSet<String> favs = new LinkedHashSet<>(), subs = new LinkedHashSet<>();
		/** orderid, ordername, price, fanxian, mall, orderstate, date. */
		final List<String[]> orders = new ArrayList<>();
		/** alipay (email), amount, state, date. */
		final List<String[]> payouts = new ArrayList<>();
		/** orderid, productname, state, username, costjifen, date. */
		final List<String[]> exchanges = new ArrayList<>();

		Dev(String uid) {
			this.uid = uid;
			orders.add(new String[] { "TM" + uid + "01", "优衣库纯棉T恤", "299.00", "29.90", "天猫", "已返利", day(-12) });
			orders.add(new String[] { "JD" + uid + "02", "《活着》余华", "128.00", "6.40", "京东商城", "已返利", day(-5) });
			cents = 2990 + 640;
		}
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final Map<String, Dev> devs = new HashMap<>(), byUid = new HashMap<>();
	private final Map<String, Integer> stock = new HashMap<>();
	/** usr -> psw, uid. */
	private final Map<String, String[]> users = new HashMap<>();
	private int nextUid = 100001, nextOrder = 1;
	private static final Map<String, byte[]> PNGS = new ConcurrentHashMap<>();

	private ApiServer(int port) throws IOException {
		for (Gift g : Catalogue.GIFTS)
			stock.put(g.id(), g.num());
		users.put("demo", new String[] { "123456", "100000" });
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "apiserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port), with fresh state. */
	public static ApiServer start(int port) {
		try {
			return new ApiServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the API server on port " + port, e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** java -cp target/classes apiserver.ApiServer [port]: starts it and prints the port. */
	public static void main(String[] args) {
		ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.port());
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			path = path == null ? "" : path;
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			if (path.startsWith("/img/") && path.matches("/img/\\w+\\.png")) {
				send(ex, 200, "image/png", PNGS.computeIfAbsent(path.substring(5), ApiServer::png));
			} else if (path.startsWith("/go/") || path.startsWith("/promo/")) {
				send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>易优惠</title></head>"
						+ "<body><h3>易优惠</h3><p>" + esc(ex.getRequestURI().toString()) + "</p></body></html>")
						.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/ApiManager") || path.equals("/FanLi") || path.equals("/version/Api")) {
				String xml;
				try {
					xml = answer(path, p);
				} catch (Fail f) {
					xml = "<result>" + el("status", f.status) + el("error", f.getMessage()) + "</result>";
				} catch (RuntimeException e) {
					xml = "<result>" + el("status", UNKNOWN) + el("error", String.valueOf(e)) + "</result>";
				}
				send(ex, 200, "text/xml; charset=utf-8",
						("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n").getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain; charset=utf-8", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Reads "k=v&k=v&" as the app sends it: values are raw ('+' stays '+', Base64 arrives as is),
	 * except city, c_name and c_address, which the app URL-encodes.
	 */
	static void form(String s, Map<String, String> p) {
		if (s == null)
			return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty())
				continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			if (k.equals("city") || k.equals("c_name") || k.equals("c_address")) {
				try {
					v = URLDecoder.decode(v, StandardCharsets.UTF_8);
				} catch (IllegalArgumentException e) {
					// not encoded after all: kept as sent
				}
			}
			p.put(k, v);
		}
	}

	/** A solid 64x64 PNG (320x160 for ad and coupon pictures) in a colour made from the name. */
	static byte[] png(String name) {
		boolean big = name.startsWith("ad_") || name.matches("c\\d+\\.png");
		BufferedImage im = new BufferedImage(big ? 320 : 64, big ? 160 : 64, BufferedImage.TYPE_INT_RGB);
		int hash = name.hashCode();
		Arrays.fill(((DataBufferInt) im.getRaster().getDataBuffer()).getData(),
				Color.HSBtoRGB((hash & 0xffff) / 65536f, 0.45f + ((hash >>> 16) & 0xff) / 1024f, 0.85f));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(im, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	// ---- requests ----

	private synchronized String answer(String path, Map<String, String> p) {
		StringBuilder b = new StringBuilder("<result>");
		if (path.equals("/version/Api"))
			update(b, p);
		else if (path.equals("/FanLi"))
			fanli(b, p);
		else if ("Login".equals(p.get("rtp")))
			login(b, p);
		else {
			String api = p.get("apiid");
			if (api == null)
				api = "GetConfig".equals(p.get("rtp")) ? "4" : "GetAdList".equals(p.get("rtp")) ? "5" : null;
			switch (api == null ? "" : api) {
			case "" -> throw new Fail(PARAMS_ERROR, "缺少参数 apiid");
			case "1" -> shops(b, p);
			case "2" -> coupons(b, p);
			case "3" -> collect(b, p);
			case "4" -> config(b, p);
			case "5" -> ads(b, p);
			case "6" -> jifen(b, p);
			case "7" -> subscribe(b, p);
			default -> throw new Fail(TYPE_ERROR, "未知请求 apiid=" + api);
			}
		}
		return b.append("</result>").toString();
	}

	/** apiid 4: the imei's uid and points, the client title and the four home items. */
	private void config(StringBuilder b, Map<String, String> p) {
		Dev d = dev(need(p, "imei"));
		String city = city(p);
		List<Shop> off = Catalogue.shops(city, "offline"), on = Catalogue.shops(city, "online"),
				mall = Catalogue.shops(city, "mall");
		int best = 0;
		for (Shop s : on)
			best = Math.max(best, Integer.parseInt(s.fanli().replace("%", "")));
		b.append(el("status", OK)).append(el("clienttitle", city.isEmpty() ? "易优惠" : "易优惠·" + city))
				.append(el("uid", d.uid)).append(el("jifen", d.points));
		item(b, 1, "优惠券", off.size() + "家商户 " + count(off) + "张优惠券", "offline");
		item(b, 2, "网购返利", on.size() + "家网店 最高返利" + best + "%", "online");
		item(b, 3, "商场优惠", mall.size() + "家商场 " + count(mall) + "张优惠券", "mall");
		item(b, 4, "积分换礼", "您有" + d.points + "积分 " + Catalogue.GIFTS.size() + "种礼品", "jifen");
	}

	private static void item(StringBuilder b, int seq, String title, String keyword, String type) {
		b.append("<list>").append(el("sequence", seq)).append(el("title", title)).append(el("keyword", keyword))
				.append(el("icon", Catalogue.IMG + "cfg_" + type + ".png")).append(el("type", type)).append("</list>");
	}

	private static int count(List<Shop> shops) {
		int n = 0;
		for (Shop s : shops)
			n += s.coupons().size();
		return n;
	}

	/** apiid 5: the city's ads; targets as CouponActivity opens them. */
	private void ads(StringBuilder b, Map<String, String> p) {
		String city = city(p), k = Catalogue.key(city), slug = k.equals("南京") ? "nj" : k.equals("上海") ? "sh" : "all";
		Shop off = Catalogue.shops(city, "offline").get(0), mall = Catalogue.shops(city, "mall").get(0),
				on = Catalogue.SHOPS.get("11");
		b.append(el("status", OK));
		ad(b, off.name(), "ad_" + slug + "_offline", off.address(), "shop", "offline", off.id());
		ad(b, on.name() + " 最高返利" + on.fanli(), "ad_online_" + on.id(), "", "shop", "online", on.id());
		ad(b, mall.name(), "ad_" + slug + "_mall", mall.address(), "shop", "mall", mall.id());
		ad(b, "本周优惠活动", "ad_" + slug + "_promo", "", "url", "", "http://shop.example/promo/" + slug);
		// The app opens shop 43 for every coupon ad, whatever its target: only 南京 has it.
		if (k.equals("南京"))
			ad(b, "肯德基优惠券", "ad_nj_coupon", "中山路18号", "coupon", "offline", "43");
	}

	private static void ad(StringBuilder b, String name, String img, String address, String type, String targetType,
			String target) {
		b.append("<ad>").append(el("name", name)).append(el("image", Catalogue.IMG + img + ".png"))
				.append(el("address", address)).append(el("type", type)).append(el("targetType", targetType))
				.append(el("target", target)).append("</ad>");
	}

	/** apiid 1: shops of a kind in the city, paged; issubscribe from the imei's subscriptions. */
	private void shops(StringBuilder b, Map<String, String> p) {
		String type = need(p, "shoptype");
		if (!type.equals("offline") && !type.equals("online") && !type.equals("mall"))
			throw new Fail(TYPE_ERROR, "未知商户类型 " + type);
		Dev d = p.containsKey("imei") && !p.get("imei").isEmpty() ? dev(p.get("imei")) : null;
		List<Shop> all = Catalogue.shops(city(p), type);
		b.append(el("status", OK));
		for (Shop s : page(b, p, all, type.equals("offline") ? OFFLINE_PAGE : PAGE))
			shop(b, s, d);
	}

	private static void shop(StringBuilder b, Shop s, Dev d) {
		b.append("<shop>").append(el("id", s.id())).append(el("name", s.name())).append(el("iscanuse", s.canUse()))
				.append(el("issubscribe", d != null && d.subs.contains(s.id()))).append(el("couponcount", s.coupons().size()))
				.append(el("fanli", s.fanli())).append(el("icon", s.icon())).append(el("clickurl", s.clickUrl()))
				.append("</shop>");
	}

	/** apiid 2: a shop's coupons, paged. */
	private void coupons(StringBuilder b, Map<String, String> p) {
		Shop s = Catalogue.SHOPS.get(need(p, "shopid"));
		if (s == null)
			throw new Fail(PARAMS_ERROR, "没有这个商户 " + p.get("shopid"));
		Dev d = p.containsKey("imei") && !p.get("imei").isEmpty() ? dev(p.get("imei")) : null;
		b.append(el("status", OK));
		for (Coupon c : page(b, p, s.coupons(), PAGE))
			coupon(b, "coupon", c, d);
	}

	private static void coupon(StringBuilder b, String tag, Coupon c, Dev d) {
		String id = c.id();
		b.append('<').append(tag).append('>').append(el("couponid", id)).append(el("name", c.name()))
				.append(el("desc", c.desc())).append(el("iscanuse", c.shop().canUse())).append(el("fanli", c.fanli()))
				.append(el("shoptype", c.shop().type())).append(el("icon_small", Catalogue.IMG + "c" + id + "_s.png"))
				.append(el("icon_big", Catalogue.IMG + "c" + id + "_b.png")).append(el("image", Catalogue.IMG + "c" + id + ".png"))
				.append(el("linkUrl", c.linkUrl()));
		if (d != null)
			b.append(el("iscollected", d.favs.contains(id) ? 1 : 0));
		b.append("<timeline start=\"").append(c.start()).append("\" end=\"").append(c.end()).append("\"/></").append(tag)
				.append('>');
	}

	/** apiid 3: favourites (list, add, del) and mailing coupons (add with email, print). */
	private void collect(StringBuilder b, Map<String, String> p) {
		String action = need(p, "action");
		Dev d = dev(need(p, "imei"));
		String email = p.getOrDefault("email", "").trim();
		switch (action) {
		case "list" -> {
			String type = p.getOrDefault("shoptype", "");
			List<Coupon> l = new ArrayList<>();
			for (String id : d.favs) {
				Coupon c = Catalogue.COUPONS.get(id);
				if (type.isEmpty() || c.shop().type().equals(type))
					l.add(0, c);
			}
			b.append(el("status", OK));
			for (Coupon c : page(b, p, l, PAGE))
				coupon(b, "fav", c, d);
		}
		case "add" -> {
			String id = coupon(p).id();
			b.append(el("status", OK));
			if (!email.isEmpty()) {
				d.mailed++;
				b.append(el("success", "优惠券已发送到 " + email)).append(el("mailed", d.mailed));
			} else if (d.favs.contains(id)) {
				b.append(el("error", "您已经收藏该优惠券"));
			} else {
				d.favs.add(id);
				b.append(el("success", "收藏成功"));
			}
		}
		case "del" -> {
			boolean had = d.favs.remove(coupon(p).id());
			b.append(el("status", OK)).append(el("success", had ? "已取消收藏" : "未收藏该优惠券"));
		}
		case "print" -> {
			// couponid is "id x count #" per coupon, e.g. 431x2#432x1#; a bare id counts once
			if (email.isEmpty())
				throw new Fail(PARAMS_ERROR, "缺少参数 email");
			int n = 0;
			for (String it : need(p, "couponid").split("[#,]")) {
				if (it.isBlank())
					continue;
				String[] f = it.trim().split("x");
				if (!Catalogue.COUPONS.containsKey(f[0]) || f.length > 2 || (f.length == 2 && !f[1].matches("[1-9]\\d{0,2}")))
					throw new Fail(PARAMS_ERROR, "优惠券有误 " + it);
				n += f.length == 2 ? Integer.parseInt(f[1]) : 1;
			}
			if (n == 0)
				throw new Fail(PARAMS_ERROR, "没有选择优惠券");
			d.printed += n;
			b.append(el("status", OK)).append(el("success", n + "张优惠券已发送到 " + email)).append(el("printed", d.printed));
		}
		default -> throw new Fail(TYPE_ERROR, "未知操作 action=" + action);
		}
	}

	private static Coupon coupon(Map<String, String> p) {
		Coupon c = Catalogue.COUPONS.get(need(p, "couponid"));
		if (c == null)
			throw new Fail(PARAMS_ERROR, "没有这张优惠券 " + p.get("couponid"));
		return c;
	}

	/** apiid 7: the imei's subscribed shops (list, add, del). */
	private void subscribe(StringBuilder b, Map<String, String> p) {
		String type = need(p, "type");
		Dev d = dev(need(p, "imei"));
		switch (type) {
		case "list" -> {
			List<Shop> l = new ArrayList<>();
			for (String id : d.subs)
				l.add(0, Catalogue.SHOPS.get(id));
			b.append(el("status", OK));
			for (Shop s : page(b, p, l, PAGE))
				shop(b, s, d);
		}
		case "add", "del" -> {
			Shop s = Catalogue.SHOPS.get(need(p, "shopid"));
			if (s == null)
				throw new Fail(PARAMS_ERROR, "没有这个商户 " + p.get("shopid"));
			String msg;
			if (type.equals("add"))
				msg = d.subs.add(s.id()) ? "订阅成功" : "已经订阅过该商户";
			else
				msg = d.subs.remove(s.id()) ? "已取消订阅" : "未订阅该商户";
			b.append(el("status", OK)).append(el("success", msg));
		}
		default -> throw new Fail(TYPE_ERROR, "未知操作 type=" + type);
		}
	}

	/** apiid 6: gifts (lipin), point rules (jifen), exchanging a gift (duihuan), my exchanges (myorder). */
	private void jifen(StringBuilder b, Map<String, String> p) {
		String type = need(p, "type");
		switch (type) {
		case "lipin" -> {
			b.append(el("status", OK));
			for (Gift g : Catalogue.GIFTS)
				b.append("<lipin>").append(el("lipin_id", g.id())).append(el("name", g.name()))
						.append(el("icon", Catalogue.IMG + "gift" + g.id() + ".png")).append(el("description", g.desc()))
						.append(el("num", stock.get(g.id()))).append(el("costjifen", g.cost())).append(el("startime", g.start()))
						.append(el("endtime", g.end())).append(el("type", g.type())).append("</lipin>");
		}
		case "jifen" -> {
			String imei = p.getOrDefault("imei", "");
			Dev d = imei.isEmpty() ? null : dev(imei);
			b.append(el("status", OK)).append("<jifen amount=\"").append(d == null ? 0 : d.points).append("\" uid=\"")
					.append(d == null ? "" : d.uid).append("\"/>");
			for (String[] r : Catalogue.RULES)
				b.append("<rule>").append(el("name", r[0])).append(el("rule_jifen", r[1])).append(el("xianzi", r[2]))
						.append("</rule>");
		}
		case "duihuan" -> exchange(b, p);
		case "myorder" -> {
			Dev d = byUid.get(need(p, "uid"));
			b.append(el("status", OK)).append("<orders>");
			for (int i = d == null ? -1 : d.exchanges.size() - 1; i >= 0; i--) {
				String[] o = d.exchanges.get(i);
				b.append("<order>").append(el("orderid", o[0])).append(el("productname", o[1])).append(el("state", o[2]))
						.append(el("username", o[3])).append(el("costjifen", o[4])).append(el("date", o[5])).append("</order>");
			}
			b.append("</orders>");
		}
		default -> throw new Fail(TYPE_ERROR, "未知操作 type=" + type);
		}
	}

	/** Exchanges a gift: checks points and stock, then lowers both and records the order. */
	private void exchange(StringBuilder b, Map<String, String> p) {
		Dev d = dev(need(p, "imei"));
		Gift g = Catalogue.gift(need(p, "lipin_id"));
		if (g == null)
			throw new Fail(PARAMS_ERROR, "没有这个礼品 " + p.get("lipin_id"));
		String name = need(p, "c_name");
		need(p, "c_phone");
		if (g.type() == 1)
			need(p, "c_address");
		b.append(el("status", OK));
		if (d.points < g.cost()) {
			b.append(el("error", "积分不足：兑换" + g.name() + "需要" + g.cost() + "积分，您现有" + d.points + "积分"));
		} else if (stock.get(g.id()) <= 0) {
			b.append(el("error", g.name() + "已经兑换完了"));
		} else {
			d.points -= g.cost();
			stock.merge(g.id(), -1, Integer::sum);
			String id = String.format("DH%06d", nextOrder++);
			d.exchanges.add(new String[] { id, g.name(), g.type() == 1 ? "待发货" : "已发送到邮箱", name,
					String.valueOf(g.cost()), now() });
			b.append(el("success", "兑换成功，订单号" + id + "，剩余" + d.points + "积分")).append(el("jifen", d.points));
		}
	}

	/** /FanLi: the imei's rebate (get) and payouts (tixian), from the token the app builds. */
	private void fanli(StringBuilder b, Map<String, String> p) {
		String type = need(p, "type");
		if (!type.equals("get") && !type.equals("tixian"))
			throw new Fail(TYPE_ERROR, "未知操作 type=" + type);
		// value = Base64(r1 + Base64(imei#uid#...#r1r2) + r2), r1 and r2 two digits each
		String[] f;
		try {
			String outer = b64(need(p, "value"));
			String inner = b64(outer.substring(2, outer.length() - 2));
			f = inner.split("#", -1);
			if (f.length < (type.equals("get") ? 3 : 6) || !f[f.length - 1]
					.equals(outer.substring(0, 2) + outer.substring(outer.length() - 2)) || f[0].isEmpty())
				throw new IllegalArgumentException();
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			throw new Fail(PARAMS_ERROR, "参数value有误");
		}
		Dev d = dev(f[0]);
		if (type.equals("get")) {
			b.append(el("status", OK)).append(el("amount", money(d.cents))).append("<records>");
			for (int i = d.payouts.size() - 1; i >= 0; i--) {
				String[] r = d.payouts.get(i);
				b.append("<record>").append(el("alipay", r[0])).append(el("tamount", r[1])).append(el("state", r[2]))
						.append(el("tdate", r[3])).append("</record>");
			}
			b.append("</records><orders>");
			for (int i = d.orders.size() - 1; i >= 0; i--) {
				String[] o = d.orders.get(i);
				b.append("<order>").append(el("orderid", o[0])).append(el("ordername", o[1])).append(el("price", o[2]))
						.append(el("fanxian", o[3])).append(el("mall", o[4])).append(el("orderstate", o[5]))
						.append(el("date", o[6])).append("</order>");
			}
			b.append("</orders>");
			return;
		}
		// imei # uid # name (may hold #) # email # money # salt
		int n = f.length;
		String name = String.join("#", Arrays.asList(f).subList(2, n - 3)), email = f[n - 3];
		long cents;
		try {
			cents = new BigDecimal(f[n - 2].trim()).setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact();
		} catch (ArithmeticException | NumberFormatException e) {
			cents = -1;
		}
		b.append(el("status", OK));
		if (cents <= 0)
			b.append(el("error", "提现金额有误：" + f[n - 2]));
		else if (cents > d.cents)
			b.append(el("error", "余额不足：可提现" + money(d.cents) + "元"));
		else if (name.isBlank() || !email.contains("@"))
			b.append(el("error", "请填写姓名和支付宝账号"));
		else {
			d.cents -= cents;
			d.payouts.add(new String[] { email, money(cents), "处理中", now() });
			b.append(el("success", "提现申请已提交：" + money(cents) + "元，余额" + money(d.cents) + "元"))
					.append(el("amount", money(d.cents)));
		}
	}

	/** rtp=Login: any non-empty usr/psw pair; a new usr is registered, a known one must match. */
	private void login(StringBuilder b, Map<String, String> p) {
		String usr = need(p, "usr"), psw = need(p, "psw");
		String[] u = users.get(usr);
		if (u == null)
			users.put(usr, u = new String[] { psw, String.valueOf(nextUid++) });
		else if (!u[0].equals(psw))
			throw new Fail(FORBIDDEN, "用户名或密码错误");
		b.append(el("status", OK)).append(el("uid", u[1]))
				.append(el("authkey", Integer.toHexString((usr + "#" + u[1]).hashCode())))
				.append(el("icon", Catalogue.IMG + "user" + u[1] + ".png")).append(el("nickName", usr));
	}

	/** /version/Api?key=: the update record read by UpdateSax (versionCode 2 beats the manifest's 1). */
	private void update(StringBuilder b, Map<String, String> p) {
		if (!UPDATE_KEY.equals(p.get("key")))
			throw new Fail(PARAMS_ERROR, "未知应用 " + p.get("key"));
		b.append(el("status", OK)).append("<update>").append(el("appname", "易优惠")).append(el("vesioncode", 2))
				.append(el("versionname", "1.1")).append(el("versiondescription", "新增商场优惠，积分兑换更快捷"))
				.append(el("icon", Catalogue.IMG + "app_icon.png")).append(el("image1", Catalogue.IMG + "app_shot1.png"))
				.append(el("image2", Catalogue.IMG + "app_shot2.png"))
				.append(el("resoucreurl", "http://update.example:8080/download/eyouhui-1.1.apk"))
				.append(el("detail", "1.1：商场优惠、积分换礼、返利提现")).append("</update>");
	}

	// ---- helpers ----

	private Dev dev(String imei) {
		return devs.computeIfAbsent(imei, i -> {
			Dev d = new Dev(String.valueOf(nextUid++));
			byUid.put(d.uid, d);
			return d;
		});
	}

	private static String need(Map<String, String> p, String k) {
		String v = p.get(k);
		if (v == null || v.trim().isEmpty())
			throw new Fail(PARAMS_ERROR, "缺少参数 " + k);
		return v.trim();
	}

	private static String city(Map<String, String> p) {
		return p.getOrDefault("city", "").trim();
	}

	/** Writes <page current total/> and returns that page of the list (page from the "page" parameter). */
	private static <T> List<T> page(StringBuilder b, Map<String, String> p, List<T> all, int size) {
		String s = p.getOrDefault("page", "1").trim();
		if (!s.matches("\\d{1,6}"))
			throw new Fail(PARAMS_ERROR, "参数page有误");
		int page = Math.max(1, Integer.parseInt(s)), total = Math.max(1, (all.size() + size - 1) / size);
		b.append("<page current=\"").append(page).append("\" total=\"").append(total).append("\"/>");
		int from = Math.min(all.size(), (page - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	private static String b64(String s) {
		return new String(Base64.getDecoder().decode(s.trim().replace(' ', '+')), StandardCharsets.UTF_8);
	}

	static String money(long cents) {
		return cents / 100 + "." + String.format("%02d", cents % 100);
	}

	static String day(int offset) {
		return LocalDateTime.now().plusDays(offset).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
	}

	static String el(String name, Object v) {
		return "<" + name + ">" + esc(String.valueOf(v)) + "</" + name + ">";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
