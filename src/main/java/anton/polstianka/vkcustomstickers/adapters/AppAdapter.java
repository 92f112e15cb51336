/*
 * Builds the settings screen as a RecyclerView list whose rows come from one mixed list of marker
 * Strings, MenuObjects and SwitchObjects. getItemViewType maps each entry to a numeric view type,
 * onCreateViewHolder builds the matching holder for that number, and onBindViewHolder fills it.
 * Several rows are handled by fixed position (3, 4, 5, 8, 9, 10 and 11), so the order of entries
 * in the constructor has to stay in step with those switch cases. Switch changes write static
 * Application flags and the "settings" preferences, while the bubble switch goes through
 * startBubble, which may first ask for login or overlay permission through AppCenter events before
 * starting or stopping BubbleService.
 */
package anton.polstianka.vkcustomstickers.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import anton.polstianka.vkcustomstickers.AppCenter;
import anton.polstianka.vkcustomstickers.Application;
import anton.polstianka.vkcustomstickers.BubbleService;
import anton.polstianka.vkcustomstickers.Helper;
import anton.polstianka.vkcustomstickers.MenuObject;
import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.StartActivity;
import anton.polstianka.vkcustomstickers.SwitchObject;
import anton.polstianka.vkcustomstickers.UI;
import anton.polstianka.vkcustomstickers.views.ShadowView;
import anton.polstianka.vkcustomstickers.vk.VK;
import anton.polstianka.vkcustomstickers.vk.VKStorage;

import java.util.ArrayList;

public class AppAdapter extends RecyclerView.Adapter
{
    /**
     * Row model: a String is a marker or section title, a MenuObject is an icon row, and a
     * SwitchObject is a toggle row.
     */
    private ArrayList<Object> menus;
    /**
     * Stays null until setAccountsIds is called; the accounts row and the page listener both check
     * for null before using it.
     */
    private ArrayList<Integer> accountsIds = null;

    /**
     * Reassigned each time a custom view row is bound, so it only refers to the most recently
     * created label.
     */
    private TextView text;

    /**
     * 10dp converted to pixels once, when the class loads.
     */
    private static int padding = UI.dp(10);
    /**
     * Only position 0, the accounts row, is rebound, because that is the only row that reads the
     * ids.
     */
    public void setAccountsIds(ArrayList<Integer> accountsIds) {
        this.accountsIds = accountsIds;
        notifyItemChanged(0);
    }

    /**
     * The resulting positions are 0 accounts, 1 add account, 2 section title, 3 to 5 switches, 6
     * help, 7 section title, 8 bubble text, 9 bubble switch, 10 opacity, 11 size.
     */
    public AppAdapter()
    {
        this.menus = new ArrayList<>();

        // Marker string that getItemViewType turns into the accounts pager row rather than a
        // visible title.
        menus.add("accounts");

        MenuObject createAccount = new MenuObject();
        createAccount.icon = R.drawable.ic_action_add;
        createAccount.title = "Добавить аккаунт";
        menus.add(createAccount);

        menus.add("Другое");

        menus.add(new SwitchObject("Автообновления в чате", true));
        menus.add(new SwitchObject("Показывать весь список стикеров", true));
        menus.add(new SwitchObject("Скрыть общие чаты", true));

        MenuObject help = new MenuObject();
        help.icon = R.drawable.ic_action_help;
        help.title = "Как Пользоваться? (Помощь)";
        menus.add(help);

        menus.add("Бабл");
        // "view" entries become empty FrameLayout rows whose content is picked by position in
        // onBindViewHolder.
        menus.add("view");
        menus.add(new SwitchObject("Показывать бабл", false));
        menus.add("view");
        menus.add("view");
    }

    /**
     * Dispatches on the holder class created by onCreateViewHolder, and for switch and view rows
     * also on the position.
     */
    @Override public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i)
    {
        if(viewHolder instanceof AccountsHolder)
        {
            // A fresh pager adapter is made on every bind; its ids are replaced only when ids have
            // been set, otherwise it keeps its own defaults.
            AccountsAdapter accountsAdapter = new AccountsAdapter();
            if(accountsIds != null)
            {
                accountsAdapter.ids = accountsIds;
            }
            ((AccountsHolder) viewHolder).viewPager.setAdapter(accountsAdapter);
            // The title counter only appears when there is more than one account. Otherwise the
            // title is the plain text.
            if(accountsIds != null && accountsIds.size() > 1)
            {
                ((AccountsHolder) viewHolder).title.setText("Аккаунты 1/"+accountsIds.size());
            }
            else ((AccountsHolder) viewHolder).title.setText("Аккаунты");
        }
        else if(viewHolder instanceof Holder)
        {
            Holder holder = (Holder) viewHolder;

            // Only type 0 rows reach here, and in this list those are always MenuObject entries.
            MenuObject menuItem = (MenuObject) menus.get(i);

            holder.icon.setImageResource(menuItem.icon);
            holder.title.setText(menuItem.title);
        }
        else if(viewHolder instanceof HolderTitle)
        {
            HolderTitle holder = (HolderTitle) viewHolder;

            // Title rows show the entry itself, for example "Другое" at position 2.
            holder.title.setText(String.valueOf(menus.get(i)));
        }
        else if(viewHolder instanceof HolderSwitch)
        {
            SwitchObject switchObject = (SwitchObject) menus.get(i);

            SwitchCompat switchCompat = ((HolderSwitch) viewHolder).switchView;

            // The checked state comes from the static Application flags for known positions rather
            // than from SwitchObject.check. Because setChecked fires the holder's listener when
            // the state changes, binding writes the same value back; for position 9 the equality
            // guard in startBubble turns that into a no-op.
            switch (i)
            {
                case 9:

                    switchCompat.setChecked(Application.startBubble);

                    break;

                case 3:

                    switchCompat.setChecked(Application.autoUpdate);

                    break;
                case 4:

                    switchCompat.setChecked(Application.loadAllList);

                    break;

                case 5:

                    switchCompat.setChecked(Application.hiddenPublicChats);

                    break;

                default:

                    switchCompat.setChecked(switchObject.check);

                    break;

            }


            // The title still comes from the SwitchObject, whatever the position.
            HolderSwitch holder = (HolderSwitch) viewHolder;
            holder.title.setText(switchObject.title);
        }
        else if(viewHolder instanceof HolderView)
        {
            HolderView holder = (HolderView) viewHolder;
            FrameLayout view = holder.layout;

            // A reused holder may still hold the children of another view row, so they are cleared
            // before new ones are added.
            view.removeAllViews();

            // Position 8 gets explanatory text, 10 the opacity slider and 11 the size slider; any
            // other view row stays empty.
            switch (i)
            {
                case 8:

                    text = new TextView(view.getContext());
                    text.setTextColor(Color.BLACK);
                    text.setPadding(padding, padding, padding, 0);

                    text.setText(Html.fromHtml("Бабл - это плавающая кнопка, которая позволяет быстро <b>открывать клавиатуру стикеров с любого экрана</b>, независимо от того, в каком приложении Вы находитесь"));


                    view.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                    break;

                case 10:

                    text = new TextView(view.getContext());
                    text.setTextColor(Color.BLACK);
                    text.setGravity(Gravity.CENTER);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    text.setPadding(padding, 0, padding, padding);

                    text.setText("Прозрачность бабла");

                    view.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(50)));

                    SeekBar seekBar = new SeekBar(view.getContext());
                    // Inverts the opacity into a 0 to 10 scale. For example, an opacity of 0.7
                    // gives round(7.0) = 7 and a progress of |10 - 7| = 3.
                    seekBar.setProgress(Math.abs(10 - Math.round(BubbleService.BUBBLE_OPACITY * 10f)));

                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags are forwarded as AppCenter events; the new value is
                            // not stored here.
                            if(fromUser)
                                AppCenter.getInstance().sendEvent(AppCenter.BUBBLE_OPACITY, progress);
                        }

                        @Override public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                    // Ten steps; for an opacity between 0 and 1 the progress set above falls
                    // within this range.
                    seekBar.setMax(10);

                    // Sliders are inactive while the bubble is off; toggling the bubble rebinds
                    // positions 10 and 11 to refresh this.
                    seekBar.setEnabled(Application.startBubble);

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // The 50dp top margin places the slider below the 50dp-high label inside the
                    // same FrameLayout.
                    layoutParams.setMargins(0, UI.dp(50), 0, UI.dp(20));

                    view.addView(seekBar, layoutParams);

                    break;

                case 11:

                    text = new TextView(view.getContext());
                    text.setTextColor(Color.BLACK);
                    text.setGravity(Gravity.CENTER);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    text.setPadding(padding, 0, padding, padding);

                    text.setText("Размер бабла");

                    view.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(50)));

                    SeekBar seekBar2 = new SeekBar(view.getContext());

                    // Size levels 0 to 6 map directly to progress, with no conversion as opacity
                    // needs.
                    seekBar2.setMax(6);
                    seekBar2.setProgress(BubbleService.BUBBLE_SIZE);

                    seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if(fromUser)
                                AppCenter.getInstance().sendEvent(AppCenter.BUBBLE_SIZE, progress);
                        }

                        @Override public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                    seekBar2.setEnabled(Application.startBubble);

                    FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams2.setMargins(0, UI.dp(50), 0, UI.dp(20));

                    view.addView(seekBar2, layoutParams2);

                    break;
            }


        }
    }


    /**
     * The type numbers must match the ones returned by getItemViewType; type 0 and any unmatched
     * number get the icon-and-title row.
     */
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        if(i == 1)
        {
            return new AccountsHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.accounts_item, viewGroup, false));
        }
        else if(i == 2)
        {
            return new HolderTitle(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.title_item, viewGroup, false));
        }
        else if(i == 3)
        {
            // A 12dp-high shadow strip built in code rather than inflated.
            ShadowView shadowView = new ShadowView(viewGroup.getContext());
            shadowView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, UI.dp(12)));
            return new HolderShadow(shadowView);
        }
        else if(i == 4)
        {
            return new HolderSwitch(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.switch_item, viewGroup, false));
        }
        else if(i == 5)
        {
            // An empty container; its children are added per position at bind time.
            FrameLayout view = new FrameLayout(viewGroup.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new HolderView(view);

        }
        else
        {
            return new Holder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.menu_item, viewGroup, false));
        }
    }

    @Override public int getItemCount() { return menus.size(); }

    /**
     * The returned numbers select the holder in onCreateViewHolder.
     */
    @Override public int getItemViewType(int position)
    {
        Object object = menus.get(position);

        if(object instanceof String)
        {
            String string = String.valueOf(object);
            // For example, "accounts" gives 1, "view" gives 5 and "Бабл" gives 2, a title row.
            return string.equals("accounts") ? 1 : string.equals("shadow") ? 3 : string.equals("view") ? 5 : 2;
        }
        else if(object instanceof MenuObject)
        {
            return 0;
        }
        else if(object instanceof SwitchObject)
        {
            return 4;
        }

        // Reached only for entries of another class, which then get the icon-and-title row.
        return 0;
    }

    class HolderView extends RecyclerView.ViewHolder
    {
        FrameLayout layout;
        public HolderView(View itemView) {
            super(itemView);

            this.layout = (FrameLayout) itemView;
        }
    }

    class HolderSwitch extends RecyclerView.ViewHolder
    {
        TextView title;
        SwitchCompat switchView;
        public HolderSwitch(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            switchView = (SwitchCompat) itemView.findViewById(R.id.switch_view);

            // The listener is attached once per holder and acts on the holder's current adapter
            // position, so a recycled holder affects the row it now shows.
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    // When the position is NO_POSITION or not a known switch, nothing happens.
                    switch (getAdapterPosition())
                    {
                        case 9:

                            // After the bubble state may have changed, the two slider rows are
                            // rebound so their enabled state follows Application.startBubble; any
                            // Throwable from the notify calls is swallowed.
                            startBubble(b);
                            try {
                                notifyItemChanged(10);
                                notifyItemChanged(11);
                            }
                            catch (Throwable e) {}

                            break;

                        case 3:

                            Application.autoUpdate = b;
                            // Persists the flag under "chat_auto_update" in the private "settings"
                            // preferences; apply writes asynchronously.
                            Application.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("chat_auto_update", Application.autoUpdate).apply();

                            break;

                        case 4:

                            Application.loadAllList = b;
                            Application.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("load_all_list", Application.loadAllList).apply();

                            break;

                        case 5:

                            Application.hiddenPublicChats = b;
                            Application.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("hidden_public_chats", Application.hiddenPublicChats).apply();
                            // Besides persisting the flag, this asks listeners to rebuild the list
                            // so the hiding takes effect.
                            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);

                            break;
                    }
                }
            });

        }
    }

    /**
     * Does nothing when the requested state already matches Application.startBubble. When logged
     * out, it sends a login intent through AppCenter and retries after a successful login.
     * Enabling without overlay permission on Android M and above reverts the flag and opens the
     * permission settings, retrying if permission is granted. Otherwise it persists the state and
     * starts or stops BubbleService.
     */
    private void startBubble(final boolean enabled)
    {
        if(enabled != Application.startBubble)
        {
            if (!VK.getInstance().isLogin())
            {
                // The login intent is handed to AppCenter, which calls onResult with the result
                // intent.
                AppCenter.getInstance().sendEvent(AppCenter.ACTIVITY_RESULT, new Intent("jes.devod.customstickers.login"), new AppCenter.OnActivityResult() {
                    @Override
                    public void onResult(Intent intent)
                    {
                        if(VK.getInstance().isLogin())
                        {
                            // The retry is posted to the UI thread with a delay of 180 rather than
                            // run inside the result callback.
                            Helper.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    startBubble(enabled);
                                }
                            }, 180);
                        }
                        else
                        {
                            // Still logged out, so the switch is rebound to the unchanged flag.
                            try {
                                notifyItemChanged(9);
                            }
                            catch (Throwable e) {}
                        }
                    }
                });
            }
            else
            {
                // The flag is set before the permission check, so the check below has to undo it
                // when permission is missing.
                Application.startBubble = enabled;

                if(Application.startBubble)
                {

                    // canDrawOverlays exists only from API 23, so below Android M no runtime check
                    // is made.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(Application.context))
                    {
                        // The switch was turned on by the user, so it is rebound to show the
                        // reverted off state.
                        Application.startBubble = false;

                        try {
                            notifyItemChanged(9);
                        }
                        catch (Throwable e) {}

                        // The package URI opens the overlay permission page for this app.
                        AppCenter.getInstance().sendEvent(AppCenter.ACTIVITY_RESULT, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + Application.context.getPackageName())), new AppCenter.OnActivityResult() {
                            @Override
                            public void onResult(Intent intent)
                            {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(Application.context)) {
                                    startBubble(enabled);

                                    Application.startBubble = true;
                                }
                                else
                                {
                                    Application.startBubble = false;

                                    // Permission was not granted; the flag stays off and a toast
                                    // asks the user to allow access.
                                    Toast.makeText(Application.context, "Разрешите приложению доступ", Toast.LENGTH_SHORT).show();
                                }

                                try {
                                    notifyItemChanged(9);
                                    notifyItemChanged(10);
                                    notifyItemChanged(11);
                                }
                                catch (Throwable e) {}
                            }
                        });
                    }
                    else
                    {
                        // Persists the enabled state through Application before the service
                        // starts.
                        Application.setStartBubble(Application.startBubble);
                        Application.context.startService(new Intent(Application.context, BubbleService.class));
                    }
                }
                else
                {
                    Application.setStartBubble(Application.startBubble);

                    // The persisted state is updated first, then the running bubble service is
                    // stopped.
                    Application.context.stopService(new Intent(Application.context, BubbleService.class));
                }
            }
        }
    }

    class HolderShadow extends RecyclerView.ViewHolder
    {
        public HolderShadow(View itemView) {
            super(itemView);
        }
    }

    /**
     * Section title row, coloured with StartActivity.appColor when the holder is created.
     */
    class HolderTitle extends RecyclerView.ViewHolder
    {
        TextView title;
        public HolderTitle(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            title.setTextColor(StartActivity.appColor);
        }
    }

    /**
     * Icon-and-title row used for MenuObject entries.
     */
    class Holder extends RecyclerView.ViewHolder
    {
        TextView title;
        ImageView icon;

        public Holder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Holds the accounts pager and its title; selecting a page switches the logged-in account.
     */
    class AccountsHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        ViewPager viewPager;
        public AccountsHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);

            title.setTextColor(StartActivity.appColor);
            title.setText("Аккаунты");


            viewPager = (ViewPager) itemView.findViewById(R.id.pager);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    if(accountsIds != null)
                    {
                        // For example, selecting page 1 of three accounts shows "Аккаунты 2/3" and
                        // logs in with the id at index 1.
                        title.setText("Аккаунты " + (i + 1) + "/" + accountsIds.size());

                        VKStorage.getInstance().loginAccount(accountsIds.get(i));
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        }
    }
}
