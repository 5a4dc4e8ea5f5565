package com.brivetor.vsaclient.player;

import java.util.HashMap;

// Properties sent with the DRM licence requests: none.
public class EmptyParams extends HashMap<String, String> {
}
