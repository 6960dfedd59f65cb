package app.telnorel;

/** Written by the build from secrets.properties. */
public final class BuildConfig {
    public static final String SUPABASE_URL = "${SUPABASE_URL}";
    public static final String SUPABASE_ANON_KEY = "${SUPABASE_ANON_KEY}";
}
