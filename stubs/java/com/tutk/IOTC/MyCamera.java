/*
 * Stand-in for the TUTK sample's MyCamera (not served by any registry): a Camera that knows its
 * name, UID and password and drives the live view: video on/off, audio, talk, snapshot (IO
 * control 12387, answered by 12388 once the device has uploaded the picture), local recording.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.view.Surface;

public class MyCamera extends Camera {

    private final String name;
    private final String uid;
    private final String password;

    public MyCamera(String name, String uid, String password, Context context) {
        super(context);
        this.name = name;
        this.uid = uid;
        this.password = password;
    }

    public String getUID() {
        return uid;
    }

    public String getPassword() {
        return password;
    }

    /** Resolution index (0 = the first stream); it is shown in the simulated frames. */
    public void SetCamIndex(int index) {
        camIndex = index;
    }

    public void setDeviceType(int type) {
        deviceType = type;
    }

    /** Asks the device for a snapshot; it answers 12388 after uploading the picture to the cloud. */
    public void saveImage(int channel) {
        sendIOCtrl(channel, SimDevices.SNAPSHOT, Packet.intToByteArray_Little(channel));
    }

    public void stopSaveImg() {
    }

    /** Records the live frames while on. */
    public void setWrite(boolean on) {
        setRecording(on, uid);
    }

    /** Speaker: plays the device's audio while on. */
    public void setAduio(boolean on) {
        speaker = on;
    }

    /** Microphone: sends the phone's audio while on. */
    public void setVoice(boolean on) {
        mic = on;
    }

    public void startSpeakingG711(int channel) {
        speaking = true;
    }

    public void startPlayQueueG711(int channel) {
        audioPlay = true;
    }

    public void StopPlayQueueG711() {
        audioPlay = false;
        speaking = false;
    }

    /** Starts the device's video (answer 770); type is the app's mode, "live" or "call". */
    public void startShowHD(int channel, Surface surface, String type) {
        startVideo();
    }

    public void stopShowHD(int channel) {
        stopVideo();
    }

    public void setMicAmpListenerListener(MicAmpListener listener) {
        micAmpListener = listener;
    }
}
