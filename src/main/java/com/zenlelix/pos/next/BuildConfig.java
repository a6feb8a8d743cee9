package com.zenlelix.pos.next;

public final class BuildConfig {
    public static final String SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    public static final String WEB_POS_API_URL = "https://pos.example";
    public static final boolean DEBUG = false;
    public static final String SUPABASE_URL = "https://your-project.supabase.example";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2014000;
    public static final String APPLICATION_ID = "com.zenlelix.pos.next";
    public static final String VERSION_NAME = "2.1.4";
}
