/*
 * Process-wide wrapper over the private SharedPreferences file Update.db, holding the last
 * auto-check time, the auto-check switch, a need-check flag and a stored result string.
 * getInstance builds the single instance on the first call, so Context arguments on later calls
 * are ignored. All setters share one Editor and commit synchronously on the calling thread.
 */
package etouch.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用于保存更新相关的公共属性，单例模式
 */
public class UpdatePreferences{

	private String DB_NAME = "Update.db";

	private static UpdatePreferences instance ;

	private Context context;

	private UpdatePreferences(Context context){
		// Keeping the application context stops the singleton from holding on to an Activity.
		this.context = context.getApplicationContext();
		this.settings = this.context.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
		this.editor = this.settings.edit();
	}

	/**
	 * Not synchronized; the context of the first caller is the one used.
	 */
	public static UpdatePreferences getInstance(Context cx){
		if(instance == null){
			instance = new UpdatePreferences(cx);
		}
		return instance;
	}

	SharedPreferences.Editor editor;

	SharedPreferences settings;

	/**
	 * The put queued after the remove on the same editor replaces it, so the key ends up holding
	 * the new value once commit writes.
	 */
	public void setUpdateTime(long updateTime) {
		if(settings.contains("updateTime"))
		{
			editor.remove("updateTime");
		}
		editor.putLong("updateTime",updateTime );
		editor.commit();
	}

	public long getUpdateTime() {

		// Returns 0 when the time was never saved, so the first automatic check always passes the
		// one-hour test.
		return settings.getLong("updateTime", 0);
	}
	public void setIsAutoCheckUpdate(boolean IsAutoCheckUpdate) {
		if(settings.contains("IsAutoCheckUpdate"))
		{
			editor.remove("IsAutoCheckUpdate");
		}
		editor.putBoolean("IsAutoCheckUpdate",IsAutoCheckUpdate );
		editor.commit();
	}

	public boolean getIsAutoCheckUpdate() {
		// Defaults to true, so automatic checks stay on until the user turns them off.
		return settings.getBoolean("IsAutoCheckUpdate", true);
	}
	public void setIsNeedCheckUpdate(boolean IsNeedCheckUpdate) {
		if(settings.contains("IsNeedCheckUpdate"))
		{
			editor.remove("IsNeedCheckUpdate");
		}
		editor.putBoolean("IsNeedCheckUpdate",IsNeedCheckUpdate );
		editor.commit();
	}

	public boolean getIsNeedCheckUpdate() {
		return settings.getBoolean("IsNeedCheckUpdate", false);
	}
	
	public void setLastUpdateResult(String LastUpdateResult) {
		if(settings.contains("LastUpdateResult"))
		{
			editor.remove("LastUpdateResult");
		}
		editor.putString("LastUpdateResult",LastUpdateResult);
		editor.commit();
	}

	public String getLastUpdateResult() {

		// Returns null when no result has been stored.
		return settings.getString("LastUpdateResult",null);
	}
	
	
}
