import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;

final class ProgressAlertThread extends Thread {
    private ListBoxControl owner;

    ProgressAlertThread(ListBoxControl owner){
        super();
        this.owner = owner;
    }

    public final void run() {
        final Alert alert = new Alert(LyricsReader.lines[112],
            LyricsReader.lines[192], null,
            AlertType.INFO);
        // -2 is Alert.FOREVER: the alert stays until a command dismisses it.
        alert.setTimeout(-2);
        Gauge gauge = new Gauge(null, false, 100, 0);
        // -1 unlocks the preferred size.
        gauge.setPreferredSize(-1, -1);
        try {
            alert.setIndicator(gauge);
        } catch (IllegalArgumentException e) {
            // MicroEmulator 2.0.4's Alert refuses its own Gauge: it reads Gauge's own size fields, which stay 0
        }
        alert.setCommandListener(owner);
        Navigator.getInstance().showAlert(alert);
        // update the gauge while the owner's task is running
        while (ListBoxControl.songOf(owner) != null) {
            gauge.setValue(ProgressSource.getProgress());
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) { }
        }
        gauge.setValue(100);
    }
}
