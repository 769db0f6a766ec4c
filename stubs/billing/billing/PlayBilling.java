package billing;

/**
 * Stand-in for Google Play billing, which is not rebuilt here. It answers "not purchased"; only a
 * test's own call to setPurchased makes it answer "purchased".
 */
public final class PlayBilling {

    private static boolean purchased = false;

    public static boolean isPurchased() {
        return purchased;
    }

    public static void setPurchased(boolean value) {
        purchased = value;
    }
}
