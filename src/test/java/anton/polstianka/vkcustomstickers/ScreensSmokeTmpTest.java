package anton.polstianka.vkcustomstickers;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import anton.polstianka.vkcustomstickers.fragments.*;
import anton.polstianka.vkcustomstickers.vk.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensSmokeTmpTest {
    @Test
    public void start() throws Exception {
        StartActivity a = Robolectric.buildActivity(StartActivity.class, new Intent("anton.polstianka.vkcustomstickers.action.HELP")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("frags " + a.getSupportFragmentManager().getFragments());
        System.out.println("dialog " + ShadowDialog.getLatestDialog());
        System.out.println("statusbar " + UI.statusBarHeight + " color " + Integer.toHexString(StartActivity.appColor));
        ItemObject item = ItemObject.newInstance(-1, 2, 3, "Set", "http://x/t.png", "", 0);
        System.out.println("-- stickers");
        a.onFragmentOpen(StickersFragment.newInstance(item));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("-- view");
        a.onFragmentOpen(ViewFragment.newInstance("http://x/p.png"));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("-- send");
        a.sendSticker(new StickerObject("http://x/p.png", "http://x/t.png", 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("frags " + a.getSupportFragmentManager().getFragments());
        a.onBackPressed();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after back " + a.getSupportFragmentManager().getFragments());

        Robolectric.buildActivity(StartActivity.class, new Intent("anton.polstianka.vkcustomstickers.action.DRAWER")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("group_id", 55)).setup().get();
        l.webViewClient.shouldOverrideUrlLoading(new WebView(l), "https://oauth.vk.com/blank.html#access_token_55=tok&expires_in=0");
        System.out.println("login finished " + l.isFinishing() + " " + shadowOf(l).getResultCode() + " uid " + VK.userId);
        CaptchaActivity c = Robolectric.buildActivity(CaptchaActivity.class, new Intent().putExtra("captcha_sid", "1").putExtra("captcha_img", "http://x/c.png")).setup().get();
        System.out.println("captcha dialog " + ShadowDialog.getLatestDialog());
    }
}
