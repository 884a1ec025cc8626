/*
 * Shows a paged list of mall shops loaded over the network, with a list footer that loads the next
 * page and a background pass that fills in shop icons. getDataFromNet runs each request on a
 * worker thread and reports back only through numbered handler messages. The handler makes the
 * view changes, replacing or appending to shopListBean, which MyAdapter reads on every call.
 * DownloadImage walks a range of list entries, caches icon files on disk, decodes them into each
 * bean and posts message 3 so rows redraw. isActivityRun mutes the handler while paused, and
 * isFootViewClick keeps a second page load from starting.
 */
package cn.ralvitor.eyouhui.unit.mall;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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

public class MallActivity extends EActivity {
    private ListView listView;// 列表
	/**
	 * Shared between worker threads and the UI thread: messages 9 and 50 replace it, message 5
	 * appends to it, and the first load with isFromDB assigns it from the worker thread itself.
	 * Its list is what the adapter and item clicks index.
	 */
	private ShopListBean shopListBean = new ShopListBean();
	private MyAdapter adapter = null;
	private ProgressDialog progressDialog = null;
	private boolean isActivityRun = true;// activity是否运行
	/**
	 * Cleared when the footer is clicked. Set back to true only when a later page finishes
	 * (message 5) or fails (message 7 or 8), so a page load cannot be started twice.
	 */
	private boolean isFootViewClick = true;// 为了限制过快点击FootView
	private LayoutInflater inflater;
	private View footView;
	private TextView tv_more, tv_error;
	private ProgressBar pb;
	private Button btn_refresh, btn_back;
	private AlertDialog networkDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mall_activity);
        init();
        // Only this first load passes isFromDB true, taking the parser's getMsgDBandNetwork path;
        // refresh and retry pass false and go through message 9 instead.
        getDataFromNet(this, 1, true, true);
    }

    private void init() {
    	listView = (ListView)findViewById(R.id.listView1);
    	btn_refresh = (Button)findViewById(R.id.button1);
    	btn_refresh.setOnClickListener(onClick());
    	inflater = LayoutInflater.from(this);
    	// Inflated once and reused; the handler adds it when missing and removes it once the last
    	// page is in.
    	footView = inflater.inflate(R.layout.shop_list_footview, null);// 列表脚布局
    	pb = (ProgressBar) footView.findViewById(R.id.ProgressBar01);// 进度条
    	tv_more = (TextView) footView.findViewById(R.id.TextView01);// 显示更多
    	tv_error = (TextView) findViewById(R.id.errortext);
    	btn_back = (Button) findViewById(R.id.button2);
    	btn_back.setOnClickListener(onClick());
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent intent = new Intent(MallActivity.this, MallListActivity.class);
				intent.putExtra("shopid", shopListBean.list.get(position).getId());
				intent.putExtra("shopname", shopListBean.list.get(position).getName());
				intent.putExtra("iscanuse", shopListBean.list.get(position).getIsCanUse());
				intent.putExtra("iscoupon", "discount");
				startActivity(intent);
			}
		});
    	footView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (isFootViewClick) {
					isFootViewClick = false;
					
					if (shopListBean != null) {
						// A request goes out only while pages remain; for example current 2 of
						// total 5 requests page 3.
						if (shopListBean.getCurrent() < shopListBean.getTotal())
							getDataFromNet(MallActivity.this, shopListBean.getCurrent()+1, false, false);
					}
				}
			}
		});
    }
    
    
    private View.OnClickListener onClick() {
    	return new View.OnClickListener() {
			
			public void onClick(View v) {
				if (v == btn_refresh) {
					// Reloads from page 1 as a first load, so the result replaces the whole list
					// via message 9 rather than being appended.
					getDataFromNet(MallActivity.this, 1, true, false);
				}
				else if (v == btn_back) {
					finish();
				}
			}
		};
    }
    
    
    
    
    
    
    /**
     * page is the number sent to the server; isFirst selects the progress dialog and replacing the
     * list, otherwise the footer spinner and appending; isFromDB is read only when isFirst is
     * true.
     */
    private void getDataFromNet(final Context ctx, 
			final int page, 
			final boolean isFirst, 
			final boolean isFromDB) {
    	tv_error.setVisibility(View.GONE);
    	new Thread() {
    		public void run() {
    			//如果是第一页则显示ProcessDialog,否则显示列表脚布局的进度条
    			if(isFirst) {
    				// Message 1 creates progressDialog, which messages 2, 6, 8 and 9 later cancel.
    				handler.sendEmptyMessage(1);
    			} else {
    				handler.sendEmptyMessage(4);
    			}
    			
    			Hashtable<String, String> table = new Hashtable<String, String>();
    			table.put("apiid", "1");
    			table.put("shoptype", "mall");
    			try {
					// The city id is URL-encoded as UTF-8; if encoding throws, the request goes
					// out with no city key.
					table.put("city", URLEncoder.encode(GloableData.cityid, "utf-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
    			table.put("imei", GloableData.imei);
    			table.put("page", String.valueOf(page));
    			
    			//这里会返回一个Shop列表bean
    			GetDiscountShopListParser xml = new GetDiscountShopListParser(ctx, "mallList");
    			if(isFirst) {
    				try {
    					if (isFromDB) {
    						// Here the field is assigned on the worker thread, then message 2
    						// makes the UI thread rebind the list.
    						shopListBean = xml.getMsgDBandNetwork(handler, "", FormatParameters.getParametersToString(table));
    						handler.sendEmptyMessage(2);
							// Starts icon loading over every entry of the newly loaded list.
							DownloadImage(ctx, 0, shopListBean.list.size());
    					} else {
    						ShopListBean tempBean = xml.getMsgFromNetwork(handler, "",
    								FormatParameters.getParametersToString(table));
    						// The list is replaced on the UI thread, in message 9.
    						if (tempBean.getStatus() == 1000) {
    							// A status of 1000 is the only one treated as success; any other
    							// status goes to message 8.
    							handler.obtainMessage(9, tempBean).sendToTarget();
    						} else {
    							handler.sendEmptyMessage(8);
    						}
    					}
					} catch (Exception e) {
						handler.sendEmptyMessage(6);
					}
    			} else {
    				try {
						ShopListBean tempBean = xml.getMsgFromNetwork(handler, "", FormatParameters.getParametersToString(table));
						if(tempBean != null) {
							// The page is appended on the UI thread, in message 5.
							if(tempBean.getStatus() == 1000) {
								handler.obtainMessage(5, tempBean).sendToTarget();
							} else {
								handler.sendEmptyMessage(8);
							}
						}
					} catch (Exception e) {
						// A thrown request for a later page goes to message 7, which restores the
						// footer and offers a retry of the next page.
						handler.sendEmptyMessage(7);
					}
    			}
    		};
    	}.start();
    }
    
    /**
     * The retry button repeats the failed kind of load: page 1 for a first load, otherwise current
     * page plus one, then dismisses the dialog; the cancel button has no listener.
     */
    private void getAlertDialog(final boolean isFirst){
    	networkDialog = AlertDialogUtils.createAlertDialog(
    			MallActivity.this, 0, R.string.notice, R.string.error_net, R.string.retry, R.string.cancel, 
				new View.OnClickListener() {
					public void onClick(View v) {
						if(isFirst){
							getDataFromNet(MallActivity.this, 1, true, false);
						}else{
							if(shopListBean != null) {
								getDataFromNet(MallActivity.this, shopListBean.getCurrent()+1, false, false);
							}
						}
						networkDialog.dismiss();
					}
				}, null);
    }

    
    
    
    /**
     * All view changes happen here on the UI thread. Every message is dropped while onPause has
     * cleared isActivityRun, until onResume sets it again.
     */
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(isActivityRun) {
				// Codes: 1 shows the loading dialog, 2 and 9 finish a first load, 3 redraws icons,
				// 4 shows the footer spinner, 5 appends a page, 6 and 7 are thrown failures of
				// first and later loads, 8 is a non-1000 status, 50 carries a whole list.
				switch(msg.what) {
				case 1:
					progressDialog = new ProgressDialog(MallActivity.this);
					progressDialog.setMessage(getString(R.string.loading_data));
					progressDialog.show();
					break;
				case 2:
					progressDialog.cancel();
					// Checked first so a reload after the footer was removed puts it back without
					// adding it twice.
					if(listView.getFooterViewsCount() < 1) {
						listView.addFooterView(footView);
					}
					
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					} else {
						adapter = new MyAdapter();
						listView.setAdapter(adapter);
					}
					if(shopListBean.list.size() == 0) {
						tv_error.setVisibility(View.VISIBLE);
						tv_error.setText(getString(R.string.mall_null));
					}
					// Once the last page is loaded the footer goes away; for example current 1 and
					// total 1 removes it straight away.
					if(shopListBean.getCurrent() >= shopListBean.getTotal()) {
						listView.removeFooterView(footView);
					}
					break;
				case 3:
					if (adapter != null) {// 加载图标
						adapter.notifyDataSetChanged();
					}
					break;
				case 4:
					pb.setVisibility(View.VISIBLE);// 显示进度条
					tv_more.setVisibility(View.GONE);// 隐藏显示更多
					break;
				case 5:
					ShopListBean pageBean = (ShopListBean) msg.obj;
					//先更新页码
					shopListBean.setCurrent(pageBean.getCurrent());
					shopListBean.setTotal(pageBean.getTotal());
					
					//再将新的结果追加到shopListBean
					int length = shopListBean.list.size();
					shopListBean.list.addAll(pageBean.list);
					pb.setVisibility(View.GONE);// 隐藏进度条
					tv_more.setVisibility(View.VISIBLE);// 显示更多
					// Page numbers were copied from the new page above, so this test sees the
					// latest current and total.
					if (shopListBean.getCurrent() >= shopListBean.getTotal()) {
						listView.removeFooterView(footView);
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					isFootViewClick = true;
					DownloadImage(MallActivity.this, length, shopListBean.list.size());
					break;
				case 6:
					progressDialog.cancel();
					getAlertDialog(true);
					break;
				case 7:
					pb.setVisibility(View.GONE);// 隐藏进度条
					tv_more.setVisibility(View.VISIBLE);// 显示更多
					isFootViewClick = true;
					getAlertDialog(false);
					break;
				case 9:
					shopListBean = (ShopListBean) msg.obj;
					progressDialog.cancel();
					if(shopListBean.list.size() == 0) {
						tv_error.setVisibility(View.VISIBLE);
						tv_error.setText(getString(R.string.mall_null));
					}
					if(listView.getFooterViewsCount() < 1) {
						listView.addFooterView(footView);
					}
					// A new adapter is set each time here instead of notifying, since the list
					// object itself was replaced.
					adapter = new MyAdapter();
					listView.setAdapter(adapter);

					if(shopListBean.getCurrent() >= shopListBean.getTotal()) {
						listView.removeFooterView(footView);
					}
					DownloadImage(MallActivity.this, 0, shopListBean.list.size());
					break;
				case 8:
					// Message 8 can follow a first load or a later page, so it resets both the
					// dialog and the footer and reopens footer clicks.
					progressDialog.cancel();
					pb.setVisibility(View.GONE);// 隐藏进度条
					tv_more.setVisibility(View.VISIBLE);// 显示更多
					isFootViewClick = true;
					if(shopListBean.list.size() == 0) {
						tv_error.setVisibility(View.VISIBLE);
					}
					tv_error.setText(getString(R.string.mall_null));
					break;
				// msg.obj must be a ShopListBean. It replaces the list only when its status is 1000
				// and UtilsManager reports it differs, then re-fetches icons for every row.
				case 50:// 加载 logo
					ShopListBean tempListBean = (ShopListBean)msg.obj;
					if (tempListBean.getStatus() != 1000) {
						break;
					}
					boolean isSame = UtilsManager.isSameBean(tempListBean, shopListBean);
					if (!isSame) {
						shopListBean = tempListBean;
						if (shopListBean.list.size() == 0) {
							tv_error.setVisibility(View.VISIBLE);
							tv_error.setText(getString(R.string.mall_null));
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							DownloadImage(MallActivity.this, 0, shopListBean.list.size());
						}
					}
					
					break;
				}
			}
		}
	};
	
	
	/**
	 * Reads shopListBean on every call rather than keeping its own copy, so a replaced field shows
	 * after notify or setAdapter.
	 */
	class MyAdapter extends BaseAdapter {

		public int getCount() {
			return shopListBean.list.size();
		}

		public Object getItem(int position) {
			return shopListBean.list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * One holder field shared by all getView calls; each call reassigns it before use.
		 */
		Holder holder;

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new Holder();
				inflater = LayoutInflater.from(MallActivity.this);
				convertView = inflater.inflate(R.layout.mall_activity_item, null);
				holder.iv_logo = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.tv_name = (TextView) convertView.findViewById(R.id.textView1);
				holder.tv_isuse = (TextView) convertView.findViewById(R.id.textView2);
				holder.tv_count = (TextView) convertView.findViewById(R.id.textView3);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			ShopBean bean = shopListBean.list.get(position);
			if(bean != null) {
				// A row shows the placeholder until DownloadImage sets bean.bitMap and message 3
				// redraws it.
				if(bean.bitMap == null) {
					holder.iv_logo.setImageResource(R.drawable.pic_null);
				} else {
					holder.iv_logo.setImageBitmap(bean.bitMap);
				}
				holder.tv_name.setText(bean.getName());
				holder.tv_count.setText(bean.getCouponCount() + "");// 优惠数量
				// Only "1" and "0" set the text; any other value leaves whatever a recycled row
				// showed before.
				if(bean.getIsCanUse().equals("1")) {
					holder.tv_isuse.setText(getString(R.string.can_use));
				} else if(bean.getIsCanUse().equals("0")) {
					holder.tv_isuse.setText(getString(R.string.print_use));
				}
			}

			return convertView;
		}

	}
	
	class Holder {

		ImageView iv_logo;// 图标
		TextView tv_name, tv_isuse, tv_count;// 名字，是否在店内消费，优惠数量

	}
	
	
	/**
	 * Runs on a new thread over indexes start up to end minus one, also stopping at the list's
	 * current size, which is read again on each pass. An icon is fetched only when the bean has no
	 * bitmap and a non-empty icon URL; the file name is the part after the last slash, so
	 * "a/b/logo.png" is cached as pictureBasePath plus "logo.png", and an existing file is reused
	 * without downloading.
	 */
	private synchronized void DownloadImage(final Context ctx, final int start, final int end) {
		new Thread() {
			
			public synchronized void run() {
				for(int i=start; i<shopListBean.list.size() && i<end; i++) {
					//下载图标
					if (shopListBean.list.get(i).bitMap == null && !shopListBean.list.get(i).getIcon().equals("")) {
						String name = shopListBean.list.get(i).getIcon().substring(shopListBean.list.get(i).getIcon().lastIndexOf("/") + 1);
						File file = new File(GloableData.pictureBasePath + name);
						if (!file.exists()) {
							//如果文件不存在,则直接下载
							try {
								SdcardManager.Download(ctx, shopListBean.list.get(i).getIcon(), file.getAbsolutePath());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						// If the download threw, the file may not exist and decodeFile returns
						// null, so the row keeps its placeholder.
						shopListBean.list.get(i).bitMap = BitmapFactory.decodeFile(file.getAbsolutePath());
					}
					
					// Redraws are throttled to indexes divisible by 3 plus the last one: start 20
					// and end 30 post at 21, 24, 27 and 29.
					if(i%3 == 0 || i == shopListBean.list.size()-1 || i == end-1) {
						handler.sendEmptyMessage(3);
					}
				}
			}
		}.start();
	}

    @Override
	protected void onPause() {
		super.onPause();
		// Until onResume the handler ignores results from threads that are still running.
		isActivityRun = false;
	}

    @Override
	protected void onResume() {
		super.onResume();
		isActivityRun = true;
	}
    
   
}
