package n3;

import com.google.android.gms.internal.ads.AdFlag;

/** Stand-in for the Google Mobile Ads SDK's flag reader. */
public class h_2 {
    private static final h_2 INSTANCE = new h_2();

    public static h_2 c() {
        return INSTANCE;
    }

    /** The flag's value. */
    public Object b(AdFlag flag) {
        return flag.e();
    }
}
