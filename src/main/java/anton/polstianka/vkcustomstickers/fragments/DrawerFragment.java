/*
 * Hosts the main screen inside a navigation drawer. The view is inflated in onCreateView and wired
 * in onActivityCreated: menu items replace the child content with a list or recent fragment, or
 * ask the host to open a chat. The header is filled with the current user's photo and name. A
 * switch starts or stops BubbleService, and on Android M and later it first asks for overlay
 * permission. openDrawer needs onActivityCreated to have run with a view, because drawerLayout is
 * only set there.
 */
package anton.polstianka.vkcustomstickers.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import anton.polstianka.vkcustomstickers.Application;
import anton.polstianka.vkcustomstickers.BubbleService;
import anton.polstianka.vkcustomstickers.FragmentListener;
import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.StartActivity;
import anton.polstianka.vkcustomstickers.UI;
import anton.polstianka.vkcustomstickers.vk.OwnerObject;
import anton.polstianka.vkcustomstickers.vk.VK;

import com.facebook.drawee.view.SimpleDraweeView;

public class DrawerFragment extends Fragment {

    private FragmentListener mListener;
    /**
     * Set only in onActivityCreated and null before that, so openDrawer and the menu listener
     * depend on that call.
     */
    private DrawerLayout drawerLayout;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        // With no view, the fragment asks the host to remove it and skips all setup.
        if(getView() == null){
            mListener.onFragmentRemove(this);
        } else {
            drawerLayout = (DrawerLayout) getView().findViewById(R.id.drawer);
            drawerLayout.closeDrawers();
            NavigationView navigation_view = (NavigationView) getView().findViewById(R.id.navigation_view);
            // The switch is the action view of the bubble menu item, not a separate view in the
            // layout.
            final SwitchCompat switchBubble = (SwitchCompat) navigation_view.getMenu().findItem(R.id.nav_bubble).getActionView();
            // Set before the change listener is attached further down, so this initial state does
            // not start or stop the service.
            switchBubble.setChecked(Application.startBubble);
            navigation_view.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.nav_main:
                            // The chat opens through the host rather than replacing the drawer
                            // content; the drawer then closes like it does for other items.
                            mListener.onFragmentOpen(ChatFragment.newInstance(34619568, "Чат по стикерам", false));
                            break;
                        case R.id.nav_bubble:
                            // Flipping the switch fires its change listener. The early return
                            // keeps the drawer open.
                            switchBubble.setChecked(!Application.startBubble);
                            return true;
                        case R.id.nav_default:
                            setFragment(ListFragment.newInstance(ListFragment.TYPE_STICKERS));
                            break;
                        case R.id.nav_unique:
                            // The list type is passed as the literal 1, not as a named constant.
                            setFragment(ListFragment.newInstance(1));
                            break;
                        case R.id.nav_general:
                            setFragment(ListFragment.newInstance(ListFragment.TYPE_CHATS));
                            break;
                        case R.id.nav_recent:
                            setFragment(RecentFragment.newInstance());
                            break;
                    }
                    drawerLayout.closeDrawers();
                    return true;
                }
            });
            // The default list (type 0) is loaded only when no child is shown yet, so a list chosen
            // before the activity was created again stays.
            if (getChildFragmentManager().findFragmentById(R.id.content) == null)
                setFragment(ListFragment.newInstance(ListFragment.TYPE_STICKERS));
            FrameLayout headerView = (FrameLayout) navigation_view.getHeaderView(0);
            // Top padding equals the status bar height, and the header is 140 dp plus that height,
            // so its content sits below the status bar.
            headerView.setPadding(UI.dp(16), UI.statusBarHeight, 0, 0);
            headerView.setBackgroundColor(StartActivity.appColor);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(140) + UI.statusBarHeight);
            headerView.setLayoutParams(params);
            // The header shows the owner record for the current userId.
            OwnerObject ownerObject = VK.getOwner(VK.userId);

            SimpleDraweeView photo = (SimpleDraweeView) headerView.findViewById(R.id.photo);

            photo.setImageURI(ownerObject.getUri());

            TextView name = (TextView) headerView.findViewById(R.id.name);
            name.setText(ownerObject.name);
            TextView status = (TextView) headerView.findViewById(R.id.status);
            status.setText("dfdsfsd");

            switchBubble.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The flag changes right away, before any permission check, while
                    // setStartBubble is only called on the paths that start or stop the service.
                    Application.startBubble = b;
                    if (Application.startBubble) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // On API 23 and later without overlay permission, the system settings
                            // screen for this package opens with request code 101 from the
                            // activity, and the service is not started here. With permission, the
                            // setting is stored and the service starts.
                            if (!Settings.canDrawOverlays(getContext())) {
                                getActivity().startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getContext().getPackageName())), 101);
                            } else {
                                Application.setStartBubble(Application.startBubble);
                                getActivity().startService(new Intent(getContext(), BubbleService.class));
                            }
                        } else {
                            Application.setStartBubble(Application.startBubble);
                            getActivity().startService(new Intent(getContext(), BubbleService.class));
                        }
                    } else {
                        // Turning the switch off stores the setting and stops the service.
                        Application.setStartBubble(Application.startBubble);
                        getActivity().stopService(new Intent(getContext(), BubbleService.class));
                    }
                }
            });
        }
    }

    private void setFragment(Fragment fragment){
        // commitAllowingStateLoss lets the replace go through even after the activity saved its
        // state, although that change may then be lost on restore.
        getChildFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
    }

    public void openDrawer(){
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drawer_layout, container, false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (FragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " error");
        }
    }

    public static DrawerFragment newInstance() {
        return new DrawerFragment();
    }
}
