/*
 * Builds a custom two-button dialog from the alertdialog layout, in one overload from resource IDs
 * and in the other from plain strings. Both show the dialog first, swap in the layout, then fill
 * the icon, title, message and button texts and wire the listeners. The OK listener is attached as
 * given and does not close the dialog by itself; the cancel button closes it when no listener is
 * passed.
 */
package cn.ralvitor.eyouhui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;

public class AlertDialogUtils {
	/**
	 * 参数为资源文件中的ID
	* @Description: 创建自定义的AlertDialog
	* @param context
	* @param iconid
	* @param title
	* @param info
	* @param text_btn_ok
	* @param text_btn_no
	* @param onOkBtnClicked
	* @param onNoBtnClicked
	* @return
	 */
	public static AlertDialog createAlertDialog(Context context,int iconid,int title,
			int info,
			int text_btn_ok,
			int text_btn_no,
			View.OnClickListener onOkBtnClicked,
			View.OnClickListener onNoBtnClicked){
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		// Showing before setContentView matters: AlertDialog installs its own content when it is
		// first created, which would replace a layout set earlier.
		dlg.show();
		dlg.setContentView(R.layout.alertdialog);
		ImageView icon = (ImageView) dlg.findViewById(R.id.imgicon);
		TextView msgalert = (TextView) dlg.findViewById(R.id.alertmeg);
		TextView alert = (TextView) dlg.findViewById(R.id.text);
		Button btnYes = (Button) dlg.findViewById(R.id.button_yes);
		Button btnCancel = (Button) dlg.findViewById(R.id.button_no);
		
		// Zero keeps whatever image the layout defines for imgicon.
		if (iconid!=0) {
			icon.setImageResource(iconid);
		}
		msgalert.setText(context.getString(title));
		alert.setText(context.getString(info));
		btnYes.setText(context.getString(text_btn_ok));
		btnCancel.setText(context.getString(text_btn_no));
		btnYes.setOnClickListener(onOkBtnClicked);

		// With no cancel listener the button just dismisses the dialog; a supplied listener
		// replaces that and must dismiss it itself if needed.
		if (onNoBtnClicked==null) {
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					dlg.dismiss();
				}
			});			
		}else {
			btnCancel.setOnClickListener(onNoBtnClicked);
		}
		return dlg;
	}
	
	
	
	/**
	 * 参数为字符串
	* @Description: 创建自定义的AlertDialog
	* @param context
	* @param iconid
	* @param title
	* @param info
	* @param text_btn_ok
	* @param text_btn_no
	* @param onOkBtnClicked
	* @param onNoBtnClicked
	* @return
	 */
	public static AlertDialog createAlertDialog(   Context context,
			int iconid,
			String title,
			String info,
			String text_btn_ok,
			String text_btn_no,
			View.OnClickListener onOkBtnClicked,
			View.OnClickListener onNoBtnClicked){
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		// Same show-then-setContentView order as the resource-ID overload.
		dlg.show();
		dlg.setContentView(R.layout.alertdialog);
		ImageView icon = (ImageView) dlg.findViewById(R.id.imgicon);
		TextView msgalert = (TextView) dlg.findViewById(R.id.alertmeg);
		TextView alert = (TextView) dlg.findViewById(R.id.text);
		Button btnYes = (Button) dlg.findViewById(R.id.button_yes);
		Button btnCancel = (Button) dlg.findViewById(R.id.button_no);
		
		if(iconid != 0){
			icon.setImageResource(iconid);
		}
		// Strings are used as given, with no resource lookup.
		msgalert.setText(title);
		alert.setText(info);
		btnYes.setText(text_btn_ok);
		btnCancel.setText(text_btn_no);
		
		btnYes.setOnClickListener(onOkBtnClicked);
		
		if(onNoBtnClicked == null){
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					dlg.dismiss();
				}
			});			
		}else{
			btnCancel.setOnClickListener(onNoBtnClicked);
		}
		return dlg;
	}
}
