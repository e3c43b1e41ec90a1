package itri.icl.quiz.tool;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import itri.icl.quiz.R;

/**
 * Stand-in for Google sign-in: a sign-in service is not rebuilt, so the device's Google accounts
 * (AccountManager, type "com.google") stand in for it. The signed-in e-mail is kept in the
 * "google" GameData until the user signs out.
 */
public class Google_plus {

	public static final int STATUS_LOGIN = 1001;
	public static final int STATUS_LOGOUT = 1002;
	static final int RC_SIGN_IN = 0;
	static final String ACCOUNT_TYPE = "com.google";
	static final String KEY_EMAIL = "email";

	public interface OnGoogleListener {
		void onLoginComplete(int status, Bundle msg);
		void onLogout();
	}

	Activity activity;
	GameData gamedata;
	OnGoogleListener onGoogleListener;
	String email = "";
	RelativeLayout loginBtn, logoutBtn;
	TextView nameTv;
	ImageView imgIv;

	public Google_plus(Activity activity) {
		this.activity = activity;
		gamedata = new GameData(activity, "google");
	}

	public void setOnGoogleListener(OnGoogleListener listener) {
		onGoogleListener = listener;
	}

	/**
	 * Reads who signed in before; safe to call on every page.
	 */
	public void init() {
		email = gamedata.getString(KEY_EMAIL, "");
	}

	/**
	 * Reports STATUS_LOGIN with the e-mail and name when the user signed in before and that account
	 * is still on the device, STATUS_LOGOUT otherwise.
	 */
	public void startLogin() {
		init();
		if (!email.isEmpty() && findAccount(email) == null) {
			email = "";
		}
		report();
	}

	/**
	 * The device's accounts need no open session, so there is nothing to close.
	 */
	public void endLogin() {
	}

	public void setView(RelativeLayout loginBtn, RelativeLayout logoutBtn, TextView nameTv, ImageView imgIv) {
		this.loginBtn = loginBtn;
		this.logoutBtn = logoutBtn;
		this.nameTv = nameTv;
		this.imgIv = imgIv;
		updateView();
	}

	/**
	 * Signs in with the device's first Google account; with none, opens the system's add-account
	 * screen, whose result comes back through rcSignIn.
	 */
	public void signInWithGplus() {
		Account[] accounts = AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length == 0) {
			Intent i = new Intent(Settings.ACTION_ADD_ACCOUNT);
			i.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { ACCOUNT_TYPE });
			activity.startActivityForResult(i, RC_SIGN_IN);
			return;
		}
		email = accounts[0].name;
		gamedata.save(KEY_EMAIL, email);
		report();
	}

	/**
	 * Forgets the sign-in, then reports the logout and the signed-out state.
	 */
	public void revokeGplusAccess() {
		email = "";
		gamedata.save(KEY_EMAIL, email);
		updateView();
		if (onGoogleListener != null) {
			onGoogleListener.onLogout();
		}
		report();
	}

	public void rcSignIn(int requestCode, int resultCode) {
		if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK) {
			signInWithGplus();
		}
	}

	Account findAccount(String name) {
		for (Account account : AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE)) {
			if (account.name.equals(name)) {
				return account;
			}
		}
		return null;
	}

	String personName() {
		return email.contains("@") ? email.substring(0, email.indexOf("@")) : email;
	}

	void report() {
		updateView();
		if (onGoogleListener == null) {
			return;
		}
		Bundle msg = new Bundle();
		if (email.isEmpty()) {
			onGoogleListener.onLoginComplete(STATUS_LOGOUT, msg);
		} else {
			msg.putString("email", email);
			msg.putString("name", personName());
			onGoogleListener.onLoginComplete(STATUS_LOGIN, msg);
		}
	}

	void updateView() {
		if (loginBtn == null) {
			return;
		}
		boolean signedIn = !email.isEmpty();
		loginBtn.setVisibility(signedIn ? View.GONE : View.VISIBLE);
		logoutBtn.setVisibility(signedIn ? View.VISIBLE : View.GONE);
		nameTv.setText(personName());
		imgIv.setImageResource(R.drawable.ic_sidebar_personal);
	}
}
