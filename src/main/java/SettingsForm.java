/*
 * Presents the application settings as one form whose contents are swapped between seven sections
 * chosen from a popup that always sits at position 0. Each section keeps working copies of its
 * values in private arrays and fields: the constructor loads them from Settings, and leaving a
 * section reads the on-screen items back into them before the next section is built. Any edit
 * marks the current section in sectionChanged. On confirmation only the marked sections are
 * written back to Settings, the Config hooks for them are called, everything is saved, and the
 * navigator returns. Hotkey edits are checked for duplicate values through a confirmation Alert
 * that the same command handler answers.
 */
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Форма настроек приложения, разделённая на семь разделов.
 * При смене раздела считывает значения текущего раздела во внутренние поля,
 * при подтверждении записывает изменённые разделы в Settings и сохраняет их.
 */
public final class SettingsForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener
{

    /**
     * Переключатель между разделами меню настроек, отображает список названий
     * пунктов и позволяет перейти к нужной категории параметров.
     */
    private ChoiceGroup sectionChoice = new ChoiceGroup(null, Choice.POPUP);

    /**
     * Команды формы: подтверждение, отмена и по одной команде на каждый раздел,
     * обработчик которой переключает форму на отображение выбранной группы параметров.
     */
    private Command[] menuCommands =
    {
        new Command(LyricsReader.lines[1], Command.OK, 0),
        new Command(LyricsReader.lines[3], Command.CANCEL, 1),
        new Command(LyricsReader.lines[51], Command.SCREEN, 2),
        new Command(LyricsReader.lines[19], Command.SCREEN, 3),
        new Command(LyricsReader.lines[52], Command.SCREEN, 4),
        new Command(LyricsReader.lines[53], Command.SCREEN, 5),
        new Command(LyricsReader.lines[54], Command.SCREEN, 6),
        new Command(LyricsReader.lines[170], Command.SCREEN, 7),
        new Command(LyricsReader.lines[167], Command.SCREEN, 8)
    };

    /**
     * Команда текстовых полей, открывающая браузер файлов для выбора пути.
     */
    private Command okCommand = new Command(LyricsReader.lines[171], Command.SCREEN, 10);

    /**
     * Команда очистки текстового поля.
     */
    private Command clearCommand = new Command(LyricsReader.lines[172], Command.CANCEL, 11);

    /**
     * Флаги разделов, изменённых пользователем с момента открытия формы.
     * При подтверждении сохраняются только изменённые разделы, остальные
     * остаются со своими значениями из Settings.
     */
    private boolean[] sectionChanged = new boolean[7];

    /**
     * Индекс текущего раздела формы, -1 до первого выбора.
     * Используется для извлечения значений предыдущего раздела при переключении
     * разделов.
     */
    private int currentSection = -1;

    /**
     * Popup entries hold the selected index and single-entry checkboxes hold 0 or 1, the same
     * encoding buildGeneralItems and itemStateChanged use when moving values to and from the
     * items.
     */
    private int[] generalValues = new int[9];       // значения элементов раздела 0 (индексы элементов 1-9)
    private int[] flagValues = new int[3];          // флажки раздела 1
    private int[] analysisValues = new int[4];      // equalizerEnabled, reverbEnabled, coverAutoLoad, coverMode + 1
    /**
     * Each entry holds the packed layout written by storeTrackFlags and read by unpackTrackFlags.
     * The constructor seeds the three entries straight from the three font settings.
     */
    private int[] trackFlags = new int[3];          // упакованные флаги для каждого подраздела раздела 2
    /**
     * The two times are the millisecond values of the DateField dates, narrowed to int when read
     * back from the form.
     */
    private int[] dateValues = new int[4];          // startTimerEnabled, startTime, stopTimerEnabled, stopTime
    /**
     * A separate copy, so edits stay out of Settings until confirmation assigns this array to
     * Settings.hotkeys.
     */
    private int[] hotkeys = new int[Settings.hotkeys.length];  // значения элементов раздела 4
    private String folderPath = null;              // storagePath
    private String lyricsFolder = null;
    private String coverFolder = null;
    /**
     * Each excluded format name is followed by "|", which is the form buildAnalysisItems searches
     * for.
     */
    private String excludedItems = null;           // audioFormatFilters
    /**
     * Working copies for section 6, written back only if that section is marked changed.
     */
    private boolean id3v1Enabled, tagFlagEnabled, attachmentAnalysis, id3v2Enabled, mediaTimeAccess;

    /**
     * Индекс, выбранный в subSectionChoice раздела 2; определяет, в какой
     * элемент trackFlags записываются значения.
     */
    private int selectedSection = -1;

    /**
     * Список подразделов раздела 2, существует только пока этот раздел отображается.
     */
    private ChoiceGroup subSectionChoice;

    /**
     * Элемент эквалайзера, только что выбранный пользователем для изменения.
     * Удерживается до подтверждения или отмены диалога совпадения значений;
     * при отмене его значение откатывается.
     */
    private EqualizerItem pendingItem = null;

    /**
     * Элемент эквалайзера, уже имеющий совпадающее значение.
     * При обнаружении совпадения выдаётся диалоговое окно; при подтверждении
     * значение этого элемента сбрасывается в 0.
     */
    private EqualizerItem conflictItem = null;

    /**
     * Builds the form and opens the given section, which must be a valid index 0..6 of
     * sectionChoice. Every working copy is filled before the first section is built, because the
     * section builders read those copies rather than Settings.
     */
    public SettingsForm(int section)
    {
        // The title comes from the shared string table. The commands added next keep their
        // priorities, which commandAction later uses to find the section.
        super(LyricsReader.lines[11]);
        // Создание кнопок
        for (int i = 0; i < menuCommands.length; i++)
            addCommand(menuCommands[i]);
        // buildMenu registers the same listener again, so this call only makes sure commands work
        // even before the menu exists.
        setCommandListener(this);
        // The popup must be filled here, because the last constructor lines select an index in it.
        buildMenu();
        // Копирование основных параметров в массив значений 
        generalValues[0] = Settings.networkRoute < 0 ? 0 : Settings.networkRoute;
        // The seek step is shown as a multiple of five and clamped to the five popup entries. For
        // example, a stored step of 12 becomes 12 / 5 = 2, which is the "10" entry; 40 becomes 8
        // and is clamped to 4. A confirmed general section saves index × 5, so 12 would come back
        // as 10.
        generalValues[1] = Settings.seekStep / 5;
        if (generalValues[1] < 0)
            generalValues[1] = 0;
        else if (generalValues[1] > 4)
            generalValues[1] = 4;
        // Used as a popup index directly. The popup has two entries, so the stored value is
        // expected to be 0 or 1.
        generalValues[2] = Settings.orientation;
        // Reduced to 0 or 1 to match the two-entry popup. A stored -3 gives |−3| % 2 = 1.
        generalValues[3] = Math.abs(Settings.shuffleMode) % 2;
        // Checkbox settings become 1 or 0 here. The builder checks the box only for value 1.
        generalValues[4] = Settings.autoPlay ? 1 : 0;
        generalValues[5] = Settings.showLyrics ? 1 : 0;
        generalValues[6] = Settings.animations ? 1 : 0;
        generalValues[7] = Settings.notifications ? 1 : 0;
        // Volume goes straight into the interactive Gauge, whose maximum is 100.
        generalValues[8] = Settings.volume;
        // Настройка текстовых параметров
        folderPath = (Settings.storagePath != null && Settings.storagePath.length() > 7) ? Settings.storagePath.substring(8)
                : Settings.storagePath;
        // Lyrics-section checkboxes, in the same order as the three single-entry groups
        // buildLyricsItems creates.
        flagValues[0] = Settings.lyricsAutoLoad ? 1 : 0;
        flagValues[1] = Settings.wifiOnly ? 1 : 0;
        flagValues[2] = Settings.backgroundPlay ? 1 : 0;
        lyricsFolder = (Settings.lyricsFolder != null && Settings.lyricsFolder.length() > 7) ? Settings.lyricsFolder.substring(8)
                : Settings.lyricsFolder;
        // Настройка параметров вывода
        analysisValues[0] = Settings.equalizerEnabled ? 1 : 0;
        // Positions 0–2 of analysisValues are checkboxes for the cover section, and position 3 is
        // the display mode.
        analysisValues[1] = Settings.reverbEnabled ? 1 : 0;
        analysisValues[2] = Settings.coverAutoLoad ? 1 : 0;
        // Kept one above coverMode. buildCoverItems clamps the value into 0..3 before selecting,
        // so a coverMode of -1 selects the first entry and 5 selects the last.
        analysisValues[3] = (Settings.coverMode + 1);
        // Same prefix stripping as for the other folder fields.
        coverFolder = (Settings.coverFolder != null && Settings.coverFolder.length() > 7)
                ? Settings.coverFolder.substring(8) : Settings.coverFolder;
        // Настройка параметров и данных
        trackFlags[0] = Settings.lyricsFont;
        // The three font settings fill the three entries of trackFlags, one for each entry of the
        // section 2 sub-section popup.
        trackFlags[1] = Settings.listFont;
        trackFlags[2] = Settings.menuFont;
        // Timer flags are stored as 0/1 and the times as raw numbers. The section 3 builder turns
        // each time back into a Date.
        dateValues[0] = Settings.startTimerEnabled ? 1 : 0;
        dateValues[1] = Settings.startTime;
        dateValues[2] = Settings.stopTimerEnabled ? 1 : 0;
        dateValues[3] = Settings.stopTime;
        // Copies exactly hotkeys.length values, which is Settings.hotkeys.length at construction
        // time.
        System.arraycopy(Settings.hotkeys, 0, hotkeys, 0, hotkeys.length);
        // Сохранение в переменных
        excludedItems = Settings.audioFormatFilters;
        // The section 6 booleans are paired by value, not by name. For example, showHidden feeds
        // attachmentAnalysis and sortAscending feeds tagFlagEnabled.
        attachmentAnalysis = Settings.showHidden;
        id3v1Enabled = Settings.readId3v1;
        id3v2Enabled = Settings.readId3v2;
        tagFlagEnabled = Settings.sortAscending;
        // durationFromPlayer is loaded here, and that completes all seven sections' working
        // copies.
        mediaTimeAccess = Settings.durationFromPlayer;
        // Установка текущего раздела
        sectionChoice.setSelectedIndex(section, true);
        // Programmatic selection does not notify the item state listener, so the handler is called
        // directly. currentSection is still -1, so nothing is read back and only the requested
        // section is built.
        itemStateChanged(sectionChoice);
    }

    /**
     * Приводит строку пути к формату URL файловой системы (file:///...)
     * с завершающим слешем и прямыми разделителями.
     */
    private static String makeFileUrl(String path)
    {
        // Blank or null input gives null. Callers storing the result must accept null, as the
        // lyrics and cover folders do.
        if (path != null && path.trim().length() > 0)
        {
            String result = new StringBuffer().append("file:///").append(path).toString();
            // The slash check runs before backslashes are converted, so an input ending in "\"
            // still gets an extra "/" appended.
            if (!result.endsWith("/"))
                result = new StringBuffer().append(result).append("/").toString();
            // Replacing after concatenation also normalises any backslashes the user typed in the
            // middle of the path.
            result = result.replace('\\', '/');
            return result;
        }
        return null;
    }

    /**
     * Заполняет список разделов меню, сопоставляя каждому разделу текстовое
     * обозначение, а также очищает внутренние флаги редактирования разделов
     * и присваивает слушатели событий.
     */
    private void buildMenu()
    {
        // These seven entries must stay in the same order as menuCommands[2..8], because a section
        // command selects index priority − 2.
        sectionChoice.append(LyricsReader.lines[51], null);
        sectionChoice.append(LyricsReader.lines[19], null);
        sectionChoice.append(LyricsReader.lines[52], null);
        sectionChoice.append(LyricsReader.lines[53], null);
        sectionChoice.append(LyricsReader.lines[54], null);
        sectionChoice.append(LyricsReader.lines[170], null);
        // Appending the seventh entry gives indices 0..6, which match sectionChanged and every
        // switch on currentSection.
        sectionChoice.append(LyricsReader.lines[167], null);
        // Сброс флагов изменённых разделов
        for (int i = 0; i < sectionChanged.length; i++)
            sectionChanged[i] = false;
        // Without this listener, section switching, sub-section changes, hotkey checks and change
        // tracking would all stop, because each of them runs from itemStateChanged.
        setItemStateListener(this);
        // buildMenu is only called from the constructor, so this repeats the registration already
        // made there.
        setCommandListener(this);
    }

    /**
     * Создаёт набор пунктов для раздела общих параметров и восстанавливает
     * их исходные значения из массива общих параметров.
     * Текстовое поле пути получает команды выбора пути и очистки.
     */
    private Item[] buildGeneralItems()
    {
        // Item order is significant. Entries 0–8 correspond to generalValues[0..8] and entry 9 is
        // the path field. On the form they sit one position later, because sectionChoice occupies
        // position 0, which is why itemStateChanged reads them with get(i + 1).
        Item[] items = {
            // Параметр общей группы 1
            new ChoiceGroup(LyricsReader.lines[157], ChoiceGroup.POPUP, new String[]
                    {
                        new StringBuffer().append("По умолчанию").toString(),
                        LyricsReader.lines[159],
                        LyricsReader.lines[158]
                    }, null),
            // Параметр общей группы 2
            new ChoiceGroup(LyricsReader.lines[128], ChoiceGroup.POPUP, new String[]
                    {
                        new StringBuffer().append("По умолчанию").toString(),
                        new StringBuffer().append("5").append(LyricsReader.lines[121]).toString(),
                        new StringBuffer().append("10").append(LyricsReader.lines[121]).toString(),
                        new StringBuffer().append("15").append(LyricsReader.lines[121]).toString(),
                        new StringBuffer().append("20").append(LyricsReader.lines[121]).toString()
                    }, null),
            // Параметр общей группы 3
            new ChoiceGroup(LyricsReader.lines[129], ChoiceGroup.POPUP, new String[]
                    {
                        LyricsReader.lines[130],
                        LyricsReader.lines[131],
                    }, null),
            // Параметр общей группы 4
            new ChoiceGroup(new StringBuffer().append("Случайный порядок").toString(), ChoiceGroup.POPUP, new String[]
                    {
                        new StringBuffer().append("Любая песня").toString(),
                        new StringBuffer().append("Без повторов").toString(),
                    }, null),
            // Автовоспроизведение 
            new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                    {
                        LyricsReader.lines[145],
                    }, null),
            // Показ текста
            new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                    {
                        LyricsReader.lines[135],
                    }, null),
            // Параметр общей группы 7
            new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                    {
                        LyricsReader.lines[173],
                    }, null),
            // Параметр общей группы 8
            new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                    {
                        LyricsReader.lines[174],
                    }, null),
            // Параметр общей группы 9
            new Gauge(LyricsReader.lines[208], true, 100, 50),
            // Путь хранения
            new TextField(new StringBuffer().append(LyricsReader.lines[132]).append('[').append(LyricsReader.lines[134]).append(']').toString(), null, 128, TextField.ANY)
        };
        // Установка типов и значений параметров
        for (int i = 0; i < 4; i++)
            ((ChoiceGroup) items[i]).setSelectedIndex(generalValues[i], true);
        // Entries 4–7 each have a single checkbox. Only a stored value of exactly 1 checks it, so
        // any other number shows as unchecked.
        for (int i = 4; i < 8; i++)
            ((ChoiceGroup) items[i]).setSelectedIndex(0, generalValues[i] == 1);
        ((Gauge) items[8]).setValue(generalValues[8]);
        // The path field is always the last element, and itemStateChanged reads it at form
        // position 10.
        TextField tf = (TextField) items[9];
        // An empty string is used for a null path. Reading it back then yields "", which
        // makeFileUrl turns into null.
        tf.setString(folderPath == null ? "" : folderPath); // MicroEmulator's setString(null) throws
        // Selecting the field triggers okCommand. The item command handler then opens the file
        // browser for this field.
        tf.setDefaultCommand(okCommand);
        // Both commands go to this form's item-command handler, which only reacts when the item is
        // a TextField.
        tf.addCommand(clearCommand);
        // The listener is set on each newly built field, because the items are recreated every
        // time the section is shown.
        tf.setItemCommandListener(this);
        // The caller appends these items after sectionChoice and applies the newline layout to
        // each one.
        return items;
    }

    /**
     * Создаёт набор пунктов для текстового раздела, предлагающий флажки,
     * отвечающие за автозагрузку текстов, выход в сеть только через Wi-Fi,
     * воспроизведение в фоне, а также поле папки текстов.
     * Значения флажков устанавливаются с помощью массива текстовых параметров.
     */
    private Item[] buildLyricsItems()
    {
        // Three single-checkbox groups followed by one text field. The loop below and the reader
        // in itemStateChanged both depend on the field coming right after the last checkbox.
        Item[] items = {
            // Автозагрузка текстов
            new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                    {
                        LyricsReader.lines[89],
                    }, null),
            // Доступ к сети Wi-Fi
            new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                    {
                        LyricsReader.lines[175],
                    }, null),
            // Воспроизведение в фоновом режиме
            new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                    {
                        LyricsReader.lines[136],
                    }, null),
            // Папка текстов
            new TextField(LyricsReader.lines[133], null, 128, TextField.ANY)
        };
        // The number of checkboxes is tied to flagValues.length, so adding a flag means adding a
        // group at the matching position.
        for (int i = 0; i < flagValues.length; i++)
            ((ChoiceGroup) items[i]).setSelectedIndex(0, flagValues[i] == 1);
        // The field's index equals flagValues.length, which is 3 here. On the form it is at
        // position 4.
        TextField tf = (TextField) items[flagValues.length];
        // A null folder is shown as an empty field, and an empty field becomes null again through
        // makeFileUrl when confirmed.
        tf.setString(lyricsFolder == null ? "" : lyricsFolder); // MicroEmulator's setString(null) throws
        // Opening the file browser also marks this section as changed, through the item command
        // handler.
        tf.setDefaultCommand(okCommand);
        tf.addCommand(clearCommand);
        tf.setItemCommandListener(this);
        // These items replace the previous section's items after deleteAll.
        return items;
    }

    /**
     * Создаёт набор пунктов для раздела обложек, включая переключатели
     * equalizerEnabled, reverbEnabled и автозагрузки обложек, способ показа,
     * поле пути и примечание о применении изменений.
     * Состояния флажков берутся из соответствующего массива.
     */
    private Item[] buildCoverItems()
    {
        // Positions 0–2 are checkboxes, 3 is the mode popup, 4 is the path field and 5 is a
        // read-only note. The reader in itemStateChanged walks positions 0–4 in that order and
        // ignores the note.
        Item[] items = {
            // Активировать эквалайзер
            new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                    {
                        LyricsReader.lines[126],
                    }, null),
            // Реверберация
            new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                    {
                        LyricsReader.lines[176],
                    }, null),
            // Автозагрузка обложек
            new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                    {
                        LyricsReader.lines[89],
                    }, null),
            // Выбор режима
            new ChoiceGroup(LyricsReader.lines[177], ChoiceGroup.POPUP, new String[]
                    {
                        new StringBuffer().append("В окне (если есть)").toString(),
                        LyricsReader.lines[178],
                        LyricsReader.lines[179],
                        LyricsReader.lines[180],
                    }, null),
            // Путь
            new TextField(LyricsReader.lines[133], null, 128, TextField.ANY),
            // Примечание
            new StringItem(LyricsReader.lines[113], new StringBuffer().append("[вступит в силу при воспроизведении следующего трека]").toString())
        };
        // Only the three checkbox groups are filled from analysisValues[0..2]. Entry 3 is handled
        // separately as a popup.
        for (int i = 0; i < 3; i++)
            ((ChoiceGroup) items[i]).setSelectedIndex(0, analysisValues[i] == 1);
        ((ChoiceGroup) items[3]).setSelectedIndex(Math.max(0, Math.min(analysisValues[3], 3)), true);
        // The cover path field. Its text is saved through makeFileUrl only when section 5 is
        // marked changed.
        TextField tf = (TextField) items[4];
        // Uses the same empty-string convention as the other folder fields.
        tf.setString(coverFolder == null ? "" : coverFolder); // MicroEmulator's setString(null) throws
        // Shares okCommand and clearCommand with the other path fields, so one handler serves all
        // three sections.
        tf.setDefaultCommand(okCommand);
        tf.addCommand(clearCommand);
        tf.setItemCommandListener(this);
        // The trailing StringItem carries no value, and no read-back step touches it.
        return items;
    }

    /**
     * Создаёт набор пунктов для раздела 6: флажки обработки тегов mp3,
     * анализа вложений, доступа к времени мультимедиа и список форматов,
     * в котором отмечены форматы, не входящие в исключённые.
     * Текущие состояния флажков берутся из соответствующих переменных.
     */
    private Item[] buildAnalysisItems()
    {
        // Each group holds one checkbox for one boolean. Their order in the returned array, not
        // the local variable names, decides the form positions 1–6 that itemStateChanged reads.
        ChoiceGroup items = new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                {
                    new StringBuffer().append(LyricsReader.lines[184]).append(" (").append(LyricsReader.lines[209]).append(")").toString(),
                }, null);
        // The first checkbox reflects tagFlagEnabled, which is loaded from and saved to
        // Settings.sortAscending.
        items.setSelectedIndex(0, tagFlagEnabled);
        // Анализ вложений(программ.)
        ChoiceGroup items4 = new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                {
                    new StringBuffer().append("Искать в скрытых").append(" папках").toString(),
                }, null);
        // Reflects attachmentAnalysis, which is paired with Settings.showHidden.
        items4.setSelectedIndex(0, attachmentAnalysis);
        // Чтение mp3 id3v2
        ChoiceGroup items3 = new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                {
                    new StringBuffer().append("Чтение mp3 id3v2").append(" (Nokia 6280/6288 открытие может быть неправильным)").toString(),
                }, null);
        // Third position on the form, which is read back into id3v2Enabled.
        items3.setSelectedIndex(0, id3v2Enabled);
        // Теги mp3 id3v1
        ChoiceGroup items2 = new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                {
                    new StringBuffer().append(LyricsReader.lines[185]).append(" mp3 id3v1 (").append(LyricsReader.lines[186]).append(")").toString(),
                }, null);
        // Fourth position on the form, which is read back into id3v1Enabled.
        items2.setSelectedIndex(0, id3v1Enabled);
        // Доступ к мультимедиа время
        ChoiceGroup items5 = new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                {
                    new StringBuffer().append("Длительность от плеера").toString(),
                }, null);
        // Fifth position on the form, which is read back into mediaTimeAccess.
        items5.setSelectedIndex(0, mediaTimeAccess);
        // Список форматов; отмечены те, что не исключены
        String[] tokens = StringUtil.splitString(Settings.audioFormats, "|");
        // The format list uses the split tokens as its entries, so its size always equals the
        // number of tokens.
        ChoiceGroup items6 = new ChoiceGroup(LyricsReader.lines[187], Choice.MULTIPLE, tokens, null);
        // A format is checked unless its name followed by "|" appears in excludedItems. For
        // example, with formats "mp3|wav" and exclusions "wav|", mp3 is checked and wav is not.
        for (int i = 0; i < items6.size(); i++)
            if (excludedItems.indexOf(new StringBuffer().append(items6.getString(i)).append("|").toString()) < 0)
                items6.setSelectedIndex(i, true);
            else
                items6.setSelectedIndex(i, false);
        // Array order fixes form positions 1–6. It is sortAscending, showHidden, id3v2, id3v1,
        // player duration, then the formats.
        Item[] items7 = {
            items,
            items4,
            items3,
            items2,
            items5,
            items6
        };
        // Section 6 has no text field, so none of these items gets okCommand or clearCommand.
        return items7;
    }

    /**
     * Упаковывает состояние элементов раздела 2 в trackFlags для выбранного
     * подраздела: бит 16 — снятый флажок «По умолчанию», бит 4 — флажок
     * последнего элемента, младшие биты — индекс выбора в списке режима.
     */
    private void storeTrackFlags()
    {
        // Before any sub-section has been chosen, the values are stored for sub-section 0.
        int section = selectedSection < 0 ? 0 : selectedSection;
        // Reads form positions 2, 4 and 3: the "default" checkbox, the last checkbox and the mode
        // popup. For example, default unchecked, last checked and mode 2 pack to (1 << 16) | (1 <<
        // 4) | 2 = 65554. Shifts bind tighter than "|", so each part lands in its own field.
        trackFlags[section] = ((((ChoiceGroup) get(2)).isSelected(0) ? 0 : 1) << 16)
                | (((ChoiceGroup) get(4)).isSelected(0) ? 1 : 0) << 4
                | (((ChoiceGroup) get(3)).getSelectedIndex());
    }

    /**
     * Распаковывает значение, упакованное storeTrackFlags, в массив из трёх
     * элементов: флаг бита 16, флаг бита 4 (0 или 1) и индекс выбора,
     * ограниченный диапазоном 0..2.
     */
    private static int[] unpackTrackFlags(int packed)
    {
        // Always returns three values, so callers can index flags[0..2] without checking.
        int[] flags = new int[3];
        // Takes four bits starting at bit 16. Values written by storeTrackFlags give 0 or 1, and
        // 65554 gives 1.
        flags[0] = (packed >> 16) & 0xf;
        // Any nonzero nibble at bit 4 is reduced to 1. For example, 0x30 gives 1, so the checkbox
        // is shown checked.
        flags[1] = (packed >> 4) & 0xf;
        if (flags[1] != 0)
            flags[1] = 1;
        // The low nibble is the mode index. It is masked to 0..15, so the negative branch cannot
        // trigger and only the upper clamp matters.
        flags[2] = packed & 0xf;
        // Clamping to 2 keeps the index inside the three-entry popup. A packed value whose low
        // nibble is 7 selects entry 2.
        if (flags[2] < 0)
            flags[2] = 0;
        else if (flags[2] > 2)
            flags[2] = 2;
        // Callers check the default box when flags[0] is 0 and check the last box when flags[1] is
        // 1.
        return flags;
    }

    /**
     * Создаёт набор элементов горячих клавиш, по одному на каждое значение
     * общего массива, и берёт начальные значения из него.
     */
    private Item[] buildHotkeyItems()
    {
        // The item at index i edits hotkeys[i]. Confirmation relabels menu entries using fixed
        // indices into this order, so reordering the list would attach wrong keys to those labels.
        EqualizerItem[] items = {
            new EqualizerItem(new StringBuffer().append(LyricsReader.lines[21]).append('/').append(LyricsReader.lines[22]).toString()),
            new EqualizerItem(LyricsReader.lines[23]),
            new EqualizerItem(new StringBuffer().append(LyricsReader.lines[24]).append('/').append(LyricsReader.lines[26]).append('[').append(LyricsReader.lines[148]).append(']').toString(), true),
            new EqualizerItem(new StringBuffer().append(LyricsReader.lines[25]).append('/').append(LyricsReader.lines[27]).append('[').append(LyricsReader.lines[148]).append(']').toString(), true),
            new EqualizerItem(LyricsReader.lines[8]),
            new EqualizerItem(new StringBuffer().append(LyricsReader.lines[40]).append('/').append(LyricsReader.lines[41]).toString()),
            new EqualizerItem(LyricsReader.lines[42]),
            new EqualizerItem(LyricsReader.lines[129]),
            new EqualizerItem(LyricsReader.lines[45]),
            new EqualizerItem(new StringBuffer().append(LyricsReader.lines[17]).append('[').append(LyricsReader.lines[141]).append(']').toString()),
            new EqualizerItem(new StringBuffer().append(LyricsReader.lines[18]).append('[').append(LyricsReader.lines[141]).append(']').toString()),
            new EqualizerItem(new StringBuffer().append(LyricsReader.lines[19]).append('[').append(LyricsReader.lines[141]).append(']').toString()),
            new EqualizerItem(new StringBuffer().append(LyricsReader.lines[20]).append('[').append(LyricsReader.lines[141]).append(']').toString()),
            new EqualizerItem(LyricsReader.lines[28]),
            new EqualizerItem(LyricsReader.lines[29]),
            new EqualizerItem(new StringBuffer().append(LyricsReader.lines[43]).append('/').append(LyricsReader.lines[44]).toString()),
            new EqualizerItem(LyricsReader.lines[46]),
            new EqualizerItem(LyricsReader.lines[49]),
            new EqualizerItem("Без звука"),
            new EqualizerItem("Рекомендации")
        };
        // The loop runs over items.length, one value per item. On the form, item i sits at
        // position i + 1, which the reader in itemStateChanged relies on.
        for (int i = 0; i < items.length; i++)
            items[i].setValue(hotkeys[i]);
        // Each item shares the form's item state listener, so a change goes through the duplicate
        // check.
        return items;
    }

    /**
     * Точка входа всех команд формы — выбор разделов, подтверждение,
     * отмена и ответ на диалог совпадения значений эквалайзера.
     * При подтверждении перебираются только изменённые разделы, их значения
     * записываются в соответствующие поля класса настроек и сохраняются.
     */
    public final void commandAction(Command command, Displayable d)
    {
        // Подтверждение
        if (command == menuCommands[0])
        {
            // Считывание значений текущего раздела
            if (currentSection >= 0 && currentSection < sectionChanged.length && sectionChanged[currentSection])
                itemStateChanged(sectionChoice);
            // Копирование общих настроек
            if (sectionChanged[0])
            {
                // A selection of 0 means "default". It lowers only a positive stored route to 0,
                // so a negative stored route survives when the user keeps the default. For
                // example, a stored -1 shows as 0 and remains -1.
                if (generalValues[0] <= 0)
                {
                    if (Settings.networkRoute > 0)
                        Settings.networkRoute = 0;
                }
                else
                    Settings.networkRoute = generalValues[0];
                // Сохранение данных
                Settings.seekStep = generalValues[1] * 5;
                // The remaining general values go back in the same order the constructor read
                // them.
                Settings.orientation = generalValues[2];
                // The saved shuffle mode is the popup index, 0 or 1, even if the original value
                // was outside that range.
                Settings.shuffleMode = generalValues[3];
                Settings.autoPlay = generalValues[4] == 1;
                Settings.showLyrics = generalValues[5] == 1;
                Settings.animations = generalValues[6] == 1;
                Settings.notifications = generalValues[7] == 1;
                // The gauge value is stored directly as the volume.
                Settings.volume = generalValues[8];
                // The edited path gets its prefix back through makeFileUrl. A blank field gives
                // null.
                folderPath = makeFileUrl(folderPath);
                // Unlike the lyrics and cover folders, a cleared storage path leaves
                // Settings.storagePath unchanged.
                if (folderPath != null && folderPath.trim().length() > 0)
                    Settings.storagePath = folderPath;
                // Lets the configuration react to the new general values before the common save
                // and refresh below.
                Config.getInstance().applyGeneralSettings();
            }
            // Копирование текстовых настроек
            if (sectionChanged[1])
            {
                // Lyrics-section checkboxes become booleans, with only 1 counting as true.
                Settings.lyricsAutoLoad = flagValues[0] == 1;
                Settings.wifiOnly = flagValues[1] == 1;
                Settings.backgroundPlay = flagValues[2] == 1;
                // No blank check here, so clearing the field stores null in Settings.lyricsFolder.
                lyricsFolder = makeFileUrl(lyricsFolder);
                Settings.lyricsFolder = lyricsFolder;
            }
            // Сохранение флагов раздела 2
            if (sectionChanged[2])
            {
                // The packed values are copied unchanged. Each font setting therefore takes the
                // storeTrackFlags layout.
                Settings.lyricsFont = trackFlags[0];
                Settings.listFont = trackFlags[1];
                Settings.menuFont = trackFlags[2];
                // Called only for section 2, after all three font values are set.
                Config.getInstance().applyTrackSettings();
            }
            // Сохранение настроек времени
            if (sectionChanged[3])
            {
                // Settings receives the real times even for disabled timers, so they reappear the
                // next time the form is opened.
                Settings.startTimerEnabled = dateValues[0] == 1;
                Settings.startTime = dateValues[1];
                Settings.stopTimerEnabled = dateValues[2] == 1;
                Settings.stopTime = dateValues[3];
                // Выключенное время передаётся как -1
                if (!Settings.startTimerEnabled)
                    dateValues[1] = -1;
                // Only the local copies are set to -1, which is what setTimers receives for a
                // disabled timer. For example, a disabled start timer at 30000 saves 30000 but
                // passes -1.
                if (!Settings.stopTimerEnabled)
                    dateValues[3] = -1;
                // Receives the two times, with -1 standing for a timer that is switched off.
                Config.getInstance().setTimers(dateValues[1], dateValues[3]);
            }
            // Сохранить горячие клавиши и обновить подписи пунктов меню
            if (sectionChanged[4])
            {
                // Settings now holds the form's own array rather than a copy.
                Settings.hotkeys = hotkeys;
                // Keeps the label text up to its last space and appends the new key. For example,
                // "Open 5" becomes "Open " plus the new key's text. A label without a space is
                // kept whole before the appended part.
                int pos = MenuFactory.items[15].getText().lastIndexOf(' ');
                MenuFactory.items[15].setText(new StringBuffer().append(MenuFactory.items[15].getText().substring(0, pos < 0 ? MenuFactory.items[15].getText().length() : pos)).append(' ').append(EqualizerItem.format(Settings.hotkeys[0], false)).toString());
                // Most labels are rebuilt from the string table plus the formatted key. Each menu
                // entry is paired with a fixed hotkey index.
                MenuFactory.items[16].setText(new StringBuffer().append(LyricsReader.lines[23]).append(' ').append(EqualizerItem.format(Settings.hotkeys[1], false)).toString());
                MenuFactory.items[11].setText(new StringBuffer().append(LyricsReader.lines[17]).append(' ').append(EqualizerItem.format(Settings.hotkeys[9], false)).toString());
                MenuFactory.items[12].setText(new StringBuffer().append(LyricsReader.lines[18]).append(' ').append(EqualizerItem.format(Settings.hotkeys[10], false)).toString());
                MenuFactory.items[13].setText(new StringBuffer().append(LyricsReader.lines[19]).append(' ').append(EqualizerItem.format(Settings.hotkeys[11], false)).toString());
                MenuFactory.items[14].setText(new StringBuffer().append(LyricsReader.lines[20]).append(' ').append(EqualizerItem.format(Settings.hotkeys[12], false)).toString());
                MenuFactory.items[19].setText(new StringBuffer().append(LyricsReader.lines[25]).append(' ').append(EqualizerItem.format(Settings.hotkeys[3], false)).toString());
                MenuFactory.items[20].setText(new StringBuffer().append(LyricsReader.lines[24]).append(' ').append(EqualizerItem.format(Settings.hotkeys[2], false)).toString());
                // These two entries reuse hotkeys 3 and 2 with bit 16 set before formatting, while
                // entries 19 and 20 format the plain values.
                MenuFactory.items[17].setText(new StringBuffer().append(LyricsReader.lines[27]).append(' ').append(EqualizerItem.format(Settings.hotkeys[3] | 0x10000, false)).toString());
                MenuFactory.items[18].setText(new StringBuffer().append(LyricsReader.lines[26]).append(' ').append(EqualizerItem.format(Settings.hotkeys[2] | 0x10000, false)).toString());
                // Entry 33 uses the same keep-up-to-last-space rule as entry 15.
                pos = MenuFactory.items[33].getText().lastIndexOf(' ');
                MenuFactory.items[33].setText(new StringBuffer().append(MenuFactory.items[33].getText().substring(0, pos < 0 ? MenuFactory.items[33].getText().length() : pos)).append(' ').append(EqualizerItem.format(Settings.hotkeys[5], false)).toString());
                MenuFactory.items[34].setText(new StringBuffer().append(LyricsReader.lines[42]).append(' ').append(EqualizerItem.format(Settings.hotkeys[6], false)).toString());
                MenuFactory.items[36].setText(new StringBuffer().append(LyricsReader.lines[45]).append(' ').append(EqualizerItem.format(Settings.hotkeys[8], false)).toString());
                MenuFactory.items[21].setText(new StringBuffer().append(LyricsReader.lines[28]).append(' ').append(EqualizerItem.format(Settings.hotkeys[13], false)).toString());
                MenuFactory.items[22].setText(new StringBuffer().append(LyricsReader.lines[29]).append(' ').append(EqualizerItem.format(Settings.hotkeys[14], false)).toString());
                MenuFactory.items[35].setText(new StringBuffer().append(LyricsReader.lines[44]).append(' ').append(EqualizerItem.format(Settings.hotkeys[15], false)).toString());
                MenuFactory.items[37].setText(new StringBuffer().append(LyricsReader.lines[46]).append(' ').append(EqualizerItem.format(Settings.hotkeys[16], false)).toString());
                MenuFactory.items[38].setText(new StringBuffer().append(LyricsReader.lines[47]).append(' ').append(EqualizerItem.format(Settings.hotkeys[7], false)).toString());
                // Entry 39 also keeps its own prefix text and shows hotkeys[17].
                pos = MenuFactory.items[39].getText().lastIndexOf(' ');
                MenuFactory.items[39].setText(new StringBuffer().append(MenuFactory.items[39].getText().substring(0, pos < 0 ? MenuFactory.items[39].getText().length() : pos)).append(' ').append(EqualizerItem.format(Settings.hotkeys[17], false)).toString());
            }
            // Сохранение настроек вывода
            if (sectionChanged[5])
            {
                // Cover-section checkboxes are written back from analysisValues[0..2].
                Settings.equalizerEnabled = analysisValues[0] == 1;
                Settings.reverbEnabled = analysisValues[1] == 1;
                Settings.coverAutoLoad = analysisValues[2] == 1;
                // The stored mode is the kept value minus one, reversing the offset of one used
                // when it was loaded.
                Settings.coverMode = analysisValues[3] - 1;
                // A cleared cover folder becomes null here and is stored as null.
                coverFolder = makeFileUrl(coverFolder);
                Settings.coverFolder = coverFolder;
            }
            // Сохранить данные
            if (sectionChanged[6])
            {
                // The exclusion list is written in the name-plus-"|" form built when section 6 was
                // last read.
                Settings.audioFormatFilters = excludedItems;
                // Each boolean returns to the setting it was loaded from, using the same pairing
                // as the constructor.
                Settings.readId3v1 = id3v1Enabled;
                Settings.sortAscending = tagFlagEnabled;
                Settings.showHidden = attachmentAnalysis;
                Settings.readId3v2 = id3v2Enabled;
                Settings.durationFromPlayer = mediaTimeAccess;
            }
            // Saving runs after every confirmation, even when no section was marked.
            Settings settings = new Settings();
            try
            {
                // Persists the current static Settings values through a new instance.
                settings.saveSettings();
            }
            catch (Exception e)
            {
                // A failed save is only logged. Settings stay changed in memory, and the form
                // still closes.
                Log.writeLog(e.getMessage(), false);
            }
            // Обновление элементов
            Config.getInstance().applySettings();
            // Runs after applySettings, so the display reflects the values that were just applied.
            Config.getInstance().refreshDisplay();
            // Обратно
            Navigator.getInstance().back();
        }
        // Назад 
        else if (command == menuCommands[1])
        {
            // Cancel discards the working copies. Settings is untouched, because only confirmation
            // writes to it.
            Navigator.getInstance().back();
        }
        // Ответ на диалог совпадения значений
        else if (d instanceof Alert)
        {
            // Подтверждение
            if (command.getCommandType() == Command.OK)
            {
                // The Alert's own commands are new objects distinct from menuCommands, so they
                // reach this branch rather than the confirm or cancel branches above. OK clears
                // the other item's duplicate value.
                if (conflictItem != null)
                    conflictItem.setValue(0);
                // The section is marked here rather than in itemStateChanged, which returned
                // without marking while the dialog was open.
                if (currentSection >= 0 && currentSection < sectionChanged.length)
                    sectionChanged[currentSection] = true;
            }
            else if (pendingItem != null)
                pendingItem.restoreValue();
            // Both references are cleared on either answer, so a later Alert cannot act on stale
            // items.
            conflictItem = null;
            pendingItem = null;
            // Returns to this form with its current items, without rebuilding the section.
            Navigator.getInstance().show(this);
        }
        // Переход к разделу по команде
        else
        {
            // Section commands have priorities 2..8, so subtracting 2 gives the popup index.
            // Priority 4 opens section 2.
            sectionChoice.setSelectedIndex(command.getPriority() - 2, true);
            // Selection set from code sends no item event, so the handler is called directly to
            // save the old section and build the new one.
            itemStateChanged(sectionChoice);
        }
    }

    /**
     * Обрабатывает изменение выбора в списке разделов,
     * выбор подраздела раздела 2 либо изменение элемента эквалайзера,
     * отмечая текущий раздел как изменённый.
     */
    public final void itemStateChanged(Item item)
    {
        // Switching sections first reads the outgoing section, while currentSection still names
        // it, and then rebuilds the form.
        if (item == sectionChoice)
        {
            // Считывание значений текущего раздела
            switch (currentSection)
            {
                // Popups at positions 1–4 give indices, and checkboxes at 5–8 give 0 or 1.
                case 0:
                    // Извлечение настроек
                    for (int i = 0; i < 4; i++)
                        generalValues[i] = ((ChoiceGroup) get(i + 1)).getSelectedIndex();
                    // Сохранение настройки
                    for (int i = 4; i < 8; i++)
                        generalValues[i] = ((ChoiceGroup) get(i + 1)).isSelected(0) ? 1 : 0;
                    // Gauge at position 9, followed by the path field at position 10.
                    generalValues[8] = ((Gauge) get(8 + 1)).getValue();
                    // The text is kept without a prefix, and makeFileUrl adds it only on
                    // confirmation.
                    folderPath = ((TextField) get(8 + 1 + 1)).getString();
                    // Reading happens even if the section was never edited, but only a marked
                    // section is written to Settings.
                    break;
                // Checkboxes occupy positions 1–3 and the folder field is at 4.
                case 1:
                    // Флаг извлечения параметров 
                    for (int i = 0; i < flagValues.length; i++)
                        flagValues[i] = ((ChoiceGroup) get(i + 1)).isSelected(0) ? 1 : 0;
                    // Сохранение настройки
                    lyricsFolder = ((TextField) get(flagValues.length + 1)).getString();
                    // Section 1 state is now in flagValues and lyricsFolder.
                    break;
                // Records the sub-section currently shown, then packs the visible items into its
                // entry of trackFlags.
                case 2:
                    // Сохранение флагов выбранного подраздела
                    selectedSection = subSectionChoice.getSelectedIndex();
                    // storeTrackFlags reads positions 2–4, which still hold section 2's items at
                    // this point.
                    storeTrackFlags();
                    // Section 2 is done. The other sub-sections were saved earlier, when the user
                    // switched away from them.
                    break;
                // Positions 1 and 3 are checkboxes, and 2 and 4 are the time fields.
                case 3:
                    // Настройка времени
                    dateValues[0] = ((ChoiceGroup) get(0 + 1)).isSelected(0) ? 1 : 0;
                    DateField dateTemp1 = (DateField) get(0 + 2);
                    // The time is stored as the date's millisecond value narrowed to int.
                    dateValues[1] = (int) dateTemp1.getDate().getTime();
                    dateValues[2] = ((ChoiceGroup) get(0 + 3)).isSelected(0) ? 1 : 0;
                    DateField dateTemp2 = (DateField) get(0 + 4);
                    // The second time field is read the same way into dateValues[3].
                    dateValues[3] = (int) dateTemp2.getDate().getTime();
                    // Section 3 state is now in dateValues.
                    break;
                // Hotkey item i sits at position 1 + i, for all hotkeys.length items.
                case 4:
                    // Настройка компонентов
                    for (int i = 0; i < hotkeys.length; i++)
                        hotkeys[i] = ((EqualizerItem) get(1 + i)).getValue();
                    // Duplicate checks have already run on each item's change, so values are read
                    // as they are.
                    break;
                // The loop stops one short of the end, leaving i at 3 for the popup. It is then
                // advanced to 4 for the path field at position 5.
                case 5:
                {
                    // Настройка параметров вывода
                    int i = 0;
                    // Positions 1–3 are the checkboxes, stored as 0/1 in analysisValues[0..2].
                    for (; i < analysisValues.length - 1; i++)
                        analysisValues[i] = ((ChoiceGroup) get(1 + i)).isSelected(0) ? 1 : 0;
                    // Обновление режима
                    analysisValues[i] = ((ChoiceGroup) get(1 + i)).getSelectedIndex();
                    // Путь
                    i++;
                    // The note item after the field is skipped.
                    coverFolder = ((TextField) get(1 + i)).getString();
                    // Section 5 state is now in analysisValues and coverFolder.
                    break;
                }
                // Positions 1–5 map onto the booleans in the order buildAnalysisItems placed them,
                // and position 6 is the format list.
                case 6:
                    // Извлечение параметров настройки
                    tagFlagEnabled = ((ChoiceGroup) get(1)).isSelected(0);
                    // Position 2 holds the hidden-folder checkbox.
                    attachmentAnalysis = ((ChoiceGroup) get(2)).isSelected(0);
                    // Position 3 is the id3v2 checkbox.
                    id3v2Enabled = ((ChoiceGroup) get(3)).isSelected(0);
                    // Position 4 is the id3v1 checkbox.
                    id3v1Enabled = ((ChoiceGroup) get(4)).isSelected(0);
                    // Position 5 is the player-duration checkbox.
                    mediaTimeAccess = ((ChoiceGroup) get(5)).isSelected(0);
                    // Запись фильтров формата: неотмеченные форматы исключаются
                    ChoiceGroup fl = (ChoiceGroup) get(6);
                    // Every unchecked format is appended with a trailing "|". For example,
                    // unchecking wav and aac gives "wav|aac|", and checking everything gives "".
                    String val = "";
                    for (int i = 0; i < fl.size(); i++)
                        if (!fl.isSelected(i))
                        {
                            val = new StringBuffer().append(val).append(fl.getString(i)).append("|").toString();
                        }
                    // This replaces the previous list entirely.
                    excludedItems = val;
                    // Section 6 state is now in the booleans and excludedItems.
                    break;
            }
            // Cleared before rebuilding, so a later event cannot match a sub-section popup that is
            // no longer on the form.
            subSectionChoice = null;
            // Стирание всех записей
            deleteAll();
            // Первая запись в списке
            append(sectionChoice);
            // Текущий объект
            currentSection = sectionChoice.getSelectedIndex();
            // Инициализация элементов
            Item[] items = null;
            // currentSection now names the new section. It was updated only after the old section
            // was read above.
            switch (currentSection)
            {
                // Sections 0, 1, 4, 5 and 6 use builder methods. Sections 2 and 3 build their
                // items inline.
                case 0:
                    // Fills from generalValues, which either hold the constructor's values or the
                    // last read of section 0.
                    items = buildGeneralItems();
                    break;
                // The lyrics section is filled from flagValues and lyricsFolder.
                case 1:
                    // The returned items are appended below sectionChoice like every other
                    // section.
                    items = buildLyricsItems();
                    // Ends the lyrics case.
                    break;
                // The sub-section popup comes first, at form position 1, and its three entries
                // match the three trackFlags entries. Positions 2–4 are the checkbox, mode popup
                // and checkbox that storeTrackFlags reads.
                case 2:
                    // Настройка компонентов
                    items = new Item[]
                    {
                        new ChoiceGroup(LyricsReader.lines[138], Choice.POPUP, new String[]
                                {
                                    LyricsReader.lines[19],
                                    LyricsReader.lines[18],
                                    LyricsReader.lines[139]
                                }, null),
                        new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                                {
                                    new StringBuffer().append("По умолчанию").toString(),
                                }, null),
                        new ChoiceGroup(LyricsReader.lines[146], Choice.POPUP, new String[]
                                {
                                    LyricsReader.lines[122],
                                    LyricsReader.lines[123],
                                    LyricsReader.lines[124]
                                }, null),
                        new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                                {
                                    LyricsReader.lines[125]
                                }, null)
                    };
                    // Список подразделов
                    subSectionChoice = (ChoiceGroup) items[0];
                    // Every rebuild starts on sub-section 0, matching the popup's default
                    // selection.
                    selectedSection = 0;
                    // Значения первого подраздела
                    int[] sectionFlags = unpackTrackFlags(trackFlags[0]);
                    ((ChoiceGroup) items[1]).setSelectedIndex(0, sectionFlags[0] == 0);
                    ((ChoiceGroup) items[2]).setSelectedIndex(sectionFlags[2], true);
                    ((ChoiceGroup) items[3]).setSelectedIndex(0, sectionFlags[1] == 1);
                    // Ends the sub-section case. Edits are packed back on the next sub-section or
                    // section change.
                    break;
                // Two checkbox and time-field pairs, read back at positions 1–4.
                case 3:
                    // Настройка времени
                    items = new Item[]
                    {
                        new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                                {
                                    LyricsReader.lines[193]
                                }, null),
                        new DateField(LyricsReader.lines[118], DateField.TIME),
                        new ChoiceGroup(null, Choice.MULTIPLE, new String[]
                                {
                                    LyricsReader.lines[194]
                                }, null),
                        new DateField(LyricsReader.lines[118], DateField.TIME)
                    };
                    ((ChoiceGroup) items[0]).setSelectedIndex(0, dateValues[0] == 1);
                    ((DateField) items[1]).setDate(new Date(dateValues[1]));
                    ((ChoiceGroup) items[2]).setSelectedIndex(0, dateValues[2] == 1);
                    ((DateField) items[3]).setDate(new Date(dateValues[3]));
                    // The DateFields are filled from the stored millisecond values.
                    break;
                // The hotkey items share the duplicate check that runs in this handler's
                // EqualizerItem branch.
                case 4:
                    // Горячие клавиши
                    items = buildHotkeyItems();
                    // The values come from the form's own hotkeys copy.
                    break;
                // Section 5 uses the cover builder.
                case 5:
                    // Настройка вывода
                    items = buildCoverItems();
                    // Ends the cover case.
                    break;
                // Section 6 uses the analysis builder.
                case 6:
                    // Built from the booleans and excludedItems last read or loaded.
                    items = buildAnalysisItems();
                    // Ends the analysis case.
                    break;
            }
            // Each item starts on its own row. The order of appending gives the form positions
            // that the read-back code uses.
            if (items != null)
                for (int i = 0; i < items.length; i++)
                {
                    // Forces each setting onto a new line.
                    items[i].setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                    // Appended after sectionChoice, so each item's position is its array index
                    // plus one.
                    append(items[i]);
                }
            // Returning here means that only switching sections does not mark anything as changed.
            return;
        }
        // Смена подраздела
        else if (item == subSectionChoice)
        {
            // Order matters. The visible items still belong to the previous sub-section, so they
            // are packed under the old selectedSection before it is updated.
            storeTrackFlags();
            // Later stores and the confirmation re-read use this index.
            selectedSection = subSectionChoice.getSelectedIndex();
            // Shows the newly chosen sub-section's packed values in positions 2–4.
            int[] sectionFlags = unpackTrackFlags(trackFlags[subSectionChoice.getSelectedIndex()]);
            ((ChoiceGroup) get(1 + 1)).setSelectedIndex(0, sectionFlags[0] == 0);
            ((ChoiceGroup) get(1 + 2)).setSelectedIndex(sectionFlags[2], true);
            ((ChoiceGroup) get(1 + 3)).setSelectedIndex(0, sectionFlags[1] == 1);
            // Changing sub-sections alone does not mark section 2. Editing one of its items does,
            // through the final lines of this method.
            return;
        }
        // Проверка совпадения значения с другим элементом
        else if (item instanceof EqualizerItem)
        {
            // Scans every item after sectionChoice for another hotkey item already using the new
            // nonzero value.
            int size = size();
            Item temp;
            // Remembered so that a cancelled dialog can restore its previous value.
            pendingItem = (EqualizerItem) item;
            // Starts at position 1 because position 0 is always sectionChoice.
            for (int i = 1; i < size; i++)
            {
                // Non-hotkey items are skipped by the instanceof test below.
                temp = get(i);
                // A value of 0 never conflicts, so several items can be unassigned at once. The
                // first match found stops the scan.
                if (temp instanceof EqualizerItem && temp != item &&
                        ((EqualizerItem) temp).getValue() != 0 &&
                        ((EqualizerItem) temp).getValue() == pendingItem.getValue())
                {
                    // This item is cleared to 0 if the user confirms the dialog.
                    conflictItem = (EqualizerItem) temp;
                    // The message names the conflicting item by its label. The Alert is built for
                    // each conflict.
                    Alert alert = new Alert(LyricsReader.lines[113], new StringBuffer().append(LyricsReader.lines[188]).append(":").append(temp.getLabel()).append("\r\n").append(LyricsReader.lines[189]).append("?").toString(), null, AlertType.INFO);
                    alert.addCommand(new Command(LyricsReader.lines[1], Command.OK, 0));
                    alert.addCommand(new Command(LyricsReader.lines[3], Command.CANCEL, 1));
                    // Answers come back to commandAction, which recognises them because the
                    // displayable is an Alert.
                    alert.setCommandListener(this);
                    // The dialog stays until the user answers, so one of the two commands always
                    // resolves the pending state.
                    alert.setTimeout(Alert.FOREVER);
                    // Returns without marking the section. Marking happens only if the user
                    // confirms.
                    Navigator.getInstance().show(alert);
                    return;
                }
            }
            // No conflict was found, so there is nothing pending and the change counts as an edit.
            conflictItem = null;
            // Clears the pending reference so that a later dialog answer cannot act on this item.
            pendingItem = null;
        }
        // Any other item edit, or a hotkey change without conflict, marks the section shown so
        // that confirmation writes it.
        if (currentSection >= 0 && currentSection < sectionChanged.length)
            sectionChanged[currentSection] = true;
    }

    /**
     * Обрабатывает действия с полями ввода текста:
     * при выборе пути открывает браузер файлов,
     * по команде очистки очищает поле.
     */
    public final void commandAction(Command c, Item item)
    {
        // Only path fields carry these commands. Commands on other items are ignored.
        if (item instanceof TextField)
        {
            // Выбор файла или папки
            if (c == okCommand)
            {
                // The section is flagged before leaving the form, whether or not a path is then
                // chosen in the browser.
                if (currentSection >= 0 && currentSection < sectionChanged.length)
                    sectionChanged[currentSection] = true;
                // The browser receives this form and the field being edited.
                FileBrowser fs = new FileBrowser(this, (TextField) item);
                // Shows the browser in place of this form.
                Navigator.getInstance().show(fs);
            }
            else if (c == clearCommand)
            {
                ((TextField) item).setString("");
                // Clearing from code sends no item event on its own. This call triggers
                // itemStateChanged, which marks the section changed.
                item.notifyStateChanged();
            }
        }
    }
}
