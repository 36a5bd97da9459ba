package com.splunk.mint;

import android.content.Context;

/**
 * Stand-in for Splunk MINT, the crash-reporting service, which no registry here serves. It has
 * only the two calls OnedoorApp makes, and reports nothing.
 */
public class Mint {

    public static void setApplicationEnvironment(String environment) {
    }

    public static void initAndStartSession(Context context, String apiKey) {
    }
}
