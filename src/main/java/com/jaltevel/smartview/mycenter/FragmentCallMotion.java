/*
 * Lists a device's motion-detection events: FragmentCallLive runs its query with the pir filter
 * and shows the results through a CallInfoMotionAdapter whose item taps open the event's picture.
 */
package com.jaltevel.smartview.mycenter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jaltevel.smartview.Adapter.CallInfoMotionAdapter;
import com.jaltevel.smartview.utils.PersistentCookieStore;

import java.util.List;

/**
 * 移动侦测记录
 */
public class FragmentCallMotion extends FragmentCallLive {

	public static FragmentCallMotion newInstance(String uid, String devName) {
		return withArgs(new FragmentCallMotion(), uid, devName);
	}

	@Override
	protected String eventFilter() {
		// Appended to the parent's request query; pir is the event value PushMSG uses for motion
		// detection.
		return "&where_event=pir";
	}

	@Override
	protected RecyclerView.Adapter<?> newAdapter(List<PushMSG> data, PersistentCookieStore cookieStore, String devName) {
		// A null devName picks the constructor without a device name.
		CallInfoMotionAdapter adapter = devName != null ? new CallInfoMotionAdapter(data, getContext(), cookieStore, devName)
				: new CallInfoMotionAdapter(data, getContext(), cookieStore);
		adapter.setOnItemClickLitener(new CallInfoMotionAdapter.OnItemClickLitener() {
			@Override
			public void onItemClick(View view, int position) {
				openPicture(position);
			}

			@Override
			public boolean onItemLongClick(View view, int position) {
				// Returning false leaves long presses unhandled.
				return false;
			}
		});
		return adapter;
	}
}
