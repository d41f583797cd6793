package com.syrevio.util;

public class AppCameraShooting {
	/**
	 *  初始化合并MP4
	 * filepath 路径
	 * type true为拉流 false 为直播
	 */
	public static native boolean mp4init(String filepath, int type,byte[] vps);
	
	/**
	 * vidoe
	 * @param vTypeinfo 是H264 还是400
	 * @param framestatus I帧是1 P帧是0
	 */
	public static native void mp4packVideo(byte[] vTypeinfo, int size, int framestatus);

	/**
	 * audio
	 * @param aTypeinfo
	 */
	public static native void mp4packAudio(byte[] aTypeinfo, int size);
	public static native void mp4close();

    static {
        System.loadLibrary("CameraShooting");
    }
}
