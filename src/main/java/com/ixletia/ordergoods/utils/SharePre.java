/*
 * Lazily created singleton that stores the server host in a private preferences file and returns
 * an empty string when none is saved.
 */
package com.ixletia.ordergoods.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SharePre {

    private static SharePre sp=null;
    private final SharedPreferences mSpf;
    private String server;
    Context context;

    private SharePre(Context context) {
        this.context=context;
        mSpf = context.getSharedPreferences("server", Context.MODE_PRIVATE);
    }
    public static SharePre instance(Context context){
        if (sp==null){
            // Keeps the application context, so the singleton does not hold on to the first
            // activity.
            sp=new SharePre(context.getApplicationContext());
        }
        return sp;
    }

    public String getServer() {
        return mSpf.getString("server", "");
    }

    public void setServer(String server) {
        Log.e("server===",server);
        // commit writes synchronously, so the host is stored before the ServerConfirm event is
        // posted.
        mSpf.edit().putString("server", server).commit();
    }
}
