/*
 * Lists every event of a device by giving FragmentCallLive no extra query filter and a
 * CallAlertAdapter whose item taps open the event's picture.
 */
package com.jaltevel.smartview.mycenter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jaltevel.smartview.Adapter.CallAlertAdapter;
import com.jaltevel.smartview.utils.PersistentCookieStore;

import java.util.List;

/**
 * 全部记录：门铃呼叫与移动侦测的所有事件
 */
public class FragmentCallAll extends FragmentCallLive {

	public static FragmentCallAll newInstance(String uid, String devName) {
		return withArgs(new FragmentCallAll(), uid, devName);
	}

	@Override
	protected String eventFilter() {
		// An empty filter appends nothing to the query, so no event type or status is excluded.
		return "";
	}

	@Override
	protected RecyclerView.Adapter<?> newAdapter(List<PushMSG> data, PersistentCookieStore cookieStore, String devName) {
		// devName picks the constructor: null uses the variant without a device name.
		CallAlertAdapter adapter = devName != null ? new CallAlertAdapter(data, getContext(), cookieStore, devName)
				: new CallAlertAdapter(data, getContext(), cookieStore);
		adapter.setOnItemClickLitener(new CallAlertAdapter.OnItemClickLitener() {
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
