/*
 * Robolectric tests drive MainActivity through its server-address dialog, WebView, title bar,
 * popup menu and share intents. Each test calls start first: it clears SharePre's static field sp
 * by reflection, optionally seeds the "server" preference, then builds and sets up the activity.
 * The helpers fill and confirm the latest dialog, open the popup menu, and unwrap the share
 * chooser. The assertions check what gets stored, which URL the WebView loads, and how the chrome
 * client and the back keys behave. The activity is destroyed after every test.
 */
package com.ixletia.ordergoods;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixletia.ordergoods.utils.SharePre;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Only start assigns this field, so a test that skips start makes destroy throw a
     * NullPointerException.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Tests seed and read the server address through this preferences file, and the assertions
     * show the activity writes its confirmed address here.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("server", Context.MODE_PRIVATE);
    }

    private void start(String savedServer) throws Exception {
        // Static state outlives a single test in the same JVM. Setting sp to null keeps a previous
        // test's cached value from leaking into this one.
        Field sp = SharePre.class.getDeclaredField("sp");
        sp.setAccessible(true);
        sp.set(null, null);
        // commit writes synchronously, so the value is stored before setup runs onCreate. With
        // null no key is written, which is the case where the activity shows the empty server
        // dialog.
        if (savedServer != null) prefs().edit().putString("server", savedServer).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private ShadowWebView webView() {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /**
     * This acts on the most recently shown dialog, so it must follow whatever opened the server
     * dialog. The dialog is returned so callers can check that it closed.
     */
    private Dialog confirmServer(String server) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_server)).setText(server);
        dialog.findViewById(R.id.tv_confirm).performClick();
        return dialog;
    }

    /**
     * Clicking the image opens a popup window, and its content view is the menu ListView that
     * tests click by position.
     */
    private ListView openMenu() {
        activity.findViewById(R.id.img).performClick();
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so consecutive calls each see the
     * share started by their own item click.
     */
    private String shareTextOfMenuItem(int position) {
        ListView menu = openMenu();
        menu.performItemClick(null, position, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("分享", share.getStringExtra(Intent.EXTRA_SUBJECT));
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startWithoutServerShowsTitleBarAndEmptyServerDialog() throws Exception {
        start(null);
        assertEquals("返回", ((TextView) activity.findViewById(R.id.ll_return)).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("", ((EditText) dialog.findViewById(R.id.et_server)).getText().toString());
        assertNull(webView().getLastLoadedUrl());
    }

    @Test
    public void confirmSavesServerAndLoadsLoginPage() throws Exception {
        start(null);
        Dialog dialog = confirmServer(" 127.0.0.1:8080 ");
        assertFalse(dialog.isShowing());
        assertEquals("127.0.0.1:8080", prefs().getString("server", null));
        assertEquals("https://127.0.0.1:8080/order/login.html", webView().getLastLoadedUrl());
        WebView wv = activity.findViewById(R.id.webView);
        assertTrue(wv.getSettings().getJavaScriptEnabled());
        assertTrue(wv.getSettings().supportZoom());
        assertTrue(wv.getSettings().getUseWideViewPort());
    }

    @Test
    public void cancelSavesAndLoadsNothing() throws Exception {
        start(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_server)).setText("127.0.0.1:8080");
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel stores nothing, even with text in the field.
        assertFalse(prefs().contains("server"));
        assertNull(webView().getLastLoadedUrl());
    }

    @Test
    public void emptyAddressIsSavedAsTyped() throws Exception {
        start(null);
        confirmServer("");
        assertEquals("", prefs().getString("server", null));
        // An empty address is not rejected. It is stored as the empty string and produces a URL
        // with an empty host.
        assertEquals("https:///order/login.html", webView().getLastLoadedUrl());
    }

    @Test
    public void savedServerLoadsAtOnceWithoutDialog() throws Exception {
        start("localhost:8080");
        // A null latest dialog proves that no dialog was shown at all when a saved server exists.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("https://localhost:8080/order/login.html", webView().getLastLoadedUrl());
    }

    @Test
    public void progressBarShowsBelowHundredAndHidesAtHundred() throws Exception {
        start("localhost");
        ProgressBar bar = activity.findViewById(R.id.progress);
        WebView wv = activity.findViewById(R.id.webView);
        // The progress callback is called directly. At 40 the bar is visible and shows 40; at 100
        // it becomes GONE rather than INVISIBLE.
        webView().getWebChromeClient().onProgressChanged(wv, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        webView().getWebChromeClient().onProgressChanged(wv, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void titleShowsPageTitleOrAppNameForVendorPages() throws Exception {
        start(null);
        // This makes the shadow fire page-load callbacks for the loads that follow. idleMainLooper
        // flushes posted work, so the title has updated before it is read. A local server title
        // equals the loaded URL, while a host under the vendor domain shows the fixed app name.
        webView().performSuccessfulPageLoadClientCallbacks();
        confirmServer("localhost:8080");
        idleMainLooper();
        TextView title = activity.findViewById(R.id.tv_title);
        assertEquals("https://localhost:8080/order/login.html", title.getText().toString());
        confirmServer("shop.vendor.example");
        idleMainLooper();
        assertEquals("示例订货系统", title.getText().toString());
    }

    @Test
    public void jsAlertShowsDialogAndConfirmsResult() throws Exception {
        start("localhost");
        final boolean[] confirmed = {false};
        // The callback records the value passed to confirm. confirmed is already true right after
        // onJsAlert returns, so the result is confirmed before any dialog button is pressed.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(webView().getWebChromeClient().onJsAlert(activity.findViewById(R.id.webView), "", "下单成功", result));
        assertTrue(confirmed[0]);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("提示", ((TextView) alert.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("下单成功", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, alert.findViewById(android.R.id.icon).getVisibility());
        assertEquals("确定", alert.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", alert.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void returnAndBackKeyGoBackInHistoryThenClose() throws Exception {
        start("localhost");
        // Two entries make canGoBack true, so the return view calls goBack once. That leaves one
        // entry, so the back key then finishes the activity without a second goBack.
        webView().pushEntryToHistory("http://localhost/order/login.html");
        webView().pushEntryToHistory("http://localhost/order/list.html");
        activity.findViewById(R.id.ll_return).performClick();
        assertEquals(1, webView().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(1, webView().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuServerPrefillsDialogAndReloadsFromNewServer() throws Exception {
        start("localhost:8080");
        // Menu position 0 reopens the server dialog prefilled with the saved address. Confirming a
        // new address both saves it and reloads the login page from it.
        openMenu().performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("localhost:8080", ((EditText) dialog.findViewById(R.id.et_server)).getText().toString());
        confirmServer("127.0.0.1:9090");
        assertEquals("https://127.0.0.1:9090/order/login.html", webView().getLastLoadedUrl());
        assertEquals("127.0.0.1:9090", prefs().getString("server", null));
    }

    @Test
    public void menuSharesPageAddressAndDownloadAddress() throws Exception {
        start("localhost:8080");
        // Position 1 shares the page address built from the saved server. Position 2 shares a
        // fixed download address, each after its own prefix.
        assertEquals("示例订货系统网址链接:https://localhost:8080/order/login.html", shareTextOfMenuItem(1));
        assertEquals("示例订货系统安卓APP下载链接:http://app.vendor.example/ordergoods.apk", shareTextOfMenuItem(2));
    }

    @Test
    public void menuShowsFourTitledItemsAndExitCloses() throws Exception {
        start("localhost");
        ListView menu = openMenu();
        // The menu is expected to hold exactly four entries, each with non-empty text. Position 3
        // finishes the activity.
        assertEquals(4, menu.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertFalse(menu.getAdapter().getItem(i).toString().isEmpty());
        }
        menu.performItemClick(null, 3, 0);
        assertTrue(activity.isFinishing());
    }
}
