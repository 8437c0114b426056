package f3;

/** Stand-in for the Google Mobile Ads SDK's load error: an ad error whose c() gives the message. */
public class j_2 extends a_2 {
    public j_2(String message) {
        super(message);
    }
}
