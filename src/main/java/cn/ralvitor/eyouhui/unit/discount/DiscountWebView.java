/*
 * Shows the intent's linkUrl in a WebView, with a header bar of title and rebate text that is
 * hidden while a page loads and shown again at 100% progress. Links followed inside the page load
 * in the same WebView, and each one increments nowStep. The back button decrements nowStep to walk
 * back through history and finishes once it drops below 1. Progress reaches the bar through
 * handler message 1, carrying the percentage, and message 2, meaning done.
 */
package cn.ralvitor.eyouhui.unit.discount;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.common.EActivity;

public class DiscountWebView extends EActivity {
	private WebView webView;
	private ProgressBar pb;
	private Button btn_back;
	private String url = "";
	private String title = "";
	private String fanli = "";
	private LinearLayout ll_title;
	private TextView tv_title_name;
	private TextView tv_title_fanli;
	/**
	 * Counts the pages opened in this screen, starting at 1 for the initial page.
	 */
	private int nowStep = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			url = b.getString("linkUrl");
			title = b.getString("title");
			fanli = b.getString("fanli");
		}
		init();
	}

	/**
	 * 初始化接件
	 */
	private void init() {
		webView = (WebView) findViewById(R.id.view1);
		ll_title = (LinearLayout) findViewById(R.id.linear_title);
		pb = (ProgressBar) findViewById(R.id.progressBar1);
		btn_back = (Button) findViewById(R.id.button1);
		btn_back.setOnClickListener(onClick());
		tv_title_name = (TextView) findViewById(R.id.webview_title_name);
		tv_title_fanli = (TextView) findViewById(R.id.webview_title_fanli);
		tv_title_name.setText(title);
		tv_title_fanli.setText(fanli);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the link here keeps navigation inside this WebView
				// and keeps nowStep in step with history.
				nowStep = nowStep + 1;
				loadUrl(webView, url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// At 100 the handler hides the bar and shows the header again; other values update
				// the bar's progress.
				if (progress == 100)
					handler.sendEmptyMessage(2);
				else {
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = progress;
					handler.sendMessage(msg);
				}
				super.onProgressChanged(view, progress);
			}
		});
		// With no linkUrl extra, the page stays blank and only the header text is set.
		if (!url.equals("")) {
			loadUrl(webView, url);
		}
	}

	/**
	 * Only delegates, so the hardware back key does not use or change nowStep.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private View.OnClickListener onClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				if (v == btn_back) {
					// Back steps through the counted pages and closes the screen on the first one.
					// After two links, 3 becomes 2 and 2 becomes 1, each going back, then 1 becomes
					// 0 and finishes.
					nowStep = nowStep - 1;
					if (nowStep < 1) {
						finish();
					} else {
						if(webView.canGoBack()){
							webView.goBack();
						}
					}
				} 
			}
		};
	}

	/**
	 * 加载网络数据
	 */
	public void loadUrl(WebView wv, String urlS) {
		// Hides the header and resets the bar to 0 before each load; message 2 reverses this when
		// loading completes.
		ll_title.setVisibility(View.GONE);
		pb.setVisibility(View.VISIBLE);
		pb.setProgress(0);
		wv.loadUrl(urlS);
	}

	/**
	 * handler
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				pb.setProgress(msg.arg1);
				break;
			case 2:
				pb.setVisibility(View.GONE);
				ll_title.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	protected void onDestroy() {
		super.onDestroy();
	}

}
