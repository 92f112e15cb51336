package anton.polstianka.vkcustomstickers;

import anton.polstianka.vkcustomstickers.vk.DialogObject;
import anton.polstianka.vkcustomstickers.vk.ItemObject;

import java.util.Comparator;

/**
 * Orders ItemObject by updated and DialogObject by date, both descending. Mixed or other types, or
 * a thrown error, compare as equal (0).
 */
public class SortDate implements Comparator<Object> {
    // Newest first
    @Override
    public int compare(Object lhs, Object rhs) {
        int ab = 0;
        try{
            if(lhs instanceof ItemObject && rhs instanceof ItemObject){
                long ab1 = ((ItemObject )lhs).updated;
                long ab2 = ((ItemObject )rhs).updated;
                // A ternary is used instead of subtraction because the difference of two longs
                // cast to int could overflow.
                ab = (ab1 < ab2 ? 1 : (ab1 == ab2 ? 0 : -1));
            } else if(lhs instanceof DialogObject && rhs instanceof DialogObject){
                long ab1 = ((DialogObject )lhs).date;
                long ab2 = ((DialogObject )rhs).date;
                ab = (ab1 < ab2 ? 1 : (ab1 == ab2 ? 0 : -1));
            }
        } catch (Throwable e){
            ab = 0;
        }
        return ab;
    }
}
