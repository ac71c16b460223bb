package com.cynovex.hxtalk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.cynovex.hxtalk";
  public static final String BUILD_TYPE = "debug";
  public static final String TEST_LIVEKIT_URL = "wss://livekit.app.example";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0-phase3bc-text-preparation";
  public static final boolean ACCOUNT_AUTH_DEVELOPMENT_ENABLED = true;
  public static final boolean ACCOUNT_AUTH_EXISTING_LIVEKIT_ENABLED = true;
  public static final boolean ACCOUNT_AUTH_INTERNET_PILOT_PREPARED = true;
  public static final String ACCOUNT_AUTH_ORIGIN = "https://localhost:29443";
  public static final boolean ACCOUNT_CALLS_DEVELOPMENT_ENABLED = true;
  public static final boolean ACCOUNT_CALL_TEXT_DEVELOPMENT_ENABLED = true;
  public static final boolean ASYNC_TRANSCRIPTS_ENABLED = false;
  public static final boolean AUTH_CALL_STT_ENABLED = false;
  public static final boolean CONTACTS_SINGLE_LOOKUP_ONLY = false;
  public static final boolean FIREBASE_PHONE_AUTH_ENABLED = true;
  public static final String HX_API_ORIGIN = "https://api.app.example";
  public static final boolean INCOMING_CALLS_ENABLED = true;
  public static final long MICROPHONE_PROBE_ID = 0L;
  public static final boolean MOCK_TRANSCRIPTS_ENABLED = false;
  public static final boolean PCM_STT_TRANSPORT_ENABLED = false;
  public static final boolean RTC_RELAY_DIAGNOSTIC_ENABLED = true;
  public static final boolean SONIOX_SPEECH_ENABLED = true;
  public static final boolean TEXT_ROOMS_ENABLED = true;
}
