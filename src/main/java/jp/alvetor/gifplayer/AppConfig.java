/*
 * Holds one build-wide constant: the option value sent with every ad request.
 */
package jp.alvetor.gifplayer;

/**
 * Build-wide settings.
 */
public final class AppConfig {
    /** The option passed with every ad request; 0 asks for nothing extra. */
    public static final int AD_REQUEST_OPTION = 0;

    private AppConfig() {
    }
}
