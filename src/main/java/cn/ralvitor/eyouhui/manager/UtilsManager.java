/*
 * Static helpers for the app's screens: one shared Toast whose text is replaced on each call, so a
 * new message takes over the one already showing, two builders that attach a user id as the "u"
 * query parameter, two-digit zero padding for small numbers, and an entry-by-entry comparison of
 * two shop lists.
 */
package cn.ralvitor.eyouhui.manager;

import android.content.Context;
import android.widget.Toast;

import cn.ralvitor.eyouhui.bean.ShopListBean;

/***
 * 常用方法封装类
 *
 */
public class UtilsManager
{
	/**
	 * One Toast for the whole process: the first call creates it with that call's Context, and
	 * later calls only change its text and duration before showing it again.
	 */
	private static Toast toast = null;

	/***
	 * 显示土司的方法
	 * 1、一个context
	 * 2、int类型的string资源ID，例如R.string.aid等
	 */
	public static void Toast(Context ctx, int stringId)
	{
		// 复用同一个Toast对象，避免连续弹出多个
		if (toast != null)
		{
			toast.setText(ctx.getResources().getString(stringId));
			toast.setDuration(Toast.LENGTH_SHORT);
		} else
			toast = Toast.makeText(ctx, ctx.getResources().getString(stringId),
					Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void Toast(Context ctx, String string)
	{
		if (toast != null)
		{
			toast.setText(string);
			toast.setDuration(Toast.LENGTH_SHORT);
		} else
			toast = Toast.makeText(ctx, string, Toast.LENGTH_SHORT);
		toast.show();
	}

	/***
	 * 给url加上用户id的方法 需要两个参数，url地址和用户id，都是String类型
	 */
	public static String buildUrl(String baseUrl, String uid)
	{
		// A "?" already present means a query string exists, so the id is appended with "&"; with
		// uid "7", "/list" gives "/list?u=7" and "/list?p=2" gives "/list?p=2&u=7".
		if (baseUrl.contains("?"))
			return baseUrl + "&u=" + uid;
		else
			return baseUrl + "?u=" + uid;
	}

	/***
	 * 获取分享下载地址的方法
	 */
	public static String getShareSoftwareUrl(String uid)
	{
		String url = "http://youhui.example/d?u=" + uid;
		return url;
	}

	/***
	 * 将int转换成String类型的方法，只考虑到了int值是两位数的情况，换句话说0 ~ 99
	 */
	public static String intTo2String(int day)
	{
		StringBuffer sb = new StringBuffer();
		// Only numbers below 10 get a leading zero: 5 gives "05" and 42 gives "42", while 123
		// comes back as "123" unpadded.
		if (day < 10)
			sb.append("0" + day);
		else
			sb.append(day + "");
		return sb.toString();
	}

	/***
	 * 将两条对象用来比较，查看是否相同的方法，主要用到get出来的值来比较， 同时返回布尔类型来告诉是否相同
	 */
	public static boolean isSameBean(ShopListBean beanOld, ShopListBean beanNew)
	{
		boolean isok = false;
		if (beanOld == null || beanNew == null
				|| beanOld.list.size() != beanNew.list.size())
		{
			// 只要有一个为空，或者两者的list大小不等，就返回结果
			return isok;
		} else
		{
			// 经过以上，只有两者都不为空的情况了，所以不需要考虑空的情况

			// 逐条比较两边的值，统计所有值都相等的条目数
			int size = beanOld.list.size();
			int okNum = 0;
			// Entries are compared at the same index on both sides, so two lists holding equal
			// entries in a different order count as different; the loop direction has no effect
			// because every index is counted.
			for (int i = size - 1; i >= 0; i--)
			{
				if ((beanOld.list.get(i).getName().equals(beanNew.list.get(i)
						.getName()))
						&& (beanOld.list.get(i).getClickurl()
								.equals(beanNew.list.get(i).getClickurl()))
						&& (beanOld.list.get(i).getIcon()
								.equals(beanNew.list.get(i).getIcon()))
						&& (beanOld.list.get(i).getFanli()
								.equals(beanNew.list.get(i).getFanli()))
						&& (beanOld.list.get(i).getId().equals(beanNew.list
								.get(i).getId()))
						&& (beanOld.list.get(i).getIsCanUse()
								.equals(beanNew.list.get(i)
										.getIsCanUse()))
						&& (beanOld.list.get(i).getIssubscribe()
								.equals(beanNew.list.get(i)
										.getIssubscribe())))
				{
					// 条件判断，必须所有的size条要求都满足
					okNum++;
				}
			}
			// Example: three entries of which two match gives okNum 2, so the result is false; two
			// empty lists give size 0 and okNum 0, so they count as the same.
			if (okNum == size)
			// 跌倒出来的okNum值为size，证明所有条件都满足
			{
				isok = true;
				return isok;
			} else
				// 否则证明有条目未满足条件，则不是相同的两条规则
				return isok;
		}

	}
}
