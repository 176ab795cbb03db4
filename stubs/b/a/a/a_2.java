// Stands in for the unidentified encoder library the gesture screens call to store the gesture:
// a encodes, b decodes what a encoded (Base64 of the UTF-8 bytes).
package b.a.a;

import android.util.Base64;

import java.nio.charset.Charset;

public class a_2 {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String a(String text) {
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    public static String b(String encoded) {
        return new String(Base64.decode(encoded, Base64.NO_WRAP), UTF_8);
    }
}
