/*
 * Stand-in for the app's API server, written for this project: its catalogue (shops per city
 * and kind, their coupons, gifts, point rules). Fixed data; the per-imei state is in ApiServer.
 */
package apiserver;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalogue {

	static final String IMG = "http://img.example/img/";
	static final String GO = "http://shop.example/go/";
	static final long DAY = 86400000L;
	/** Midnight today (local time) at class load; coupon and gift times count from it. */
	static final long TODAY = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

	/** A shop. city is 南京, 上海, * (any other city) or "" (online: every city). */
	record Shop(String id, String city, String type, String name, String canUse, String fanli, String address,
			List<Coupon> coupons) {
		String icon() {
			return IMG + "shop" + id + ".png";
		}

		String clickUrl() {
			return "online".equals(type) ? GO + "shop" + id : "";
		}
	}

	record Coupon(String id, Shop shop, String name, String desc, String fanli, long start, long end) {
		String linkUrl() {
			return "online".equals(shop.type) ? GO + "coupon" + id : "";
		}
	}

	/** type 1 is sent by post (needs an address), 2 is virtual (sent by mail). */
	record Gift(String id, String name, String desc, int type, int cost, int num, long start, long end) {
	}

	static final Map<String, Shop> SHOPS = new LinkedHashMap<>();
	static final Map<String, Coupon> COUPONS = new LinkedHashMap<>();
	static final List<Gift> GIFTS = List.of(
			new Gift("1", "电影兑换券", "万达影城2D电影票一张，兑换码发到您的邮箱", 2, 200, 30, TODAY - 30 * DAY, TODAY + 60 * DAY),
			new Gift("2", "不锈钢保温杯", "500毫升真空保温杯，快递到家", 1, 450, 5, TODAY - 30 * DAY, TODAY + 90 * DAY),
			new Gift("3", "蓝牙音箱", "便携蓝牙音箱，快递到家", 1, 1200, 2, TODAY - 10 * DAY, TODAY + 120 * DAY));
	/** name, points, limit. */
	static final String[][] RULES = { { "每日登录客户端", "5", "每天1次" }, { "发送优惠券到邮箱", "2", "每天最多10次" },
			{ "分享优惠券给好友", "10", "每天最多3次" } };

	static {
		// id|city|type|name|iscanuse|fanli|address
		for (String s : new String[] {
				"11||online|天猫|1|8%|", "12||online|京东商城|1|5%|", "13||online|当当网|1|6%|", "14||online|凡客诚品|1|15%|",
				"43|南京|offline|肯德基(新街口店)|1||中山路18号", "44|南京|offline|大娘水饺(湖南路店)|1||湖南路12号",
				"45|南京|offline|金鹰影城(新街口店)|0||汉中路89号金鹰广场8楼", "46|南京|offline|南京大排档(1912店)|0||长江路1912街区",
				"71|南京|mall|德基广场|1||中山路18号", "72|南京|mall|金鹰国际购物中心|0||汉中路89号",
				"51|上海|offline|必胜客(南京路店)|1||南京东路300号", "52|上海|offline|星巴克(新天地店)|1||太仓路181弄",
				"53|上海|offline|上海影城|0||新华路160号", "54|上海|offline|小杨生煎(黄河路店)|0||黄河路90号",
				"73|上海|mall|正大广场|1||陆家嘴西路168号", "74|上海|mall|港汇恒隆广场|0||虹桥路1号",
				"61|*|offline|麦当劳|1||市中心步行街", "62|*|offline|真功夫|1||火车站广场", "63|*|offline|万达影城|0||万达广场4楼",
				"64|*|offline|味千拉面|0||市中心步行街", "75|*|mall|万达广场|1||市中心", "76|*|mall|银泰百货|0||市中心" }) {
			String[] f = s.split("\\|", -1);
			SHOPS.put(f[0], new Shop(f[0], f[1], f[2], f[3], f[4], f[5], f[6], new ArrayList<>()));
		}
		// couponid|name|desc|fanli; the shop id is the coupon id without its last digit
		for (String s : new String[] {
				"111|天猫女装满199减20|当季新款女装，全场满199元减20元|8%", "112|天猫超市满99包邮|食品日用满99元包邮|5%",
				"113|家电品牌周|大家电直降，最高返利3%|3%", "121|手机数码满1000减100|指定手机满1000元减100元|2%",
				"122|京东图书满100减30|自营图书满100元减30元|5%", "131|当当图书每满100减50|图书每满100元减50元|6%",
				"132|当当童书5折起|童书专场5折起|8%", "141|凡客T恤29元起|纯棉T恤29元起|12%", "142|帆布鞋两件8折|帆布鞋任选两件8折|10%",
				"143|衬衫新品上市|新款衬衫首发|12%", "144|配饰清仓|配饰清仓低至3折|15%",
				"431|原味鸡立减3元|凭券购买原味鸡立减3元|", "432|超值午餐套餐25元|午餐时段凭券25元|", "433|新奥尔良烤翅买一送一|凭券买一送一|",
				"434|早餐粥品立减2元|早餐时段凭券立减2元|", "441|猪肉白菜水饺8折|凭券8折|", "442|满50减10|堂食满50元减10元|",
				"451|2D电影票35元|凭券购2D电影票35元|", "452|3D电影票55元|凭券购3D电影票55元|", "453|爆米花套餐立减10元|凭券立减10元|",
				"461|盐水鸭半只立减8元|凭券立减8元|", "462|满200减30|堂食满200元减30元|",
				"511|超级至尊比萨立减20元|凭券立减20元|", "512|下午茶套餐59元|14点到17点凭券59元|", "521|拿铁第二杯半价|凭券第二杯半价|",
				"522|星冰乐立减5元|凭券立减5元|", "531|IMAX电影票80元|凭券购IMAX电影票80元|", "532|周二半价观影|每周二凭券半价|",
				"541|生煎包买二送一|凭券买二送一|", "542|牛肉粉丝汤立减3元|凭券立减3元|", "543|满30减5|满30元减5元|",
				"611|巨无霸套餐立减5元|凭券立减5元|", "612|麦辣鸡翅买一送一|凭券买一送一|", "621|香汁排骨饭立减4元|凭券立减4元|",
				"622|双人套餐49元|凭券双人套餐49元|", "631|2D电影票40元|凭券购2D电影票40元|", "632|会员日观影30元|每周三凭券30元|",
				"641|招牌拉面立减5元|凭券立减5元|", "642|满80减15|满80元减15元|",
				"711|满500减50|全场满500元减50元|", "712|美食广场9折|凭券9折|", "721|会员日满300减30|每周五满300元减30元|",
				"722|化妆品专柜赠礼|购物满额赠小样|", "731|满400减40|全场满400元减40元|", "732|儿童乐园门票8折|凭券8折|",
				"741|满1000减100|全场满1000元减100元|", "742|停车2小时免费|凭券免费停车2小时|", "751|满300减30|全场满300元减30元|",
				"752|影院餐饮8折|凭券8折|", "761|满200减20|全场满200元减20元|", "762|化妆品买赠|指定化妆品买一赠一|" }) {
			String[] f = s.split("\\|", -1);
			Shop shop = SHOPS.get(f[0].substring(0, f[0].length() - 1));
			int n = shop.coupons.size();
			Coupon c = new Coupon(f[0], shop, f[1], f[2], f[3], TODAY - 7 * DAY, TODAY + 30 * (n + 1) * DAY);
			shop.coupons.add(c);
			COUPONS.put(c.id, c);
		}
	}

	private Catalogue() {
	}

	/** The catalogue's key for a city name: 南京, 上海, or * for any other. */
	static String key(String city) {
		String c = city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
		return c.equals("南京") || c.equals("上海") ? c : "*";
	}

	/** Shops of a kind in a city; online shops are the same in every city. */
	static List<Shop> shops(String city, String type) {
		String k = "online".equals(type) ? "" : key(city);
		List<Shop> l = new ArrayList<>();
		for (Shop s : SHOPS.values())
			if (s.type.equals(type) && s.city.equals(k))
				l.add(s);
		return l;
	}

	static Gift gift(String id) {
		for (Gift g : GIFTS)
			if (g.id.equals(id))
				return g;
		return null;
	}
}
