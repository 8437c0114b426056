package f3;

/** Stand-in for the Google Mobile Ads SDK's ad request: holds no targeting. */
public class e_2 {
    /** The form the SDK's loader (x80.f) takes; the stand-in request is its own. */
    public e_2 a() {
        return this;
    }

    /** Stand-in for the ad request builder. */
    public static class a_2 {
        public e_2 c() {
            return new e_2();
        }
    }
}
