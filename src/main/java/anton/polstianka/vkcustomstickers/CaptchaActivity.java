/*
 * Builds an answer dialog in an activity whose only content is that dialog. The picture comes from
 * the "captcha_img" extra, parsed as a URI, and the sid from the "captcha_sid" extra is passed
 * back unchanged. Listeners waiting for RETURN_CAPTCHA receive the typed text as the captcha key.
 */
package anton.polstianka.vkcustomstickers;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Asks for a captcha outside the app's screens (VK.send, VKUpload); the answer goes out as
 * RETURN_CAPTCHA with the sid, and cancelling just closes.
 */
public class CaptchaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Final so the click listener can send it back. It is null when the extra is missing.
        final String captcha_sid = getIntent().getStringExtra("captcha_sid");
        View view = LayoutInflater.from(this).inflate(R.layout.captcha_dialog, null, false);
        ((SimpleDraweeView) view.findViewById(R.id.captcha_container)).setImageURI(Uri.parse(getIntent().getStringExtra("captcha_img")));
        final EditText captchaAnswer = (EditText) view.findViewById(R.id.captchaAnswer);
        // A null positive listener still creates the button. The real listener is attached below,
        // once the button exists.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setTitle("Подтверждение")
                .setPositiveButton("Отправить", null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Back or a touch outside the dialog cancels it. The activity then
                        // finishes without sending any RETURN_CAPTCHA event.
                        finish();
                    }
                })
                .show();
        // Set after show, so an empty answer keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String captcha_key = String.valueOf(captchaAnswer.getText());
                if (TextUtils.isEmpty(captcha_key)) {
                    Toast.makeText(CaptchaActivity.this, "Нужно ввести код с картинки", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is dismissed first, then the event is sent, then the activity
                    // finishes. Observers run synchronously inside sendEvent on this UI thread, so
                    // they have the key before finish() is called.
                    dialog.dismiss();
                    AppCenter.getInstance().sendEvent(AppCenter.RETURN_CAPTCHA, captcha_sid, captcha_key);
                    finish();
                }
            }
        });
    }
}
