/*
 * Stand-in for the maker's separate library class cn.ralvitor.androidapi.moreandabout.EtouchProject
 * (the "about" and "more apps" dialogs), which can't be had; written for this project. It has only
 * the members the app calls (unit/more/MoreActivity) and shows both as plain dialogs over the
 * app's own layouts and strings in src/main/res.
 */
package cn.ralvitor.androidapi.moreandabout;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;

/**
 * “关于”和“更多应用”界面，用Dialog显示，不需要在manifest中注册
 */
public class EtouchProject {

	// 更多应用列表，没有数据源，固定写在这里
	private static final String[] SOFT_NAMES = { "易优惠" };

	/**
	 * 打开更多应用
	 */
	public static Dialog openMoreSoftActivity(Context ctx) {
		final Dialog dialog = createDialog(ctx, R.layout.more_soft_activity);
		ListView listView = (ListView) dialog.findViewById(R.id.moreActivity_listView);
		listView.setAdapter(new SoftAdapter(ctx));
		setCloseButton(dialog);
		dialog.show();
		return dialog;
	}

	/**
	 * 打开关于我们
	 */
	public static Dialog openAboutActivity(Context ctx) {
		final Dialog dialog = createDialog(ctx, R.layout.about_us);
		// 应用图标、名称和版本
		ImageView iv_icon = (ImageView) dialog.findViewById(R.id.imageView1);
		TextView tv_name = (TextView) dialog.findViewById(R.id.textView1);
		TextView tv_version = (TextView) dialog.findViewById(R.id.TextView_version);
		PackageManager pm = ctx.getPackageManager();
		iv_icon.setImageDrawable(ctx.getApplicationInfo().loadIcon(pm));
		tv_name.setText(R.string.app_name);
		String version = "";
		try {
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			if (pi.versionName != null)
				version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		tv_version.setText("V" + version);
		// 介绍与联系方式
		((TextView) dialog.findViewById(R.id.textView2)).setText(R.string.aboutUs_about);
		((TextView) dialog.findViewById(R.id.textView3)).setText(R.string.aboutUs_webSite);
		((TextView) dialog.findViewById(R.id.textView4)).setText(R.string.aboutUs_QQ);
		((TextView) dialog.findViewById(R.id.textView5)).setText(R.string.aboutUs_etouch_email);
		((TextView) dialog.findViewById(R.id.textView6)).setText(R.string.aboutUs_weibo);
		setCloseButton(dialog);
		dialog.show();
		return dialog;
	}

	// 无标题的Dialog
	private static Dialog createDialog(Context ctx, int layoutId) {
		Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutId);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	private static void setCloseButton(final Dialog dialog) {
		Button btn_close = (Button) dialog.findViewById(R.id.button1);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private static class SoftAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		SoftAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return SOFT_NAMES.length;
		}

		@Override
		public Object getItem(int position) {
			return SOFT_NAMES[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.more_soft_activity_item, parent, false);
			ImageView iv = (ImageView) convertView.findViewById(R.id.moreActivity_item_image);
			TextView tv = (TextView) convertView.findViewById(R.id.moreActivity_item_name);
			iv.setImageResource(R.drawable.etouch_soft_logo);
			tv.setText(SOFT_NAMES[position]);
			return convertView;
		}
	}
}
