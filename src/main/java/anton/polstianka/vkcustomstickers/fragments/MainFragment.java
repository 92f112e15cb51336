/*
 * Hosts a four-page ViewPager under a TabsBarView. onCreateView inflates the layout and pushes the
 * pager below the bar; onActivityCreated then attaches the pager adapter and links the tabs to it.
 * Pages 0 and 2 are ListFragment lists of stickers and chats, page 1 is MyStickersFragment and
 * page 3 is AppFragment. A failure while building the view starts StartActivity.
 */
package anton.polstianka.vkcustomstickers.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import anton.polstianka.vkcustomstickers.FragmentListener;
import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.StartActivity;
import anton.polstianka.vkcustomstickers.views.TabsBarView;

public class MainFragment extends Fragment {
	private FragmentListener mListener;
	private ViewPager viewPager;
	private TabsBarView toolbar;

	public MainFragment() {
		// Required empty public constructor
	}

	public static MainFragment newInstance() {
		MainFragment fragment = new MainFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		try {
			view = inflater.inflate(R.layout.main_layout, container, false);

			toolbar = (TabsBarView) view.findViewById(R.id.toolbar);
			viewPager = (ViewPager) view.findViewById(R.id.viewpager);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
			);
			// The top margin equals the bar's marginTop, so the pages begin below the tab bar
			// instead of under it.
			params.setMargins(0, toolbar.marginTop, 0, 0);
			viewPager.setLayoutParams(params);

			setTitle(getString(R.string.app_name));

		} catch (Throwable e) {
			startActivity(new Intent(getContext(), StartActivity.class));
			view = new View(container.getContext());
		}
		return view;
	}

	private void setTitle(String title) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this instance across configuration changes.
		setRetainInstance(true);
		// Uses the child fragment manager, because the pages are nested inside this fragment.
		viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager()));
		toolbar.setupWithViewPager(viewPager);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mListener = (FragmentListener)context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " error");
		}
	}

	/**
	 * FragmentStatePagerAdapter may destroy off-screen pages and keep only their saved state, so
	 * getItem can be called again for the same position.
	 */
	private class ViewPagerAdapter extends FragmentStatePagerAdapter {

		public ViewPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			// For the list pages the position doubles as the ListFragment type: 0 is TYPE_STICKERS
			// and 2 is TYPE_CHATS.
			return
					position == 3 ?
							AppFragment.newInstance() :
							position == 1 ?
									MyStickersFragment.newInstance() :
									ListFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return 4;
		}
	}
}
