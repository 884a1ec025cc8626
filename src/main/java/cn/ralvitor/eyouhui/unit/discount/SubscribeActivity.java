/*
 * Shows two lists on one screen, subscribed shops and collected coupons, and switches between them
 * with two toggle buttons while showMode records which one is active. Loads run on background
 * threads that build a request table, call a parser and post numbered messages to one main-thread
 * Handler. That Handler does every view update: it opens and closes the progress dialog, attaches
 * adapters, adds or removes the shared footer, shows the empty-list text and appends later pages.
 * A page-1 load either reads the cache first (isFromDB) or goes straight to the network, and later
 * pages are requested through the footer. Icon downloads run in further threads that store bitmaps
 * in the beans and post message 3 to redraw. Removing a row goes through a confirm dialog and a
 * network call, then message 10, which edits the list and rewrites its cache entry.
 */
package cn.ralvitor.eyouhui.unit.discount;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.CollectStatusBean;
import cn.ralvitor.eyouhui.bean.CouponBean;
import cn.ralvitor.eyouhui.bean.CouponListBean;
import cn.ralvitor.eyouhui.bean.ShopBean;
import cn.ralvitor.eyouhui.bean.ShopListBean;
import cn.ralvitor.eyouhui.bean.SubscribeStatusBean;
import cn.ralvitor.eyouhui.common.AlertDialogUtils;
import cn.ralvitor.eyouhui.common.EFirstActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.manager.DBManager;
import cn.ralvitor.eyouhui.manager.UtilsManager;
import cn.ralvitor.eyouhui.manager.SdcardManager;
import cn.ralvitor.eyouhui.unit.collect.CollectDetailActivity;
import cn.ralvitor.eyouhui.xmlparser.GetAddCollectParser;
import cn.ralvitor.eyouhui.xmlparser.GetCollectListParser;
import cn.ralvitor.eyouhui.xmlparser.GetDiscountShopListParser;
import cn.ralvitor.eyouhui.xmlparser.GetSubscribeStatusParser;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

public class SubscribeActivity extends EFirstActivity {

	private Button btn_refresh;
	private ToggleButton btn_subcribe, btn_favourite;
	private ListView listView, lv_favourite;// 订阅商铺列表，收藏列表
	/**
	 * Page-1 loads replace this bean from a background thread, and so does message 50. Message 5
	 * appends to it instead. MyAdapter reads the field on every call, so a reassigned bean shows
	 * up at the next notifyDataSetChanged.
	 */
	private ShopListBean shopListBean = new ShopListBean();
	/**
	 * Works like shopListBean, but for the favourites list that FavAdapter reads.
	 */
	private CouponListBean couponListBean = new CouponListBean();
	/**
	 * Stays null until message 2 or 9 first builds it; message 9 builds a new one on each network
	 * page-1 load.
	 */
	private MyAdapter adapter = null;
	private FavAdapter fAdapter = null;
	private AlertDialog networkDialog;
	/**
	 * Only message 1 creates this dialog. Messages 2, 6, 8 and 9 cancel it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Set false in onDestroy, after which the handler drops every message, including those still
	 * arriving from running threads.
	 */
	private boolean isActivityRun = true;
	/**
	 * Kept so that switching to this tab can show the empty text and disable tgbtn without another
	 * load.
	 */
	private boolean isSubscribeEmpty = false;
	private boolean isFavouriteEmpty = false;
	private ProgressBar pb;
	private TextView tv_more, tv_error;
	private LayoutInflater inflater;
	private View footView;
	/**
	 * Edit toggle: when the active adapter's flag is on, its rows show a cancel button.
	 */
	private ToggleButton tgbtn;
	/**
	 * Gate for the shared footer. It is cleared when a page request starts and set again only by
	 * messages 5, 7 and 8, so repeated taps cannot queue a second request for the same page.
	 */
	private boolean isFootViewClick = true;
	/**
	 * The subscribed list is not fetched in onCreate. The first tap on btn_subcribe loads it from
	 * the cache first and then clears this flag.
	 */
	private boolean isFirstRead = true;
	/**
	 * Written by the delete threads with the parsed reply, and read right after to pick message
	 * 10.
	 */
	private SubscribeStatusBean statusBean = new SubscribeStatusBean();
	private CollectStatusBean cStatusBean = new CollectStatusBean();
	/**
	 * Starts in FAV_MODE to match btn_favourite being checked in init and the favourites load in
	 * onCreate.
	 */
	private int showMode = FAV_MODE;
	/**
	 * These two values also travel as arg1 in messages 5 and 10 to name the list a message belongs
	 * to.
	 */
	private static final int DISCOUNT_MODE = 0;
	private static final int FAV_MODE = DISCOUNT_MODE + 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subcribe_activity);
		init();
		// A refresh request raised before this screen loaded the subscribed list is dropped,
		// because that list is first fetched on the first tap of btn_subcribe.
		if (GloableData.isSubscribeRefresh) {
			GloableData.isSubscribeRefresh = false;
		}
		// Loads page 1 of favourites, reading the cache first, since favourites is the tab shown
		// at start.
		getFavFromNet(SubscribeActivity.this, 1, true, true);
	}

	/**
	 * Looks up the views and wires every listener. It must run before any load, because the loads
	 * touch tgbtn and tv_error as soon as they are called.
	 */
	private void init() {
		listView = (ListView) findViewById(R.id.listView1);
		lv_favourite = (ListView) findViewById(R.id.listView2);
		btn_refresh = (Button) findViewById(R.id.button1);
		btn_subcribe = (ToggleButton) findViewById(R.id.button_subcribe);
		btn_favourite = (ToggleButton) findViewById(R.id.button_favourite);
		btn_refresh.setOnClickListener(onClick());
		btn_subcribe.setOnClickListener(onClick());
		btn_favourite.setOnClickListener(onClick());
		// Checking it here lets onResume's favourites branch apply and matches showMode.
		btn_favourite.setChecked(true);
		inflater = LayoutInflater.from(this);
		// One footer view serves both lists. Its click handler reads showMode to decide which list
		// to page, and message 2 or 9 adds it to a list that has no footer yet.
		footView = inflater.inflate(R.layout.shop_list_footview, null);
		pb = (ProgressBar) footView.findViewById(R.id.ProgressBar01);
		tv_more = (TextView) footView.findViewById(R.id.TextView01);
		tv_error = (TextView) findViewById(R.id.errortext);
		tgbtn = (ToggleButton) findViewById(R.id.toggleButton1);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SubscribeActivity.this, DiscountListActivity.class);
				// position indexes shopListBean.list directly, so the bean must not change between
				// drawing the row and the tap.
				intent.putExtra("shopid", shopListBean.list.get(position).getId());
				intent.putExtra("shopname", shopListBean.list.get(position).getName());
				intent.putExtra("iscanuse", shopListBean.list.get(position).getIsCanUse());
				intent.putExtra("issubscribe", "true");
				startActivity(intent);
			}
		});
		lv_favourite.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SubscribeActivity.this, CollectDetailActivity.class);
				// The whole favourites list is passed as a string together with the tapped index,
				// not just the one coupon.
				intent.putExtra("list", couponListBean.beanToString());
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});
		footView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks for the next page of the active list. The gate is closed before the check,
				// and only messages 5, 7 and 8 open it again.
				switch (showMode) {
				case DISCOUNT_MODE:
					if (isFootViewClick) {
						isFootViewClick = false;
						// A request is made only while pages remain. For example, current 2 of
						// total 3 asks for page 3, and current 3 of total 3 makes no request.
						if (shopListBean != null && shopListBean.getCurrent() < shopListBean.getTotal()) {
							getDataFromNet(SubscribeActivity.this, shopListBean.getCurrent() + 1, false, false);
						}
					}
					break;
				case FAV_MODE:
					if (isFootViewClick) {
						isFootViewClick = false;
						if (couponListBean != null && couponListBean.getCurrent() < couponListBean.getTotal()) {
							getFavFromNet(SubscribeActivity.this,
									couponListBean.getCurrent() + 1, false, false);
						}
					}
					break;
				}
			}
		});
		// The adapter's own flag, not isChecked, decides the new state. The flag is inverted, the
		// rows are redrawn and tgbtn is set to match. Nothing happens before the adapter of the
		// active mode exists.
		tgbtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switch (showMode) {
				case DISCOUNT_MODE:
					if (adapter != null) {
						if (adapter.isVisible()) {
							adapter.setVisible(false);
							adapter.notifyDataSetChanged();
							tgbtn.setChecked(false);
						} else {
							adapter.setVisible(true);
							adapter.notifyDataSetChanged();
							tgbtn.setChecked(true);
						}
					}
					break;
				case FAV_MODE:
					if (fAdapter != null) {
						if (fAdapter.isVisible) {
							fAdapter.setVisible(false);
							fAdapter.notifyDataSetChanged();
							tgbtn.setChecked(false);
						} else {
							fAdapter.setVisible(true);
							fAdapter.notifyDataSetChanged();
							tgbtn.setChecked(true);
						}
					}
					break;
				}
			}
		});
	}

	/**
	 * Returns a new listener on each call. The three buttons share its logic by comparing the
	 * clicked view.
	 */
	private OnClickListener onClick() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh reloads page 1 of the active list straight from the network, without the
				// cache.
				if (v == btn_refresh) {
					switch (showMode) {
					case DISCOUNT_MODE:
						getDataFromNet(SubscribeActivity.this, 1, true, false);
						break;
					case FAV_MODE:
						getFavFromNet(SubscribeActivity.this, 1, true, false);
						break;
					}
				} else if (v == btn_subcribe) {
					// Unchecking tgbtn while showMode still names favourites makes its listener
					// act on the favourites adapter, not on the one about to be shown.
					if (showMode == FAV_MODE) {
						tgbtn.setChecked(false);
					}
					btn_subcribe.setChecked(true);
					btn_favourite.setChecked(false);
					showMode = DISCOUNT_MODE;
					// The empty state comes from earlier loads, so the message appears without
					// waiting for the network.
					if (!isSubscribeEmpty) {
						tv_error.setVisibility(View.GONE);
						tgbtn.setEnabled(true);
					} else {
						tgbtn.setEnabled(false);
						tv_error.setText("您还没有订阅商铺");
						tv_error.setVisibility(View.VISIBLE);
					}
					listView.setVisibility(View.VISIBLE);
					lv_favourite.setVisibility(View.GONE);
					// The first visit loads page 1 from the cache first and consumes any pending
					// refresh flag. Later visits reload from the network only when
					// GloableData.isSubscribeRefresh is set.
					if (isFirstRead) {
						getDataFromNet(SubscribeActivity.this, 1, true, true);
						if (GloableData.isSubscribeRefresh) {
							GloableData.isSubscribeRefresh = false;
						}
						isFirstRead = false;
					} else {
						if (GloableData.isSubscribeRefresh) {
							getDataFromNet(SubscribeActivity.this, 1, true, false);
							GloableData.isSubscribeRefresh = false;
						}
					}
				} else if (v == btn_favourite) {
					// Same handoff as the subscribe branch: tgbtn is cleared while showMode still
					// names the subscribed list.
					if (showMode == DISCOUNT_MODE) {
						tgbtn.setChecked(false);
					}
					btn_subcribe.setChecked(false);
					btn_favourite.setChecked(true);
					showMode = FAV_MODE;
					// Favourites are never reloaded on a tab switch; onResume and the refresh
					// button reload them.
					if (!isFavouriteEmpty) {
						tgbtn.setEnabled(true);
						tv_error.setVisibility(View.GONE);
					} else {
						tgbtn.setEnabled(false);
						tv_error.setText("您还没有收藏");
						tv_error.setVisibility(View.VISIBLE);
					}
					listView.setVisibility(View.GONE);
					lv_favourite.setVisibility(View.VISIBLE);
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (btn_subcribe.isChecked()) {
			if (GloableData.isSubscribeRefresh) {
				getDataFromNet(SubscribeActivity.this, 1, true, false);
				GloableData.isSubscribeRefresh = false;
			}
		}
		if (btn_favourite.isChecked()) {
			if (GloableData.isRefresh) {
				getFavFromNet(SubscribeActivity.this, 1, true, false);
				GloableData.isRefresh = false;
			}
		}
	}

	/**
	 * isFirst replaces the list with page 1, and otherwise the page is appended. isFromDB chooses
	 * the cache-first parser call. After message 1 or 4, the thread posts 2 for the cache path, 9
	 * or 8 for a network page 1, 5 or 8 for a later page, and 6 or 7 on an exception.
	 */
	private void getDataFromNet(final Context ctx, final int page, final boolean isFirst,
			final boolean isFromDB) {
		// Clears the UI state of the last load before the thread starts. The empty text comes back
		// only if a later message sets it again.
		tgbtn.setEnabled(true);
		tv_error.setVisibility(View.GONE);
		new Thread() {
			@Override
			public void run() {
				if (isFirst) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(4);
				}
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "7");
				table.put("type", "list");
				table.put("imei", GloableData.imei);
				table.put("page", String.valueOf(page));
				// The parser's key "SubscribeList" is the same key that updateCacheSubscribe
				// writes after a removal.
				GetDiscountShopListParser xml = new GetDiscountShopListParser(ctx, "SubscribeList");
				if (isFirst) {
					try {
						if (isFromDB) {
							// Message 2 follows at once, so the list is drawn from whatever this
							// call returned.
							shopListBean = xml.getMsgDBandNetwork(handler, "",
									FormatParameters.getParametersToString(table));
							handler.sendEmptyMessage(2);
						} else {
							shopListBean = xml.getMsgFromNetwork(handler, "",
									FormatParameters.getParametersToString(table));
							// Only status 1000 leads to message 9, which builds a new adapter. Any
							// other status goes to message 8, which shows the empty-list text.
							if (shopListBean.getStatus() == 1000) {
								handler.sendEmptyMessage(9);
							} else {
								handler.sendEmptyMessage(8);
							}
						}
						// Starts icon downloads for every row of the bean just stored. Rows whose
						// bitmap is already set are skipped inside the loop.
						DownloadImage(ctx, 0, shopListBean.list.size());
					} catch (Exception e) {
						// Any exception here, including a null bean reaching getStatus or
						// list.size, becomes message 6 and the retry dialog.
						handler.sendEmptyMessage(6);
					}
				} else {
					try {
						// A later page is parsed into a separate bean so the shown list is not
						// changed off the main thread.
						ShopListBean tempBean = xml.getMsgFromNetwork(handler, "",
								FormatParameters.getParametersToString(table));
						// With a null bean no message follows, so the footer keeps its progress
						// bar and its gate stays closed.
						if (tempBean != null) {
							// Message 5 appends the page on the main thread, where the adapter
							// reads the list.
							if (tempBean.getStatus() == 1000) {
								handler.obtainMessage(5, DISCOUNT_MODE, 0, tempBean).sendToTarget();
							} else {
								handler.sendEmptyMessage(8);
							}
						}
					} catch (Exception e) {
						// Message 7 restores the footer, opens the gate and offers a retry of the
						// same page.
						handler.sendEmptyMessage(7);
					}
				}
			};
		}.start();
	}

	/**
	 * Mirrors getDataFromNet for favourites, with apiid 3, an "action" key and the "CollectList"
	 * cache key. Page-1 icons are started by message 2 or 9 on the main thread rather than in this
	 * thread.
	 */
	private void getFavFromNet(final Context ctx, final int page, final boolean isFirst,
			final boolean isFromDB) {
		tgbtn.setEnabled(true);
		tv_error.setVisibility(View.GONE);
		new Thread() {
			@Override
			public void run() {
				if (isFirst) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(4);
				}
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "3");
				table.put("action", "list");
				table.put("imei", GloableData.imei);
				table.put("page", String.valueOf(page));
				// "CollectList" is also the key that updateCacheCollect writes after a coupon is
				// removed.
				GetCollectListParser xml = new GetCollectListParser(ctx, "CollectList");
				if (isFirst) {
					try {
						if (isFromDB) {
							couponListBean = xml.getMsgDBandNetwork(handler, "",
									FormatParameters.getParametersToString(table));
							handler.sendEmptyMessage(2);
						} else {
							couponListBean = xml.getMsgFromNetwork(handler, "",
									FormatParameters.getParametersToString(table));
							if (couponListBean.getStatus() == 1000) {
								handler.sendEmptyMessage(9);
							} else {
								handler.sendEmptyMessage(8);
							}
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(6);
					}
				} else {
					try {
						CouponListBean tempBean = xml.getMsgFromNetwork(handler, "",
								FormatParameters.getParametersToString(table));
						if (tempBean != null) {
							if (tempBean.getStatus() == 1000) {
								handler.obtainMessage(5, FAV_MODE, 0, tempBean).sendToTarget();
							} else {
								handler.sendEmptyMessage(8);
							}
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(7);
					}
				}
			};
		}.start();
	}

	/**
	 * Runs on the main thread and owns every view change. Each message is ignored once
	 * isActivityRun is false.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isActivityRun) {
				switch (msg.what) {
				// Message 1 starts each page-1 load; message 4 starts each later page.
				case 1:
					// A first load that overlaps another replaces its dialog, so that one is closed
					// first.
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					progressDialog = new ProgressDialog(SubscribeActivity.this);
					progressDialog.setMessage("正在加载中，请稍候...");
					progressDialog.show();
					break;
				// Cache-first result of page 1. Every sender posts message 1 first from the same
				// thread, and the handler delivers them in order, so progressDialog is set by the
				// time this runs.
				case 2:
					progressDialog.cancel();
					switch (showMode) {
					case DISCOUNT_MODE:
						// Only add the footer when the list has none, so repeated loads do not
						// stack footers.
						if (listView.getFooterViewsCount() < 1) {
							listView.addFooterView(footView);
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						} else {
							adapter = new MyAdapter();
							listView.setAdapter(adapter);
						}
						if (shopListBean.list.size() == 0) {
							tv_error.setVisibility(View.VISIBLE);
							tv_error.setText("暂时没有订阅商铺");
							tgbtn.setEnabled(false);
							isSubscribeEmpty = true;
						} else {
							isSubscribeEmpty = false;
						}
						// When no pages remain the footer is dropped. For example, current 1 of
						// total 1 removes it right away.
						if (shopListBean.getCurrent() >= shopListBean.getTotal()) {
							listView.removeFooterView(footView);
						}
						break;
					case FAV_MODE:
						if (lv_favourite.getFooterViewsCount() < 1) {
							lv_favourite.addFooterView(footView);
						}
						if (fAdapter != null) {
							fAdapter.notifyDataSetChanged();
						} else {
							fAdapter = new FavAdapter();
							lv_favourite.setAdapter(fAdapter);
						}
						// Favourite icons for page 1 are started here on the main thread, covering
						// the whole list.
						DownloadFImage(SubscribeActivity.this, 0, couponListBean.list.size());
						if (couponListBean.list.size() == 0) {
							tgbtn.setEnabled(false);
							tv_error.setVisibility(View.VISIBLE);
							tv_error.setText("您还没有收藏");
							isFavouriteEmpty = true;
						} else {
							isFavouriteEmpty = false;
						}
						if (couponListBean.getCurrent() >= couponListBean.getTotal()) {
							lv_favourite.removeFooterView(footView);
						}
						break;
					}
					break;
				// Posted by the icon threads to redraw the active list once new bitmaps have been
				// stored in the beans.
				case 3:
					switch (showMode) {
					case DISCOUNT_MODE:
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						break;
					case FAV_MODE:
						if (fAdapter != null) {
							fAdapter.notifyDataSetChanged();
						}
						break;
					}
					break;
				// Switches the footer to its progress bar while a later page loads.
				case 4:
					pb.setVisibility(View.VISIBLE);
					tv_more.setVisibility(View.GONE);
					break;
				case 5:
					pb.setVisibility(View.GONE);
					tv_more.setVisibility(View.VISIBLE);
					// arg1 names the list the page in msg.obj belongs to.
					switch (msg.arg1) {
					case DISCOUNT_MODE:
						ShopListBean shopPage = (ShopListBean) msg.obj;
						shopListBean.setCurrent(shopPage.getCurrent());
						shopListBean.setTotal(shopPage.getTotal());
						// length is the index of the first appended row, so only new rows get
						// icons. For example, 10 rows plus a page of 10 downloads rows 10 to 19.
						int length = shopListBean.list.size();
						shopListBean.list.addAll(shopPage.list);
						if (shopListBean.getCurrent() >= shopListBean.getTotal()) {
							listView.removeFooterView(footView);
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						DownloadImage(SubscribeActivity.this, length, shopListBean.list.size());
						break;
					case FAV_MODE:
						CouponListBean favPage = (CouponListBean) msg.obj;
						couponListBean.setCurrent(favPage.getCurrent());
						couponListBean.setTotal(favPage.getTotal());
						int favLength = couponListBean.list.size();
						couponListBean.list.addAll(favPage.list);
						if (couponListBean.getCurrent() >= couponListBean.getTotal()) {
							lv_favourite.removeFooterView(footView);
						}
						if (fAdapter != null) {
							fAdapter.notifyDataSetChanged();
						}
						DownloadFImage(SubscribeActivity.this, favLength, couponListBean.list.size());
						break;
					}
					isFootViewClick = true;
					break;
				// A page-1 load failed, and the retry dialog reloads page 1 of the list currently
				// shown, chosen by showMode.
				case 6:
					progressDialog.cancel();
					switch (showMode) {
					case DISCOUNT_MODE:
						getAlertDialog(true, DISCOUNT_MODE);
						break;
					case FAV_MODE:
						getAlertDialog(true, FAV_MODE);
						break;
					}
					break;
				// A later page failed. The footer goes back to its text and the gate reopens so
				// the user can tap again or use the retry dialog.
				case 7:
					pb.setVisibility(View.GONE);
					tv_more.setVisibility(View.VISIBLE);
					isFootViewClick = true;
					switch (showMode) {
					case DISCOUNT_MODE:
						getAlertDialog(false, DISCOUNT_MODE);
						break;
					case FAV_MODE:
						getAlertDialog(false, FAV_MODE);
						break;
					}
					break;
				// The server answered with a status other than 1000. The active list is marked
				// empty and the footer is reset.
				case 8:
					progressDialog.cancel();
					pb.setVisibility(View.GONE);
					tv_more.setVisibility(View.VISIBLE);
					isFootViewClick = true;
					tv_error.setVisibility(View.VISIBLE);
					switch (showMode) {
					case DISCOUNT_MODE:
						tv_error.setText("暂时没有订阅商铺");
						isSubscribeEmpty = true;
						break;
					case FAV_MODE:
						tv_error.setText("您还没有收藏");
						isFavouriteEmpty = true;
						break;
					}
					break;
				// Network page-1 result. A new adapter starts with its flag off, so it copies
				// tgbtn's state and edit mode survives a reload.
				case 9:
					progressDialog.cancel();
					switch (showMode) {
					case DISCOUNT_MODE:
						if (shopListBean.list.size() == 0) {
							tv_error.setVisibility(View.VISIBLE);
							tv_error.setText("暂时没有订阅商铺");
							tgbtn.setEnabled(false);
							isSubscribeEmpty = true;
						} else {
							isSubscribeEmpty = false;
						}
						if (listView.getFooterViewsCount() < 1) {
							listView.addFooterView(footView);
						}
						adapter = new MyAdapter();
						if (tgbtn.isChecked()) {
							if (!adapter.isVisible()) {
								adapter.setVisible(true);
							}
						} else {
							if (adapter.isVisible()) {
								adapter.setVisible(false);
							}
						}
						listView.setAdapter(adapter);
						DownloadImage(SubscribeActivity.this, 0, shopListBean.list.size());
						// As in message 2, the footer is removed once the current page reaches the
						// total.
						if (shopListBean.getCurrent() >= shopListBean.getTotal()) {
							listView.removeFooterView(footView);
						}
						break;
					case FAV_MODE:
						if (couponListBean.list.size() == 0) {
							tgbtn.setEnabled(false);
							tv_error.setVisibility(View.VISIBLE);
							tv_error.setText("您还没有收藏");
							isFavouriteEmpty = true;
						} else {
							isFavouriteEmpty = false;
						}
						if (lv_favourite.getFooterViewsCount() < 1) {
							lv_favourite.addFooterView(footView);
						}
						fAdapter = new FavAdapter();
						if (tgbtn.isChecked()) {
							if (!fAdapter.isVisible()) {
								fAdapter.setVisible(true);
							}
						} else {
							if (fAdapter.isVisible()) {
								fAdapter.setVisible(false);
							}
						}
						lv_favourite.setAdapter(fAdapter);
						DownloadFImage(SubscribeActivity.this, 0, couponListBean.list.size());
						if (couponListBean.getCurrent() >= couponListBean.getTotal()) {
							lv_favourite.removeFooterView(footView);
						}
						break;
					}
					break;
				// Sent only by the delete threads after the server reports status 1000.
				case 10:
					// arg1 names the list and arg2 the row that the server has removed.
					switch (msg.arg1) {
					case DISCOUNT_MODE:
						// arg2 is the position captured when the row was drawn. The list must not
						// have shifted since then, or a different row is removed.
						shopListBean.list.remove(msg.arg2);
						// Rewrites the cache entry with the whole remaining list and the current
						// time, so a cache-first load does not show the removed shop.
						updateCacheSubscribe("SubscribeList", shopListBean.beanToString(),
								(new Date()).getTime());
						UtilsManager.Toast(SubscribeActivity.this, "取消订阅成功");
						if (shopListBean.list.size() == 0) {
							tgbtn.setEnabled(false);
							tv_error.setVisibility(View.VISIBLE);
							tv_error.setText("暂时没有订阅商铺");
							isSubscribeEmpty = true;
						} else {
							tgbtn.setEnabled(true);
							tv_error.setVisibility(View.GONE);
							isSubscribeEmpty = false;
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						break;
					case FAV_MODE:
						// The coupon is marked as not collected before it leaves the list.
						couponListBean.list.get(msg.arg2).setIsCollected("0");
						couponListBean.list.remove(msg.arg2);
						updateCacheCollect("CollectList", couponListBean.beanToString(), (new Date())
								.getTime());
						UtilsManager.Toast(SubscribeActivity.this, "取消收藏成功");
						if (couponListBean.list.size() == 0) {
							tgbtn.setEnabled(false);
							tv_error.setVisibility(View.VISIBLE);
							tv_error.setText("您还没有收藏");
							isFavouriteEmpty = true;
						} else {
							tgbtn.setEnabled(true);
							tv_error.setVisibility(View.GONE);
							isFavouriteEmpty = false;
						}
						if (fAdapter != null) {
							fAdapter.notifyDataSetChanged();
						}
						break;
					}
					break;
				// A delete request threw, so only a toast is shown and the list is left unchanged.
				case 11:
					UtilsManager
							.Toast(SubscribeActivity.this, getString(R.string.toast_network_exception));
					break;
				// Replaces the subscribed list with the ShopListBean in obj when
				// UtilsManager.isSameBean reports a difference. Icons are fetched only once an
				// adapter exists to show them.
				case 50:
					ShopListBean tempListBean = (ShopListBean) msg.obj;
					if (!UtilsManager.isSameBean(tempListBean, shopListBean)) {
						shopListBean = tempListBean;
						if (shopListBean.list.size() == 0) {
							tgbtn.setEnabled(false);
							tv_error.setVisibility(View.VISIBLE);
							tv_error.setText("暂时没有订阅商铺");
							isSubscribeEmpty = true;
						} else {
							isSubscribeEmpty = false;
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							DownloadImage(SubscribeActivity.this, 0, shopListBean.list.size());
						}
					}
					break;
				}
				// This switch runs for every message, whatever its what. Messages built in this
				// class carry only 0 or 1 in arg1, so only an arg1 of 50 with a CouponListBean in
				// obj replaces the favourites here.
				switch (msg.arg1) {
				case 50:
					couponListBean = (CouponListBean) msg.obj;
					if (couponListBean.list.size() == 0) {
						tgbtn.setEnabled(false);
						tv_error.setVisibility(View.VISIBLE);
						tv_error.setText("您还没有收藏");
						isFavouriteEmpty = true;
					} else {
						isFavouriteEmpty = false;
					}
					if (fAdapter != null) {
						fAdapter.notifyDataSetChanged();
						DownloadFImage(SubscribeActivity.this, 0, couponListBean.list.size());
					}
					break;
				}
			}
		}
	};

	/**
	 * The showMode parameter hides the field, so a retry targets the list that failed even if the
	 * tab has changed since. The dialog is kept in networkDialog so its button can dismiss it.
	 */
	private void getAlertDialog(final boolean isFirst, final int showMode) {
		networkDialog = AlertDialogUtils.createAlertDialog(SubscribeActivity.this, 0, R.string.notice,
				R.string.error_net, R.string.retry, R.string.cancel, new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isFirst) {
							if (showMode == DISCOUNT_MODE) {
								getDataFromNet(SubscribeActivity.this, 1, true, false);
							} else {
								getFavFromNet(SubscribeActivity.this, 1, true, false);
							}
						} else {
							// Retries the next page from the list's current page. For example,
							// current 2 asks for page 3 again.
							if (showMode == DISCOUNT_MODE) {
								if (shopListBean != null) {
									getDataFromNet(SubscribeActivity.this, shopListBean.getCurrent() + 1,
											false, false);
								}
							} else {
								if (couponListBean != null) {
									getFavFromNet(SubscribeActivity.this, couponListBean.getCurrent() + 1,
											false, false);
								}
							}
						}
						networkDialog.dismiss();
					}
				}, null);
	}

	/**
	 * Draws subscribed shops straight from shopListBean. Its flag swaps the shop-link icon for a
	 * cancel button in every row.
	 */
	class MyAdapter extends BaseAdapter {
		/**
		 * One holder field is reassigned on each getView call and only used within that call.
		 */
		Holder holder;
		private boolean isVisible = false;

		public boolean isVisible() {
			return isVisible;
		}

		public void setVisible(boolean isVisible) {
			this.isVisible = isVisible;
		}

		@Override
		public int getCount() {
			return shopListBean.list.size();
		}

		@Override
		public Object getItem(int position) {
			return shopListBean.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse their holder from the tag. Only new rows inflate the layout and
			// look up the views.
			if (convertView == null) {
				holder = new Holder();
				inflater = LayoutInflater.from(SubscribeActivity.this);
				convertView = inflater.inflate(R.layout.subscribe_activity_item, null);
				holder.iv_logo = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.iv_subscribe = (ImageView) convertView.findViewById(R.id.imageView2);
				holder.tv_name = (TextView) convertView.findViewById(R.id.textView1);
				holder.tv_fanli = (TextView) convertView.findViewById(R.id.textView2);
				holder.ll_fanli = (LinearLayout) convertView.findViewById(R.id.linearLayout1);
				holder.tv_count = (TextView) convertView.findViewById(R.id.textView3);
				holder.btn_cancel = (Button) convertView.findViewById(R.id.button1);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if (isVisible()) {
				holder.iv_subscribe.setVisibility(View.GONE);
				holder.btn_cancel.setVisibility(View.VISIBLE);
			} else {
				holder.btn_cancel.setVisibility(View.GONE);
				holder.iv_subscribe.setVisibility(View.VISIBLE);
			}
			final ShopBean bean = shopListBean.list.get(position);
			if (bean != null) {
				if (bean.bitMap != null) {
					holder.iv_logo.setImageBitmap(bean.bitMap);
				} else {
					holder.iv_logo.setImageResource(R.drawable.pic_null);
				}
				holder.tv_name.setText(bean.getName());
				// The coupon count is turned into a string so setText does not read it as a
				// resource id.
				holder.tv_count.setText(bean.getCouponCount() + "");
				// INVISIBLE rather than GONE keeps the row layout the same height whether or not a
				// rebate is shown.
				if (!bean.getFanli().equals("")) {
					holder.ll_fanli.setVisibility(View.VISIBLE);
					holder.tv_fanli.setText("" + bean.getFanli());
				} else {
					holder.ll_fanli.setVisibility(View.INVISIBLE);
				}
			}
			// The listener is set again on every bind because rows are recycled and position
			// changes.
			holder.btn_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(SubscribeActivity.this)
							.setTitle(getString(R.string.notice))
							.setMessage(getString(R.string.subscribe_cancel_notice))
							.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The shop id is read by position when the user
											// confirms, not when the row was drawn.
											getDelSubscribe(SubscribeActivity.this,
													shopListBean.list.get(position).getId(), "del", position);
										}
									}).setNegativeButton(getString(R.string.cancel), null).show();
				}
			});
			// Opens the shop's link built from its click URL and GloableData.uid. An empty rebate
			// is shown as "0%".
			holder.iv_subscribe.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SubscribeActivity.this, DiscountWebView.class);
					intent.putExtra("linkUrl",
							UtilsManager.buildUrl(bean.getClickurl(), GloableData.uid));
					intent.putExtra("title", bean.getName());
					String fanli = bean.getFanli();
					if ("".equals(fanli)) {
						fanli = "0%";
					}
					intent.putExtra("fanli", "(最高返利:" + fanli + ")");
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	class Holder {
		ImageView iv_logo, iv_subscribe;
		TextView tv_name, tv_fanli, tv_count;
		Button btn_cancel;
		LinearLayout ll_fanli;
	}

	/**
	 * Draws collected coupons from couponListBean. Its flag only shows or hides each row's cancel
	 * button.
	 */
	class FavAdapter extends BaseAdapter {
		Fholder holder;
		private boolean isVisible = false;

		public boolean isVisible() {
			return isVisible;
		}

		public void setVisible(boolean isVisible) {
			this.isVisible = isVisible;
		}

		@Override
		public int getCount() {
			return couponListBean.list.size();
		}

		@Override
		public Object getItem(int position) {
			return couponListBean.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new Fholder();
				inflater = LayoutInflater.from(SubscribeActivity.this);
				convertView = inflater.inflate(R.layout.collect_list_item, null);
				holder.iv_logo = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.tv_name = (TextView) convertView.findViewById(R.id.textView1);
				holder.tv_date = (TextView) convertView.findViewById(R.id.textView2);
				holder.btn_cancel = (Button) convertView.findViewById(R.id.button1);
				convertView.setTag(holder);
			} else {
				holder = (Fholder) convertView.getTag();
			}
			if (isVisible()) {
				holder.btn_cancel.setVisibility(View.VISIBLE);
			} else {
				holder.btn_cancel.setVisibility(View.GONE);
			}
			CouponBean bean = couponListBean.list.get(position);
			if (bean != null) {
				// Shows the small icon once DownloadFImage has set it, and the placeholder until
				// then.
				if (bean.smllMap != null) {
					holder.iv_logo.setImageBitmap(bean.smllMap);
				} else {
					holder.iv_logo.setImageResource(R.drawable.pic_null);
				}
				holder.tv_name.setText(bean.getName());
				// The date line is written when either date is non-empty. For example, an empty
				// start with an end date still shows the line.
				if (!bean.getStart().equals("") || !bean.getEnd().equals("")) {
					holder.tv_date.setText(getString(R.string.deadline) + bean.getStart() + "："
							+ bean.getEnd());
				}
			}
			holder.btn_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(SubscribeActivity.this)
							.setTitle(getString(R.string.notice))
							.setMessage(getString(R.string.collect_cancel_notice))
							.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// An empty email is passed because getDelCollect posts
											// message 10 only when email is empty.
											getDelCollect(SubscribeActivity.this,
													couponListBean.list.get(position).getId(), "del", "",
													position);
										}
									}).setNegativeButton(getString(R.string.cancel), null).show();
				}
			});
			return convertView;
		}
	}

	class Fholder {
		ImageView iv_logo;
		TextView tv_name, tv_date;
		Button btn_cancel;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so results from threads still running are dropped by the handler instead of
		// touching this screen's views.
		isActivityRun = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/* 取消收藏 */
	private void getDelCollect(final Context ctx, final String id, final String actionValue,
			final String email, final int position) {
		// Asks the server to drop one collected coupon, then hands the list edit to message 10 on
		// the main thread. actionValue is not read; the action is fixed as "del".
		new Thread() {
			@Override
			public void run() {
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "3");
				table.put("action", "del");
				table.put("imei", GloableData.imei);
				table.put("couponid", id);
				table.put("email", email);
				GetAddCollectParser xml = new GetAddCollectParser(ctx);
				try {
					cStatusBean = xml.getMsgFromNetwork(handler, "",
							FormatParameters.getParametersToString(table));
					// The row is removed and the cache rewritten only when email is empty and the
					// status is "1000", by message 10 on the main thread. The cache key is the same
					// "CollectList" the list parser was built with, so a later cache-first load
					// reflects the removal.
					if (email.equals("") && cStatusBean.getStatus().equals("1000")) {
						handler.obtainMessage(10, FAV_MODE, position).sendToTarget();
					}
				} catch (Exception e) {
					// Any exception, including a null status bean or status, becomes message 11.
					handler.sendEmptyMessage(11);
				}
			}
		}.start();
	}

	/* 更新优惠收藏夹缓存 */
	private void updateCacheCollect(String idKey, String content, long date) {
		// Opens DBManager on each call and overwrites the cache content stored under idKey along
		// with the given time.
		DBManager db = DBManager.open(this);
		db.updateToCache(idKey, content, date);
	}

	/* 取消订阅 */
	private void getDelSubscribe(final Context ctx, final String shopId, final String actionValue,
			final int position) {
		// Asks the server to drop one subscribed shop. position travels as arg2 so message 10 can
		// remove the matching row.
		new Thread() {
			@Override
			public void run() {
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "7");
				table.put("type", "del");
				table.put("imei", GloableData.imei);
				table.put("shopid", shopId);
				GetSubscribeStatusParser xml = new GetSubscribeStatusParser(ctx);
				try {
					statusBean = xml.getMsgFromNetwork(handler, "",
							FormatParameters.getParametersToString(table));
					// On success message 10 drops the shop from the local list and from the
					// "SubscribeList" cache entry and refreshes the view, so a cache-first load no
					// longer shows it.
					if (statusBean.getStatus().equals("1000")) {
						handler.obtainMessage(10, DISCOUNT_MODE, position).sendToTarget();
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(11);
				}
			}
		}.start();
	}

	/* 更新订阅清单缓存 */
	private void updateCacheSubscribe(String idKey, String content, long date) {
		// Same cache write as updateCacheCollect, used with the "SubscribeList" key.
		DBManager db = DBManager.open(this);
		db.updateToCache(idKey, content, date);
	}

	/* 下载图片 */
	private synchronized void DownloadImage(final Context ctx, final int start, final int end) {
		// The method lock is held only while the thread starts; the downloads run on the new
		// thread. The loop checks both end and the live size, so a list that shrinks meanwhile
		// ends the loop early.
		Thread thread = new Thread() {
			@Override
			public synchronized void run() {
				for (int i = start; i < shopListBean.list.size() && i < end; i++) {
					// The row is held and read once, so a row removed meanwhile does not shift
					// another row's icon onto it.
					ShopBean bean = shopListBean.list.get(i);
					if (bean.bitMap == null
							&& !bean.getIcon().equals("")) {
						// The file name is the icon URL's last path segment. For example,
						// ".../img/logo.png" is stored as pictureBasePath + "logo.png", and a file
						// already on disk is reused.
						String name = bean.getIcon()
								.substring(bean.getIcon().lastIndexOf("/") + 1);
						File file = new File(GloableData.pictureBasePath + name);
						if (!file.exists()) {
							try {
								SdcardManager.Download(ctx, bean.getIcon(),
										file.getAbsolutePath());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// If the download failed and no file exists, decodeFile returns null, so
						// the row keeps the placeholder and will be tried again on a later pass.
						bean.bitMap = BitmapFactory.decodeFile(file.getAbsolutePath());
					}
					// Redraws in batches, not after every icon. For example, start 10 and end 20
					// post message 3 at rows 12, 15, 18 and 19.
					if (i % 3 == 0 || i == shopListBean.list.size() - 1 || i == end - 1) {
						handler.sendEmptyMessage(3);
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Same as DownloadImage for coupons. It uses the small icon URL and stores the result in
	 * smllMap, which FavAdapter draws.
	 */
	private synchronized void DownloadFImage(final Context ctx, final int start, final int end) {
		Thread thread = new Thread() {
			@Override
			public synchronized void run() {
				for (int i = start; i < couponListBean.list.size() && i < end; i++) {
					CouponBean bean = couponListBean.list.get(i);
					if (bean.smllMap == null
							&& !bean.getIcon_small().equals("")) {
						String name = bean.getIcon_small()
								.substring(bean.getIcon_small().lastIndexOf("/") + 1);
						File file = new File(GloableData.pictureBasePath + name);
						if (!file.exists()) {
							try {
								SdcardManager.Download(ctx, bean.getIcon_small(),
										file.getAbsolutePath());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						bean.smllMap = BitmapFactory.decodeFile(file
								.getAbsolutePath());
					}
					// Same batching as the shop icons, so each range ends with one redraw at its
					// last row.
					if (i % 3 == 0 || i == couponListBean.list.size() - 1 || i == end - 1) {
						handler.sendEmptyMessage(3);
					}
				}
			}
		};
		thread.start();
	}
}
