/*
 * Singleton dialog for entering the server host. showDialog builds and shows an AlertDialog from a
 * layout, prefilled with the given host, and wires its cancel and confirm buttons to this object.
 * Confirm saves the trimmed text through SharePre and posts a ServerConfirm event, which
 * MainActivity handles. release drops the singleton when the activity that opened it is destroyed.
 */
package com.ixletia.ordergoods.widget;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixletia.ordergoods.R;
import com.ixletia.ordergoods.event.ServerConfirm;
import com.ixletia.ordergoods.utils.SharePre;

import org.greenrobot.eventbus.EventBus;

public class MyDialog implements View.OnClickListener {

    private static MyDialog dialog=null;
    private AlertDialog mDialog;
    private LinearLayout mLayout;
    private EditText mEt;
    private Context context;

    private MyDialog(){}

    public static MyDialog instance(){
        if (dialog==null){
            dialog=new MyDialog();
        }
        return dialog;
    }

    public static void release(Context activity){
        // Destroying a different activity leaves the instance untouched, since only the context
        // stored by the last showDialog matches.
        if (dialog!=null&&dialog.context==activity){
            dialog.mDialog.dismiss();
            dialog=null;
        }
    }

    public void showDialog(Context activity,String server){
        // Each call replaces the previous dialog and its views and remembers the caller for
        // release to compare.
        context=activity;
        mDialog = new AlertDialog.Builder(activity).create();
        mLayout = (LinearLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_item, null);
        mDialog.setView(mLayout);
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        mDialog.getWindow().setAttributes(params);
        mDialog.show();
        // The views are looked up only after show, because an AlertDialog's content is created
        // then.
        mEt= mDialog.findViewById(R.id.et_server);
        mEt.setText(server);
        mDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
        mDialog.findViewById(R.id.tv_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId()==R.id.tv_cancel){
            mDialog.dismiss();
        }else if (view.getId()==R.id.tv_confirm){
            // The trimmed text is saved and posted even when it is empty.
            String server=mEt.getText().toString().trim();
            SharePre.instance(context).setServer(server);
            EventBus.getDefault().post(new ServerConfirm(server));
            mDialog.dismiss();
        }
    }
}
