/*
 * Holds a title and a checked state for one switch entry.
 */
package anton.polstianka.vkcustomstickers;

public class SwitchObject {
    public String title;
    public boolean check;
    public SwitchObject(String _title, boolean _check){title = _title; check = _check;}
}
