package lgf.launcher.core.skin;

/**
 * {@code 429} sur l'API Mojang : le délai d'attente est porté jusqu'à l'appelant.
 */
public class RateLimitException extends SkinException {

    private final long retryAfterSeconds;

    /**
     * The value is kept as given; zero or negative values are not clamped here.
     */
    public RateLimitException(long retryAfterSeconds) {
        super("rate limited");
        this.retryAfterSeconds = retryAfterSeconds;
    }

    /** Délai d'attente annoncé, en secondes. */
    public long retryAfterSeconds() {
        return retryAfterSeconds;
    }
}
