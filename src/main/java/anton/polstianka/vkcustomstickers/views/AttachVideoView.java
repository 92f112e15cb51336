/*
 * Shows a video attachment preview on a black frame. The preview is a remotely loaded thumbnail
 * with its running time in a small label at the bottom-right corner. The three constructors each
 * call init, which creates the empty thumbnail and label views. setInfo must then be called to
 * fill them in, resize the thumbnail and optionally add a play icon.
 */
package anton.polstianka.vkcustomstickers.views;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import anton.polstianka.vkcustomstickers.Helper;
import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.UI;

import com.facebook.drawee.view.SimpleDraweeView;

public class AttachVideoView extends FrameLayout {
    private SimpleDraweeView bgView;
    private TextView durationView;

    private void init(){
        setBackgroundColor(Color.BLACK);

        bgView = new SimpleDraweeView(getContext());
        addView(bgView);

        durationView = new TextView(getContext());
        // The 4dp padding keeps the text off the edges of the system_bg backing; the label is 12dp
        // white text.
        durationView.setPadding(UI.dp(4),UI.dp(4),UI.dp(4),UI.dp(4));
        durationView.setTextColor(Color.WHITE);
        durationView.setBackgroundResource(R.drawable.system_bg);
        durationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, Gravity.RIGHT|Gravity.BOTTOM);
        // The 2dp right and bottom margins inset the label from the frame's corner.
        params.setMargins(0,0,UI.dp(2),UI.dp(2));
        addView(durationView,params);
    }

    /**
     * duration is formatted by Helper.duration; width and height are used directly as layout sizes
     * in pixels.
     */
    public void setInfo(Uri imgURI, int duration, int width, int height, boolean big){
        bgView.setImageURI(imgURI);
        // The thumbnail is centered, so a frame larger than width by height shows black borders
        // around it.
        bgView.setLayoutParams(new LayoutParams(width,height,Gravity.CENTER));
        durationView.setText(Helper.duration(duration));
        // Only a big preview gets the play icon. It fills the frame and is centered over the
        // thumbnail and label, because it is added after them.
        if(big){
            ImageView playButton = new ImageView((getContext()));
            playButton.setImageResource(R.drawable.ic_attach_video_play);
            addView(playButton,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,Gravity.CENTER));
        }
    }

    public AttachVideoView(Context context){
        super(context);
        init();
    }
    public AttachVideoView(Context context, AttributeSet attrs){
        super(context,attrs);
        init();
    }
    public AttachVideoView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        init();
    }
}
