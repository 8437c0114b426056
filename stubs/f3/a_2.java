package f3;

/** Stand-in for the Google Mobile Ads SDK's ad error: just a message. */
public class a_2 {
    private final String message;

    public a_2(String message) {
        this.message = message;
    }

    /** The error's message. */
    public String c() {
        return message;
    }
}
