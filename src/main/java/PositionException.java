import org.xmlpull.v1.XmlPullParser;

public final class PositionException extends Exception {
    private Throwable cause = null;

    public PositionException(String message, XmlPullParser offset, Throwable cause) {
        super(new StringBuffer(String.valueOf((message == null ? "" : new StringBuffer(String.valueOf(message)).append(" ").toString())))
                .append((offset == null ? "" : new StringBuffer("(position:").append(offset.getPositionDescription()).append(") ").toString())).append(
                        "").toString());
        this.cause = cause;
    }

    public final void printStackTrace() {
        if (cause == null) {
            super.printStackTrace();
        } else {
            synchronized (System.err) {
                System.err.println(new StringBuffer(String.valueOf(super.getMessage())).append("; nested exception is:").toString());
                cause.printStackTrace();
            }
        }

    }
}
