/*
 * Routes an incoming Intent to one of two callback methods. It pulls the URL-scheme text out of
 * EXTRA_TEXT through AppUrlSchemes.getUriScheme. When the Uri's scheme equals the app's own scheme
 * given to the constructor and the Uri has a host, the path is split into a first segment and an
 * optional numeric second segment, and onValneVelScheme is called. Every other case calls
 * onExternalScheme with the original Intent. Construct once with the app's scheme and callback,
 * then call doSchemeDecode for each Intent to handle.
 */
package tw.com.valnevel.commonobject.appurlschemes;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 透過某間接手方式，傳遞資訊<br>
 * ValneVelSchemeServiceUtils obj = new ValneVelSchemeServiceUtils
 * (AppUrlSchemes.Scheme.EZTALK,valneVelSchemeServiceUtilsCallback);<br>
 * obj.doSchemeDecode(getIntent());<br>
 */
public class ValneVelSchemeServiceUtils {

    /**
     * May be null; every call on it is guarded, so a null callback makes doSchemeDecode a no-op.
     */
    private ValneVelSchemeServiceUtilsCallback mValneVelSchemeServiceUtilsCallback;
    private String mCurrentAppScheme = null;

    /**
     * 建新物件準備,請給自己App的Scheme，例如EZTalk應給:AppUrlSchemes.Scheme.EZTALK
     * 
     * @param currentAppScheme
     * @param valneVelSchemeServiceUtilsCallback
     */
    public ValneVelSchemeServiceUtils(final String currentAppScheme,
            final ValneVelSchemeServiceUtilsCallback valneVelSchemeServiceUtilsCallback) {
        this.mValneVelSchemeServiceUtilsCallback = valneVelSchemeServiceUtilsCallback;
        this.mCurrentAppScheme = currentAppScheme;
    }

    public String getCurrentAppScheme() {
        return mCurrentAppScheme;
    }

    /**
     * 傳入Activity的Intent,由已經預先設定好的eLeadSchemeServiceUtilsCallback中的介面來收應資料.
     * 
     * @param intent
     */
    public void doSchemeDecode(final Intent intent) {
        // A null Intent leaves uri null, so onExternalScheme receives null in that case.
        Uri uri = null;
        if (intent != null) {
            uri = AppUrlSchemes.getUriScheme(intent);
        }
        if (uri == null) {
            // 沒有urlScheme，視為外部訊息
            if (mValneVelSchemeServiceUtilsCallback != null) {
                mValneVelSchemeServiceUtilsCallback.onExternalScheme(intent);
            }
            return;
        }
        String scheme = uri.getScheme();
        // The comparison uses String.equals, so the case must match exactly; a null app scheme
        // makes every Uri external.
        if (isMe(scheme)) {
            // 判斷是不是自已的internal message
            String host = uri.getHost();
            // A Uri without a host, such as "tw.com.valnevel.eztalk:foo", is treated as external.
            if (TextUtils.isEmpty(host)) {
                if (mValneVelSchemeServiceUtilsCallback != null) {
                    mValneVelSchemeServiceUtilsCallback.onExternalScheme(intent);
                }
            } else {
                // Example: path /place/123 splits into "", "place", "123", giving path "place" and
                // parameter 123; /place or /place/ gives parameter null; a Uri with no path gives
                // null for both.
                String path = getRealPath(uri.getPath());
                Long parameter = getParameter(uri.getPath());
                if (mValneVelSchemeServiceUtilsCallback != null) {
                    mValneVelSchemeServiceUtilsCallback.onValneVelScheme(scheme, host, path, parameter);
                }
            }
        } else {
            // 外部訊息
            if (mValneVelSchemeServiceUtilsCallback != null) {
                mValneVelSchemeServiceUtilsCallback.onExternalScheme(intent);
            }
        }
    }

    private boolean isMe(String scheme) {
        if (getCurrentAppScheme() != null) {
            return getCurrentAppScheme().equals(scheme);
        } else {
            return false;
        }

    }

    // 路徑以"/"開頭，paths[0]為空字串，paths[1]為第一層路徑
    private String getRealPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            String[] paths = path.split("[/]");
            if (paths != null && paths.length > 1) {
                return paths[1];
            }
        }
        return null;
    }

    // 第二層路徑為數字參數
    private Long getParameter(String path) {
        // Long.valueOf accepts a sign, so "-5" yields -5; digits beyond the long range throw
        // NumberFormatException and leave null.
        Long parameter = null;
        if (!TextUtils.isEmpty(path)) {
            String[] paths = path.split("[/]");
            if (paths != null && paths.length > 2) {
                // A second segment that is not a number leaves the parameter null.
                try {
                    parameter = Long.valueOf(paths[2]);
                } catch (NumberFormatException e) {
                    parameter = null;
                }
            }
        }
        return parameter;
    }

    /**
     * In onValneVelScheme, host is non-empty, while path and parameter may each be null.
     */
    public static interface ValneVelSchemeServiceUtilsCallback {
        public void onValneVelScheme(final String scheme, final String host, final String path, final Long parameter);

        public void onExternalScheme(final Intent intent);
    }

}
