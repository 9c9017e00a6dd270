package com;

public class Config {
    /**
     * Read by ASR and TTS when they build their connection URLs. Call init before starting either.
     */
    public static String APP_ID;
    public static String APP_KEY;
    /**
     * The speech server's address, without the query that ASR and TTS append.
     */
    public static String SERVER="wss://speech-api.example";
    public static void init(String appId,String key){
        APP_ID=appId;
        APP_KEY=key;
    }
}
