/*
 * Holds one process-wide user profile, created eagerly and returned by getInstance; callers set
 * its public fields directly.
 */
package com.jaltevel.smartview.user;

public class User {

    public String mNickName ;
    public String mPassword ;
    public String mEmail ;
    public String token ;
    public int mid;
    //定义相机的数据
    public String cameraData;
    public String mIconURI ;

    private static User user = new User() ;
    private User(){

    }

    public static User getInstance(){
        return user ;
    }
}
