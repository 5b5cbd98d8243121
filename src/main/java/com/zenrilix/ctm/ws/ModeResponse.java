package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.Mode;

import java.util.List;

/**
 * Plain holder. modes stays null until the handler sees the closing "modes" tag.
 */
public class ModeResponse {

    private List<Mode> modes;

    public List<Mode> getModes() {
        return modes;
    }

    public void setModes(List<Mode> modes) {
        this.modes = modes;
    }

}
