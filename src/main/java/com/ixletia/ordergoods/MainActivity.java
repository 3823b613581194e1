/*
 * Hosts the order web app in a WebView whose address is built from a server host saved in
 * preferences. On create it reads the saved host; if there is none, it opens the server-entry
 * dialog and waits for a ServerConfirm event, which rebuilds the login URL and loads it. Chrome
 * and web clients show load progress, the page title and JavaScript alerts. A popup menu lets the
 * user re-enter the server, share the page or download link, or exit. The activity registers with
 * EventBus in onCreate and unregisters in onDestroy, also releasing the dialog it opened.
 */
package com.ixletia.ordergoods;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixletia.ordergoods.event.ServerConfirm;
import com.ixletia.ordergoods.utils.SharePre;
import com.ixletia.ordergoods.widget.MyDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,PopupMenu.OnMenuItemClickListener{

    private WebView mWv;
    private TextView mTv;
    private String webUrl="";
    private final String apkUrl="http://app.vendor.example/ordergoods.apk";
    private ProgressBar mHpb;
    private ImageView mImage;
    private String mServer="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registration comes before the dialog can be shown, so the ServerConfirm posted on
        // confirm always reaches refreshWebView.
        EventBus.getDefault().register(this);
        initUI();
        mServer=SharePre.instance(this).getServer();
        // An empty string is the preference default, so a first launch lands here and opens the
        // dialog with an empty input field.
        if (TextUtils.isEmpty(mServer)){
            MyDialog.instance().showDialog(this,"");
        }else {
            // The saved value sits between the https scheme and the fixed login path, so it must
            // be a bare host with an optional port and no scheme.
            webUrl="https://"+mServer+"/order/login.html";
            initWebView();
        }
    }

    /**
     * Called when the dialog's confirm button posts a ServerConfirm, on first launch or from the
     * server menu item. It runs on the posting thread, here the main thread of the click handler,
     * so touching the WebView is allowed.
     */
    @Subscribe
    public void refreshWebView(ServerConfirm event){
        // Keeping mServer current lets the server menu item prefill the dialog with the host now
        // in use.
        mServer=event.server;
        webUrl="https://"+mServer+"/order/login.html";
        initWebView();
    }

    private void initUI() {
        mWv= findViewById(R.id.webView);
        mTv= findViewById(R.id.tv_title);
        mHpb= findViewById(R.id.progress);
        findViewById(R.id.ll_return).setOnClickListener(this);
        mImage= findViewById(R.id.img);
        mImage.setOnClickListener(this);
    }

    /**
     * Runs again on every server change; the settings are simply reapplied and new client objects
     * replace the earlier ones.
     */
    private void initWebView() {
        //设置WebView属性，能够执行JavaScript脚本
        WebSettings ws = mWv.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置可以支持缩放
        ws.setSupportZoom(true);
        //设置内置的缩放控件
        ws.setBuiltInZoomControls(true);
        ws.setUseWideViewPort(true);
        mWv.loadUrl(webUrl);
        mWv.setWebViewClient(new MyWebViewClient());
        mWv.setWebChromeClient(new MyWebChromeClient());
    }
    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress runs from 0 to 100; the bar hides only at exactly 100, and any later load
            // below that shows it again.
            if (newProgress==100){
                mHpb.setVisibility(View.GONE);
            }else {
                mHpb.setVisibility(View.VISIBLE);
                mHpb.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // A title containing the fixed domain string is replaced by the fixed app name; any
            // other title is shown as is.
            if (view.getTitle().contains("vendor.example")){
                mTv.setText("示例订货系统");
            }else{
                mTv.setText(view.getTitle());
            }
        }
        //处理JavaScript中的alert
        @Override
        public boolean onJsAlert(WebView view, String url, final String message, JsResult result) {
            //在这里弹出一个对话框
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //创建一个AlertDialog
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("提示")
                            .setIcon(R.mipmap.ic_launcher)
                            .setMessage(message)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setNegativeButton("取消", null).show();
                }
            });
            // Confirming at once and returning true marks the alert as handled, so the page's
            // script goes on while the native dialog is still open; both of its buttons only close
            // it.
            result.confirm();
            return true;
        }

    }
    class MyWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The super implementation returns false, so every link keeps loading inside this
            // WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onClick(View view) {
        // The return area steps back through the page history, and the image opens the popup menu.
        if (view.getId()==R.id.ll_return){
            _return();
        }else if (view.getId()==R.id.img){
            showPopuMenu(view);
        }
    }

    private void showPopuMenu(View view) {
        //创建弹出式菜单对象
        PopupMenu popupMenu = new PopupMenu(MainActivity.this, view);
        //获取菜单填充器
        MenuInflater inflater = popupMenu.getMenuInflater();
        //填充菜单
        inflater.inflate(R.menu.popumenu, popupMenu.getMenu());
        //显示菜单并绑定菜单项的点击事件
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Server reopens the dialog with the current host, the two share items send text through a
        // chooser, and exit closes the activity.
        switch (item.getItemId()){
            case R.id.server:
                MyDialog.instance().showDialog(this,mServer);
                break;
            case R.id.shapeWeb:
                String shapeWeb="示例订货系统网址链接:"+webUrl;
                // webUrl stays empty until a server is confirmed, so in that case nothing is
                // shared, even though the message text was already built.
                if (!TextUtils.isEmpty(webUrl)) {
                    shareUrl(shapeWeb);
                }
                break;
           case R.id.shapeLoad:
                // The download link is a constant, so this item always shares.
                String shapeLoad="示例订货系统安卓APP下载链接:"+apkUrl;
                shareUrl(shapeLoad);
                break;
            case R.id.exit:
                finish();
                break;
        }
        // Returning false reports the item as not consumed, but every case has already done its
        // work.
        return false;
    }
    private void shareUrl(String url) {
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
        share_intent.setType("text/plain");//设置分享内容的类型
        share_intent.putExtra(Intent.EXTRA_SUBJECT, "分享");//添加分享内容标题
        share_intent.putExtra(Intent.EXTRA_TEXT, url);//添加分享内容
        share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //创建分享的Dialog
        share_intent = Intent.createChooser(share_intent, "分享");
        startActivity(share_intent);
    }

    private void _return() {
        // Back walks the WebView history first and closes the activity only when there is no
        // earlier page; both the title-bar control and the system Back key use this.
        if (mWv.canGoBack()){
            mWv.goBack();
        }else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        _return();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; without it the bus would keep a reference to the
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        // Dismisses the shared dialog only if this activity was the one that last opened it.
        MyDialog.release(this);
    }
}
