package anton.polstianka.vkcustomstickers;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import anton.polstianka.vkcustomstickers.vk.VK;
import anton.polstianka.vkcustomstickers.vk.VKStorage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import vkstub.VkStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base class for the tests: one VK API stand-in per run, the app pointed at it, the app's singletons
 * made anew for each test (Robolectric keeps static state between tests), and the main looper driven
 * while the app's worker threads answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static VkStub server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = VkStub.start();
            System.setProperty("vk.api.url", server.baseUrl());
        }
        server.reset();
        // Nulling each Instance field keeps the last test's instances from reaching this one.
        for (String name : new String[]{"AppCenter", "SQLiteDatabaseFixed", "vk.VKStorage", "vk.VK", "vk.VKUpload"}) {
            Field field = Class.forName("anton.polstianka.vkcustomstickers." + name).getDeclaredField("Instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // These static fields also outlive a test, so they are cleared by hand.
        VK.userId = 0;
        CrazyTypingService.ids.clear();
    }

    /**
     * Runs the main looper (and its clock) until the condition holds; fails after 30 s.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // Advancing the looper's clock runs delayed posts too; the short sleep gives the
            // worker threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        // A last idle runs whatever the change in the condition posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until VKStorage's queue has run what was posted to it so far.
     */
    protected static void storageIdle() {
        try {
            Field field = VKStorage.class.getDeclaredField("thread");
            field.setAccessible(true);
            CountDownLatch idle = new CountDownLatch(1);
            ((DispatchQueue) field.get(VKStorage.getInstance())).postRunnable(idle::countDown);
            idle.await(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Launches the app as the launcher does: the main intent of StartActivity.
     */
    protected static ActivityController<StartActivity> startApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    protected static Fragment top(StartActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The fragment added last is taken as the one on top.
        return fragments.get(fragments.size() - 1);
    }

    /** The titles of the rows shown, top to bottom. */
    protected static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Gives an empty list while no adapter is set; only rows laid out as children are read.
        for (int i = 0; list.getAdapter() != null && i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /**
     * Signs in as the seeded user: LoginActivity opens its page, the sign-in stand-in answers with the
     * redirect, and the test hands it to the page's WebViewClient as a WebView would.
     */
    protected static LoginActivity login(Intent intent) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        activity.webViewClient.shouldOverrideUrlLoading(webView, server.loginRedirect(url));
        return activity;
    }

    /**
     * The texts of the shown TextViews under a view, in layout order.
     */
    protected static ArrayList<String> texts(View view) {
        ArrayList<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree; empty texts are left out.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
