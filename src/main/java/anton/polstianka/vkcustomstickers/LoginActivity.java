package anton.polstianka.vkcustomstickers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import anton.polstianka.vkcustomstickers.vk.VK;

/**
 * VK sign-in in a WebView: the "url" extra (a group login, or the page of VK's error 17), else the
 * user login page. The redirect to blank.html carries the token; Back or an error cancels.
 */
public class LoginActivity extends AppCompatActivity {

    private int groupId;

    public final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every page other than the redirect loads in the WebView as usual.
            if (!url.startsWith("https://oauth.vk.com/blank.html"))
                return false;
            // The fragment after # holds the answer, e.g. #access_token=...&user_id=5.
            Uri uri = Uri.parse(url.replace('#', '?'));
            // A group login returns its token under access_token_<group id>.
            String token = uri.getQueryParameter(groupId == 0 ? "access_token" : "access_token_" + groupId);
            if (uri.getQueryParameter("error") == null && token != null) {
                // A group is logged in as its negative id.
                int id = groupId == 0 ? Helper.parseInt(uri.getQueryParameter("user_id")) : -groupId;
                VK.getInstance().setLogin(token, id);
                setResult(RESULT_OK, new Intent().putExtra("user_id", id));
            }
            // Any blank.html redirect closes the activity. Without a token no result is set, so
            // the caller sees RESULT_CANCELED.
            finish();
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // abs lets the group id be passed with either sign.
        groupId = Math.abs(getIntent().getIntExtra("group_id", 0));
        String url = getIntent().getStringExtra("url");
        WebView webView = new WebView(this);
        // The VK login pages need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        setContentView(webView);
        webView.loadUrl(url != null ? url : "https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&redirect_uri=https://oauth.vk.com/blank.html&v=5.52&display=mobile&scope=messages,photos,docs,video,wall,groups,offline&response_type=token");
    }
}
