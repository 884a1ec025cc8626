/*
 * Shows a paged list of online discount shops, loaded on worker threads and applied on the main
 * thread through one Handler keyed by message numbers. getDataFromNet fetches a page and reports
 * progress, success or failure as messages, and the handler updates dialogs, the footer and the
 * adapter. shopListBean is shared state: the worker threads assign it or read it, and the handler
 * merges pages into it and replaces it. DownloadImage fills in shop logos afterwards and sends
 * message 3 to redraw rows. Once onDestroy clears isActivityRun, the handler drops every message.
 */
package cn.ralvitor.eyouhui.unit.discount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.ShopBean;
import cn.ralvitor.eyouhui.bean.ShopListBean;
import cn.ralvitor.eyouhui.common.AlertDialogUtils;
import cn.ralvitor.eyouhui.common.EActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.manager.SdcardManager;
import cn.ralvitor.eyouhui.manager.UtilsManager;
import cn.ralvitor.eyouhui.xmlparser.GetDiscountShopListParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

public class DiscountActivity extends EActivity {
	private ListView listView;
	private Button btn_refresh;
	/**
	 * Starts as an empty bean so the adapter and footer checks have a list to read before the
	 * first load finishes.
	 */
	private ShopListBean shopListBean = new ShopListBean();
	private MyAdapter adapter = null;
	private LayoutInflater inflater;
	private View footView;
	private ProgressDialog progressDialog = null;
	private ProgressBar pb;
	private TextView tv_more;
	private TextView tv_error;
	private Button btn_back;
	private AlertDialog networkDialog;
	/**
	 * Cleared in onDestroy so that late messages from worker threads do not touch dialogs or views
	 * of a finished activity.
	 */
	private boolean isActivityRun=true;
	private boolean isFootViewClick=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discount_activity);
		init();
		// The first load passes isFromDB=true, so the parser is given the handler alongside the
		// database and network call; later reloads from refresh, resume or retry use the network
		// only.
		getDataFromNet(DiscountActivity.this,1,true,true);
	}

	private void init() {
		listView = (ListView) findViewById(R.id.listView1);
		btn_refresh=(Button) findViewById(R.id.button1);
		btn_refresh.setOnClickListener(onClick());
	    inflater=LayoutInflater.from(DiscountActivity.this);
		// The footer is inflated once and reused: the handler adds it when none is attached and
		// removes it once current reaches total.
		footView=inflater.inflate(R.layout.shop_list_footview, null);
		pb=(ProgressBar)footView.findViewById(R.id.ProgressBar01);
		tv_more=(TextView)footView.findViewById(R.id.TextView01);
		tv_error=(TextView)findViewById(R.id.errortext);
		btn_back=(Button)findViewById(R.id.button2);
		btn_back.setOnClickListener(onClick());
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent intent = new Intent(DiscountActivity.this,DiscountListActivity.class);
				// Position indexes shopListBean.list directly, so it must match the order the
				// adapter shows.
				intent.putExtra("shopid", shopListBean.list.get(position).getId());
				intent.putExtra("shopname", shopListBean.list.get(position).getName());
				intent.putExtra("iscanuse", shopListBean.list.get(position).getIsCanUse());
				intent.putExtra("issubscribe", shopListBean.list.get(position).getIssubscribe());
				startActivity(intent);
			}
		});
		footView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Blocks repeat page requests until message 5, 7 or 8 sets the flag back to true.
				if(isFootViewClick){
					isFootViewClick=false;
					if(shopListBean!=null){
					// Pages are 1-based: with current=2 and total=5 the next request asks for page
					// 3.
					if(shopListBean.getCurrent()<shopListBean.getTotal()){
						getDataFromNet(DiscountActivity.this, shopListBean.getCurrent()+1,false,false);
					}
					}
			}
			}});
	}
    protected void onResume() {
    	super.onResume();
    	// GloableData.isDiscountRefresh is a global flag; it is cleared right after the reload is
    	// started, so each setting causes one network reload of page 1.
    	if(GloableData.isDiscountRefresh){
    		getDataFromNet(DiscountActivity.this,1,true,false);
    		GloableData.isDiscountRefresh=false;
    	}
    }
	private OnClickListener onClick() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(v==btn_refresh){
				   getDataFromNet(DiscountActivity.this,1,true,false);
				}else if(v==btn_back){
					finish();
				}
				
			}
		};
	}

	/**
	 * isFirst picks between a full reload (progress dialog, messages 2/9/8/6) and appending the
	 * next page (footer spinner, messages 5/8/7); isFromDB only matters when isFirst is true.
	 */
	private void getDataFromNet(final Context ctx,final int page,final boolean isFirst ,final boolean isFromDB) {
		tv_error.setVisibility(View.GONE);
		new Thread(){
			public void run() {
				// Message 1 opens the blocking dialog for a first load and message 4 swaps the
				// footer text for its spinner.
				if(isFirst)
					handler.sendEmptyMessage(1);
				else
					handler.sendEmptyMessage(4);
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "1");
				table.put("shoptype", "online");
				try {
					// The city id is URL-encoded before the table is turned into a parameter
					// string; if encoding throws, the city key is left out.
					table.put("city",URLEncoder.encode(GloableData.cityid,"utf-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				table.put("imei", GloableData.imei);
				table.put("page", String.valueOf(page));
				GetDiscountShopListParser xml = new GetDiscountShopListParser(ctx, "DiscountList");
				
				if(isFirst){
					try {
							if(isFromDB){
								// The result replaces the shared bean from this worker thread, and
								// message 2 then refreshes the adapter on the main thread.
								shopListBean = xml.getMsgDBandNetwork(handler,
									"", FormatParameters.getParametersToString(table));
								handler.sendEmptyMessage(2);

							}else{
								shopListBean = xml.getMsgFromNetwork(handler,
										"", FormatParameters.getParametersToString(table));
										// Status 1000 marks success; any other status ends in
										// message 8, which closes the dialog and shows the
										// empty-list label if nothing is loaded.
										if (shopListBean.getStatus() == 1000)
											handler.sendEmptyMessage(9);
										else 
											handler.sendEmptyMessage(8);	
							}
						// Images are fetched for every row of the new list, indexes 0 to size-1.
						DownloadImage(ctx,0,shopListBean.list.size());
					} catch (Exception e) {
						// Any failure in the first load, including a null bean, leads to message 6
						// and a retry dialog that reloads page 1.
						handler.sendEmptyMessage(6);
					}
				}else {
					try {
						ShopListBean tempBean = xml.getMsgFromNetwork(handler,
								"", FormatParameters.getParametersToString(table));
						if (tempBean != null) {
							// Message 5 appends the page on the main thread, where the adapter reads
							// the list.
							if (tempBean.getStatus() == 1000) {
								handler.obtainMessage(5, tempBean).sendToTarget();
							} else {
								handler.sendEmptyMessage(8);
							}
						}
					} catch (Exception e) {
						// A failed page load goes to message 7, which restores the footer and
						// offers a retry of the next page.
						handler.sendEmptyMessage(7);
					}
				}
				
			};
		}.start();
	}
	@SuppressWarnings("deprecation")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every case below touches views, so all messages are ignored once the activity is
			// destroyed.
			if(!isActivityRun)
				return ;
			switch (msg.what) {
			case 1:
				// A first load that overlaps another replaces its dialog, so that one is closed
				// first.
				if(progressDialog!=null)
					progressDialog.cancel();
				progressDialog = new ProgressDialog(DiscountActivity.this);
				progressDialog.setMessage("正在加载中，请稍候...");
				progressDialog.show();
				break;
			// Completes a first load that combined database and network: attaches the footer at
			// most once, then reuses the adapter if one exists.
			case 2:
				progressDialog.cancel();
				if(listView.getFooterViewsCount()<1)
					listView.addFooterView(footView);
				if (adapter != null){
					adapter.notifyDataSetChanged();
				}
				else {
					adapter = new MyAdapter();
					listView.setAdapter(adapter);
				}
				if(shopListBean.list.size()==0){
					tv_error.setVisibility(View.VISIBLE);
					tv_error.setText("暂时没有网购折扣店显示");
				}
				// When the last page is already loaded the footer is removed, so no further page
				// can be requested.
				if(shopListBean.getCurrent()>=shopListBean.getTotal()){
					listView.removeFooterView(footView);
				}	
				
				
				break;
			// Sent by DownloadImage as logos are decoded, to redraw rows that now have a bitmap.
			case 3:
				if(adapter!=null){
				   adapter.notifyDataSetChanged();
				}
				break;
			case 4:
				pb.setVisibility(View.VISIBLE);
				tv_more.setVisibility(View.GONE);
				break;
			case 5:
				// Merges a fetched page: paging counters are copied and its rows appended. length
				// keeps the old size, so with 20 rows and a 20-row page, images download for
				// indexes 20 to 39 only.
				ShopListBean pageBean = (ShopListBean) msg.obj;
				shopListBean.setCurrent(pageBean.getCurrent());
				shopListBean.setTotal(pageBean.getTotal());
				int length=shopListBean.list.size();
				shopListBean.list.addAll(pageBean.list);
				pb.setVisibility(View.GONE);
				tv_more.setVisibility(View.VISIBLE);
				if(shopListBean.getCurrent()>=shopListBean.getTotal()){
					listView.removeFooterView(footView);
				}
                
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
				DownloadImage(DiscountActivity.this,length,shopListBean.list.size());
				// Allows the footer to request another page only after this one is merged.
				isFootViewClick=true;
				break;
			case 6:
				progressDialog.cancel();
				getAlertDialog(true);
				break;
			case 7:
				pb.setVisibility(View.GONE);
				tv_more.setVisibility(View.VISIBLE);
				isFootViewClick=true;
				getAlertDialog(false);
				break;
			// Resets both the dialog and the footer because it can end either kind of load. The
			// text is always set, but the label is shown only when the list is empty.
			case 8:
				progressDialog.cancel();
				pb.setVisibility(View.GONE);
				tv_more.setVisibility(View.VISIBLE);
				isFootViewClick=true;
				if(shopListBean.list.size()==0)
					tv_error.setVisibility(View.VISIBLE);
				tv_error.setText("暂时没有网购折扣店显示");
				break;
			// Unlike case 2, a successful network-only reload always installs a new adapter over
			// the replaced bean.
			case 9:
				progressDialog.cancel();
				if(shopListBean.list.size()==0){
					tv_error.setVisibility(View.VISIBLE);
					tv_error.setText("暂时没有网购折扣店显示");
				}
				if(listView.getFooterViewsCount()<1)
					listView.addFooterView(footView);
				adapter = new MyAdapter();
				listView.setAdapter(adapter);
				if(shopListBean.getCurrent()>=shopListBean.getTotal()){
					listView.removeFooterView(footView);
				}
				break;
			// Carries a ShopListBean in obj; the list is swapped only when UtilsManager.isSameBean
			// reports a difference, and images are reloaded only if an adapter already exists.
			case 50:
				ShopListBean tempListBean =  (ShopListBean) msg.obj;
				if(!UtilsManager.isSameBean(tempListBean, shopListBean)){
				  shopListBean = tempListBean;
					if(shopListBean.list.size()==0){
						tv_error.setVisibility(View.VISIBLE);
						tv_error.setText("暂时没有网购折扣店显示");
					}
					if (adapter != null){
						adapter.notifyDataSetChanged();
						DownloadImage(DiscountActivity.this,0,shopListBean.list.size());
					}
				}
				break;
			}

		}
	};
	
	/**
	 * isFirst chooses what Retry does: reload page 1, or fetch the page after current. Either way
	 * the dialog is dismissed afterwards.
	 */
	private void getAlertDialog(final boolean isFirst){
		networkDialog=AlertDialogUtils.createAlertDialog(DiscountActivity.this, 0,
				R.string.notice, R.string.error_net, R.string.retry,
				R.string.cancel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {	
						if(isFirst){
							getDataFromNet(DiscountActivity.this,1,true,false);
						}else{
							if(shopListBean!=null)
								getDataFromNet(DiscountActivity.this, shopListBean.getCurrent()+1,false,false);
						}
						networkDialog.dismiss();
					}
				}, null);
	}
	/**
	 * Caches the row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class Holder {
		ImageView iv_logo;
		TextView tv_name;
		TextView tv_fanli;
		TextView tv_count;
		LinearLayout ll_fanli;
		ImageView iv_subscribe;
    }
	class MyAdapter extends BaseAdapter {
		Holder holder;
		@Override
		public int getCount() {
			// Reads the shared bean on each call, so replacing shopListBean is enough for
			// notifyDataSetChanged to show the new list.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new Holder();
				inflater=LayoutInflater.from(DiscountActivity.this);
				convertView = inflater.inflate(R.layout.discount_activity_item, null);
				holder.iv_logo = (ImageView) convertView.findViewById(R.id.imageView1);	
				holder.tv_name = (TextView) convertView.findViewById(R.id.textView1);
				holder.tv_fanli = (TextView) convertView.findViewById(R.id.textView2);
				holder.ll_fanli = (LinearLayout) convertView.findViewById(R.id.linearLayout1);
				holder.tv_count = (TextView) convertView.findViewById(R.id.textView3);
				holder.iv_subscribe = (ImageView) convertView.findViewById(R.id.imageView2);
				convertView.setTag(holder);

			} else {
				holder = (Holder) convertView.getTag();
			}
			final ShopBean bean = shopListBean.list.get(position);
			if(bean!=null){
				// Rows without a decoded logo show pic_null until a later message 3 redraws them.
				if ( bean.bitMap != null)
					holder.iv_logo.setImageBitmap(bean.bitMap);
				 else
					holder.iv_logo.setImageResource(R.drawable.pic_null);
			 	holder.tv_name.setText(bean.getName());    
			    holder.tv_count.setText(bean.getCouponCount()+"");
			    // getFanli is compared to "" rather than null, so the bean must supply a non-null
			    // string. An empty value hides the rebate block but keeps its space (INVISIBLE).
			    if (!bean.getFanli().equals("")){			    
			    	holder.ll_fanli.setVisibility(View.VISIBLE);
			    	holder.tv_fanli.setText(""+bean.getFanli());
			    } else {
			    	holder.ll_fanli.setVisibility(View.INVISIBLE);
			    }
		    }
			// The listener is set on every call, so a recycled row opens the shop of its current
			// position.
			holder.iv_subscribe.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DiscountActivity.this,DiscountWebView.class);
					intent.putExtra("linkUrl", UtilsManager.buildUrl(  bean.getClickurl(), GloableData.uid));
					intent.putExtra("title", bean.getName());
					 String fanli=bean.getFanli();
					 // An empty rebate is shown as "0%" in the page title extra.
					 if("".equals(fanli))
							fanli="0%";
					intent.putExtra("fanli", "(最高返利:"+fanli+")");
					startActivity(intent);
				}
			});
			return convertView;
		}
	}
	
private synchronized void DownloadImage(final Context ctx,final int  start,final int end) {
		
		new Thread() {
			synchronized public void run() {
				// The loop is bounded by both end and the current list size, since the list can
				// change while this thread runs.
				for (int i = start; i <shopListBean.list.size() && i < end; i++) {
					if (shopListBean.list.get(i).bitMap == null ) {
						if (!shopListBean.list.get(i).getIcon().equals("")) {
							// The cache file name is the part of the icon URL after the last "/",
							// so different URLs ending in the same name share one file.
							String name= shopListBean.list.get(i).getIcon().substring(shopListBean.list.get(i).getIcon().lastIndexOf("/")+1);
							File file=new File(GloableData.pictureBasePath+name);
							
							// A logo is downloaded only when no cached file exists. It is decoded
							// either way, and a failed download leaves bitMap null when decoding
							// finds no file.
							if(!file.exists()){
							try {
								SdcardManager.Download(ctx, shopListBean.list
										.get(i).getIcon(), file.getAbsolutePath());								
							} catch (Exception e) {
								e.printStackTrace();
							}}
							shopListBean.list.get(i).bitMap= BitmapFactory.decodeFile(file.getAbsolutePath());

						}
					}
					// Redraws in batches rather than per image: for start=0 and end=10, message 3
					// is sent at i=0, 3, 6 and 9.
					if (i % 3 == 0
							|| i == shopListBean.list.size() - 1 ||i==end-1) {
						handler.sendEmptyMessage(3);

					}
				}

			}

		}.start();
	}
	
    protected void onDestroy() {
    	super.onDestroy();
    	// Set before the dialog is dismissed so that later handler messages no longer open or
    	// cancel dialogs.
    	isActivityRun=false;
    	if(progressDialog!=null)
    		progressDialog.dismiss();
    }
}
