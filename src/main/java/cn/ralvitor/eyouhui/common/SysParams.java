/*
 * Holds the string constants used to build requests: two base addresses, delimiter tokens,
 * response codes, and one nested interface per request. Each request interface holds parameter
 * keys and the fixed values that go with them. All fields are implicitly public, static and final,
 * so they are compile-time constants copied into whatever code reads them. Several request groups
 * share an apiid value and are told apart only by their action or type value.
 */
package cn.ralvitor.eyouhui.common;

/**
 * 系统参数
 * 
 */
public interface SysParams {

	/**
	 * Both base addresses end in '?', so parameters can be appended directly without adding a
	 * separator first.
	 */
	String BASE_URL = "http://api.example/ApiManager?";
	String BASE_URL_FANLI = "http://api.example/FanLi?";

	/**
	 * Five distinct delimiter tokens that differ only in their digit; none contains another, so
	 * splitting on one never cuts through a different one.
	 */
	interface Seperator {
		static final String beanBridgeSeperator_1 = "#1FKING8#";
		static final String beanBridgeSeperator_2 = "#2FKING8#";
		static final String beanBridgeSeperator_3 = "#3FKING8#";
		static final String beanBridgeSeperator_4 = "#4FKING8#";
		static final String beanBridgeSeperator_5 = "#5FKING8#";
	}

	/**
	 * 返回码
	 * 
	 */
	interface ResultCode {
		// 操作返回状态码
		/**
		 * 正常返回
		 */
		static final String RESP_NORMAL_RETURNED = "1000";
		/**
		 * 请求类型错误
		 */
		static final String RESP_REQUEST_TYPE_ERROR = "1001";
		/**
		 * 参数错误
		 */
		static final String RESP_PARAMAS_ERROR = "1002";
		/**
		 * 数据库操作错误
		 */
		static final String RESP_DATABASE_ERROR = "1003";
		/**
		 * 未登陆
		 */
		static final String RESP_NOT_LOGIN = "1004";
		/**
		 * 禁止操作
		 */
		static final String RESP_FORBIDDEN = "1005";
		/**
		 * 未知错误
		 */
		static final String RESP_UNKNOWN = "1006";
	}

	/**
	 * 首页广告
	 * 
	 */
	interface GetAdList {
		// 公共参数
		static final String rtp = "rtp";
		/**
		 * Paired with the rtp key; the request type value here matches the interface name, as in
		 * GetConfig and Login.
		 */
		static final String rtpType = "GetAdList";
		static final String apiId = "apiid";
		/**
		 * GetAdList uses apiid 5; most groups below have their own apiid, with the shared ones
		 * noted where they occur.
		 */
		static final String apiId_value = "5";
		static final String city = "city";
		static final String imei = "imei";

		// 私有参数
		static final String type_url = "url";
		/**
		 * Three type values; this group defines no key constant for them.
		 */
		static final String type_coupon = "coupon";
		static final String type_shop = "shop";
	}

	/**
	 * 获取列表， 获取订阅商家列表
	 * 
	 */
	interface GetShopList {
		// 公共参数
		static final String apiId = "apiid";
		static final String apiId_value = "1";
		static final String city = "city";
		static final String imei = "imei";

		// 私有参数
		static final String shopType = "shoptype";
		/**
		 * shopType takes one of these three values; GetConfig adds a fourth, jifen.
		 */
		static final String shopType_offline = "offline";
		static final String shopType_online = "online";
		static final String shopType_mall = "mall";
		static final String page = "page";
	}

	/**
	 * 获取商家优惠券列表
	 * 
	 */
	interface GetCouponList {
		// 公共参数
		static final String apiId = "apiid";
		/**
		 * apiid 2 belongs to the coupon list request.
		 */
		static final String apiId_value = "2";
		static final String city = "city";
		static final String imei = "imei";

		// 私有参数
		static final String shopId = "shopid";
		static final String page = "page";
	}

	/**
	 * 获取收藏列表，添加收藏，删除收藏，统计打印量，邮件发单的Service Name以及action.
	 * 
	 */
	interface GetCollect {

		// 公共参数
		static final String apiID = "apiid";
		/**
		 * apiID_value is defined through id, so the two always hold the same string, and changing
		 * id changes both.
		 */
		static final String id = "3";
		static final String apiID_value = id;
		static final String imei = "imei";

		// 私有参数
		static final String action = "action";
		static final String uid = "uid";
		static final String couponId = "couponid";
		static final String email = "email";
		static final String shopType = "shoptype";
		static final String shopType_value_online = "online";
		static final String shopType_value_offline = "offline";
		static final String page = "page";

		/**
		 * Values for the action key; print is the same action value that SendPrintList uses under
		 * the same apiid 3.
		 */
		static final String action_value_list = "list";
		static final String action_value_add = "add";
		static final String action_value_del = "del";
		static final String action_value_print = "print";
	}

	/**
	 * 统计打印量，邮件发单的Service Name以及action.
	 * 
	 */
	interface SendPrintList {

		// 公共参数
		static final String apiId = "apiid";
		/**
		 * Same apiid as GetCollect; the two groups are distinguished only by the action value.
		 */
		static final String apiId_value = "3";
		static final String imei = "imei";

		// 私有参数
		static final String action = "action";
		static final String action_value = "print";
		static final String couponid = "couponid";
		static final String email = "email";
	}

	/**
	 * 获取配置情况包括线上商家模块、线下商家模块、礼品模块是否开启以及开启情况。
	 * 
	 */
	interface GetConfig {
		// 公共参数
		static final String rtp = "rtp";
		static final String rtpType = "GetConfig";
		static final String apiId = "apiid";
		static final String apiId_value = "4";
		static final String city = "city";
		static final String imei = "imei";

		// 私有参数
		static final String shopType_offline = "offline";
		static final String shopType_online = "online";
		static final String shopType_mall = "mall";
		static final String shopType_jifen = "jifen";

		// 固定参数
		static final String from = "platform";
		/**
		 * The constant name and the key string differ: from holds the key platform, and from_value
		 * is its fixed value.
		 */
		static final String from_value = "android";
	}

	/**
	 * 我的兑换列表。
	 * 
	 */
	interface GetExchangeList {
		// 公共参数
		static final String apiId = "apiid";
		/**
		 * apiid 6 is shared by GetExchangeList, GetEchange and GetIntegrateList; the type value
		 * picks the operation.
		 */
		static final String apiId_value = "6";

		// 私有参数
		static final String type = "type";
		static final String type_value = "myorder";
		static final String uid = "uid";
	}

	/**
	 * 添加兑换。
	 * 
	 */
	interface GetEchange {
		// 公共参数
		static final String apiId = "apiid";
		static final String apiId_value = "6";
		static final String imei = "imei";

		// 私有参数
		static final String type = "type";
		static final String type_value = "duihuan";
		/**
		 * Constant names do not match the key strings here: id maps to lipin_id, and the contact
		 * fields carry a c_ prefix.
		 */
		static final String id = "lipin_id";
		static final String name = "c_name";
		static final String address = "c_address";
		static final String phone = "c_phone";
		static final String email = "c_email";
	}

	/**
	 * 获取积分记录
	 * 
	 */
	interface GetIntegrateList {
		// 公共参数
		static final String apiId = "apiid";
		static final String apiId_value = "6";
		static final String imei = "imei";

		// 私有参数
		static final String type = "type";
		static final String type_value_jifen = "jifen";
		static final String type_value_lipin = "lipin";
	}

	/**
	 * 获取返利列表。
	 * 
	 */
	interface GetReturnList {
		// 私有参数
		static final String type = "type";
		/**
		 * This group and the next define no apiid, use the same type and value keys, and differ
		 * only in type_value.
		 */
		static final String type_value = "get";
		static final String value = "value";
	}

	/**
	 * 提现。
	 * 
	 */
	interface GetPayPal {
		// 私有参数
		static final String type = "type";
		static final String type_value = "tixian";
		static final String value = "value";
	}

	/**
	 * 获取订阅信息.
	 * 
	 */
	interface GetSubcribe {

		// 公共参数
		static final String apiId = "apiid";
		/**
		 * apiid 7 covers add, delete and list of subscriptions, chosen by the type value.
		 */
		static final String apiId_value = "7";
		static final String imei = "imei";

		// 私有参数
		static final String type = "type";
		static final String type_add = "add";
		static final String type_del = "del";
		static final String type_list = "list";
		static final String shopId = "shopid";
		static final String page = "page";
	}

	/**
	 * 用户做登陆时的post参数
	 * 
	 */
	interface Login {
		// 公共参数
		static final String rtp = "rtp";
		static final String rtpType = "Login";

		/**
		 * Login has no apiid key; id holds the string 4.1, and rtpType is paired with rtp as in
		 * GetAdList.
		 */
		static final String id = "4.1";
		static final String imei = "imei";

		// 私有参数
		static final String userName = "usr";
		static final String password = "psw";

	}
}
