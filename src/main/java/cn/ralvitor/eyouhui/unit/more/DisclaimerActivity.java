/*
 * Shows the static disclaimer page opened from the settings screen by inflating only the
 * setting_disclaimer layout.
 */
package cn.ralvitor.eyouhui.unit.more;

import android.os.Bundle;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.common.EActivity;

/**
 * @category 设置中的免责声明
 * 
 */
public class DisclaimerActivity extends EActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_disclaimer);
	}

}
