/* Stand-in for JSR-234 (AMMS), which MicroEmulator lacks: the members that EqualizerScreen calls. */
package javax.microedition.amms.control;

import javax.microedition.media.Control;

/**
 * Declares fewer members than JSR-234's EffectControl, which also has isEnabled and getPreset.
 */
public interface EffectControl extends Control {
    void setEnabled(boolean enable);

    void setPreset(String preset);

    String[] getPresetNames();
}
