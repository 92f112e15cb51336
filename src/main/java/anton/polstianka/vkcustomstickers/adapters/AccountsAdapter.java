/*
 * Pages through accounts in a ViewPager, starting with the logged-in VK user id. When logged in,
 * each page shows the owner's photo and name and whether it is a user or a community. The last
 * page's icon opens a logout confirmation, and the other pages show an arrow. When not logged in,
 * every page is a centered text saying there are no accounts. Each page view is added to the
 * container when created, removed when destroyed, and returned as its own key.
 */
package anton.polstianka.vkcustomstickers.adapters;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.vk.OwnerObject;
import anton.polstianka.vkcustomstickers.vk.VK;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class AccountsAdapter extends PagerAdapter {
    /**
     * Owner ids, one per page. getCount returns its size, so ids added later appear only after
     * notifyDataSetChanged.
     */
    public ArrayList<Integer> ids = new ArrayList<>();

    public AccountsAdapter(){
        ids.add(VK.userId);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page;
        if(VK.getInstance().isLogin()) {
            page = LayoutInflater.from(container.getContext()).inflate(R.layout.acctoun_item, null, false);
            final OwnerObject ownerObject = VK.getOwner(ids.get(position));

            ((SimpleDraweeView) page.findViewById(R.id.photo)).setImageURI(ownerObject.getUri());

            final ImageView icon = (ImageView) page.findViewById(R.id.icon);
            // Only the last position gets the close icon. With a single id, position 0 is last, so
            // one account shows the logout button.
            if(getCount() == position + 1){
                icon.setImageResource(R.drawable.ic_action_close);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(icon.getContext());
                        // The dialog is titled Confirmation and asks whether to log out. Yes logs
                        // out of VK, and No only dismisses.
                        builder.setTitle("Подтверждение");
                        builder.setMessage("Выйти из аккаунта?");
                        builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                VK.getInstance().logout();
                            }
                        }).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                    }
                });
            }
            else icon.setImageResource(R.drawable.ic_go_right);

            // Any type other than OwnerObject.USER is labelled as a community.
            if(ownerObject.type == OwnerObject.USER) ((TextView) page.findViewById(R.id.type)).setText("Пользователь");
            else  ((TextView) page.findViewById(R.id.type)).setText("Сообщество");

            ((TextView) page.findViewById(R.id.name)).setText(ownerObject.name);
        } else {
            // Shown for every position while logged out, as many times as there are ids.
            page = new TextView(container.getContext());
            ((TextView) page).setTextColor(Color.BLACK);
            ((TextView) page).setGravity(Gravity.CENTER);
            ((TextView) page).setText("Аккаунтов нет");
            page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        container.addView(page, 0);
        return page;
    }

    @Override
    public int getCount() {
        return ids.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the page view itself as the
        // key.
        return object == view;
    }
}
