/*
 * Holds one dialog's summary; by default it is the current user's own message without media.
 */
package anton.polstianka.vkcustomstickers.vk;

public class DialogObject {
    public int from=VK.userId;
    public int date;
    public String body;
    public OwnerObject ownerObject;
    public TopicObject topicObject = null;
    public boolean media = false;
    public boolean my = true;
}
