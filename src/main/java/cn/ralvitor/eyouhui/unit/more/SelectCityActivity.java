/*
 * Lets the user pick a city in three stacked views held by a ViewFlipper: hot cities, then
 * provinces, then the cities of one province. A location-service lookup can also supply the
 * current city. City and province rows are read from CityManager cursors into the lists, and UI
 * refreshes go through the handler; messages 2 and 3 also advance the flipper. The back key steps
 * back through the views. The chosen name is either saved as the app's city, which restarts the
 * tab screen, or returned to the caller, depending on the selectCityType extra. Location updates
 * start in onCreate and are released in onDestroy.
 */
package cn.ralvitor.eyouhui.unit.more;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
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
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.ralvitor.eyouhui.MyTabActivity;
import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.CityBean;
import cn.ralvitor.eyouhui.bean.ProvinceBean;
import cn.ralvitor.eyouhui.common.EActivity;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.config.Preferences;
import cn.ralvitor.eyouhui.manager.CityManager;

import com.autonavi.gelocator.api.LocationManagerProxy;

import java.util.ArrayList;

/**
 * @category 选择城市
 * 
 */
public class SelectCityActivity extends EActivity{
	
	/**
	 * 显示动画控件
	 */
	private ViewFlipper viewFlipper;
	/**
	 * These three lists sit inside the three flipper pages ll_hotCity, ll_province and ll_city.
	 * showNextView, showPreView and onKeyDown tell which page is showing by comparing these page
	 * views against getCurrentView.
	 */
	private ListView lv_hotCity;
	private ListView lv_province;
	private ListView lv_city;
	private LinearLayout ll_hotCity;
	private LinearLayout ll_province;
	private LinearLayout ll_city;
	/**
	 * 显示省份按钮
	 */
	private Button btn_showProvince;
	/**
	 * GPS显示城市
	 */
	private TextView tv_gpsCity;
	/**
	 * 高德地图控制器
	 */
	private LocationManagerProxy locationManagerProxy = null;
	/**
	 * Kept as a field so onDestroy can pass the same instance to removeUpdates.
	 */
	private LocationListener locationListener = null;
	/**
	 * 热门城市
	 */
	private ArrayList<CityBean> list_hotCity = new ArrayList<CityBean>();
	/**
	 * 城市集合
	 */
	private ArrayList<CityBean> list_citys = new ArrayList<CityBean>();
	/**
	 * 省份集合
	 */
	private ArrayList<ProvinceBean> list_provinces = new ArrayList<ProvinceBean>();
	/**
	 * 选择城市后需要有两个功能,修改城市和将城市返回给上一个界面
	 * 0修改 1返回
	 */
	private int selectCityType = 0;
	/**
	 * 当前GPS定位的城市名字
	 */
	private String nowGpsCity = "";
	
	/**
	 * Created during activity construction, so it is bound to that thread's looper, and every case
	 * below touches views on that thread. Messages 2 and 3 both set an adapter and advance the
	 * flipper one page.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				//显示热门城市
				lv_hotCity.setAdapter(new MyAdapter(list_hotCity,false));
				break;
			case 2:
				//显示所有省份
				lv_province.setAdapter(new MyAdapter(list_provinces,true));
				showNextView();
				break;
			case 3:
				//显示所有城市
				lv_city.setAdapter(new MyAdapter(list_citys,false));
				showNextView();
				break;
			case 4:
				//显示GPS定位的城市
				tv_gpsCity.setText(nowGpsCity);
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_city_activity);
		
		// When the caller passes no extra, the value is 0, so the chosen city is saved rather than
		// returned.
		selectCityType = getIntent().getIntExtra("selectCityType", 0);
		
		Init();
		// Init runs first so that tv_gpsCity already shows the locating text and the handler's
		// views exist before any location callback posts message 4.
		getPosition();
	}
	
	/**
	 * 初始化的控件
	 */
	public void Init(){
		//获取控件
		tv_gpsCity = (TextView)findViewById(R.id.textView_gpsCity);
		ll_hotCity = (LinearLayout)findViewById(R.id.linearLayout_hotcity);
		ll_province = (LinearLayout)findViewById(R.id.linearLayout_province);
		ll_city = (LinearLayout)findViewById(R.id.linearLayout_city);
		viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper1);
		lv_hotCity = (ListView)findViewById(R.id.listView1);
		lv_province = (ListView)findViewById(R.id.listView2);
		lv_city = (ListView)findViewById(R.id.listView3);
		btn_showProvince = (Button)findViewById(R.id.button1);
		//添加事件
		btn_showProvince.setOnClickListener(onClick());
		tv_gpsCity.setOnClickListener(onClick());
		lv_hotCity.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				// 热门城市ListView监听
				String cityName = list_hotCity.get(position).cityName;
				clickOnCity(cityName);
			}
		});
		lv_province.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				// 省份ListView监听
				int proId = list_provinces.get(position).proId;
				getProvinceCitys(proId);
			}
		});
		lv_city.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				// 某个省份的城市ListView监听
				String cityName = list_citys.get(position).cityName;
				clickOnCity(cityName);
			}
		});
		// Hot cities are loaded straight away, so the first flipper page is filled as soon as the
		// screen opens.
		getHotCitys();
		//先显示GPS正在定位城市
		tv_gpsCity.setText("正在定位...");
	}
	
	public OnClickListener onClick(){
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.button1:
					//显示省份
					getProvinces();
					break;
				case R.id.textView_gpsCity:
					//GPS定位的城市
					if(!nowGpsCity.equals("")){
						clickOnCity(nowGpsCity);
					}
					break;
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * 获取GPS定位信息
	 */
	public void getPosition(){
		//初始化
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Reads the "address" string array from the location extras. Any address part
				// ending in 市 becomes the city with 市 removed, and a later match overwrites an
				// earlier one. For example, ["广东省","深圳市","南山区"] gives "深圳".
				if (location != null) {
					String[] addressArray = null;
					Bundle locBundle = location.getExtras();
					if (locBundle != null) {
						addressArray = locBundle.getStringArray("address");
					}
					if (addressArray != null) {
						for (String part : addressArray) {
							if(part.endsWith("市")){
								nowGpsCity = part.replace("市","");
							}
						}
						// Sent whenever an address array arrived, even if no part matched. In that
						// case the label shows whatever nowGpsCity already holds, which may be the
						// initial empty string.
						handler.sendEmptyMessage(4);
					}
				}
			}
			@Override
			public void onProviderDisabled(String arg0) {
			}
			@Override
			public void onProviderEnabled(String arg0) {
			}
			@Override
			public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
			}
		};
		
		// Updates keep arriving at locationListener until onDestroy removes them.
		String provider = "lbs";
		//通过LocationManagerProxy类的getInstance()方法获取实例
		//定位信息为：provider、minTime、minDistance、listener
		locationManagerProxy = LocationManagerProxy.getInstance(this);
		//最短定位时间间隔为30秒、最短更新距离为0米
		locationManagerProxy.requestLocationUpdates(provider, 30000, 0, locationListener);
	}
	
	/**
	 * 获取热门城市
	 */
	public void getHotCitys(){
		// Rows are read only once, while the list is empty. Later calls reuse the cached list but
		// still post message 1 to rebind the adapter.
		if(list_hotCity.size() <= 0){
			CityManager cm = CityManager.open(this);
			Cursor cur = cm.getHotCity();
			if(cur != null){
				if(cur.moveToFirst()){
					do{
						CityBean cb = new CityBean();
						cb.cityId = cur.getInt(0);
						cb.cityName = cur.getString(1);
						cb.proId = cur.getInt(2);
						list_hotCity.add(cb);
					}while(cur.moveToNext());
				}
				cur.close();
			}
		}
		// The cursor's column 0 is the city id, column 1 the name and column 2 the province id, in
		// the same order as the other city queries in this class.
		handler.sendEmptyMessage(1);
	}
	
	/**
	 * 获取所有省份
	 */
	public void getProvinces(){
		// Like the hot-city list, provinces are cached after the first query. Each call still
		// posts message 2, which binds the list and flips to the next page.
		if(list_provinces.size() <= 0){
			CityManager cm = CityManager.open(this);
			Cursor cur = cm.getAllProvince();
			if(cur != null){
				if(cur.moveToFirst()){
					do{
						ProvinceBean pb = new ProvinceBean();
						pb.proId = cur.getInt(0);
						pb.proName = cur.getString(1);
						list_provinces.add(pb);
					}while(cur.moveToNext());
				}
				cur.close();
			}
		}
		handler.sendEmptyMessage(2);
	}
	
	/**
	 * 获取某个省份的城市
	 * @param proId 当前点击的省份的ID
	 */
	public void getProvinceCitys(int proId){
		// Cleared on every call, because each tap may pick a different province. The list is then
		// refilled from the query for proId, and message 3 shows it.
		list_citys.clear();
		CityManager cm = CityManager.open(this);
		Cursor cur = cm.getAllCityByProId(proId);
		if(cur != null){
			if(cur.moveToFirst()){
				do{
					CityBean cb = new CityBean();
					cb.cityId = cur.getInt(0);
					cb.cityName = cur.getString(1);
					cb.proId = cur.getInt(2);
					list_citys.add(cb);
				}while(cur.moveToNext());
			}
			cur.close();
		}
		handler.sendEmptyMessage(3);
	}
	
	/**
	 * 通过城市名称找到对应的城市Bean
	 * @param cityName
	 * @return
	 */
	public CityBean getCityByName(String cityName){
		// Only the first matching row is used. The method returns null when the cursor is null or
		// has no rows, and closes the cursor on both paths that reach it.
		CityManager cm = CityManager.open(this);
		Cursor cur = cm.getCityByCityName(cityName);
		if(cur != null){
			if(cur.moveToFirst()){
				CityBean cb = new CityBean();
				cb.cityId = cur.getInt(0);
				cb.cityName = cur.getString(1);
				cb.proId = cur.getInt(2);
				cur.close();
				return cb;
			}
			cur.close();
		}
		return null;
	}
	
	/**
	 * 显示下一个布局
	 */
	public void showNextView(){
		// Leaving the hot-city page slides the next page up from the bottom. Any other forward
		// move slides it in from the right.
		if(viewFlipper.getCurrentView() == ll_hotCity){
			viewFlipper.setInAnimation(this, R.anim.push_bottom_in);
			viewFlipper.setOutAnimation(this, R.anim.push_top_out);
		}else{
			viewFlipper.setInAnimation(this, R.anim.push_right_in);
			viewFlipper.setOutAnimation(this, R.anim.push_left_out);
		}
		viewFlipper.showNext();
	}
	
	/**
	 * 显示上一个布局
	 */
	public void showPreView(){
		// This mirrors showNextView, so a backward move plays the reverse of the animation used to
		// arrive.
		if(viewFlipper.getCurrentView() == ll_province){
			viewFlipper.setInAnimation(this, R.anim.push_top_in);
			viewFlipper.setOutAnimation(this, R.anim.push_bottom_out);
		}else {
			viewFlipper.setInAnimation(this, R.anim.push_left_in);
			viewFlipper.setOutAnimation(this, R.anim.push_right_out);
		}
		viewFlipper.showPrevious();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back moves from the city page or the province page to the previous page. On the
			// hot-city page it falls through to the default handling, which leaves the activity.
			if(viewFlipper.getCurrentView() == ll_city){
				showPreView();
				return true;
			}else if(viewFlipper.getCurrentView() == ll_province){
				showPreView();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 点击城市后的操作
	 * @param cityName 城市名称
	 */
	public void clickOnCity(String cityName){
		// Mode 0 stores the name in preferences and in GloableData.cityid (the name, not a numeric
		// id), then reopens the tab screen and closes this one. Mode 1 hands the name back to the
		// caller with RESULT_OK. Any other mode does nothing.
		if(selectCityType == 0){
			Preferences.getInstance(this).setCityName(cityName);
			GloableData.cityid = cityName;
			startActivity(new Intent(this,MyTabActivity.class));
			finish();
		}else if(selectCityType == 1){
			Intent in = new Intent();
			in.putExtra("cityName", cityName);
			setResult(Activity.RESULT_OK,in);
			finish();
		}
	}
	
	class MyAdapter extends BaseAdapter
	{

		/**
		 * Copies only the display names into its own string list when it is built, so later
		 * changes to the source list do not reach this adapter. isProvince must match the element
		 * type, because each element is cast to ProvinceBean or CityBean, and a mismatch throws
		 * ClassCastException.
		 */
		public MyAdapter(ArrayList list,boolean isProvince){
			this.list.clear();
			this.isProvince = isProvince;
			if(this.isProvince){
				for(int i=0;i<list.size();i++){
					this.list.add(((ProvinceBean)list.get(i)).proName);
				}
			}else{
				for(int i=0;i<list.size();i++){
					this.list.add(((CityBean)list.get(i)).cityName);
				}
			}
		}
		
		/**
		 * Although this field is declared after the constructor, its initializer runs before the
		 * constructor body, so the list already exists when the constructor calls clear.
		 */
		private ArrayList<String> list = new ArrayList<String>();
		private Holder holder;
		private LayoutInflater inflater;
		/**
		 * 是否是省份ListView指向标识，ListView有两个用同的ImageView
		 */
		private boolean isProvince = false;
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the bean. The item click listeners read
			// their data from the activity's lists by position instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView keeps its Holder in the view tag, so the child views are
			// looked up only once per inflated row.
			inflater = LayoutInflater.from(SelectCityActivity.this);
			if(convertView == null){
				convertView = inflater.inflate(R.layout.select_city_activity_item, null);
				holder = new Holder();
				holder.tv = (TextView)convertView.findViewById(R.id.textView1);
				holder.img = (ImageView)convertView.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			holder.tv.setText(list.get(position));
			// Visibility is set on every bind, whether the row was just inflated or recycled, so
			// the row icon shows only in the province list.
			holder.img.setVisibility(isProvince?View.VISIBLE : View.GONE);
			return convertView;
		}
		
	}
	
	class Holder
	{
		TextView tv;
		ImageView img;
	}
	
	@Override
	protected void onDestroy() {
		// 移除定位请求
		if(locationManagerProxy!=null){
			// Runs before super.onDestroy, so the location provider is released while the activity
			// is still valid. The fields are then nulled, which makes this block run only once.
			locationManagerProxy.destroy();
			locationManagerProxy.removeUpdates(locationListener);
			locationListener = null;
			locationManagerProxy = null;
		}
		super.onDestroy();
	}
}
