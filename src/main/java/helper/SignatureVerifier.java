package helper;

import android.content.Context;
import android.util.Base64;

import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.ii.lib.utils.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signed command broadcasts: the sender signs "caller|data|timeStamp" (or
 * "caller|channel|userid|timeStamp") with SHA256withRSA, and the signature is checked against the
 * public key kept in the app's assets. Without that key every signed command is refused.
 */
public final class SignatureVerifier {
    private static final String TAG = "P4buSignatureVerifier";
    /** The public key (X.509, Base64 or PEM) the commands are checked with. */
    static final String KEY_ASSET = "sign/command_public_key.pem";
    /** A signed command is accepted only this long after it was signed. */
    static final long MAX_AGE_MILLIS = 5 * 60 * 1000L;

    private SignatureVerifier() {
    }

    /** A command carrying {@code data}, signed by {@code caller} at {@code timeStamp}. */
    public static boolean verify(String caller, String data, long timeStamp, String sign, boolean checkTime, String tag) {
        return check(caller + "|" + data + "|" + timeStamp, caller, timeStamp, sign, checkTime, tag);
    }

    /** A command for the user {@code userid} of {@code channel}, signed by {@code caller}. */
    public static boolean verifyUser(String caller, String channel, String userid, long timeStamp, String sign,
                                     boolean checkTime, String tag) {
        return check(caller + "|" + channel + "|" + userid + "|" + timeStamp, caller, timeStamp, sign, checkTime, tag);
    }

    private static boolean check(String message, String caller, long timeStamp, String sign, boolean checkTime, String tag) {
        if (caller == null || caller.isEmpty() || sign == null || sign.isEmpty()) {
            LogUtils.w(TAG, tag + "验签失败: caller or sign missing, caller=" + caller);
            return false;
        }
        if (checkTime && Math.abs(System.currentTimeMillis() - timeStamp) > MAX_AGE_MILLIS) {
            LogUtils.w(TAG, tag + "验签失败: timeStamp out of range, timeStamp=" + timeStamp);
            return false;
        }
        PublicKey key = loadKey(P4buApplication.context);
        if (key == null) {
            LogUtils.w(TAG, tag + "验签失败: no public key in " + KEY_ASSET + ", caller=" + caller);
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            boolean ok = verifier.verify(Base64.decode(sign, Base64.NO_WRAP));
            LogUtils.i(TAG, tag + (ok ? "验签成功" : "验签失败") + ", caller=" + caller);
            return ok;
        } catch (Exception e) {
            LogUtils.w(TAG, tag + "验签失败: " + e);
            return false;
        }
    }

    private static PublicKey loadKey(Context context) {
        try (InputStream in = context.getAssets().open(KEY_ASSET)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            byte[] der = Base64.decode(text, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            return null;
        }
    }
}
