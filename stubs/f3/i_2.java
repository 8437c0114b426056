package f3;

/** Stand-in for the Google Mobile Ads SDK's full-screen content callback: no-ops to override. */
public abstract class i_2 {
    /** The ad was dismissed. */
    public void b() {
    }

    /** The ad failed to show. */
    public void c(a_2 adError) {
    }

    /** The ad was shown. */
    public void e() {
    }
}
