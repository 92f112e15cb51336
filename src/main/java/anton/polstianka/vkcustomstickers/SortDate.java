/*
 * Orders ItemObjects by updated and DialogObjects by date, newest first. Pairs of other or mixed
 * types, and any pair that throws, compare as equal.
 */
package anton.polstianka.vkcustomstickers;

import anton.polstianka.vkcustomstickers.vk.DialogObject;
import anton.polstianka.vkcustomstickers.vk.ItemObject;

import java.util.Comparator;

public class SortDate implements Comparator<Object> {
    // Newest first
    @Override
    public int compare(Object lhs, Object rhs) {
        int result = 0;
        try{
            if(lhs instanceof ItemObject && rhs instanceof ItemObject){
                long lhsDate = ((ItemObject )lhs).updated;
                long rhsDate = ((ItemObject )rhs).updated;
                // The order is descending: an lhs updated of 100 against an rhs of 200 returns 1,
                // so rhs sorts ahead.
                result = (lhsDate < rhsDate ? 1 : (lhsDate == rhsDate ? 0 : -1));
            } else if(lhs instanceof DialogObject && rhs instanceof DialogObject){
                long lhsDate = ((DialogObject )lhs).date;
                long rhsDate = ((DialogObject )rhs).date;
                result = (lhsDate < rhsDate ? 1 : (lhsDate == rhsDate ? 0 : -1));
            }
        } catch (Throwable e){
            result = 0;
        }
        return result;
    }
}
