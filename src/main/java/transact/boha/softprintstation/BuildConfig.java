package transact.boha.softprintstation;

/**
 * Build constants, as a debug build has them.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
