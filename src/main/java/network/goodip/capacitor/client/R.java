package network.goodip.capacitor.client;

/**
 * Placeholder class.
 */
public final class R {
    private R() {
    }
}
