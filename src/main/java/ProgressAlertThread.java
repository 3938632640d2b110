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
        final Alert a = new Alert(LyricsReader.lines[112],
            LyricsReader.lines[192], null,
            AlertType.INFO);
        a.setTimeout(-2);
        Gauge g = new Gauge(null, false, 100, 0);
        g.setPreferredSize(-1, -1);
        try {
            a.setIndicator(g);
        } catch (IllegalArgumentException e) {
            // MicroEmulator 2.0.4's Alert refuses its own Gauge: it reads Gauge's own size fields, which stay 0
        }
        a.setCommandListener(owner);
        Navigator.getInstance().showAlert(a);
        // update the gauge while the owner's task is running
        while (ListBoxControl.songOf(owner) != null) {
            g.setValue(ProgressSource.getProgress());
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) { }
        }
        g.setValue(100);
    }
}
