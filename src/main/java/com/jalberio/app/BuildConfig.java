package com.jalberio.app;

/**
 * Configuración de build (constantes para esta versión de la app).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jalberio.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.3";

    /** URL base del servidor. */
    public static final String SERVER_URL = "https://helpdesk.example";
}
