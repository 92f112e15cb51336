/*
 * Builds a vertical header bar: an optional status-bar spacer, a 56dp Toolbar and a 3px shadow
 * strip, stacked in that order. While building them, it adds the spacer and toolbar heights into
 * marginTop so callers can push their content below the bar. The other public methods pass
 * straight through to the inner toolbar. The two color setters repaint both the toolbar and the
 * spacer so they stay the same color.
 */
package anton.polstianka.vkcustomstickers.views;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.UI;

public class ActionBar extends LinearLayout {
    private Toolbar toolbar;
    /**
     * Total height in pixels of the spacer plus the toolbar; the 3px shadow is not counted. For
     * example, a 24px status bar and dp(56)=168px at 3x density give 192.
     */
    private int marginTop = 0;

    public ActionBar(Context context){
        super(context);
        init();
    }
    public ActionBar(Context context, @Nullable AttributeSet attrs){
        super(context,attrs);
        init();
    }
    public ActionBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }

    public int getMarginTop(){
        return marginTop;
    }
    private void init(){
        // Starts from an empty layout so the stacked children are always spacer, toolbar, shadow.
        removeAllViews();
        setOrientation(VERTICAL);
        // The spacer exists only when UI.statusBarHeight is positive, which is why the color
        // setters check the same condition before looking it up by id.
        if(UI.statusBarHeight>0) {
            marginTop += UI.statusBarHeight;
            View statusLine = new View(getContext());
            statusLine.setId(R.id.status_bar_view);
            // Copies whatever background the super constructor applied from the attributes, before
            // that background is replaced at the end of init.
            statusLine.setBackgroundDrawable(getBackground());
            addView(statusLine, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.statusBarHeight));
        }

        toolbar = new Toolbar(getContext());
        toolbar.setSubtitleTextColor(Color.WHITE);
        toolbar.setBackgroundDrawable(getBackground());
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(56)));
        marginTop += UI.dp(56);

        View shadow = new View(getContext());
        shadow.setBackgroundResource(R.drawable.header_shadow);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 3);
        addView(shadow, params);

        // The bar's color now comes from its children; the container itself shows
        // R.drawable.transparent.
        setBackgroundResource(R.drawable.transparent);
    }

    public void inflateMenu(int resId){
        // Any Throwable from inflating the menu resource is discarded, leaving the menu as it was.
        try {
            toolbar.inflateMenu(resId);
        }catch (Throwable e){}
    }
    public void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener listener){
        toolbar.setOnMenuItemClickListener(listener);
    }
    public Menu getMenu(){return toolbar.getMenu();}

    public void setNavigationIcon(int resId){
        toolbar.setNavigationIcon(resId);
    }
    public void setNavigationOnClickListener(View.OnClickListener listener){
        toolbar.setNavigationOnClickListener(listener);
    }

    /**
     * Takes a resource id, not a color value; use setBgColor for an ARGB int.
     */
    public void setBackgroundColorRes(int color){
        try {
            toolbar.setBackgroundResource(color);
            if(UI.statusBarHeight>0) {
                findViewById(R.id.status_bar_view).setBackgroundResource(color);
            }
        }catch (Throwable e){}
    }
    public void setBgColor(int color) {
        try {
            toolbar.setBackgroundColor(color);
            if(UI.statusBarHeight>0){
                findViewById(R.id.status_bar_view).setBackgroundColor(color);
            }
        }catch (Throwable e){}
    }

    public void setTitle(CharSequence title){
        toolbar.setTitle(title);
    }
    public void setSubTitle(String t){
        toolbar.setSubtitle(t);
    }
}
