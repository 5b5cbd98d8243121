package com.zenrilix.ctm.model;

import java.io.Serializable;

/**
 * A text in one language ("es" or "en"). Serialized inside ConfigAppKml.
 */
public class LanguageName implements Serializable {

    private static final long serialVersionUID = 3021746118630274517L;

    private String language;
    private String name;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
