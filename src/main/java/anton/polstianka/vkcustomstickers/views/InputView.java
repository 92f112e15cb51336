/*
 * Builds a message composer row in code, in one of two layouts chosen by flags that are read when
 * init runs. One layout is a single tappable photo bar. The other is a text field followed by
 * photo and send buttons, and in dialog mode it also has an emoji button before the field that
 * toggles a sticker panel shown below the row. User actions reach the host only through the
 * OnTextSend callback, as sent text, a photo request or a sticker id. onlyPhoto and isDialog must
 * be set before init, which rebuilds all children, and the text accessors depend on the field that
 * init creates.
 */
package anton.polstianka.vkcustomstickers.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.StartActivity;
import anton.polstianka.vkcustomstickers.StickersKeyboard;
import anton.polstianka.vkcustomstickers.UI;

public class InputView extends LinearLayout {

    /**
     * Created only by init in the text layout, so it stays null in photo-only mode and before
     * init; getText guards against that, setText does not.
     */
    private InputEditText messageInput = null;

    OnTextSend onTextSend = null;

    /**
     * Read only by init, so changing it later has no effect until init runs again.
     */
    private boolean onlyPhoto = false;

    /**
     * Like onlyPhoto, it takes effect on the next init call; when true, the text layout gains the
     * emoji button and the sticker panel.
     */
    public boolean isDialog = false;

    /**
     * Sticker panel view, non-null only after init has built a dialog layout; it is shown and
     * hidden in place of the system keyboard.
     */
    private View keyBoardView = null;

    private ImageView emoji = null;

    public InputView(Context context) {
        super(context);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnlyPhoto(boolean onlyPhoto) {
        this.onlyPhoto = onlyPhoto;
    }

    public void setOnTextSend(OnTextSend onTextSend) {
        this.onTextSend = onTextSend;
    }

    public void setText(String s) {
        messageInput.setText(s);
    }

    /**
     * Appends s after a single space, so "hi" plus "there" gives "hi there", and an empty field
     * gets a leading space; then moves the cursor to the end and focuses the field. Any failure,
     * such as a null field before init or in photo-only mode, is swallowed and the text stays as
     * it was.
     */
    public void addText(String s) {
        try {
            String newText = messageInput.getText() + " " + s;
            messageInput.setText(newText);
            messageInput.setSelection(newText.length());
            messageInput.requestFocus();
        } catch (Throwable ignore) {
        }
    }

    public String getText() {
        return messageInput == null ? "" : String.valueOf(messageInput.getText());
    }

    public void init() {

        // Clearing children and both references lets init be called again with new flags without
        // stacking a second layout on top of the first.
        removeAllViews();
        keyBoardView = null;
        emoji = null;
        setOrientation(VERTICAL);

        // A 3dp shadow strip at alpha 100 of 255 sits above the row in both modes.
        View view = new View(getContext());
        view.setBackgroundResource(R.drawable.header_shadow_reverse);
        view.getBackground().setAlpha(100);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(3)));

        if (onlyPhoto) {
            // The whole bar is the click target; the label and icon inside it only draw.
            RelativeLayout buttonLayout = new RelativeLayout(getContext());
            buttonLayout.setBackgroundColor(Color.WHITE);
            buttonLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTextSend != null) {
                        onTextSend.onSelectPhoto();
                    }
                }
            });

            TextView textView = new TextView(getContext());
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            textView.setPadding(UI.dp(10), 0, 0, 0);
            textView.setGravity(Gravity.CENTER);
            textView.setId(R.id.textView);
            textView.setText("Фотография");

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            buttonLayout.addView(textView, params);

            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.mipmap.ic_camera);
            imageView.getDrawable().setColorFilter(Color.parseColor("#777777"), PorterDuff.Mode.MULTIPLY);

            // The 50dp camera icon sits to the left of the centred label; START_OF is added only
            // on API 17 and later, where that rule exists, so right-to-left layouts also place it
            // before the label.
            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(UI.dp(50), UI.dp(50));
            imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            imageLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.textView);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                imageLayoutParams.addRule(RelativeLayout.START_OF, R.id.textView);
            }
            buttonLayout.addView(imageView, imageLayoutParams);

            addView(buttonLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            LinearLayout inputLayout = new LinearLayout(getContext());
            inputLayout.setBackgroundColor(Color.WHITE);
            inputLayout.setOrientation(HORIZONTAL);

            if (isDialog) {
                // The sticker keyboard is set up by hand: its fields are assigned, then onCreate
                // runs before onCreateInputView, and the resulting view starts hidden. Sticker
                // taps go straight to onSticker, and the open-app callback does nothing here.
                final StickersKeyboard keyboard = new StickersKeyboard();
                keyboard.onClickSticker = new StickersKeyboard.OnClickSticker() {
                    @Override
                    public void onClickSticker(String id) {
                        if (onTextSend != null) {
                            onTextSend.onSticker(id);
                        }
                    }
                };
                keyboard.context = getContext();
                keyboard.onClickView = new StickersKeyboard.OnClickView() {
                    @Override
                    public void onOpenApp() {
                    }
                };
                keyboard.onCreate();
                keyBoardView = keyboard.onCreateInputView();
                keyBoardView.setVisibility(GONE);

                emoji = new ImageView(getContext());
                emoji.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                emoji.setImageResource(R.mipmap.ic_emoji);
                emoji.getDrawable().setColorFilter(Color.parseColor("#777777"), PorterDuff.Mode.MULTIPLY);

                inputLayout.addView(emoji, new LayoutParams(UI.dp(50), UI.dp(50)));
                // Switches between the sticker panel and the system keyboard. Hiding the panel
                // restores the emoji icon. Showing it first hides the soft keyboard, so the two
                // are not open together, and swaps the icon for a keyboard glyph.
                emoji.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (keyBoardView.getVisibility() == VISIBLE) {
                            keyBoardView.setVisibility(GONE);
                            emoji.setImageResource(R.mipmap.ic_emoji);
                        } else {
                            if (messageInput.isSoftKeyboardVisible()) {
                                messageInput.hideSoftKeyboard();
                            }
                            keyBoardView.setVisibility(VISIBLE);
                            emoji.setImageResource(R.mipmap.ic_keyboard);
                        }
                        // setImageResource loads a fresh drawable, so the gray tint has to be
                        // applied again after each swap.
                        emoji.getDrawable().setColorFilter(Color.parseColor("#777777"), PorterDuff.Mode.MULTIPLY);
                    }
                });
            }

            // The field grows up to 4 lines, and bottom gravity keeps the latest line level with
            // the buttons. Weight 1 gives it all the width left over by the 50dp buttons.
            messageInput = new InputEditText(getContext());
            messageInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            messageInput.setInputType(messageInput.getInputType() | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
            messageInput.setSingleLine(false);
            messageInput.setMaxLines(4);
            messageInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            messageInput.setGravity(Gravity.BOTTOM);
            messageInput.setPadding(UI.dp(12), UI.dp(11), 0, UI.dp(12));
            messageInput.setBackgroundDrawable(null);
            messageInput.setTextColor(Color.BLACK);
            messageInput.setHintTextColor(0xffb2b2b2);
            messageInput.setHint("Сообщение");
            inputLayout.addView(messageInput, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            if (isDialog) {
                // Hide the sticker keyboard when the system keyboard appears
                messageInput.addOnSoftKeyboardListener(new InputEditText.OnSoftKeyboardListener() {
                    @Override
                    public void onSoftKeyboardDisplay() {
                        if (keyBoardView != null && keyBoardView.getVisibility() == VISIBLE) {
                            keyBoardView.setVisibility(GONE);
                            if (emoji != null) {
                                emoji.setImageResource(R.mipmap.ic_emoji);
                                emoji.getDrawable().setColorFilter(Color.parseColor("#777777"), PorterDuff.Mode.MULTIPLY);
                            }
                        }
                    }

                    @Override
                    public void onSoftKeyboardHidden() {

                    }
                });
            }

            ImageView photoButton = new ImageView(getContext());
            photoButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            photoButton.setImageResource(R.mipmap.ic_camera);
            photoButton.getDrawable().setColorFilter(Color.parseColor("#777777"), PorterDuff.Mode.MULTIPLY);

            inputLayout.addView(photoButton, new LayoutParams(UI.dp(50), UI.dp(50)));

            photoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTextSend != null) {
                        onTextSend.onSelectPhoto();
                    }
                }
            });

            ImageView buttonSend = new ImageView(getContext());
            buttonSend.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            buttonSend.setImageResource(R.mipmap.ic_send);
            buttonSend.getDrawable().setColorFilter(StartActivity.appColor, PorterDuff.Mode.MULTIPLY);

            // Empty text is ignored. Otherwise the text goes to onSend and the field is cleared,
            // even when no listener is set.
            buttonSend.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String s = String.valueOf(messageInput.getText());
                    if (!TextUtils.isEmpty(s)) {
                        if (onTextSend != null) {
                            onTextSend.onSend(s);
                        }
                        messageInput.setText("");
                    }
                }
            });

            inputLayout.addView(buttonSend, new LayoutParams(UI.dp(50), UI.dp(50)));

            addView(inputLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // The sticker panel is added last, as a 252dp-high block under the input row.
            if (keyBoardView != null) {
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(252));
                params.gravity = Gravity.BOTTOM;
                addView(keyBoardView, params);
            }
        }
    }

    /**
     * Callbacks from the composer to its host; each one is invoked only when a listener is set.
     */
    public interface OnTextSend {
        void onSend(String t);

        void onSelectPhoto();

        void onSticker(String id);
    }
}
