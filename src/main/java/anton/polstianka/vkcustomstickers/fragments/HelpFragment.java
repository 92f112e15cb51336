/*
 * Shows a fixed help screen: a toolbar with a back button above a scrolling block of
 * question-and-answer text. onAttach stores the host as the listener, createView inflates the
 * layout and keeps the toolbar and text view, and fragmentCreated then fills them in. That order
 * matters, because fragmentCreated uses the views that createView stores.
 */
package anton.polstianka.vkcustomstickers.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import anton.polstianka.vkcustomstickers.FragmentListener;
import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.views.ActionBar;

public class HelpFragment extends BaseFragment {

    /**
     * Set in onAttach from the host context. The back button's handler calls it to ask the host to
     * remove this fragment.
     */
    public FragmentListener mListener;
    private ActionBar toolbar;
    private TextView text;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the view is only returned here and the caller adds it to the
        // container.
        View v = inflater.inflate(R.layout.text_layout, container, false);
        text = (TextView) v.findViewById(R.id.text);
        toolbar = (ActionBar) v.findViewById(R.id.toolbar);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The toolbar's top margin is used as the scroll view's top margin so that the text starts
        // below the toolbar. These new params replace any layout params the scroll view had from
        // the layout file.
        lp.setMargins(0, toolbar.getMarginTop(), 0, 0);
        v.findViewById(R.id.scrollView).setLayoutParams(lp);
        return v;
    }

    @Override
    public void fragmentCreated(Bundle arguments) {
        // Uses toolbar and text, which createView set. If this ran before createView, both would
        // still be null.
        toolbar.setTitle("Помощь");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the removal to the host instead of popping the back stack here.
                mListener.onFragmentRemove(HelpFragment.this);
            }
        });
        toolbar.setNavigationIcon(R.drawable.ic_action_back_black);

        // The help text is built into the code rather than loaded from string resources. It holds
        // four numbered questions, each with an answer.
        text.setText("Добро пожаловать! Здесь вы можете найти ответы на часто задаваемые вопросы.\n" +
                "\n" +
                "1)\n" +
                "Q:Как отправлять стикеры?\n" +
                "\u0410: Выбираешь нужный Вам стикер и нажимаешь кому отправить.\n" +
                "\n" +
                "2)\n" +
                "Q: Что значит \"Crazy Typing\"?\n" +
                "A: При включении данной функции вы начинаете бесконечно набирать сообщение вашему собеседнику,которого вы выбрали. Следовательно у него будет показываться,\"печатает•••\". \n" +
                "Чтобы выключить функцию нажмите на нее в уведомлениях или остановить приложение через настройки вашего устройства.\n" +
                "\n" +
                "3)\n" +
                "Q: Как включить клавиатуру со стикерами?\n" +
                "\u0410: Зайдите в настройки вашего устройства в пункт Язык и ввод. Внизу поставьте галочку на \"Стикеры\". Теперь если вы хотите использовать клавиатуру поменяйте способ ввода. (На каждом устройстве по разному. Как вариант попробуйте удерживать пробел, смена языка или сверху в уведомлениях)\n" +
                "\n" +
                "4)\n" +
                "Q: Как добавить стикеры на клавиатуру?\n" +
                "\u0410: Зайдите в приложение и выберите нужный пак стикеров. Справа в верхнем углу нажмите на кнопочку. Готово! Управлять наборами, которые вы добавили можно в настройках приложения. \n" +
                "За этот раздел спасибо http://profile.example/id1");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails if the host does not implement FragmentListener. It is then rethrown with only
            // the host's toString and " error", and the original exception is not attached as the
            // cause.
            mListener = (FragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " error");
        }
    }

    /**
     * No arguments bundle is set, and fragmentCreated never reads its Bundle.
     */
    public static HelpFragment newInstance() {
        HelpFragment fragment = new HelpFragment();
        return fragment;
    }
}
