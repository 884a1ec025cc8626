package cn.ralvitor.eyouhui.common;

import android.app.Activity;

/**
 * 所有界面的基类
 */
public class EActivity extends Activity {

}
