/**
 * Special interface that exposes <code>applyConfig()</code> and <code>release()</code> to classes that implement it
 */
public interface ConfigurableAnimation {
    /**
     * Setup animation.
     */
    abstract void applyConfig();

    /**
     * Cleanup animation.
     */
    abstract void release();

    /**
     * @return animation config data
     */
    abstract FrameData getConfig();
}
