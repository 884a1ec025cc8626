/*
 * Loads page 1 of the offline shops for the current city on a background thread through
 * GetShopListParser and hands each outcome to the UI thread as a Message to handler. A result with
 * status 1000 is split by each shop's IsCanUse value into usable and unusable lists. These lists
 * feed two views: a grid of rows of three inside LinearLayouts, and one ListView with two section
 * headers. The toggle button chooses which of the two is visible. After each new result, two
 * threads fill in shop bitmaps from a file cache or a download and post FRUSH_ADAPTER so the views
 * are rebuilt with the images.
 */
package cn.ralvitor.eyouhui.unit.coupon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.ShopBean;
import cn.ralvitor.eyouhui.bean.ShopListBean;
import cn.ralvitor.eyouhui.common.EActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.manager.SdcardManager;
import cn.ralvitor.eyouhui.xmlparser.GetShopListParser;

import java.io.File;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 *@Description:商家列表页面
 */
public class ShopListActivity extends EActivity implements View.OnClickListener{
	
	/**
	 * Values read from Message.what by handler, except RETURN_SHOPLIST_BEAN, which handler matches
	 * against Message.arg1 in a second switch after the what switch.
	 */
	public static final int START_GET_SHOPLIST = 1;
	public static final int GET_SHOPLIST_SUCCESS = 2;
	public static final int FRUSH_ADAPTER = 3;
	public static final int ERROR = 100;
	public static final int RETURN_SHOPLIST_BEAN = 99;
	
	/**
	 * Shared by both adapters and reassigned at the start of every getView, so it only refers to
	 * the row being bound during that call.
	 */
	private Holder holder;
	private LayoutInflater inflater;
	private FrameLayout fl_msg;
	private ListView lv_shoplist;
	private MyAdapter cAdapter; // 在列表里的布局
	private MyAdapter nAdapter;
	private ListAdapter listAdapter;//列表
	private Bitmap defaultBitMap;//商户图片
	/**
	 * Usable (IsCanUse 1) and unusable (IsCanUse 0) shops, replaced with fresh instances by
	 * doLinear for each new result; onDestroy recycles the bitmaps of whichever pair is current.
	 */
	private ShopListBean cShopListBean = new ShopListBean(); 
	private ShopListBean nShopListBean = new ShopListBean(); 
	private ScrollView sv_shoplist;
	private LinearLayout ll_shoplist;
	private LinearLayout ll_loading;
	private LinearLayout ll_error;
	private LinearLayout ll_canuse_content;//可用
	private LinearLayout ll_notcanuse_content;//不可用
	private TextView tv_error;
	private TextView tv_empty;
	private ToggleButton tb_mode;
	private Button btn_back,btn_refresh;
	/**
	 * Last result delivered by GET_SHOPLIST_SUCCESS, used by the RETURN_SHOPLIST_BEAN branch to
	 * skip a rebuild when the content has not changed.
	 */
	private ShopListBean shopLisBean;
	/**
	 * Set only by the retry button; once true, every later fetch first posts START_GET_SHOPLIST to
	 * bring the loading panel back before the request runs.
	 */
	private boolean isRetry = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_list_activity);
		init();
		// Runs after init because the handler's branches touch the views that init looks up.
		getShopList(1);
	}
	
	/**
	 * @Description:初始化
	 */
	private void init(){
		lv_shoplist = (ListView)findViewById(R.id.listView_shoplist);
		defaultBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_null);
		fl_msg = (FrameLayout)findViewById(R.id.frameLayout_msg);
		sv_shoplist = (ScrollView)findViewById(R.id.scrollView_shoplist);
		ll_shoplist = (LinearLayout)findViewById(R.id.linearLayout_shoplist);
		ll_loading = (LinearLayout)findViewById(R.id.linear_loading);
		ll_error = (LinearLayout)findViewById(R.id.linear_error);
		ll_canuse_content = (LinearLayout)findViewById(R.id.linearLayout_canuse_content);
		ll_notcanuse_content = (LinearLayout)findViewById(R.id.linearLayout_notcanuse_content);
		tv_error = (TextView)findViewById(R.id.textView_error);
		tv_empty = (TextView)findViewById(R.id.textView_empty);
		tb_mode = (ToggleButton)findViewById(R.id.toggleButton_mode);
		btn_back = (Button)findViewById(R.id.button_back);
		btn_refresh = (Button)findViewById(R.id.button_retry);
		btn_refresh.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		// When checked, the ScrollView grid is hidden and ll_shoplist is shown; when unchecked,
		// the reverse, so exactly one presentation is visible after any toggle.
		tb_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					sv_shoplist.setVisibility(View.GONE);
					ll_shoplist.setVisibility(View.VISIBLE);
				}else {
					sv_shoplist.setVisibility(View.VISIBLE);
					ll_shoplist.setVisibility(View.GONE);
				}
			}});
	}
	
	/**
	 * @Description:处理可以不可以用的列表
	 * @param bean
	 */
	private void doLinear(ShopListBean bean,boolean isfrush){
		// On a refresh (isfrush true) bean is never read, so null is allowed. The existing split
		// lists are only rebuilt so that downloaded bitmaps show up. A new result gets new split
		// lists, so download threads still walking the old ones are left undisturbed.
		if (!isfrush) {
			nShopListBean = new ShopListBean();
			cShopListBean = new ShopListBean();
			for (ShopBean item : bean.list) {
				// Integer.parseInt throws NumberFormatException on a non-numeric value, and any
				// number other than 0 or 1 puts the shop in neither list.
				switch (Integer.parseInt(item.getIsCanUse())) {
				case 0: // 不能使用的
					nShopListBean.list.add(item);
					break;
				case 1:
					cShopListBean.list.add(item);
					break;
				}
			}
		}
		// An empty group has its previous rows removed.
		if (nShopListBean.list.size() > 0) {
			nAdapter = new MyAdapter(nShopListBean);
			setAdapter(ll_notcanuse_content, nAdapter);
		} else {
			ll_notcanuse_content.removeAllViews();
		}
		if (cShopListBean.list.size() > 0) {
			 cAdapter = new MyAdapter(cShopListBean);
			 setAdapter(ll_canuse_content, cAdapter);
		} else {
			ll_canuse_content.removeAllViews();
		}
	}
	
	/**
	 * @Description:处理成一列到ListView
	 */
	private void doListView(){
		// Copies both split lists into one list, usable first, so it must run after doLinear has
		// filled them. The copy holds the same ShopBean objects, so a bitmap set later by a
		// download thread is seen after notifyDataSetChanged without building a new adapter.
		listAdapter = new ListAdapter(cShopListBean,nShopListBean);
		lv_shoplist.setAdapter(listAdapter);
	}
	
	/**
	 * @Description:除法，结果向远离零的方向取整
	 * @param dividend 
	 * @param divisor 
	 */
	private int divideAwayFromZero(int dividend, int divisor) {
		// This divides and rounds away from zero: 7/3 gives 3, 6/3 gives 2 and -7/3 gives -3. A
		// divisor of 0 throws ArithmeticException from the int division.
		double exactQuotient = (double) dividend / divisor;
		// Integer division truncates toward zero, so whenever it differs from the exact quotient
		// it is moved one step outward.
		int quotient = dividend / divisor;
		if (quotient != exactQuotient) {
			if (exactQuotient < 0) {
				quotient -= 1;
			} else {
				quotient += 1;
			}
		}
		return quotient;
	}
	
	
	/**
	 * @Description:比较两个bean是否完全相同（排除为null的情况）
	 * @param bean1
	 * @param bean2
	 * @return 是否完全相等
	 */
	private boolean isSameBean(ShopListBean bean1,ShopListBean bean2){
		boolean isok = false;
		// A null argument or different sizes give false at once; otherwise the shops are compared
		// pairwise by index on seven fields, so the same shops in another order count as
		// different. Two empty lists give okNum 0 == size 0, so they count as equal.
		if (bean1 == null || bean2 == null || bean1.list.size() != bean2.list.size()) {
			return isok;
		}else{
			int okNum = 0;
			int size = bean1.list.size();
			for (int i = size-1; i >= 0; i--) {
				if (bean1.list.get(i).getName().equals(bean2.list.get(i).getName()) 
						&& bean1.list.get(i).getClickurl().equals(bean2.list.get(i).getClickurl())
						&& bean1.list.get(i).getIcon().equals(bean2.list.get(i).getIcon())
						&& bean1.list.get(i).getFanli().equals(bean2.list.get(i).getFanli())
						&& bean1.list.get(i).getId().equals(bean2.list.get(i).getId())
						&& bean1.list.get(i).getIsCanUse().equals(bean2.list.get(i).getIsCanUse())
						&& bean1.list.get(i).getIssubscribe().equals(bean2.list.get(i).getIssubscribe()))
					okNum++;
			}
			if (okNum == size) 
				isok = true;
			return isok;
		}
	}
	
	/**
	 * @Description:线性布局添加MyAdapter
	 * @param linear 线性布局
	 * @param adapter 适配器
	 */
	private void setAdapter(LinearLayout linear,final MyAdapter adapter){
		// Clearing first keeps repeated calls, such as one per FRUSH_ADAPTER, from appending a
		// second copy of the rows.
		linear.removeAllViews();
		int size = adapter.getCount();
		int lastSize = 0;
		int nowSize = Math.min(3, size);
		// One horizontal row per three items, rounded up: with 7 items this gives 3 rows holding
		// items [0,3), [3,6) and [6,7); with 0 items no row is added.
		int recycleSize = divideAwayFromZero(size, 3);
		for (int j = 0; j < recycleSize; j++) {

			LinearLayout newlinear = new LinearLayout(this);
			newlinear.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = lastSize; i < nowSize; i++) {
				// A null convertView makes MyAdapter inflate a new view for every item, because
				// each rebuild discards all old views.
				newlinear.addView(adapter.getView(i, null, null));
			}

			lastSize = nowSize;
			nowSize += 3;
			if (nowSize > size)
				nowSize = size;

			linear.addView(newlinear);
		}
	}
	
	/**
	 * @Description:得到列表
	 */
	private void getShopList(final int page)
	{
		// Each call starts its own thread, so a retry pressed while a fetch is running leads to
		// two results arriving at the handler.
		new Thread()
		{
			public void run()
			{
				if (isRetry) {
					handler.sendEmptyMessage(START_GET_SHOPLIST);
				}
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "1");
				table.put("shoptype", "offline");
				table.put("page", ""+page);
				// The single-argument URLEncoder.encode uses the platform default charset.
				table.put("city", URLEncoder.encode(GloableData.cityid));
				GetShopListParser getShopList = new GetShopListParser(ShopListActivity.this,"getShopList");            
				try{
					// Both success and any exception end with exactly one message to the handler,
					// so the loading panel is always replaced by a result, the empty text or the
					// error panel.
					ShopListBean bean = getShopList.getMsgDBandNetwork(handler, null, FormatParameters.getParametersToString(table));
			        Message msg = new Message();
			        msg.obj = bean;
			        msg.what = GET_SHOPLIST_SUCCESS;
			        handler.sendMessage(msg);
				}catch (Exception e) {
					handler.sendEmptyMessage(ERROR);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Created in a field initializer, so it binds to the Looper of the thread that constructs the
	 * activity, and all view changes below run on that thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case START_GET_SHOPLIST:
				tv_empty.setVisibility(View.GONE);
				ll_error.setVisibility(View.GONE);
				ll_loading.setVisibility(View.VISIBLE);
				fl_msg.setVisibility(View.VISIBLE);
				break;
			case GET_SHOPLIST_SUCCESS:
				ShopListBean bean = (ShopListBean)msg.obj;
				shopLisBean = bean;
				// Only status 1000 fills the views; any other status shows the same network error
				// panel as a thrown exception.
				switch (bean.getStatus()) {
				case 1000:
					if (bean.list.size() > 0) {
						doLinear(bean,false);
						doListView();
						fl_msg.setVisibility(View.GONE);
						// 可使用的图片进行下载
						DownloadImage(ShopListActivity.this, 0,cShopListBean.list.size(), cShopListBean);
						// 不可使用的线程进行下载
						DownloadImage(ShopListActivity.this, 0,nShopListBean.list.size(), nShopListBean);
					}else{
						tv_empty.setText(R.string.coupon_empty);
						tv_empty.setVisibility(View.VISIBLE);
						ll_loading.setVisibility(View.GONE);
					}
					break;
				default:
					tv_error.setText(getString(R.string.net_error));
					ll_error.setVisibility(View.VISIBLE);
					ll_loading.setVisibility(View.GONE);
					fl_msg.setVisibility(View.VISIBLE);
					break;
				}
				break;
			case ERROR:
				tv_error.setText(getString(R.string.net_error));
				ll_error.setVisibility(View.VISIBLE);
				ll_loading.setVisibility(View.GONE);
				fl_msg.setVisibility(View.VISIBLE);
				break;
			case FRUSH_ADAPTER:
				// Rebuilds the grid rows from the current split lists, because those rows are
				// plain views made once by setAdapter and do not observe their adapter.
				// listAdapter is already set here because downloads start only after doListView.
				doLinear(null,true);
				listAdapter.notifyDataSetChanged();
				break;
			}
			
			// Checked separately from msg.what. Messages built here or sent with sendEmptyMessage
			// have arg1 0, so this branch runs only when some sender sets arg1 to
			// RETURN_SHOPLIST_BEAN.
			switch (msg.arg1) {
			case RETURN_SHOPLIST_BEAN:
				ShopListBean netbean = (ShopListBean)msg.obj;
				switch (netbean.getStatus()) {
				case 1000:
					// When shopLisBean is still null, isSameBean returns false and the list is
					// shown. An identical result is ignored, which avoids rebuilding the views and
					// restarting the image downloads.
					if (!isSameBean(netbean, shopLisBean)) {
						doLinear(netbean,false);
						doListView();
						fl_msg.setVisibility(View.GONE);
						// 可使用的图片进行下载
						DownloadImage(ShopListActivity.this, 0,cShopListBean.list.size(), cShopListBean);
						// 不可使用的线程进行下载
						DownloadImage(ShopListActivity.this, 0,nShopListBean.list.size(), nShopListBean);
					}
					break;
				}
				break;
			}
		}};
	
	final class Holder{
		ImageView iv_logo;
		LinearLayout ll_iscanuse;
		TextView tv_name;
		TextView tv_count;
		TextView tv_iscanuse;
		LinearLayout ll_item;
	}
	/**
	 * Flattens both groups into one ListView with two header rows. With 2 usable and 3 unusable
	 * shops, getCount is 7: position 0 is the usable header, 1 and 2 map to items 0 and 1,
	 * position 3 (cPosition) is the unusable header, and 4 to 6 map to items 2 to 4.
	 */
	final class ListAdapter extends BaseAdapter {

		private ShopListBean shopListBean = new ShopListBean();
		private int this_position;
		private boolean needShow = false;
		private String showContent = "";
		private int cPosition;

		public ListAdapter(ShopListBean cbean, ShopListBean notbean) {
			shopListBean.list.addAll(cbean.list);
			// One past the last usable row, accounting for the first header. With no usable shops
			// it is 1, so the usable header is followed directly by the unusable header.
			cPosition = cbean.list.size()+1;
			shopListBean.list.addAll(notbean.list);
		}

		@Override
		public int getCount() {
			int count = shopListBean.list.size();
			// Two header rows are added only when there is at least one shop, since every header
			// row still reads an item below.
			if (count > 0)
				count += 2;
			else
				count = 0;
			return count;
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

			if (convertView == null) {
				holder = new Holder();
				inflater = LayoutInflater.from(ShopListActivity.this);
				convertView = inflater.inflate(R.layout.shop_list_listview_item,
						null);
				holder.iv_logo = (ImageView) convertView
						.findViewById(R.id.imageView1);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.textView_shop_name);
				holder.tv_count = (TextView) convertView
						.findViewById(R.id.textView_shop_coupon_count);
				holder.tv_iscanuse = (TextView) convertView
						.findViewById(R.id.textView_iscanuse);
				holder.ll_iscanuse = (LinearLayout) convertView
						.findViewById(R.id.linearLayout_iscanuse);
				holder.ll_item = (LinearLayout) convertView
						.findViewById(R.id.linear_item);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			if (position <= 0) {
				this_position = 0;
				needShow = true;
				showContent = getString(R.string.canuse);
			} else if (position == cPosition) {
				// A header row binds real item data with its item layout hidden. When there are no
				// usable shops, cPosition is 1, so this gives -1, which the clamp below turns into
				// 0.
				this_position = position - 2;
				needShow = true;
				showContent = getString(R.string.notcanuse);
			} else if (position > 0 && position < cPosition) {
				this_position = position - 1;
				needShow = false;
				showContent = "";
			} else if (position > cPosition) {
				this_position = position - 2;
				needShow = false;
				showContent = "";
			}
			if (this_position < 0)
				this_position = 0;
			// The click listener needs a final copy, because this_position is a field that the
			// next getView overwrites.
			final int true_position = this_position;
			if (needShow) {
				holder.ll_iscanuse.setVisibility(View.VISIBLE);
				holder.tv_iscanuse.setText(showContent);
				holder.ll_item.setVisibility(View.GONE);
				convertView.setClickable(false);
				convertView.setEnabled(false);
			} else {
				holder.ll_iscanuse.setVisibility(View.GONE);
				holder.ll_item.setVisibility(View.VISIBLE);
				convertView.setClickable(true);
				convertView.setEnabled(true);
			}
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ShopListActivity.this,
							CouponListActivity.class);
					intent.putExtra("shopid",
							shopListBean.list.get(true_position).getId());
					intent.putExtra("shopname",
							shopListBean.list.get(true_position).getName());
					startActivity(intent);
				}
			});
			if (shopListBean.list.get(true_position).bitMap == null) {
				holder.iv_logo.setImageBitmap(defaultBitMap);
			} else {
				holder.iv_logo.setImageBitmap(shopListBean.list.get(true_position).bitMap);
			}
			holder.tv_name
					.setText(shopListBean.list.get(true_position).getName());
			holder.tv_count
					.setText((shopListBean.list.get(true_position)
							.getCouponCount()) + "");
			return convertView;
		}
	}
	
	/**
	 * 
	 * @Description:在列表里的布局
	 */
	final class MyAdapter extends BaseAdapter {
		private ShopListBean shopListBean;

		public MyAdapter(ShopListBean bean) {
			shopListBean = bean;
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

			if (convertView == null) {
				holder = new Holder();
				inflater = LayoutInflater.from(ShopListActivity.this);
				convertView = inflater.inflate(R.layout.shop_list_item, null);
				holder.iv_logo = (ImageView) convertView
						.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			if (shopListBean.list.get(position).bitMap == null) {
				holder.iv_logo.setImageBitmap(defaultBitMap);
			} else {
				holder.iv_logo.setImageBitmap(shopListBean.list.get(position).bitMap);
			}

			// Opens CouponListActivity for the tapped shop, passing its id and name as the extras
			// shopid and shopname.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ShopListActivity.this,CouponListActivity.class);
					intent.putExtra("shopid",
							shopListBean.list.get(position).getId());
					intent.putExtra("shopname",
							shopListBean.list.get(position).getName());
					startActivity(intent);
				}
			});
			return convertView;
		}
	}
	
	 /**
	 * @Description 下载图片
	 * 
	 */
	private synchronized void DownloadImage(final Context ctx,final int start,final int end,final ShopListBean shopListBean){
		new Thread()
		{
			public synchronized void run()
			{
				for (int i = start; i < shopListBean.list.size() && i < end; i++) {
					// A shop that already has a bitmap or has an empty icon is skipped, but it
					// still counts toward the refresh schedule below.
					if (shopListBean.list.get(i).bitMap == null && !shopListBean.list.get(i).getIcon().equals("")) {
						// 判断图片是否存在
						String name = shopListBean.list.get(i).getIcon().substring(shopListBean.list.get(i).getIcon().lastIndexOf("/")+1);
						File file = new File(GloableData.pictureBasePath + name);
						if (!file.exists()) {
							try {
								SdcardManager.Download(ctx,shopListBean.list.get(i).getIcon(),file.getAbsolutePath());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Decoding runs even when the download failed, in which case the file may
						// be missing. decodeFile then returns null, and the row keeps the default
						// image.
						shopListBean.list.get(i).bitMap = BitmapFactory.decodeFile(file.getAbsolutePath());
					}
					// Posts a refresh when i is a multiple of three and at the last index. With 7
					// shops and end 7, refreshes are sent at i = 0, 3 and 6.
					if (i % 3 == 0 || i == (shopListBean.list.size() - 1) || i == end -1) {
						handler.sendEmptyMessage(FRUSH_ADAPTER);
					}
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cShopListBean != null) {
			// Recycles only the bitmaps held by the current split lists; earlier lists replaced by
			// doLinear are not reached here.
			cShopListBean.recycleBitMap();
		}
		if (nShopListBean != null) {
			nShopListBean.recycleBitMap();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btn_back){
			finish();
		} else if (v == btn_refresh){
			// Marks the fetch as a retry so its thread posts START_GET_SHOPLIST and the error
			// panel is swapped for the loading panel.
			isRetry = true;
			getShopList(1);
		} 
	}
}
