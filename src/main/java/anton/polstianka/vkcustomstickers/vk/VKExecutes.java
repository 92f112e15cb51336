/*
 * Builds VKScript source for VK's execute API method, where each script runs several API calls in
 * one request and returns one combined object. send splits recipients into plain user ids and
 * other peer ids, and emits messages.send calls that all share one attachment. stickers merges
 * album lists from three fixed owners. The two chats methods read Args.offset, so the caller must
 * pass an offset argument along with their script.
 */
package anton.polstianka.vkcustomstickers.vk;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;

public class VKExecutes {

    /**
     * Returns script text and sends nothing by itself. An empty list passed in gets VK.userId
     * added to it in place, while a null list is swapped for a new one, so only the empty case
     * changes the caller's list.
     */
    public static String send(ArrayList<Integer> userIds, String attachments, String messageText) {
        if (userIds == null)
            userIds = new ArrayList<>();
        if (userIds.size() == 0)
            userIds.add(VK.userId);
        try {
            // A list of more than 25 is cut to its first 25 entries; a list of exactly 25 is kept
            // whole.
            if (userIds.size() > 25)
                userIds = new ArrayList<>(userIds.subList(0, 25));
        } catch (Throwable ignored) {
        }
        // A null or empty attachment string is replaced by a fixed document reference, so every
        // generated send carries an attachment.
        if (TextUtils.isEmpty(attachments))
            attachments = "doc-125496586_437684428";

        ArrayList<Integer> users = new ArrayList<>();
        ArrayList<Integer> peers = new ArrayList<>();

        // Ids strictly between 0 and 2000000000 go to users and share one call through user_ids.
        // Everything else gets its own call with peer_id, including 0, negative ids and values
        // from 2000000000 up. For example, [5, -10, 2000000003] gives users [5] and peers [-10,
        // 2000000003].
        for (int userId : userIds) {
            if (userId > 0 && 2000000000 > userId)
                users.add(userId);
            else
                peers.add(userId);
        }

        // quote adds the surrounding quotes and escapes the text, so quotes or line breaks in the
        // message stay inside a string literal of the script; the same literal is reused in every
        // call.
        String message = JSONObject.quote(messageText);
        String execute = "var docId = " + JSONObject.quote(attachments) +
                ";return {\"users\":";
        // An empty group gets the literal 1 in its slot instead of a call, so the returned object
        // always has both a users key and a peers key.
        if (users.size() != 0)
            execute += "API.messages.send({\"message\":" + message + ",\"attachment\":docId,\"user_ids\":\"" +
                    TextUtils.join(",", users) + "\"})";
        else
            execute += "1";
        execute += ",\"peers\":[";
        if (peers.size() == 0)
            execute += "1";
        else {
            // A comma goes between calls but not after the last one, so peers [-10, 2000000003]
            // give two sends separated by one comma inside the array.
            for (int i = 0; i < peers.size(); i++) {
                execute += "API.messages.send({\"message\":" + message +
                        ",\"attachment\":docId,\"peer_id\":\"" + peers.get(i) + "\"})";
                if (i != peers.size() - 1)
                    execute += ",";
            }
        }
        return execute + "]};";
    }
    /**
     * Fetches album lists with covers for three fixed owner ids and joins their items arrays into
     * one list, in the order vkAlbum, docAlbum, pngAlbum.
     */
    public static String stickers() {
        return "var docAlbum = API.photos.getAlbums(" +
                "{\"owner_id\":-125496586,\"need_covers\":1});\n" +
                "var pngAlbum = API.photos.getAlbums(" +
                "{\"owner_id\":-125257335,\"need_covers\":1});\n" +
                "var vkAlbum = API.photos.getAlbums(" +
                "{\"owner_id\":-67887231,\"need_covers\":1});\n" +
                "\n" +
                "return {\"items\":vkAlbum.items + docAlbum.items + pngAlbum.items};";
    }

    /**
     * Reads one page of 20 dialogs starting at Args.offset, taking the message object of each
     * item. A message gets media set to 1 when it has forwarded messages, geo or attachments, and
     * those fields are dropped. A group chat gets peer_id = chat_id + 2000000000, so chat 7
     * becomes 2000000007, which send would route through peer_id. A user_id of -42 gives peer_id
     * -42 and queues 42 for groups.getById. The collected ids then fill groups, profiles and chats
     * in the same response.
     */
    public static String chatsForGroup() {
        return "var dialogs = API.messages.getDialogs({\"count\":20,\"offset\":parseInt(Args.offset)}).items@.message;\n" +
                "var response = {};\n" +
                "var i = 0;\n" +
                "var usersIds = [];\n" +
                "var groupsIds = [];\n" +
                "var chatsIds = [];\n" +
                "var items = [], topic = [];\n" +
                "var dialog, id;\n" +
                "while (i != dialogs.length) {\n" +
                "    dialog = dialogs[i];\n" +
                "    dialog.media = 0;\n" +
                "    if (parseInt(dialog.fwd_messages) != 0) {\n" +
                "        dialog.media = 1;\n" +
                "        delete dialog.fwd_messages;\n" +
                "    }\n" +
                "    if (parseInt(dialog.geo) != 0) {\n" +
                "        dialog.media = 1;\n" +
                "        delete dialog.geo;\n" +
                "    }\n" +
                "    if (parseInt(dialog.attachments) != 0) {\n" +
                "        dialog.media = 1;\n" +
                "        delete dialog.attachments;\n" +
                "    }\n" +
                "    if (parseInt(dialog.chat_id) != 0) {\n" +
                "        id = dialog.chat_id;\n" +
                "        dialog.peer_id = id + 2000000000;\n" +
                "        chatsIds.push(id);\n" +
                "        delete dialog.chat_active;\n" +
                "    } else {\n" +
                "        id = parseInt(dialog.user_id);\n" +
                "         if (id != 0) {\n" +
                "             if (id > 0) {\n" +
                "                 dialog.peer_id = id;\n" +
                "                 usersIds.push(id);\n" +
                "             } else {\n" +
                "                 id = -id;\n" +
                "                 if (id > 2000000000) {\n" +
                "                    dialog.peer_id = -id;\n" +
                "                    usersIds.push(-id);\n" +
                "                 } else {\n" +
                "                    dialog.peer_id = -id;\n" +
                "                    groupsIds.push(id);\n" +
                "                 }\n" +
                "             }\n" +
                "         }\n" +
                "    }\n" +
                "    items.push(dialog);\n" +
                "    i = i + 1;\n" +
                "}\n" +
                "response.dialogs = items;\n" +
                "\n" +
                "response.groups = API.groups.getById({\"group_ids\":groupsIds,\"fields\":\"photo_100,photo_50,verified,has_photo,sex\"});\n" +
                "response.profiles = API.users.get({\"user_ids\":usersIds,\"fields\":\"photo_50,photo_100,sex,verified,has_photo,online,last_seen,sex\"});\n" +
                "response.chats = API.messages.getChat({\"chat_ids\":chatsIds,\"fields\":\"photo_50,photo_100,sex,verified,has_photo,online,last_seen,sex\"});\n" +
                "\n" +
                "return response;";
    }

    /**
     * Returns the same dialog page and lookups as chatsForGroup, plus topics from a fixed group
     * board with two-message previews cut to 90 characters. One topic with a fixed id is swapped
     * for a topic loaded from a second group. The swapped topic is then given back the first id
     * and a fixed title, so it keeps its place and id in the list.
     */
    public static String chatsForUser() {
        return "var topics = API.board.getTopics({\"group_id\":127135082,\"preview\":2,\"preview_length\":90}).items;\n" +
                "var dialogs = API.messages.getDialogs({\"count\":20,\"offset\":parseInt(Args.offset)}).items@.message;\n" +
                "var response = {};\n" +
                "var i = 0;\n" +
                "var usersIds = [];\n" +
                "var groupsIds = [];\n" +
                "var chatsIds = [];\n" +
                "var items = [], topic = [];\n" +
                "var dialog, id;\n" +
                "while (i != topics.length) {\n" +
                "    dialog = topics[i];\n" +
                "    if (dialog.id == 34619568) {\n" +
                "       dialog = API.board.getTopics({\"group_id\":125257335,\"topic_ids\":34199362,\"preview\":2,\"preview_length\":90}).items[0];\n" +
                "       dialog.id = 34619568;\n" +
                "       dialog.title = \"Чат по стикерам\";\n" +
                "    }\n" +
                "    topic.push(dialog);\n" +
                "    i = i + 1;\n" +
                "}\n" +
                "var i = 0;\n" +
                "while (i != dialogs.length) {\n" +
                "    dialog = dialogs[i];\n" +
                "    dialog.media = 0;\n" +
                "    if (parseInt(dialog.fwd_messages) != 0) {\n" +
                "        dialog.media = 1;\n" +
                "        delete dialog.fwd_messages;\n" +
                "    }\n" +
                "    if (parseInt(dialog.geo) != 0) {\n" +
                "        dialog.media = 1;\n" +
                "        delete dialog.geo;\n" +
                "    }\n" +
                "    if (parseInt(dialog.attachments) != 0) {\n" +
                "        dialog.media = 1;\n" +
                "        delete dialog.attachments;\n" +
                "    }\n" +
                "    if (parseInt(dialog.chat_id) != 0) {\n" +
                "        id = dialog.chat_id;\n" +
                "        dialog.peer_id = id + 2000000000;\n" +
                "        chatsIds.push(id);\n" +
                "        delete dialog.chat_active;\n" +
                "    } else {\n" +
                "        id = parseInt(dialog.user_id);\n" +
                "         if (id != 0) {\n" +
                "             if (id > 0) {\n" +
                "                 dialog.peer_id = id;\n" +
                "                 usersIds.push(id);\n" +
                "             } else {\n" +
                "                 id = -id;\n" +
                "                 if (id > 2000000000) {\n" +
                "                    dialog.peer_id = -id;\n" +
                "                    usersIds.push(-id);\n" +
                "                 } else {\n" +
                "                    dialog.peer_id = -id;\n" +
                "                    groupsIds.push(id);\n" +
                "                 }\n" +
                "             }\n" +
                "         }\n" +
                "    }\n" +
                "    items.push(dialog);\n" +
                "    i = i + 1;\n" +
                "}\n" +
                "response.topics = topic;\n" +
                "response.dialogs = items;\n" +
                "\n" +
                "response.groups = API.groups.getById({\"group_ids\":groupsIds,\"fields\":\"photo_50,photo_100,verified,has_photo,sex\"});\n" +
                "response.profiles = API.users.get({\"user_ids\":usersIds,\"fields\":\"photo_50,photo_100,sex,verified,has_photo,online,last_seen,sex\"});\n" +
                "response.chats = API.messages.getChat({\"chat_ids\":chatsIds,\"fields\":\"photo_50,photo_100,sex,verified,has_photo,online,last_seen,sex\"});\n" +
                "\n" +
                "return response;";
    }

}
