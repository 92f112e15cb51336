/*
 * Hosts the app's screens as fragments stacked in the content view, with MainFragment at the
 * bottom, and serves them as their FragmentListener. It also acts for code that has no activity.
 * ACTIVITY_RESULT and REQUEST_PERMISSION events make it start an activity or ask for a permission,
 * and it keeps the callback until the answer arrives. A result carrying a user_id is announced as
 * UPDATE_ACCOUNTS, then ON_LOGIN, and request code 101 turns the bubble on. Intent actions open a
 * screen on a fresh start and on each new intent, and an interstitial ad is loaded at start and
 * shown when asked for.
 */
package anton.polstianka.vkcustomstickers;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import anton.polstianka.vkcustomstickers.fragments.BaseFragment;
import anton.polstianka.vkcustomstickers.fragments.DrawerFragment;
import anton.polstianka.vkcustomstickers.fragments.HelpFragment;
import anton.polstianka.vkcustomstickers.fragments.MainFragment;
import anton.polstianka.vkcustomstickers.fragments.SendFragment;
import anton.polstianka.vkcustomstickers.views.SendDialog;
import anton.polstianka.vkcustomstickers.vk.StickerObject;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

/**
 * The launcher: MainFragment with the screens opened over it stacked in the content view. Starts
 * activities and asks permissions for the fragments through AppCenter, and opens the screens the
 * launcher shortcuts name.
 */
public class StartActivity extends AppCompatActivity implements FragmentListener, AppCenter.AppListener {

    /**
     * The primary colour, refreshed on each onCreate, for code that needs it without a context.
     */
    public static int appColor;
    /**
     * Request codes of this activity; request code 101 is handled on its own in onActivityResult.
     */
    private static final int REQUEST_RESULT = 1, REQUEST_LOGIN = 2, REQUEST_PERMISSION = 3;
    /**
     * Only one callback of each kind is pending at a time, so a second request sent before the
     * first answer replaces the first callback.
     */
    private AppCenter.OnActivityResult onActivityResult;
    private AppCenter.OnRequestPermission onRequestPermission;
    private InterstitialAd interstitialAd;

    public interface OnVKCaptchaListener {
        void onVKCaptcha(String captcha_sid, String captcha_key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These values are set before super.onCreate, so they are in place when restored fragments
        // are created.
        appColor = ContextCompat.getColor(this, R.color.colorPrimary);
        // The app draws under a translucent status bar; its bars pad below it by statusBarHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // status_bar_height is a system dimension looked up by name at run time.
            UI.statusBarHeight = getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));
        }
        super.onCreate(savedInstanceState);
        // These stay registered for the activity's lifetime. While no StartActivity exists, these
        // two events reach nobody.
        AppCenter.getInstance().addObserver(this, AppCenter.ACTIVITY_RESULT);
        AppCenter.getInstance().addObserver(this, AppCenter.REQUEST_PERMISSION);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener(this));
        // The first ad is requested at once, so it may already be loaded by the first showAds
        // call.
        requestNewInterstitial();

        // Retained fragments come back by themselves; only a fresh start adds the main screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, MainFragment.newInstance()).commit();
            // Handled only on a fresh start; after recreation the intent has already been acted
            // on.
            onShortcut(getIntent());
        }
        // The warning appears on every onCreate while "pre_alert" in the "values" preferences is
        // true or absent. Since the dialog cannot be cancelled, only its button closes it.
        if (getSharedPreferences("values", MODE_PRIVATE).getBoolean("pre_alert", true)) {
            new AlertDialog.Builder(this)
                    .setTitle("Внимание")
                    .setMessage("Стикеры отправляются от вашего имени как граффити. Не отправляйте слишком много сообщений подряд: ВКонтакте попросит ввести код с картинки.")
                    .setCancelable(false)
                    .setPositiveButton("Понятно", new PreAlertDialogClickListener(this))
                    .show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onShortcut(intent);
    }

    /**
     * The launcher shortcuts and the typing notification open their screen by the intent action.
     */
    private void onShortcut(Intent intent) {
        // String.valueOf turns a null action into "null", which matches no case, so a plain launch
        // opens nothing extra.
        switch (String.valueOf(intent.getAction())) {
            case "anton.polstianka.vkcustomstickers.action.HELP":
                onFragmentOpen(HelpFragment.newInstance());
                break;
            case "anton.polstianka.vkcustomstickers.action.DRAWER":
                onFragmentOpen(DrawerFragment.newInstance());
                break;
            case "anton.polstianka.vkcustomstickers.action.TYPING":
                // Passes the peers being typed to right now, taken from CrazyTypingService.ids,
                // which is empty when the service is stopped.
                SendDialog.newInstance(this, true, new PeerIdsListener(this), CrazyTypingService.ids.toArray(new Integer[0]), false);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppCenter.getInstance().removeObserver(this, AppCenter.ACTIVITY_RESULT);
        AppCenter.getInstance().removeObserver(this, AppCenter.REQUEST_PERMISSION);
    }

    @Override
    public void onBackPressed() {
        // The last entry of this list is treated as the screen on top.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The main screen stays at the bottom; Back closes the screen on top of it.
        if (fragments.size() > 1) {
            Fragment fragment = fragments.get(fragments.size() - 1);
            // A BaseFragment closes itself through finish(); any other fragment is removed
            // directly.
            if (fragment instanceof BaseFragment)
                ((BaseFragment) fragment).finish();
            else
                onFragmentRemove(fragment);
        } else
            super.onBackPressed();
    }

    @Override
    public void onFragmentOpen(Fragment fragment) {
        // commitAllowingStateLoss lets shortcuts and callbacks open screens even after state is
        // saved, without an exception. Such a change may be lost if the activity is recreated.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onFragmentRemove(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    @Override
    public void onLogin(int type) {
        // The result comes back to onActivityResult, where a user_id extra triggers the account
        // events.
        startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
    }

    @Override
    public void sendSticker(StickerObject sticker) {
        onFragmentOpen(SendFragment.newInstance(sticker));
    }

    @Override
    public void showAds() {
        // Does nothing until an ad has loaded.
        if (interstitialAd.isLoaded())
            interstitialAd.show();
    }

    public void requestNewInterstitial() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Asks for the captcha as the keyboard does in the app; an empty answer asks again.
     */
    @Override
    public void onCaptchaDialog(final String sid, final String img, final OnVKCaptchaListener listener) {
        View view = LayoutInflater.from(this).inflate(R.layout.captcha_dialog, null, false);
        ((SimpleDraweeView) view.findViewById(R.id.captcha_container)).setImageURI(Uri.parse(img));
        final EditText captchaAnswer = (EditText) view.findViewById(R.id.captchaAnswer);
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(view)
                .setTitle("Подтверждение")
                .setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String captcha_key = String.valueOf(captchaAnswer.getText());
                        if (TextUtils.isEmpty(captcha_key)) {
                            Toast.makeText(StartActivity.this, "Нужно ввести код с картинки", Toast.LENGTH_SHORT).show();
                            // Opens a new dialog with the same sid, image and listener. Since the
                            // dialog cannot be cancelled, the listener is only ever called with a
                            // non-empty key.
                            onCaptchaDialog(sid, img, listener);
                        } else {
                            listener.onVKCaptcha(sid, captcha_key);
                        }
                    }
                })
                .show();
    }

    @Override
    public void onEvent(int id, Object... args) {
        if (id == AppCenter.ACTIVITY_RESULT) {
            // args[1] is the callback and args[0] the Intent. The callback is stored before the
            // start, so onActivityResult can find it.
            onActivityResult = (AppCenter.OnActivityResult) args[1];
            startActivityForResult((Intent) args[0], REQUEST_RESULT);
        } else if (id == AppCenter.REQUEST_PERMISSION) {
            onRequestPermission = (AppCenter.OnRequestPermission) args[1];
            // One permission per request; its answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{(String) args[0]}, REQUEST_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A login (onLogin, 543 for a group, or a login Intent) answers with the user id.
        if (resultCode == RESULT_OK && data != null && data.hasExtra("user_id")) {
            // UPDATE_ACCOUNTS goes out before ON_LOGIN. This happens for any request code whose
            // result carries a user_id, not only REQUEST_LOGIN.
            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_ACCOUNTS);
            AppCenter.getInstance().sendEvent(AppCenter.ON_LOGIN);
        }
        // Code 101 starts the bubble and saves the flag only when overlays are allowed, and
        // versions before M skip the check. Because of the else-if, a 101 result never reaches the
        // REQUEST_RESULT callback.
        if (requestCode == 101 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
            Application.setStartBubble(true);
            startService(new Intent(this, BubbleService.class));
        } else if (requestCode == REQUEST_RESULT && onActivityResult != null) {
            // The callback is cleared before it runs, so if it starts another activity through
            // ACTIVITY_RESULT, the new callback it stores is kept. data may be null when the
            // started activity returned nothing.
            AppCenter.OnActivityResult listener = onActivityResult;
            onActivityResult = null;
            listener.onResult(data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A request interrupted by the system gives an empty grantResults, which counts as denied.
        if (requestCode == REQUEST_PERMISSION && onRequestPermission != null)
            onRequestPermission.onPermission(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
}
