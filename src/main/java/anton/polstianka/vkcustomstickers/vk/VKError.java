/*
 * Carries a request error code, negative for local failures, plus captcha details for code 14.
 */
package anton.polstianka.vkcustomstickers.vk;

public class VKError {
    public static final int ERROR_RESPONSE = -102;
    public static final int ERROR_JSON = -101;
    public boolean isCaptcha = false;
    public String captcha_img ,captcha_sid;
    public int code = 0;


}
