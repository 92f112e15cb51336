package anton.polstianka.vkcustomstickers;

/**
 * A menu row of AppAdapter: an icon resource and a title.
 */
public class MenuObject {
    public int icon;
    public String title;
}
