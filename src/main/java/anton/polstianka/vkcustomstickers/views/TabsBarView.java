/*
 * Builds a top app bar: a frame painted with StartActivity.appColor and padded by the status bar
 * height, holding a tab strip on the left, a collapsible search field on the right, and a 3 dp
 * shadow strip below. Expanding the search hides the tabs and widens the field to full width, and
 * closing it restores both. Each query text change is sent to AppCenter as a SEARCH event. Each
 * constructor runs init first, and setupWithViewPager then binds the tabs to a pager, sets four
 * tab icons and hides search on the fourth page.
 */
package anton.polstianka.vkcustomstickers.views;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import anton.polstianka.vkcustomstickers.AppCenter;
import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.StartActivity;
import anton.polstianka.vkcustomstickers.UI;

public class TabsBarView extends FrameLayout {

    /**
     * Holds UI.dp(56) while children are sized, then grows by the status bar height, so it ends as
     * the total bar height and the shadow's top offset.
     */
    public int marginTop;
    private TabLayout tabLayout;
    private SearchView searchView;

    private void init(){
        try {
            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            // Set before the tab and search params are built, because both use this value as their
            // height.
            marginTop = UI.dp(56);
            FrameLayout frameLayout = new FrameLayout(getContext());
            frameLayout.setBackgroundColor(StartActivity.appColor);
            // Pushes the tabs and search below the status bar; the outer height grows by the same
            // amount further down, so the content keeps its full height.
            frameLayout.setPadding(0, UI.statusBarHeight, 0, 0);
            this.tabLayout = new TabLayout(getContext());
            this.tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
            FrameLayout.LayoutParams tabLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, this.marginTop);
            tabLayoutParams.setMargins(UI.dp(6), 0, 0, 0);
            tabLayoutParams.gravity = Gravity.LEFT;
            frameLayout.addView(this.tabLayout, tabLayoutParams);
            searchView = new SearchView(getContext());
            // Collapsed search is a square of the bar height, the same size onClose restores.
            FrameLayout.LayoutParams svParams = new FrameLayout.LayoutParams(marginTop, marginTop);
            svParams.gravity = Gravity.RIGHT;
            searchView.setOnSearchClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The square svParams would clip the expanded field, so the tabs are hidden
                    // and the params are replaced with full-width ones.
                    tabLayout.setVisibility(View.GONE);
                    FrameLayout.LayoutParams lp;
                    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(56));
                    lp.gravity = Gravity.LEFT;
                    searchView.setLayoutParams(lp);
                    searchView.requestFocus();
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {
                    // Returning true overrides SearchView's default close handling, which is why
                    // collapsing and clearing focus are done explicitly here.
                    tabLayout.setVisibility(View.VISIBLE);
                    searchView.onActionViewCollapsed();
                    searchView.clearFocus();
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UI.dp(56), UI.dp(56));
                    lp.gravity = Gravity.RIGHT;
                    searchView.setLayoutParams(lp);
                    return true;
                }
            });
            // Internal SearchView parts are found by their support library ids and restyled to
            // white on a transparent background.
            View plate = searchView.findViewById(R.id.search_plate);
            plate.setBackgroundResource(R.drawable.transparent);
            SearchView.SearchAutoComplete queryTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            queryTextView.setHint("Поиск");
            queryTextView.setTextColor(Color.WHITE);
            queryTextView.setHintTextColor(Color.parseColor("#80ffffff"));
            UI.setCursorDrawableColor(queryTextView, Color.WHITE);
            queryTextView.setPadding(0, 0, 0, 0);
            ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
            searchButton.setPadding(0, 0, UI.dp(2), 0);
            searchButton.setImageResource(R.mipmap.ic_search);
            ImageView closeIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
            closeIcon.setPadding(0, 0, 0, 0);
            closeIcon.setImageResource(R.mipmap.ic_close);
            frameLayout.addView(this.searchView, svParams);
            // Added only after the children were sized, so tabs and search keep the 56 dp height.
            // For example, a 50 px status bar with a 150 px bar gives a 200 px frame.
            if (UI.statusBarHeight > 0)
                marginTop += UI.statusBarHeight;
            this.addView(frameLayout, new LayoutParams(LayoutParams.MATCH_PARENT, marginTop));
            View shadow = new View(getContext());
            shadow.setBackgroundResource(R.drawable.header_shadow);
            FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(3), Gravity.TOP);
            // A top margin equal to the full bar height places the shadow directly under the bar.
            shadowParams.setMargins(0, marginTop, 0, 0);
            this.addView(shadow, shadowParams);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to SearchView's default behaviour.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.e("SearchEvent", newText);
                    // Fires on every change, including when the text becomes empty.
                    AppCenter.getInstance().sendEvent(AppCenter.SEARCH, newText);
                    return true;
                }
            });
        }catch (Throwable e){

        }
    }

    public void setBgColor(int color){
        // Colors only the tab strip, not the surrounding frame painted with appColor.
        tabLayout.setBackgroundColor(color);
    }

    public void setupWithViewPager(final ViewPager viewPager){
        try {
            tabLayout.setupWithViewPager(viewPager);
            // Icons are assigned by tab position 0 to 3, matching the order of the pager's pages.
            tabLayout.getTabAt(0).setIcon(R.mipmap.ic_stickers);
            tabLayout.getTabAt(1).setIcon(R.mipmap.ic_sticker);
            tabLayout.getTabAt(2).setIcon(R.mipmap.ic_chats);
            tabLayout.getTabAt(3).setIcon(R.mipmap.ic_settings);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageSelected(int i) {
                    // On page 3 search is hidden and tabs are forced visible, so an expanded
                    // search there cannot leave the tabs hidden.
                    if (i == 3) {
                        searchView.setVisibility(View.GONE);
                        tabLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Tabs show only while search is collapsed, so returning from page 3
                        // restores whichever search state was left.
                        if (searchView.isIconified()) tabLayout.setVisibility(View.VISIBLE);
                        else tabLayout.setVisibility(View.GONE);
                        searchView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        }catch (Throwable e){

        }
    }

    /**
     * All three constructors call init after super, so the bar is built whether created in code or
     * inflated from XML.
     */
    public TabsBarView(Context context) {
        super(context);
        init();
    }

    public TabsBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabsBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
