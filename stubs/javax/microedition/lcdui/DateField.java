package javax.microedition.lcdui;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stand-in for MicroEmulator 2.0.4's DateField, whose getDate() never returns what the user entered in TIME mode
 * (its Save command keeps the time apart from the date that getDate() returns). This one keeps one value: Save on
 * the emulator's date or time screen sets its date or its time of day, and getDate() returns it; in TIME mode that
 * is the time of day on 1 January 1970, as MIDP says. The rest is as in the emulator: a popup line showing the
 * value, and its date and time screens with Save and Back. Compiled with the program for the emulator only: the jar
 * leaves it out.
 */
public class DateField extends Item {
    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int DATE_TIME = 3;

    private static final Command saveCommand = new Command("Save", Command.OK, 0);
    private static final Command backCommand = new Command("Back", Command.BACK, 0);

    private final String label; // shown on the popup line, as the emulator does
    private Date date;
    private int mode;
    private ChoiceGroup line;
    private final DateCanvas dateCanvas = new DateCanvas();
    private final TimeCanvas timeCanvas = new TimeCanvas();

    public DateField(String label, int mode) {
        this(label, mode, null);
    }

    public DateField(String label, int mode, TimeZone timeZone) {
        super(null);
        this.label = label;
        setInputMode(mode);
        CommandListener save = new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == saveCommand) {
                    saved(d == dateCanvas ? dateCanvas.getTime() : timeCanvas.getTime(), d == dateCanvas);
                }
                getOwner().currentDisplay.setCurrent(owner);
            }
        };
        Canvas[] screens = { dateCanvas, timeCanvas };
        for (int i = 0; i < screens.length; i++) {
            screens[i].addCommand(saveCommand);
            screens[i].addCommand(backCommand);
            screens[i].setCommandListener(save);
        }
    }

    /** The value entered on a screen: its date part (date screen) or its time of day, the other part kept. */
    private void saved(Date entered, boolean datePart) {
        Calendar in = Calendar.getInstance();
        in.setTime(entered);
        Calendar out = Calendar.getInstance();
        out.setTime(date != null ? date : new Date(0));
        if (mode == TIME) {
            out.set(1970, Calendar.JANUARY, 1);
        }
        int[] fields = datePart ? new int[] { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH }
                : new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE };
        for (int i = 0; i < fields.length; i++) {
            out.set(fields[i], in.get(fields[i]));
        }
        out.set(Calendar.SECOND, 0);
        out.set(Calendar.MILLISECOND, 0);
        setDate(out.getTime());
        notifyStateChanged();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
        if ((mode & DATE) != 0) {
            line.set(0, format(true), null);
        }
        if ((mode & TIME) != 0) {
            line.set((mode & DATE) != 0 ? 1 : 0, format(false), null);
        }
    }

    public int getInputMode() {
        return mode;
    }

    public void setInputMode(int mode) {
        if (mode < DATE || mode > DATE_TIME) {
            throw new IllegalArgumentException();
        }
        this.mode = mode;
        line = new ChoiceGroup(label, Choice.IMPLICIT, false);
        if ((mode & DATE) != 0) {
            line.append("[date]", null);
        }
        if ((mode & TIME) != 0) {
            line.append("[time]", null);
        }
        setDate(date);
    }

    private String format(boolean datePart) {
        if (date == null) {
            return datePart ? "[date]" : "[time]";
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (datePart) {
            return c.get(Calendar.DAY_OF_MONTH) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR);
        }
        int minute = c.get(Calendar.MINUTE);
        return c.get(Calendar.HOUR_OF_DAY) + ":" + (minute < 10 ? "0" : "") + minute;
    }

    boolean isFocusable() {
        return true;
    }

    int getHeight() {
        return super.getHeight() + line.getHeight();
    }

    int paint(Graphics g) {
        paintContent(g);
        g.translate(0, super.getHeight());
        line.paint(g);
        g.translate(0, -super.getHeight());
        return getHeight();
    }

    void setFocus(boolean focus) {
        super.setFocus(focus);
        line.setFocus(focus);
    }

    /** Opens the date or the time screen on the value, as the popup line's choice says. */
    boolean select() {
        line.select();
        boolean datePart = line.getSelectedIndex() == 0 && (mode & DATE) != 0;
        Date shown = date;
        if (shown == null) {
            Calendar c = Calendar.getInstance();
            if (!datePart) {
                c.set(Calendar.HOUR_OF_DAY, 12);
                c.set(Calendar.MINUTE, 0);
            }
            shown = c.getTime();
        }
        if (datePart) {
            dateCanvas.setTime(shown);
        } else {
            timeCanvas.setTime(shown);
        }
        getOwner().currentDisplay.setCurrent(datePart ? (Canvas) dateCanvas : timeCanvas);
        return true;
    }

    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        return line.traverse(gameKeyCode, top, bottom, action);
    }
}
