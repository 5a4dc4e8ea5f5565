package com.brivetor.vsaclient.player;

import java.util.HashMap;

// Properties sent with the DRM licence requests: one pair.
public class KeyValuePairs extends HashMap<String, String> {

    public KeyValuePairs(String key, String value) {
        // It holds exactly one pair when built, and more can still be put later.
        put(key, value);
    }
}
