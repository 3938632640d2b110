import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Элемент редактора горячих клавиш (раздел 4 формы настроек).
 * Значение: младшие 16 бит — код клавиши (символ для 0-9, *, #;
 * внутренние коды -201..-205, -6/-7, -8 хранятся как (код & 0xffff)),
 * бит 0x10000 — долгое нажатие; 0 — клавиша не назначена.
 * Выбор элемента (центральная клавиша) включает режим ожидания клавиши;
 * короткое нажатие записывает код, удержание — код | 0x10000
 * (если элемент не ограничен короткими нажатиями).
 * Команда элемента в режиме ожидания сбрасывает назначение (CommandHandler).
 */
public final class EqualizerItem extends CustomItem
{

    /** Флаг долгого нажатия. */
    static final int HOLD = 0x10000;

    /** Текущее значение. */
    private int value = 0;

    /** Значение до последнего назначения (для restoreValue). */
    private int savedValue = 0;

    /** Значение, ожидающее подтверждения в accept. */
    private int pendingValue = 0;

    /** Элемент ждёт нажатия клавиши. */
    private boolean pending = false;

    /** Только короткие нажатия. */
    private boolean shortOnly;

    private boolean focused = false;

    /** Клавиша, нажатая в режиме ожидания (0 — нет). */
    private int pressedKey = 0;

    /** Команда элемента: в режиме ожидания снимает назначение. */
    private Command command;

    public EqualizerItem(String label)
    {
        this(label, false);
    }

    public EqualizerItem(String label, boolean shortOnly)
    {
        super(label);
        this.shortOnly = shortOnly;
        command = new Command(LyricsReader.lines[172] != null ? LyricsReader.lines[172] : "Очистить", Command.ITEM, 1);
        addCommand(command);
        setItemCommandListener(new CommandHandler(this));
    }

    public void setValue(int value)
    {
        this.value = value;
        repaint();
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Возвращает значение, бывшее до последнего назначения клавиши.
     */
    public void restoreValue()
    {
        value = savedValue;
        pending = false;
        repaint();
    }

    static boolean isPending(EqualizerItem item)
    {
        return item.pending;
    }

    static Command getCommand(EqualizerItem item)
    {
        return item.command;
    }

    /**
     * Принимает значение к назначению; удержание отклоняется у элемента
     * только коротких нажатий. 0 — снять назначение.
     */
    static boolean tryAccept(EqualizerItem item, int keyValue)
    {
        if (keyValue != 0 && (item.shortOnly && (keyValue & HOLD) != 0 || (keyValue & 0xffff) == 0))
            return false;
        item.pendingValue = keyValue;
        return true;
    }

    /**
     * Записывает принятое значение и выходит из режима ожидания.
     */
    static void accept(EqualizerItem item)
    {
        item.savedValue = item.value;
        item.value = item.pendingValue;
        item.pending = false;
        item.repaint();
    }

    /**
     * Код клавиши в виде, хранимом в таблице: цифры, * и # — как символы,
     * клавиши направлений и центральная — внутренние коды -201..-205,
     * остальные — код устройства; всё приведено к (код & 0xffff).
     */
    static int keyValue(int keyCode, int gameAction)
    {
        if ((keyCode < '0' || keyCode > '9') && keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_POUND)
        {
            switch (gameAction)
            {
                case Canvas.UP:
                    keyCode = -201;
                    break;
                case Canvas.DOWN:
                    keyCode = -202;
                    break;
                case Canvas.LEFT:
                    keyCode = -203;
                    break;
                case Canvas.RIGHT:
                    keyCode = -204;
                    break;
                case Canvas.FIRE:
                    keyCode = -205;
                    break;
            }
        }
        return keyCode & 0xffff;
    }

    /**
     * Подпись клавиши для меню и настроек, без пробелов.
     * bracketed — заключить в квадратные скобки (для подсказки).
     * Для 0 возвращает пустую строку.
     */
    static String format(int value, boolean bracketed)
    {
        if ((value & 0xffff) == 0)
            return "";
        int code = (short) (value & 0xffff);
        String name;
        switch (code)
        {
            case -201:
                name = "Вверх";
                break;
            case -202:
                name = "Вниз";
                break;
            case -203:
                name = "Влево";
                break;
            case -204:
                name = "Вправо";
                break;
            case -205:
                name = "OK";
                break;
            case -6:
                name = "ЛевСофт";
                break;
            case -7:
                name = "ПравСофт";
                break;
            case -8:
                name = "C";
                break;
            default:
                name = code > 32 && code < 0x10000 ? String.valueOf((char) code) : "Код" + code;
        }
        if ((value & HOLD) != 0)
            name = "Удерж." + name;
        return bracketed ? "[" + name + "]" : name;
    }

    private int gameAction(int keyCode)
    {
        try
        {
            return getGameAction(keyCode);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    private void finish(int keyValue)
    {
        if (tryAccept(this, keyValue))
        {
            accept(this);
            notifyStateChanged();
        }
    }

    /**
     * Центральная клавиша включает ожидание клавиши; любая другая клавиша
     * на выбранном элементе назначается сразу. Если устройство не сообщает
     * об отпускании клавиш (или элемент только для коротких нажатий),
     * короткое нажатие записывается сразу, а повтор той же клавиши
     * превращает его в удержание.
     */
    protected void keyPressed(int keyCode)
    {
        int action = gameAction(keyCode);
        if (!pending)
        {
            if (action != Canvas.FIRE)
                return; // keys count once the item is selected: the arrows move between the items
            pending = true;
            pressedKey = 0;
            repaint();
            return;
        }
        pressedKey = keyValue(keyCode, action);
        if (shortOnly || (getInteractionModes() & KEY_RELEASE) == 0)
            finish(pressedKey);
    }

    protected void keyRepeated(int keyCode)
    {
        if (shortOnly || pressedKey == 0 || pressedKey != keyValue(keyCode, gameAction(keyCode)))
            return;
        int saved = savedValue;
        boolean upgrade = !pending;
        pending = true;
        finish(pressedKey | HOLD);
        if (upgrade)
            savedValue = saved;
        pressedKey = 0;
    }

    protected void keyReleased(int keyCode)
    {
        if (pending && pressedKey != 0 && pressedKey == keyValue(keyCode, gameAction(keyCode)))
            finish(pressedKey);
        pressedKey = 0;
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout)
    {
        focused = true;
        repaint();
        return pending;
    }

    protected void traverseOut()
    {
        focused = false;
        pending = false;
        pressedKey = 0;
        repaint();
    }

    private String text()
    {
        if (pending)
            return "Нажмите клавишу...";
        String s = format(value, false);
        return s.length() == 0 ? "Нет" : s;
    }

    protected int getMinContentWidth()
    {
        return Font.getDefaultFont().stringWidth("Нажмите клавишу...") + 4;
    }

    protected int getMinContentHeight()
    {
        return Font.getDefaultFont().getHeight() + 4;
    }

    protected int getPrefContentWidth(int height)
    {
        return getMinContentWidth();
    }

    protected int getPrefContentHeight(int width)
    {
        return getMinContentHeight();
    }

    protected void paint(Graphics g, int w, int h)
    {
        g.setColor(pending ? 0xFFFFE0 : 0xFFFFFF);
        g.fillRect(0, 0, w - 1, h - 1);
        g.setColor(0);
        g.drawRect(0, 0, w - 1, h - 1);
        if (focused)
            g.drawRect(1, 1, w - 3, h - 3);
        g.setFont(Font.getDefaultFont());
        g.drawString(text(), 2, 2, Graphics.TOP | Graphics.LEFT);
    }
}
