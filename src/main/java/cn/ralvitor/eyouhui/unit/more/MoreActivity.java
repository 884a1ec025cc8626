/*
 * Settings screen that turns each tapped entry into a navigation action. Init looks up the eight
 * clickable views and gives each one a listener from onClick(). That listener switches on the
 * tapped view's id and either starts one of this app's activities, opens a screen through a helper
 * library, or sends a plain-text share. Sharing builds its text from a string resource plus a link
 * tied to the global user id.
 */
package cn.ralvitor.eyouhui.unit.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.androidapi.moreandabout.EtouchProject;
import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.common.EFirstActivity;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.manager.UtilsManager;
import cn.ralvitor.eyouhui.unit.coupon.RuleActivity;

import com.mobclick.android.MobclickAgent;

import etouch.update.UpdateAppActivity;

/**
 * @category 设置
 * 
 */
public class MoreActivity extends EFirstActivity {

	/**
	 * 检查更新
	 */
	private LinearLayout ll_update;
	/**
	 * 意见反馈
	 */
	private TextView tv_feedback;
	/**
	 * 关于
	 */
	private TextView tv_about;
	/**
	 * 免责声明
	 */
	private TextView tv_disclaimer;
	/**
	 * 推荐给朋友
	 */
	private TextView tv_share;
	/**
	 * 邮箱订阅
	 */
	private TextView tv_mail;
	/**
	 * 积分规则
	 */
	private TextView tv_jifen;
	/** 更多应用 */
	private TextView tv_moresoft;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		Init();
		
		
	}
	
	/**
	 * Must run after setContentView, because every findViewById here looks in the inflated
	 * setting_activity layout. A view id that is not in that layout would return null and fail on
	 * the setOnClickListener call below.
	 */
	private void Init(){
		ll_update = (LinearLayout) findViewById(R.id.linearLayout6);
		tv_feedback = (TextView) findViewById(R.id.settings_feedback);
		tv_about = (TextView) findViewById(R.id.settings_about);
		tv_disclaimer = (TextView) findViewById(R.id.settings_mianze);
		tv_share = (TextView) findViewById(R.id.settings_share);
		tv_mail = (TextView) findViewById(R.id.tv_mail);
		tv_jifen = (TextView) findViewById(R.id.tv_jifen);
		tv_moresoft = (TextView) findViewById(R.id.settings_more);
		
		// Each call builds a new listener instance, but all of them behave the same way, because
		// dispatch depends only on the tapped view's id.
		ll_update.setOnClickListener(onClick());
		tv_feedback.setOnClickListener(onClick());
		tv_about.setOnClickListener(onClick());
		tv_disclaimer.setOnClickListener(onClick());
		tv_share.setOnClickListener(onClick());
		tv_mail.setOnClickListener(onClick());
		tv_jifen.setOnClickListener(onClick());
		tv_moresoft.setOnClickListener(onClick());
	}
	
	// 分享
	private void share() {
		// The share text is the share_content resource with the download link for GloableData.uid
		// appended directly, with no separator added here.
		String shareText = getResources().getString(R.string.share_content)
				+ UtilsManager.getShareSoftwareUrl(GloableData.uid);
		// If no installed app accepts ACTION_SEND, startActivity throws; the catch turns that into
		// a toast instead of a crash.
		try {
			Intent it = new Intent(Intent.ACTION_SEND);
			it.setType("text/plain");
			it.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(it);
		} catch (Exception e) {
			UtilsManager.Toast(this, "手机不支持该操作");
		}
	}
	
	private View.OnClickListener onClick(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The case ids must match the ids bound in Init. A view that is wired up here but
				// has no matching case falls into default and does nothing.
				switch (v.getId()) {
				case R.id.linearLayout6:
					//检查更新
					startActivity(new Intent(MoreActivity.this,UpdateAppActivity.class));
					break;
				case R.id.tv_mail:
					//邮箱订阅
					startActivity(new Intent(MoreActivity.this, SettingsMailActivity.class));
					break;
				case R.id.tv_jifen:
					//积分规则
					startActivity(new Intent(MoreActivity.this, RuleActivity.class));
					break;
				case R.id.settings_more:
					// 更多应用
					EtouchProject.openMoreSoftActivity(MoreActivity.this);
					break;
				case R.id.settings_share:
					// 推荐给朋友
					share();
					break;
				case R.id.settings_about:
					// 关于
					EtouchProject.openAboutActivity(MoreActivity.this);
					break;
				case R.id.settings_feedback:
					// 意见反馈
					MobclickAgent.openFeedbackActivity(MoreActivity.this);
					break;
				case R.id.settings_mianze:
					// 免责声明
					startActivity(new Intent(MoreActivity.this,DisclaimerActivity.class));
					break;
				default:
					break;
				}
				
			}
		};
	}
}
