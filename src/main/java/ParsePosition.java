public interface ParsePosition {
    String getPosition();
}
