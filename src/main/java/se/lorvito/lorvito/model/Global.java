/*
 * Application object holding one UserModel reference, plus a static user id string reachable
 * without it.
 */
package se.lorvito.lorvito.model;

import android.app.Application;

public class Global extends Application {

    public static  String userid;
    private UserModel user;

    public UserModel getUserModel() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }
}
