/*
 * Pairs a captcha image with its session id; the constructor takes sid first.
 */
package anton.polstianka.vkcustomstickers.vk;

public class VKCaptcha {

    public String captcha_img ,captcha_sid;

    public VKCaptcha(String sid, String img) {
        captcha_img = img;
        captcha_sid = sid;
    }

}
