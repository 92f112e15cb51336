/*
 * Wraps the VK HTTP API in a lazily created singleton that keeps the login token, user id and
 * language, loaded from private preferences. Every request goes through api(VKParams). It adds the
 * token, version and language, posts params.toString() through connection(), and unwraps the
 * response field. It also feeds embedded profiles, groups and chats to OwnerObject.parsePages so
 * that getOwner can resolve ids later. Errors surface as UI.msg messages, or, for captcha code 14,
 * as the error object returned to the caller. Thread and AsyncTask wrappers run these blocking
 * calls off the UI thread and post results back through listeners, while getDialogs and send build
 * server-side execute scripts.
 */
package anton.polstianka.vkcustomstickers.vk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import anton.polstianka.vkcustomstickers.AppCenter;
import anton.polstianka.vkcustomstickers.Application;
import anton.polstianka.vkcustomstickers.BubbleService;
import anton.polstianka.vkcustomstickers.CaptchaActivity;
import anton.polstianka.vkcustomstickers.Helper;
import anton.polstianka.vkcustomstickers.LoginActivity;
import anton.polstianka.vkcustomstickers.UI;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class VK {

    /**
     * Static and shared by every caller: zero means logged out (see isLogin), and a negative value
     * means a group account.
     */
    public static int userId;
    /**
     * Methods that a group account calls without access_token; api checks params.method against
     * this list.
     */
    private static final ArrayList<String> openMethods = new ArrayList<>();

    static {
        openMethods.add("photos.get");
    }

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile VK Instance = null;
    /**
     * Name of the private preferences file holding access_token and user_id; the constructor,
     * logout and setLogin all use it.
     */
    private final String loginV = "vk_v3";
    /**
     * Can be overridden with the vk.api.url system property; api appends the method name to it.
     */
    private final String baseUrl = System.getProperty("vk.api.url", "https://api.vk.com/method/");
    private String accessToken;
    private String lang;
    public boolean isGroup = false;
    /**
     * Static cache of owners keyed by id, filled through addOwner and read by getOwner, isOwner
     * and searchDialogs.
     */
    private static final ArrayMap<Integer, OwnerObject> owners = new ArrayMap<>();


    /**
     * Group ids are kept negative, so Math.abs turns -42 into group_ids=42 for the token request.
     */
    public static String loginGroupURL(int id) {
        return "https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&redirect_uri=https://oauth.vk.com/blank.html&v=5.52&group_ids="+ Math.abs(id) +"&scope=messages,photos,docs&response_type=token&state=group_account";
    }


    /**
     * Two fixed ids get a hard-coded administrator entry that is built fresh on each call. Other
     * ids come from the cache, or become a new OwnerObject(id) that is not added to the cache.
     */
    public static OwnerObject getOwner(int id)
    {
        OwnerObject o;
        if(id == -127135082 || id == 101)
        {
            o = new OwnerObject(id);
            o.name = "Администратор";
            o.photoBig = "https://photos.example/admin.jpg";
            o.photo = "https://photos.example/admin.jpg";
            o.isPhoto = true;
        }
        else
        {
            o = owners.containsKey(id) ? owners.get(id) : new OwnerObject(id);
        }
        return o;
    }



    /**
     * Runs once, through getInstance. isGroup is set only when a stored user id exists, and the
     * language is reduced to a supported code; for example, "fr" falls to the default and becomes
     * "en". Finally it asks VKStorage for the stored owners.
     */
    public VK() {
        final SharedPreferences sharedPreferences = Application.context.getSharedPreferences(loginV, android.content.Context.MODE_PRIVATE);
        userId = sharedPreferences.getInt("user_id", 0);
        accessToken = sharedPreferences.getString("access_token", null);
        isGroup = isLogin() && userId < 0;

        // Logs only whether a token is present, never the token itself.
        Log.e("access_token", String.valueOf(accessToken != null));


        String language = Locale.getDefault().getLanguage();
        switch (language) {
            case "ru":
            case "ua":
            case "be":
            case "en":
            case "es":
            case "fi":
            case "de":
            case "it":
                lang = language;
                break;
            default:
                lang = "en";
                break;
        }
        VKStorage.getInstance().getOwners();
    }

    /**
     * Clears the stored and in-memory login, turns off and stops the bubble service, clears stored
     * accounts, then posts the account and list update events on the UI thread after 250 ms.
     */
    public void logout() {
        final SharedPreferences.Editor editor = Application.context.getSharedPreferences(loginV, android.content.Context.MODE_PRIVATE).edit();
        editor.putString("access_token", null).putInt("user_id", 0).apply();
        accessToken = null;
        VK.userId = 0;
        Application.startBubble = false;
        Application.setStartBubble(Application.startBubble);
        // Any failure while stopping the service is ignored so that logout still finishes.
        try {
            Application.context.stopService(new Intent(Application.context, BubbleService.class));
        } catch (Throwable ignored) {

        }
        VKStorage.getInstance().clearAccounts();
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_ACCOUNTS);
                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
            }
        }, 250);
    }

    public boolean isOwner(int id)
    {
        return owners.containsKey(id);
    }

    /**
     * Any throwable from put, for example a null o, is swallowed and nothing is cached.
     */
    public void addOwner(OwnerObject o)
    {
        try
        {
            owners.put(o.id, o);
        }
        catch (Throwable e)
        {

        }
    }

    /**
     * Sends the request on a new thread and discards the result; isLike true selects likes.delete
     * and false selects likes.add, always with type topic_comment.
     */
    public static void like(final int ownerId, final int itemId, final boolean isLike)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VKParams params = new VKParams(isLike ? "likes.delete": "likes.add");
                params.put("owner_id", ownerId);
                params.put("item_id", itemId);
                params.put("type", "topic_comment");
                getInstance().api(params);
            }
        }).start();
    }

    /**
     * Depends only on the static userId, not on whether a token is held.
     */
    public boolean isLogin() {
        return userId != 0;
    }

    /**
     * Does nothing when the same token is already held. Otherwise it saves the token and id,
     * recomputes isGroup, sends UPDATE_LIST, clears the stored list and records the account in
     * VKStorage.
     */
    public void setLogin(String token, int user_id) {
        if (accessToken == null || !accessToken.equals(token)) {
            userId = user_id;
            accessToken = token;
            isGroup = user_id < 0;
            final SharedPreferences.Editor editor = Application.context.getSharedPreferences(loginV, android.content.Context.MODE_PRIVATE).edit();
            editor.putString("access_token", accessToken).putInt("user_id", user_id).apply();
            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
            VKStorage.getInstance().clearList();
            VKStorage.getInstance().account(user_id, accessToken);
        }
    }

    /**
     * Blocks on network I/O, so callers run it off the UI thread. It returns the unwrapped
     * response, the error object for captcha code 14, or null for any other failure.
     */
    public JSONObject api(final VKParams params) {
        JSONObject json = null;
        Log.e("VK", String.valueOf(params.method));
        // A user account always sends the token; a group account sends it for every method except
        // those in openMethods.
        if (accessToken != null) {
            if (!isGroup)
                params.put("access_token", accessToken);
            else if (openMethods.indexOf(params.method) != -1) {
                // group accounts call open methods without the token
            } else
                params.put("access_token", accessToken);
        }
        // Caller-supplied v and lang win; the defaults are added only when the keys are absent.
        if (!params.isKey("v"))
            params.put("v", "5.54");
        if (!params.isKey("lang"))
            params.put("lang", lang);
        String url = baseUrl + params.method;
        String data = params.toString();
        // Up to five attempts, but only a null body from connection() leads to another one; every
        // other outcome breaks out of the loop or returns.
        for (int i = 1; i <= 5; i++) {
            try {
                String buffer = connection(url, data);
                Log.e("VK", String.valueOf(buffer));
                if (buffer == null)
                    continue;
                json = new JSONObject(buffer);

                // An object response becomes the result. An integer is wrapped, so 123 becomes
                // {"id":123}, and an array becomes {"items":[...]}. Any other type leaves the
                // whole envelope as the result.
                if (json.has("response")) {
                    Object response =  json.get("response");

                    if (response instanceof JSONObject)
                        json = (JSONObject) response;
                    else {
                        if (response instanceof Integer) {
                            json = new JSONObject();
                            json.put("id", response);
                        } else if (response instanceof JSONArray) {
                            json = new JSONObject();
                            json.put("items", response);
                        }
                    }
                    // isNull is true for missing keys too, so only present arrays are parsed into
                    // the owner cache and then removed, leaving callers the rest of the payload.
                    if (!json.isNull("profiles") && json.get("profiles") instanceof JSONArray) {
                        JSONArray jsonArray = json.getJSONArray("profiles");
                        OwnerObject.parsePages(jsonArray);
                        json.remove("profiles");
                    }
                    if (!json.isNull("groups") && json.get("groups") instanceof JSONArray) {
                        JSONArray jsonArray = json.getJSONArray("groups");
                        OwnerObject.parsePages(jsonArray);
                        json.remove("groups");
                    }
                    if (!json.isNull("chats") && json.get("chats") instanceof JSONArray) {
                        JSONArray jsonArray = json.getJSONArray("chats");
                        OwnerObject.parsePages(jsonArray);
                        json.remove("chats");
                    }
                    break;
                } else if (json.has("error")) {
                    Log.e("VKSDK", String.valueOf(json));
                    json = json.getJSONObject("error");
                    switch (json.getInt("error_code")) {
                        case 1:
                            UI.msg("Ошибка VK.com! Попробуйте позже");
                            break;
                        case 9:
                            UI.msg("Вы отправляете очень много сообщений. Попробуйте позже, или отправьте другое сообщение.");
                            break;
                        case 10:
                            UI.msg("Ошибка VK.com! Попробуйте позже");
                            break;
                        case 5:
                            // Group accounts get no message for code 5.
                            if (VK.getInstance().isGroup)
                                break;
                            UI.msg("Авторизуйтесь внутри приложения через пользователя.");
                            break;
                        case 6:
                            UI.msg("Слишком много запросов. Перезапустите приложение!");
                            break;
                        case 15:
                            UI.msg("ВК запретил это действие. Перезайдите через ВК в приложение, или смените аккаунт.");
                            return null;
                        // Opens LoginActivity with the redirect_uri on the UI thread;
                        // FLAG_ACTIVITY_NEW_TASK is required because the application context, not
                        // an activity, starts it.
                        case 17:
                            final String redirectUri = json.getString("redirect_uri");
                            Helper.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    Application.context.startActivity(new Intent(Application.context, LoginActivity.class).putExtra("url", redirectUri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            });

                            break;
                        case 18:
                            UI.msg("Нет доступа. Страница удалена или заблокирована");
                            break;
                        case 14:
                            // captcha: the error object is handed to the caller
                            return json;
                        // Repeats the whole request with the same params plus confirm=1 and
                        // returns that result.
                        case 24:
                            params.put("confirm", 1);
                            return api(params);
                        default:
                            UI.msg("Нет доступа или ОШИБКА VK! Попробуйте позже");
                            break;
                    }
                    return null;
                } else if (json.has("execute_errors")) {
                    UI.msg("ОШИБКА VK! Некоторые действия не были выполнены.");
                    Log.e("VKSDK", String.valueOf(json));
                    return null;
                } else {
                    UI.msg("Плохое подключение к сети.");
                    Log.e("VKSDK", "null");
                    return null;
                }
            } catch (Throwable e) {
                // Any exception, including a JSON parse failure, ends with a null result; the
                // message is shown once, after the loop.
                json = null;
                break;
            }
        }

        // json is still null here only after five null bodies or an exception, so the message is
        // shown once; the error branches have already returned.
        if (json == null)
            UI.msg("Плохое подключение к сети.");

        return json;
    }


    /**
     * Runs api on a new thread and discards its result.
     */
    private void apiAsync(final VKParams params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                api(params);
            }
        }).start();
    }

    /**
     * Returns the response body as a string, or null on any throwable. That includes HTTP error
     * statuses, because getInputStream throws for them, which lets api retry.
     */
    private String connection(String url, String postParameters) {
        HttpURLConnection connection = null;
        String response;
        Log.e("VKSDK", url);
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.getOutputStream().write(postParameters.getBytes("UTF-8"));
            int responseCode = connection.getResponseCode();
            // getResponseCode returns -1 when the reply is not valid HTTP; that case is turned
            // into an exception so that the catch returns null.
            if (responseCode != -1) {
                InputStream is = new BufferedInputStream(connection.getInputStream(), 8192);
                String contentEncoding = connection.getHeaderField("Content-Encoding");
                // Decompresses only when the server labels the body gzip.
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }
                // Decodes with the platform default charset, which is UTF-8 on Android.
                InputStreamReader reader = new InputStreamReader(is);

                StringWriter sw = new StringWriter();
                char[] buffer = new char[1024];
                try {
                    // Copies the stream in 1024-char chunks until read returns -1; the finally
                    // block closes the stream even if reading fails.
                    for (int n; (n = reader.read(buffer)) != -1; )
                        sw.write(buffer, 0, n);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                response = sw.toString();
                Log.e("VKSDK", response);

            } else {
                throw new IOException("Network error");
            }

        } catch (Throwable e) {
            response = null;
            Log.e("VKSDK", String.valueOf(e));
        } finally {
            // Disconnects on every path, success or failure.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    /**
     * Both callbacks are posted to the UI thread by api(params, listener).
     */
    public interface VKRequestListener {
        void onVKResult(Object object);

        void onError(VKError error);
    }

    /**
     * Runs api on a new thread and delivers exactly one callback on the UI thread. A null result
     * becomes ERROR_RESPONSE. api returns an error object only for code 14, so the captcha fields
     * are copied from it; any other error_code is copied as is, and a failure while reading the
     * fields becomes ERROR_JSON.
     */
    public void api(final VKParams params, final VKRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject result = getInstance().api(params);
                final VKError error;
                if (result == null) {
                    error = new VKError();
                    error.code = VKError.ERROR_RESPONSE;
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                } else if (result.has("error_code")) {
                    error = new VKError();
                    try {
                        if (result.getInt("error_code") == 14) {
                            error.code = 14;
                            error.isCaptcha = true;
                            error.captcha_img = result.getString("captcha_img");
                            error.captcha_sid = result.getString("captcha_sid");
                        } else {
                            error.code = result.getInt("error_code");
                        }
                    } catch (Throwable e) {
                        error.code = VKError.ERROR_JSON;
                    }
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                } else {
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVKResult(result);
                        }
                    });
                }
            }
        }).start();


    }

    /**
     * Makes one execute call. The script reads 50 dialogs and turns chat 7 into peer id
     * 2000000007, keeps user 5 as 5, and keeps group -5 as -5 while querying group 5. It returns
     * profiles, groups and chats, which api moves into the owner cache. The ids are saved under
     * "dialogs" in VKStorage and mapped to owners.
     */
    public ArrayList<OwnerObject> getDialogs() {
        ArrayList<OwnerObject> items = new ArrayList<>();
        VKParams params = new VKParams("execute");
        params.put("code", "" +
                "var dialogs = API.messages.getDialogs({\"count\":50,\"offset\":parseInt(Args.offset)}).items@.message;\n" +
                "var i = 0; \n" +
                "var usersIds = [];\n" +
                "var groupsIds = [];\n" +
                "var chatsIds = [];\n" +
                "var items = [];\n" +
                "var dialog ,id;\n" +
                "while (i != dialogs.length) { \n" +
                "    dialog = dialogs[i];\n" +
                "    if (parseInt(dialog.chat_id) != 0) {\n" +
                "        id = dialog.chat_id;\n" +
                "        chatsIds.push(id);\n" +
                "        items.push(id + 2000000000);\n" +
                "    } else {\n" +
                "        id = parseInt(dialog.user_id);\n" +
                "        if (id != 0) {\n" +
                "            items.push(id);\n" +
                "            if (id > 0) {\n" +
                "                usersIds.push(id);\n" +
                "            } else {\n" +
                "                id = -id;\n" +
                "                groupsIds.push(id);\n" +
                "            }\n" +
                "        }\n" +
                "    }\n" +
                "    i = i + 1;\n" +
                "};\n" +
                "return {\"items\":items,\"chats\":API.messages.getChat({\"chat_ids\":chatsIds,\"fields\":\"photo_100,photo_50,verified,has_photo,sex\"}),\"groups\":API.groups.getById({\"group_ids\":groupsIds,\"fields\":\"photo_100,photo_50,verified,has_photo,sex\"}),\"profiles\":API.users.get({\"user_ids\":usersIds,\"fields\":\"photo_100,photo_50,verified,has_photo,sex\"})};" +
                "");
        // A null api result makes getJSONArray throw; the throwable is swallowed and whatever was
        // collected, possibly an empty list, is returned.
        try {
            JSONObject json = api(params);
            JSONArray array = json.getJSONArray("items");
            VKStorage.getInstance().setList("dialogs", array, VKStorage.TYPE_ID);
            for (int i = 0; i < array.length(); i++) {
                items.add(getOwner(array.getInt(i)));
            }
        } catch (Throwable ignored) {

        }
        return items;
    }

    /**
     * An empty query loads dialogs through getDialogs(false). If that yields nothing, or the query
     * is not empty, the owner cache is scanned for names containing q regardless of case, stopping
     * at 20. With an empty q every name matches, so the scan returns the first 20 owners.
     */
    public void searchDialogs(final String q, final OnVKListener onVKListener) {

        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                ArrayList<OwnerObject> items = new ArrayList<>();
                if(TextUtils.isEmpty(q))
                {
                    items.addAll(getDialogs(false));
                }
                if(items.size() == 0)
                {
                    for (OwnerObject owner: owners.values()) {
                        if(items.size() >= 20)
                            return items;
                        if(owner.name.toLowerCase().contains(q.toLowerCase()))
                            items.add(owner);
                    }
                    return items;
                }
                return items;
            }

            @Override
            public void onPostExecute(Object result) {
                super.onPostExecute(result);
                // onPostExecute runs on the UI thread, so the listener receives the list there.
                onVKListener.onResult(result);
            }
        }.execute();

    }

    /**
     * With onServer false, the stored dialog ids are mapped to owners. The server is queried
     * instead when the list is empty, which is always the case for onServer true, or when its
     * first owner reports isEmpty.
     */
    private ArrayList<OwnerObject> getDialogs(boolean onServer)
    {
        ArrayList<OwnerObject> items = new ArrayList<>();
        if(!onServer)
        {
            ArrayList<Integer> ids = VKStorage.getInstance().getList("dialogs", VKStorage.TYPE_ID);
            for (int i = 0; i < ids.size(); i++) {
                items.add(VK.getOwner(ids.get(i)));
            }
        }
        if(items.size() != 0 && items.get(0).isEmpty())
        {
            items = new ArrayList<OwnerObject>();
            items.addAll(VK.getInstance().getDialogs());
        }

        if(items.size() == 0)
        {
            items = new ArrayList<OwnerObject>();
            items.addAll(VK.getInstance().getDialogs());
        }
        return items;
    }

    /**
     * Runs getDialogs(onserver) in an AsyncTask and passes the resulting list to the listener on
     * the UI thread.
     */
    public void getDialogs(final OnVKListener onVKListener, final boolean onserver) {

        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                return getDialogs(onserver);
            }

            @Override
            public void onPostExecute(Object result) {
                super.onPostExecute(result);
                onVKListener.onResult(result);
            }
        }.execute();

    }

    /**
     * Sends without captcha values.
     */
    public boolean send(ArrayList<Integer> ids, String docId)
    {
        return send(ids, docId, null, null);
    }
    /**
     * Builds one execute script that sends the document to every id and returns false if VK
     * reports any error, including a captcha, which also opens CaptchaActivity.
     */
    public boolean send(ArrayList<Integer> ids, String docId, String captcha_sid, String captcha_key) {
        if(TextUtils.isEmpty(docId))
        {
            docId = "doc-125496586_437684428";
        }
        ArrayList<Integer> users = new ArrayList<>();
        ArrayList<Integer> peerIds = new ArrayList<>();
        // Ids from 1 to 1999999999 are users and share one messages.send call through user_ids.
        // Chat peer ids, negative group ids and 0 get one send call each, by peer_id. For [5,
        // 2000000003, -7], that is one users call and two peer calls.
        for (Integer id: ids) {
            if(id > 0 && 2000000000 > id)
            {
                users.add(id);
            }
            else
            {
                peerIds.add(id);
            }
        }
        String execute = "var docId = \"" + docId + "\";return {\"users\":";

        if(users.size() != 0)
        {
            execute += "API.messages.send({\"attachment\":docId,\"user_ids\":\""+ TextUtils.join(",", users) +"\"})";
        }
        else
        {
            // Placeholder so that the returned object stays valid when a group of ids is empty.
            execute += "1";
        }
        execute += ",\"peers\":[";
        if(peerIds.size() == 0)
        {
            execute += "1";
        }
        else
        {
            for ( int i = 0; i < peerIds.size(); i++)
            {
                execute += "API.messages.send({\"attachment\":docId,\"peer_id\":\""+ peerIds.get(i) +"\"})";
                if(i != peerIds.size() -1)
                {
                    execute += ",";
                }
            }
        }
        execute += "]};";
        VKParams params = new VKParams("execute");
        params.put("code", execute);
        boolean success = true;
        // Captcha values are sent only when both are supplied.
        if(captcha_key != null && captcha_sid != null)
        {
            params.put("captcha_sid", captcha_sid);
            params.put("captcha_key", captcha_key);
        }
        JSONObject res = VK.getInstance().api(params);
        try {
            // On a captcha, CaptchaActivity is started with the sid and image, and the call
            // reports failure.
            if(res.has("error_code") && res.getInt("error_code") == 14)
            {
                success = false;
                final String captchaImg = res.getString("captcha_img");
                final String captchaSid = res.getString("captcha_sid");
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Application.context.startActivity(new Intent(Application.context, CaptchaActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("vk.custom.stickers.action.CAPTCHA").putExtra("captcha_sid", captchaSid).putExtra("captcha_img", captchaImg));
                    }
                });

            }
        } catch (Throwable ignored) {

        }
        // A null res makes the check above throw, which is swallowed; this line then reports
        // failure for null and for any error_code.
        if(res == null || res.has("error_code"))
        {
            success = false;
        }
        else
        {
            Log.e("SendVKRes", String.valueOf(res));
        }
        return success;
    }

    /**
     * Double-checked locking: the unsynchronized read serves the common case, and the second read
     * under the lock keeps two threads from both running the constructor.
     */
    public static VK getInstance() {
        VK localInstance = Instance;
        if (localInstance == null) {
            synchronized (VK.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new VK();
                }
            }
        }
        return localInstance;
    }


    /**
     * Receives the AsyncTask result, which here is an ArrayList<OwnerObject>.
     */
    public interface OnVKListener
    {
        void onResult(Object o);
    }
}
