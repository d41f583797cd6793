/*
 * Hosts the account screens as fragments swapped into one container and routes between them.
 * onCreate picks a layout, registers a back-stack listener and pushes the login-or-signup
 * fragment. Fragments then call onFragmentInteraction with an id, which either opens MainActivity
 * and finishes or pushes another fragment through setFragment. mCurFragment is the shared state:
 * setFragment sets it on each push, and the back-stack listener resets it to the top entry's
 * fragment after every pop. Back presses and the toolbar home button pop one entry, and an empty
 * stack finishes the activity.
 */
package com.jaltevel.smartview.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;

public class UserActivity extends MyBaseNoServiceActivity
        implements MyBaseFragment.OnFragmentInteractionListener, FragmentManager.OnBackStackChangedListener {

	private static final String TAG = "FragmentSignup";
	/**
	 * Fragment ids accepted by setFragment; fragments pass them back through
	 * onFragmentInteraction.
	 */
	public static final int FRAGMENT_LOGINORSIGNUP = 1;
	public static final int FRAGMENT_LOGIN = 2;
	public static final int FRAGMENT_SIGNUP = 3;
	public static final int FRAGMENT_FORGOTPASSWORD = 4;
	FragmentManager mFragmentManager = null;
	public static final int FRAGMENT_POPBACKSTACK = 0;

	/**
	 * Values for typeid: onCreate uses the toolbar-free layout only for FRAGMENT_NO_ACTIONBAR and
	 * the toolbar layout for any other value.
	 */
	public static final int FRAGMENT_NO_ACTIONBAR = 10;
	public static final int FRAGMENT_ACTIONBAR = 11;
	/**
	 * Ids that onFragmentInteraction handles itself by leaving for MainActivity, so they never
	 * reach setFragment.
	 */
	public static final int GOTO_ADDCamera = 8;
	public static final int GOTO_MAIN = 130;

	public static final String EXTRA_NAME = "user_name";
	public static final String EXTRA_NICKNAME = "user_nickname";
	public static final String EXTRA_PASSWORD = "user_password";
	public static final String EXTRA_URI = "user_uri";
	public static final String EXTRA_TYPEID = "extra_typeid";

	/**
	 * Read only in onCreate to choose the layout, so changing it afterwards does not alter the
	 * screen.
	 */
	int typeid = FRAGMENT_NO_ACTIONBAR;

	/**
	 * Fragment on top of the back stack; onKeyDown reads it to choose between the exit prompt and
	 * a pop.
	 */
	private MyBaseFragment mCurFragment = null;
	private SharedPreferences msp;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		switch (typeid) {
			case FRAGMENT_NO_ACTIONBAR:
				setContentView(R.layout.activity_common_notoolbar);

				break;
			default:
				setContentView(R.layout.activity_common);
				Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
				setSupportActionBar(tb);
				break;
		}
		mFragmentManager = getSupportFragmentManager();
		// After any push or pop, an empty stack closes the activity, so popping the first
		// login-or-signup entry ends it. Otherwise the top entry's name is looked up as a fragment
		// tag, which works because setFragment uses the class name for both.
		mFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				int count = mFragmentManager.getBackStackEntryCount();
				if (count == 0) {
					finish();
				} else {
					FragmentManager.BackStackEntry bse = mFragmentManager.getBackStackEntryAt(count - 1);
					if (bse != null) {
						String tag = bse.getName();
						mCurFragment = (MyBaseFragment) mFragmentManager.findFragmentByTag(tag);
					}
				}
			}

		});

		msp = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext());
		// Pushed onto the back stack like every later screen, so a single pop from here empties
		// the stack and the listener finishes the activity.
		setFragment(FRAGMENT_LOGINORSIGNUP);//加入栈

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				closeSoftKeyboard();
				backToWhere();
				break;
			default:
				break;
		}
		// Returns false for every item, including home after it has already popped.
		return false;

	}

	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * shows the toast.
	 */
	private long mExitTime;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Class.toString() yields "class " followed by the name, so substring(6) strips that
			// prefix for comparison with getName().
			if (mCurFragment.getClass().getName().toString().equals(FragmentLoginOrSignup.class.toString().substring(6))) {
				Log.v(TAG, " onKeyDown FragmentLoginOrSignup");
				// E.g. a toast press at 5000 ms then another at 5600 ms gives 600, not over 1000,
				// so the second press calls exit(); a second press at 6200 ms would show the toast
				// again instead.
				if ((System.currentTimeMillis() - mExitTime) > 1000) {
					Toast.makeText(this, R.string.msg_presstwoexit, Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {
					exit();
				}
			} else {
				backToWhere();
			}
			return true;
		}
		// Every key, not only back, is reported as handled.
		return true;

	}

	private void backToWhere() {
		// Pops asynchronously; the back-stack listener then updates mCurFragment or finishes the
		// activity.
		mFragmentManager.popBackStack();
	}

	private void setFragment(int typeid) {
		// Cleared first so an unmatched id, such as FRAGMENT_POPBACKSTACK, leaves it null and
		// pushes nothing.
		mCurFragment = null;

		switch (typeid) {
			case FRAGMENT_LOGINORSIGNUP:
				msp.getString("user_has_token", "no");
				mCurFragment = FragmentLoginOrSignup.newInstance();

				break;
			case FRAGMENT_LOGIN:
				mCurFragment = FragmentLogin.newInstance();
				break;
			case FRAGMENT_SIGNUP:
				mCurFragment = FragmentSignup.newInstance();
				break;
			case FRAGMENT_FORGOTPASSWORD:
				mCurFragment = FragmentForgetPassword.newInstance();
				break;
			default:
				break;
		}
		if (mCurFragment != null) {

			// The first screen appears without animation; every other screen slides in, and its
			// pop plays the reverse slide.
			if (mCurFragment.getClass().getName().toString().equals(FragmentLoginOrSignup.class.toString().substring(6))) {
				mFragmentManager.beginTransaction()
						.replace(R.id.main_content, mCurFragment, mCurFragment.getClass().getName())
						.addToBackStack(mCurFragment.getClass().getName())
						.commit();
			} else {
				mFragmentManager.beginTransaction()
						.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out)
						.replace(R.id.main_content, mCurFragment, mCurFragment.getClass().getName())
						.addToBackStack(mCurFragment.getClass().getName())
						.commit();
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFragmentInteraction(int id) {
		switch (id) {
			case GOTO_ADDCamera:
				Intent devicesetting = new Intent(this, MainActivity.class);
				devicesetting.putExtra("extra_add_camera", 31);
				startActivity(devicesetting);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left2);
				finish();
				break;
			case GOTO_MAIN:
				Intent i = new Intent(getBaseContext(), MainActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left2);
				finish();
				break;
			// Any other id is treated as a fragment id for setFragment.
			default:
				setFragment(id);
				break;
		}

	}

	@Override
	public void onFragmentInteraction(int id, Object obj) {

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void closeSoftKeyboard() {
		// Hides the keyboard only when some view has focus, since the window token comes from that
		// view.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm =
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onBackStackChanged() {
		// Same lookup as the listener in onCreate, but on an empty stack it also sets
		// RESULT_CANCELED and plays a slide-out-right transition while closing.
		int count = mFragmentManager.getBackStackEntryCount();
		if (count == 0) {
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		} else {
			FragmentManager.BackStackEntry bse = mFragmentManager.getBackStackEntryAt(count - 1);
			if (bse != null) {
				String tag = bse.getName();
				mCurFragment = (MyBaseFragment) mFragmentManager.findFragmentByTag(tag);
			}
		}

	}

}
