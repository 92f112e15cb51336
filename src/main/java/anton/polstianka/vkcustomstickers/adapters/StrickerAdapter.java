/*
 * Declares an empty public class with no fields or methods.
 */
package anton.polstianka.vkcustomstickers.adapters;

public class StrickerAdapter {
}
