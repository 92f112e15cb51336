package anton.polstianka.vkcustomstickers.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.UI;

/**
 * Gap between two sections of a list: a grey strip with the shadow of the section above at its
 * top and the shadow of the section below at its bottom.
 */
public class ShadowView extends FrameLayout {

    public ShadowView(Context context) {
        super(context);
        setBackgroundColor(0xfff0f0f0);
        View top = new View(context);
        top.setBackgroundResource(R.drawable.header_shadow);
        // Each shadow strip is 3 dp high and spans the full width, so the grey background only
        // shows where the gap is taller than 6 dp.
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(3), Gravity.TOP));
        View bottom = new View(context);
        bottom.setBackgroundResource(R.drawable.header_shadow_reverse);
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(3), Gravity.BOTTOM));
    }
}
