/*
 * Shows one sticker's image in a square that takes the full width, below a toolbar with a Back
 * arrow that closes the fragment. The views are built in code, not inflated, and the image address
 * comes from the "png" argument that newInstance stores.
 */
package anton.polstianka.vkcustomstickers.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.views.ActionBar;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A sticker's image at full width below a bar with Back.
 */
public class ViewFragment extends BaseFragment {

    private ActionBar toolbar;
    private SimpleDraweeView image;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(container.getContext());
        toolbar = new ActionBar(container.getContext());
        image = new SimpleDraweeView(container.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The image's top margin is the toolbar's getMarginTop(), so it starts below that offset.
        params.setMargins(0, toolbar.getMarginTop(), 0, 0);
        layout.addView(image, params);
        // Added after the image, so the toolbar draws above it where they overlap.
        layout.addView(toolbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    public void fragmentCreated(Bundle arguments) {
        toolbar.setTitle("Стикер");
        toolbar.setNavigationIcon(R.drawable.ic_action_back_black);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Square at full width, the whole sticker shown.
        image.setAspectRatio(1f);
        image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        // The "png" argument may also hold a thumb address: StickersFragment passes the thumb for
        // stickers whose png starts with "doc".
        image.setImageURI(Uri.parse(arguments.getString("png")));
    }

    /**
     * The one argument is the address to show, under the key "png" that fragmentCreated reads.
     */
    public static ViewFragment newInstance(String png) {
        Bundle bundle = new Bundle();
        bundle.putString("png", png);
        ViewFragment fragment = new ViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
