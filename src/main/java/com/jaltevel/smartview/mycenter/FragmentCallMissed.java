/*
 * Lists unanswered doorbell calls: the filter limits the parent's query to button events with
 * status 0.
 */
package com.jaltevel.smartview.mycenter;

/**
 * 未接来电：无人应答的门铃呼叫
 */
public class FragmentCallMissed extends FragmentCallLive {

	public static FragmentCallMissed newInstance(String uid, String devName) {
		return withArgs(new FragmentCallMissed(), uid, devName);
	}

	@Override
	protected String eventFilter() {
		return "&where_event=button&where_status=0";
	}
}
