// Stand-in for the seek bar library's SeekParams, written from its callers.
package com.warkiz.widget;

/**
 * State of an IndicatorSeekBar when its progress changes.
 */
public class SeekParams {
    public final IndicatorSeekBar seekBar;
    public final int progress;
    public final boolean fromUser;

    public SeekParams(IndicatorSeekBar seekBar, int progress, boolean fromUser) {
        this.seekBar = seekBar;
        this.progress = progress;
        this.fromUser = fromUser;
    }
}
