package app.telnorel;

/** Written by the build from secrets.properties. */
public final class BuildConfig {
    public static final String SUPABASE_URL = "http://127.0.0.1:54321";
    public static final String SUPABASE_ANON_KEY = "stand-in-anon-key";
}
