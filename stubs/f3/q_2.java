package f3;

/** Stand-in for the Google Mobile Ads SDK's delegate behind a loaded ad: holds nothing. */
public class q_2 {
}
