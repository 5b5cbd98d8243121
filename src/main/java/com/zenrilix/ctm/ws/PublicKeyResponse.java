package com.zenrilix.ctm.ws;

/**
 * Plain holder. key stays null until the handler sees the closing "key" tag.
 */
public class PublicKeyResponse {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

}
