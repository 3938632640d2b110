/**
 * Holds public per-frame data with no behaviour: a type, a name, fixed-size arrays of flags,
 * codes, sections, groups and counts, and unset copy arrays.
 */
public final class FrameData {
    public int type;
    public String name;
    public boolean[] flags = {true, true};
    public int[][] codes = new int[4][];
    public Rect[] sections = new Rect[3];
    public ImageProcessor[] groups = new ImageProcessor[1];
    public int[] counts = new int[1];
    public boolean[] flagsCopy;
    public int[][] codesCopy;
    public Rect[] sectionsCopy;
    public ImageProcessor[] groupsCopy;
    public int[] countsCopy;
}
