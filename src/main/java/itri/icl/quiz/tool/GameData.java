package itri.icl.quiz.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the game's values in the app's SharedPreferences file of the given name, so they survive
 * a new GameData of the same name.
 */
public class GameData {

	SharedPreferences preferences;

	public GameData(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void save(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public void save(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public void save(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public String getString(String key) {
		return getString(key, "");
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}
}
