package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.Line;

import java.util.List;

/**
 * Plain holder. lines stays null until the handler sees the closing "lines" tag.
 */
public class LinesResponse {

    private List<Line> lines;

    public List<Line> getLines() {
        return lines;
    }

    public void setLines(List<Line> lines) {
        this.lines = lines;
    }

}
