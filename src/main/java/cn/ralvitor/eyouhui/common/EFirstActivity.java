/*
 * Intercepts the back key on tab screens and asks before leaving; on confirmation it finishes both
 * the screen and the parent that hosts it.
 */
package cn.ralvitor.eyouhui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import cn.ralvitor.eyouhui.R;

/**
 * 标签页界面的基类，按返回键时询问是否退出
 */
public class EFirstActivity extends EActivity {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking getRepeatCount keeps a held-down back key from opening one dialog per repeat;
		// returning true stops the default handling, which would finish only this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 退出提示框
	private void showExitDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.notice)
				.setMessage(R.string.exit_notice)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 同时关闭所在的TabActivity
						Activity parent = getParent();
						if (parent != null)
							parent.finish();
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
