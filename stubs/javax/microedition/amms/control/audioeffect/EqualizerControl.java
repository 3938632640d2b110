/* Stand-in for JSR-234 (AMMS), which MicroEmulator lacks: the members that EqualizerScreen calls. */
package javax.microedition.amms.control.audioeffect;

import javax.microedition.amms.control.EffectControl;

/**
 * Declares fewer members than JSR-234's EqualizerControl, which also has getCenterFreq, getBand,
 * setBass and setTreble.
 */
public interface EqualizerControl extends EffectControl {
    int getNumberOfBands();

    int getMinBandLevel();

    int getMaxBandLevel();

    void setBandLevel(int level, int band);

    int getBandLevel(int band);
}
