/*
 * Wraps one private SharedPreferences file as a process-wide singleton with typed getters and
 * setters for user id, email, points, city name and a one-shot notice flag. Every setter commits
 * synchronously through one shared editor, so the value is on disk when the setter returns.
 */
package cn.ralvitor.eyouhui.config;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

	/**
	 * 存放配置信息，可直接配置在此
	 */

	SharedPreferences settings;

	SharedPreferences.Editor editor;

	private String DB_NAME = "eyouhui";

	private Context context;

	private static Preferences instance;

	private Preferences(Context context) {

		// Keeping the application context means the singleton does not hold on to whichever
		// Activity created it first.
		this.context = context.getApplicationContext();

		settings = this.context.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);

		editor = settings.edit();

	}

	/**
	 * Only the first caller's context is used; contexts passed on later calls are ignored.
	 */
	public static Preferences getInstance(Context c) {
		if (instance == null) {
			instance = new Preferences(c);
		}
		return instance;
	}

	public void setUID(String uid) {
		if (settings.contains("UID"))
			editor.remove("UID");
		editor.putString("UID", uid);
		editor.commit();
	}

	public String getUID() {
		// A missing key reads as an empty string; getJifen likewise reads 0 when unset.
		return settings.getString("UID", "");
	}
	
	public void setEmail(String email){
		if (settings.contains("email"))
			editor.remove("email");
		editor.putString("email", email);
		editor.commit();
	}
	
	public String getEmail(){
		return settings.getString("email", "");
	}
	
	public void setJifen(int jifen) {
		if (settings.contains("jifen"))
			editor.remove("jifen");
		editor.putInt("jifen", jifen);
		editor.commit();
	}

	public int getJifen() {
		return settings.getInt("jifen", 0);
	}

	public void setCityName(String cityname) {
		if (settings.contains("CityName"))
			editor.remove("CityName");
		editor.putString("CityName", cityname);
		editor.commit();
	}

	public String getCityName() {
		return settings.getString("CityName", "");
	}

	public boolean getMyReturnIsNeedNotice() {
		// Defaults to true and writes false on every call, so only the first call ever returns
		// true: the first call returns true, the second and all later ones return false.
		boolean isNeed = settings.getBoolean("MyReturnIsNeedNotice", true);
		editor.putBoolean("MyReturnIsNeedNotice", false);
		editor.commit();
		return isNeed;
	}
}
