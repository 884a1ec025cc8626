/*
 * Shows the user's collected coupons as a paged list. getDataFromNet and getDelCollect run their
 * requests on background threads and post numbered messages to handler, which runs on the UI
 * thread and replaces or extends couponListBean, shows or hides the footer and progress
 * indicators, and refreshes the adapter. After each load, DownloadImage saves the small icons to
 * files, decodes them into the beans and posts redraw messages. The toggle button shows a cancel
 * button on each row; a confirmed cancel deletes the coupon on the server, removes the row and
 * writes the shorter list back to the local cache.
 */
package cn.ralvitor.eyouhui.unit.collect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.CollectStatusBean;
import cn.ralvitor.eyouhui.bean.CouponBean;
import cn.ralvitor.eyouhui.bean.CouponListBean;
import cn.ralvitor.eyouhui.common.EFirstActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.manager.DBManager;
import cn.ralvitor.eyouhui.manager.UtilsManager;
import cn.ralvitor.eyouhui.manager.SdcardManager;
import cn.ralvitor.eyouhui.xmlparser.GetAddCollectParser;
import cn.ralvitor.eyouhui.xmlparser.GetCollectListParser;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

/**
 * 我的收藏Activity
 */
public class CollectActivity extends EFirstActivity
{
	private Button btn_refresh;
	private View footView;
	private ListView listView;
	private LayoutInflater inflater;
	private TextView tv_more;
	private TextView tv_error;
	private ProgressBar pb;
	/**
	 * Stays null until a first-page load finishes; only messages 2 and 9 create it, and every
	 * other path only refreshes it when it exists.
	 */
	private MyAdapter adapter = null;
	/**
	 * Read by the UI thread, the adapter and the image thread; the cache-and-network load assigns
	 * it straight from its worker thread, while the other loads replace it through the handler.
	 */
	private CouponListBean couponListBean = new CouponListBean();
	/**
	 * Created by message 1 and dismissed by messages 2, 6, 8 and 9.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Cleared in onDestroy, so messages that arrive after the screen is gone are dropped before
	 * any view is touched.
	 */
	private boolean isActivityRun = true;
	private boolean isFootViewClick = true;
	private ToggleButton togbtn;
	/**
	 * Holds the latest delete reply and is written from the delete thread.
	 */
	private CollectStatusBean statusBean = new CollectStatusBean();

	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (!isActivityRun)
				return;
			// Codes: 1 and 4 start a first-page or next-page load. 2 and 9 finish a first-page
			// load, from cache plus network or from network only. 5 finishes a next page. 6 and 7
			// are the failures of those loads, and 8 is an unsuccessful status. 3 redraws after
			// image downloads. 10 and 11 report a delete. The list parser marks the list it
			// refreshed from the network behind a cached one with an arg1 of 50.
			switch (msg.arg1 == 50 ? 50 : msg.what)
			{
			case 1:
				progressDialog = new ProgressDialog(CollectActivity.this);
				progressDialog.setMessage("正在加载中，请稍候...");
				progressDialog.show();
				break;
			case 2:
				progressDialog.cancel();
				// The footer may have been removed when the last page was reached, so it is added
				// back here; the page check below removes it again if every page is already
				// loaded.
				if (listView.getFooterViewsCount() < 1)
				{
					listView.addFooterView(footView);
				}
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
					// Starts from index 0 for the whole list; DownloadImage skips any entry that
					// already has a bitmap, so rows that were already fetched are not downloaded
					// again.
					DownloadImage(CollectActivity.this, 0,
							couponListBean.list.size());
				} else
				{
					adapter = new MyAdapter();
					listView.setAdapter(adapter);
					DownloadImage(CollectActivity.this, 0,
							couponListBean.list.size());
				}
				if (couponListBean.list.size() == 0)
				{
					togbtn.setEnabled(false);
					tv_error.setVisibility(View.VISIBLE);
					tv_error.setText("您还没有收藏");
				}
				// Example: with current 2 and total 3 the footer stays so page 3 can be requested;
				// with current 3 and total 3 it is removed.
				if (couponListBean.getCurrent() >= couponListBean.getTotal())
					listView.removeFooterView(footView);
				break;
			case 3:
				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;
			case 4:
				pb.setVisibility(View.VISIBLE);
				tv_more.setVisibility(View.GONE);
				break;
			case 5:
				CouponListBean tempBean = (CouponListBean) msg.obj;
				couponListBean.setCurrent(tempBean.getCurrent());
				couponListBean.setTotal(tempBean.getTotal());
				// The old size marks where the new page starts. With 10 entries and a 10-entry
				// page, for example, DownloadImage runs from 10 to 20 and only fetches the
				// appended icons.
				int length = couponListBean.list.size();
				couponListBean.list.addAll(tempBean.list);
				pb.setVisibility(View.GONE);
				tv_more.setVisibility(View.VISIBLE);
				if (couponListBean.getCurrent() >= couponListBean.getTotal())
					listView.removeFooterView(footView);
				if (adapter != null)
					adapter.notifyDataSetChanged();
				isFootViewClick = true;
				DownloadImage(CollectActivity.this, length, couponListBean.list
						.size());
				break;
			case 6:
				progressDialog.cancel();
				// Passing true makes the retry reload page 1; the next-page failure under message
				// 7 passes false so that its retry asks for current + 1.
				getAlertDialog(true);
				break;
			case 7:
				pb.setVisibility(View.GONE);
				tv_more.setVisibility(View.VISIBLE);
				isFootViewClick = true;
				getAlertDialog(false);
				break;
			case 8:
				progressDialog.cancel();
				// A first page's reply replaces the list; a next page's keeps it.
				if (msg.obj != null)
					couponListBean = (CouponListBean) msg.obj;
				if (adapter != null)
					adapter.notifyDataSetChanged();
				pb.setVisibility(View.GONE);
				tv_more.setVisibility(View.VISIBLE);
				isFootViewClick = true;
				if (couponListBean.list.size() == 0)
				{
					tv_error.setVisibility(View.VISIBLE);
					tv_error.setText("您还没有收藏");
					togbtn.setEnabled(false);
				}
				break;
			case 9:
				couponListBean = (CouponListBean) msg.obj;
				progressDialog.cancel();
				if (couponListBean.list.size() == 0)
				{
					togbtn.setEnabled(false);
					tv_error.setVisibility(View.VISIBLE);
					tv_error.setText("您还没有收藏");
				}
				if (listView.getFooterViewsCount() < 1)
				{
					listView.addFooterView(footView);
				}
				// A fresh adapter always starts with its cancel buttons hidden, so it is set from
				// the toggle's current state before it is attached.
				adapter = new MyAdapter();
				if (togbtn.isChecked())
				{
					if (!adapter.isVisible())
						adapter.setVisible(true);
				} else if (adapter.isVisible())
					adapter.setVisible(false);
				listView.setAdapter(adapter);
				DownloadImage(CollectActivity.this, 0, couponListBean.list
						.size());
				if (couponListBean.getCurrent() >= couponListBean.getTotal())
					listView.removeFooterView(footView);
				break;
			case 10:
				// 取消收藏优惠券
				couponListBean.list.get(msg.arg2).setIsCollected("0");
				// 把它从list里面删除
				couponListBean.list.remove(msg.arg2);
				// 把DB也改变
				updateCacheCollect("CollectList", couponListBean.beanToString(),
						new Date().getTime());
				UtilsManager.Toast(CollectActivity.this, "取消收藏成功");
				if (couponListBean.list.size() == 0)
				{
					togbtn.setEnabled(false);
					tv_error.setVisibility(View.VISIBLE);
					tv_error.setText("您还没有收藏");
				} else
				{
					togbtn.setEnabled(true);
					tv_error.setVisibility(View.GONE);
				}
				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;
			case 11:
				UtilsManager.Toast(CollectActivity.this, "网络异常，请检查网络或者重试");
				break;
			case 50:
				// This list arrives after a cached list has already been shown, so only the data
				// and the empty notice change; the footer and the dialog are left as they are.
				couponListBean = (CouponListBean) msg.obj;
				if (couponListBean.list.size() == 0)
				{
					togbtn.setEnabled(false);
					tv_error.setVisibility(View.VISIBLE);
					tv_error.setText("您还没有收藏");
				}
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
					DownloadImage(CollectActivity.this, 0,
							couponListBean.list.size());
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect_activity);
		init();
		// Clearing the flag here stops onResume, which runs right after onCreate, from starting a
		// second load on top of the first one.
		if (GloableData.isRefresh)
		{
			GloableData.isRefresh = false;
		}
		// Only this first load uses the cache-and-network path; refreshes and retries ask the
		// network directly.
		getDataFromNet(CollectActivity.this, 1, true, true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (GloableData.isRefresh)
		{
			getDataFromNet(CollectActivity.this, 1, true, false);
			GloableData.isRefresh = false;
		}
	}

	private void init()
	{
		listView = (ListView) findViewById(R.id.listView1);
		btn_refresh = (Button) findViewById(R.id.button2);
		inflater = LayoutInflater.from(this);
		footView = inflater.inflate(R.layout.shop_list_footview, null);
		pb = (ProgressBar) footView.findViewById(R.id.ProgressBar01);
		tv_more = (TextView) footView.findViewById(R.id.TextView01);
		tv_error = (TextView) findViewById(R.id.errortext);
		togbtn = (ToggleButton) findViewById(R.id.toggleButton1);
		btn_refresh.setOnClickListener(onClick());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3)
			{
				Intent intent = new Intent(CollectActivity.this,
						CollectDetailActivity.class);
				// The whole list is passed as a string together with the position of the clicked
				// row.
				intent.putExtra("list", couponListBean.beanToString());
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});
		footView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Blocks a second next-page request while one is running; messages 5, 7 and 8 set it
				// back.
				if (isFootViewClick)
				{
					isFootViewClick = false;
					// Example: with current 2 and total 5, a click requests page 3.
					if (couponListBean != null
							&& couponListBean.getCurrent() < couponListBean
									.getTotal())
					{
						getDataFromNet(CollectActivity.this,
								couponListBean.getCurrent() + 1, false, false);
					}
				}
			}
		});
		togbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				if (adapter != null)
				{
					if (adapter.isVisible)
					{
						adapter.setVisible(false);
						adapter.notifyDataSetChanged();
						togbtn.setChecked(false);
					} else
					{
						adapter.setVisible(true);
						adapter.notifyDataSetChanged();
						togbtn.setChecked(true);
					}
				}
			}
		});
	}

	private View.OnClickListener onClick()
	{
		return new View.OnClickListener()
		{

			public void onClick(View v)
			{
				if (v == btn_refresh)
				{
					getDataFromNet(CollectActivity.this, 1, true, false);
				}
			}
		};
	}

	private void getDataFromNet(final Context ctx, final int page,
			final boolean isFirst, final boolean isFromDB)
	{
		// The toggle is enabled and the empty notice hidden before every load; each result handler
		// disables and shows them again if the list comes back empty.
		togbtn.setEnabled(true);
		tv_error.setVisibility(View.GONE);
		new Thread()
		{
			public void run()
			{
				if (isFirst)
				{
					// Sent before the request starts, so the dialog or the footer spinner is
					// showing while the parser runs; isFirst chooses between them.
					handler.sendEmptyMessage(1);
				} else
					handler.sendEmptyMessage(4);
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "3");
				table.put("action", "list");
				table.put("imei", GloableData.imei);
				table.put("page", String.valueOf(page));
				GetCollectListParser xml = new GetCollectListParser(ctx,
						"CollectList");
				if (isFirst)
				{
					try
					{
						if (isFromDB)
						{
							// Assigned from this worker thread before message 2 is sent, so
							// message 2 reads a list that has already been replaced.
							couponListBean = xml.getMsgDBandNetwork(handler, "",
									FormatParameters.getParametersToString(table));
							handler.sendEmptyMessage(2);
						} else
						{
							CouponListBean bean = xml.getMsgFromNetwork(handler, "",
									FormatParameters.getParametersToString(table));
							// Any status other than 1000 is shown as an empty collection.
							// Messages 9 and 8 put the new list in place on the UI thread.
							if (bean.getStatus() == 1000)
								handler.obtainMessage(9, bean).sendToTarget();
							else
								handler.obtainMessage(8, bean).sendToTarget();
						}
					} catch (Exception e)
					{
						handler.sendEmptyMessage(6);
					}
				} else
				{
					try
					{
						// A next page never touches couponListBean here; message 5 merges it on
						// the UI thread.
						CouponListBean tempBean = xml.getMsgFromNetwork(
								handler, "",
								FormatParameters.getParametersToString(table));
						if (tempBean != null)
						{
							// Message 5 appends the page on the UI thread.
							if (tempBean.getStatus() == 1000)
							{
								handler.obtainMessage(5, tempBean).sendToTarget();
							} else
								handler.sendEmptyMessage(8);
						}
					} catch (Exception e)
					{
						handler.sendEmptyMessage(7);
					}
				}

			}
		}.start();
	}

	private void getAlertDialog(final boolean isFirst)
	{
		AlertDialog mDialog = new AlertDialog.Builder(this).setTitle(
				getString(R.string.notice)).setMessage(
				getString(R.string.error_net)).setPositiveButton(
				getString(R.string.retry), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (isFirst)
							getDataFromNet(CollectActivity.this, 1, true, false);
						else
						{
							if (couponListBean != null)
								getDataFromNet(CollectActivity.this,
										couponListBean.getCurrent() + 1, false,
										false);
						}
					}
				}).setNegativeButton(getString(R.string.cancel), null).create();
		mDialog.show();
	}

	/***
	 * 开启线程去访问网络并拿到标识 取消收藏、删除收藏
	 */
	private void getDelCollect(final Context ctx, final String id,
			final String actionValue, final String email, final int position)
	{
		new Thread()
		{
			public void run()
			{
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "3");
				table.put("action", "del");
				table.put("imei", GloableData.imei);
				table.put("couponid", id);
				table.put("email", email);
				GetAddCollectParser xml = new GetAddCollectParser(ctx);
				try
				{
					statusBean = xml.getMsgFromNetwork(handler, "",
							FormatParameters.getParametersToString(table));
					// Message 10 is posted only when the email is empty and the reply status is
					// the string "1000"; other replies post nothing.
					if (email.equals(""))
						if (statusBean.getStatus().equals("1000"))
						{
							// Message 10 removes the item at arg2 on the UI thread.
							handler.obtainMessage(10, 0, position).sendToTarget();
						}
				} catch (Exception e)
				{
					handler.sendEmptyMessage(11);
				}
			}
		}.start();
	}

	/***
	 * 更新本地缓存的方法,3个参数分别是 1.关键字 2.数据主体(String类型) 3.时间(long类型)
	 */
	private void updateCacheCollect(String key, String content, long date)
	{
		// A DBManager is opened on every call, and the row is updated under the key passed in.
		DBManager db = DBManager.open(this);
		db.updateToCache(key, content, date);
	}

	/***
	 * 异步图片下载获取
	 */
	private synchronized void DownloadImage(final Context ctx,
			final int start, final int end)
	{
		new Thread()
		{
			// The loop re-reads the list size on every pass and is also bounded by end, because a
			// delete or a reload can shrink or replace the list while this thread runs.
			public synchronized void run()
			{
				for (int i = start; i < couponListBean.list.size() && i < end; i++)
				{
					if (couponListBean.list.get(i).smllMap == null
							&& !couponListBean.list.get(i).getIcon_small()
									.equals(""))
					{
						// The file name is the last path segment of the icon URL, stored under
						// pictureBasePath; a file already on disk is reused without downloading it
						// again.
						String name = couponListBean.list.get(i)
								.getIcon_small().substring(
										couponListBean.list.get(i)
												.getIcon_small().lastIndexOf(
														"/") + 1);
						File file = new File(GloableData.pictureBasePath + name);
						if (!file.exists())
							try
							{
								SdcardManager.Download(ctx, couponListBean.list
										.get(i).getIcon_small(), file
										.getAbsolutePath());
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						// The file is decoded even if the download failed;
						// BitmapFactory.decodeFile returns null for a missing or unreadable file,
						// so the row keeps showing the placeholder.
						couponListBean.list.get(i).smllMap = BitmapFactory
								.decodeFile(file.getAbsolutePath());
					}
					// Redraws every third index and once at the end of the range; for start 0 and
					// end 7, messages are posted at i = 0, 3 and 6.
					if (i % 3 == 0 || i == couponListBean.list.size() - 1
							|| i == end - 1)
						handler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		isActivityRun = false;
	}

	/**
	 * Every call reads the activity's couponListBean field, so after the handler replaces that
	 * list, the next notifyDataSetChanged shows the new one.
	 */
	class MyAdapter extends BaseAdapter
	{
		Holder holder;
		private boolean isVisible = false;

		public boolean isVisible()
		{
			return isVisible;
		}

		public void setVisible(boolean isVisible)
		{
			this.isVisible = isVisible;
		}

		public int getCount()
		{
			return couponListBean.list.size();
		}

		public Object getItem(int position)
		{
			return couponListBean.list.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent)
		{
			// Rows are reused: a new view is inflated only when none is handed back, and otherwise
			// the views looked up earlier come from the tag.
			if (convertView == null)
			{
				holder = new Holder();
				inflater = LayoutInflater.from(CollectActivity.this);
				convertView = inflater.inflate(R.layout.collect_list_item, null);
				holder.iv_logo = (ImageView) convertView
						.findViewById(R.id.imageView1);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.textView2);
				holder.btn_cancel = (Button) convertView
						.findViewById(R.id.button1);
				convertView.setTag(holder); // 给View添加一个格外的数据
			} else
			{
				holder = (Holder) convertView.getTag(); // 把数据取出来
			}
			if (isVisible())
			{
				holder.btn_cancel.setVisibility(View.VISIBLE);
			} else
				holder.btn_cancel.setVisibility(View.GONE);
			CouponBean bean = couponListBean.list.get(position);
			if (bean != null)
			{
				if (bean.smllMap != null)
					holder.iv_logo.setImageBitmap(bean.smllMap);
				else
					holder.iv_logo.setImageResource(R.drawable.pic_null);
				holder.tv_name.setText(bean.getName());
				// The deadline line is filled only when at least one of start and end is
				// non-empty.
				if (!bean.getStart().equals("") || !bean.getEnd().equals(""))
					holder.tv_date.setText(getString(R.string.deadline)
							+ bean.getStart() + "：" + bean.getEnd());
			}
			// The listener is set again on every bind so that the captured position matches the
			// row now shown.
			holder.btn_cancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					new AlertDialog.Builder(CollectActivity.this)
							.setTitle(getString(R.string.notice))
							.setMessage(
									CollectActivity.this
											.getString(R.string.collect_cancel_notice))
							.setPositiveButton(
									CollectActivity.this
											.getString(R.string.ok),
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											// The coupon id is read at confirm time using the
											// bound position, and the same position becomes arg2
											// of message 10.
											getDelCollect(CollectActivity.this,
													couponListBean.list.get(
															position).getId(),
													"del", "", position);
										}
									}).setNegativeButton(
									getString(R.string.cancel), null).show();
				}
			});
			return convertView;
		}
	}

	class Holder
	{
		ImageView iv_logo;
		TextView tv_name;
		TextView tv_date;
		Button btn_cancel;
	}
}
