package unnamed;

import PrileVex.CNewsViewApp;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Scrolling text view: an optional bold title strip, then items word-wrapped in plainFont, with a
 * scroll bar on the right. Scroll positions are character offsets into all item texts joined
 * together. DOWN pushes the next offset on scrollStack and UP pops it, so the top of the stack is
 * always the first character on screen.
 */
public final class NewsTextCanvas extends Canvas implements PublicKeys {

    static {
        MultiME.classLoaded("cy");
    }

    /** Имеет ли возможность дальнейшей прокрутки текст */
    private boolean hasMore = false;

    /** Стек позиций прокрутки */
    private Stack scrollStack;

    /** Коллекция с текстовыми элементами */
    private Vector items;

    /** Позиция для следующей прокрутки */
    private int scrollPos;

    /** Текст заголовка */
    private char[] titleChars;
    /**
     * Holds the chars of the item paint is laying out; it is overwritten for each item.
     */
    private char[] lineChars;

    /** Строка, содержаящая очередной печатаемый фрагмент */
    private StringBuffer lineBuffer;

    /** Признак постраничной прокрутки */
    public boolean scrollLocked;

    /** Цвет фона текстового поля */
    private static int colorBackground = 16777215;

    /** Цвет текста */
    private static int colorTextNormal = 0;

    /** Цвет текста заголовка */
    private static int colorTitle = 0;

    /** Цвет рамки */
    private static int colorBorder = 255;

    /** Цвет дорожки ползунка */
    private static int colorScrollTrack = 8956671;

    /** Цвет бегунка */
    private static int colorScrollThumb = 4482696;

    /** Цвет окантовки ползунка */
    private static int colorScrollOutline = 128;

    /** Цвет полосы заголовка */
    private static int colorHeaderBg = 8956671;

    /** Второй цвет полосы заголовка */
    private static int colorHeaderFg = 0;

    /** Цвет шрифта для выделения */
    private static int colorHighlight = 8912896;

    /** Подготавливаем шрифты */
    private static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * setFontSize and loadColors replace these statics, so every instance picks up the change on
     * its next paint.
     */
    private static Font plainFont =
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Обнаружение появления канваса
     */
    public final void showNotify() {
        super.showNotify();
        // Catching Throwable also absorbs an error on a platform without setFullScreenMode, and
        // the canvas stays in normal mode.
        try {
            setFullScreenMode(CNewsViewApp.fullScreen);
        } catch (Throwable e) {
        }
    }

    /**
     * Установка текста
     *
     * @param value текстовые данные
     */
    public final void setText(String value) {
        // The title goes through the same newline unescaping as item text. paint draws the title
        // strip only while titleChars is non-null.
        titleChars = StringUtil.unescapeNewlines(value).toCharArray();
        repaint();
    }

    /**
     * Устанавливаем размер шрифта
     *
     * @param newLevel размер
     */
    public static void setFontSize(int newLevel) {
        // Any level other than 0 or 1 selects the large fonts.
        if (newLevel == 0) {
            boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        } else if (newLevel == 1) {
            boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        } else {
            boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
    }

    /**
     * Конструктор
     */
    public NewsTextCanvas() {
        this.scrollStack = new Stack();
        this.items = new Vector();
        this.hasMore = false;
        this.lineBuffer = new StringBuffer();
        this.scrollPos = 0;
        this.scrollLocked = false;
    }

    /**
     * Загрузка цветов
     */
    public static void loadColors() {
        // Theme slots 1 to 10 map onto the colour fields in this fixed order. The slot numbers do
        // not follow field order: border is 3 and title is 4.
        colorBackground = ThemeManager.getThemeColor(1);
        colorTextNormal = ThemeManager.getThemeColor(2);
        colorTitle = ThemeManager.getThemeColor(4);
        colorBorder = ThemeManager.getThemeColor(3);
        colorScrollTrack = ThemeManager.getThemeColor(7);
        colorScrollThumb = ThemeManager.getThemeColor(8);
        colorScrollOutline = ThemeManager.getThemeColor(9);
        colorHeaderBg = ThemeManager.getThemeColor(5);
        colorHeaderFg = ThemeManager.getThemeColor(6);
        colorHighlight = ThemeManager.getThemeColor(10);
    }

    /**
     * Очистка всех данных с текстом
     */
    public final void clearItems() {
        // Emptying the stack returns the view to offset 0, so new items start at the top. The
        // title in titleChars is kept.
        scrollStack.removeAllElements();
        items.removeAllElements();
        repaint();
    }

    /**
     * Добавление нового элемента в список
     *
     * @param text исходный текст
     * @param type тип элемента (>1 - выделенный)
     */
    public final void addItem(String text, int type) {
        // A type above 1 draws in colorHighlight; any other type draws in colorTextNormal.
        items.addElement(new TextItem(text, type));
    }

    /**
     * Добавление нового элемента в список
     *
     * @param text исходный текст
     * @param type тип элемента (>1 - выделенный)
     * @param image иконка
     */
    public final void addItemWithImage(String text, int type, Image image) {
        items.addElement(new TextItem(text, type, image));
    }

    /**
     * Показ сообщения
     *
     * @param value сообщение
     */
    public final void showMessage(String value) {
        clearItems();
        // Type 1 keeps the message in the normal text colour.
        addItem(value, 1);
        repaint();
    }

    /**
     * Получение текста самого первого элемента
     *
     * @return первый элемент
     */
    public final String getFirstText() {
        // Returns null when there are no items.
        if (items.size() > 0) {
            return ((TextItem) items.elementAt(0)).text;
        } else {
            return null;
        }
    }

    /**
     * Функция отображения канваса
     */
    public final void paint(Graphics g) {
        // Any exception ends the paint silently and leaves whatever was drawn so far.
        try {
            int canvasHeight = getHeight();
            int canvasWidth = getWidth();
            // Scroll bar width in pixels. Text wraps inside canvasWidth - scrollWidth - 2.
            int scrollWidth = 4;
            int scrollY = 0;
            int lineOffset = 0;
            int offsetWord = 0;

            int lineHeight = plainFont.getHeight();

            // Конец видимой части текста
            int scrollEnd = 0;

            // Set once the first finished line has recorded scrollPos in line-by-line mode, so
            // later lines do not move it.
            boolean countPosSet = false;

            // Рисуем канву целиков цветом фона
            g.setColor(colorBackground);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            // Начальная позиция отрисовки
            int drawY = 1;

            // Самый первый заголовочный текст
            if (titleChars != null) {
                Image topStrip = ImageFactory.createGradient(
                        canvasWidth, 3 + boldFont.getHeight(), colorHeaderBg, colorHeaderFg);
                g.drawImage(topStrip, 0, 0, Graphics.TOP | Graphics.LEFT);

                // Заголовок при необходимости обрезаем и дописываем многоточие
                String tailText = "...";
                int tailWidth = boldFont.stringWidth(tailText);
                int caption = 1;
                // Grows the title while the prefix plus the ellipsis plus an 8 px margin stays
                // within canvasWidth. caption ends either at the full length, with no ellipsis, or
                // at the first length that crosses the limit.
                while (caption < titleChars.length) {
                    // Подбираем длину, вмещающуюся в ширину экрана вместе с многоточием
                    if ((boldFont.charsWidth(titleChars, 0, caption) + tailWidth + 8) > canvasWidth) {
                        break;
                    }
                    caption++;
                }
                lineBuffer.setLength(0);
                lineBuffer.append(titleChars, 0, Math.min(caption, titleChars.length));
                if (caption < titleChars.length) {
                    lineBuffer.append(tailText);
                }
                g.setColor(colorTitle);
                g.setFont(boldFont);
                if (Messages.langVersion > 0) {
                    // RTL
                    g.drawString(lineBuffer.toString(), canvasWidth - 2, 1,
                            Graphics.RIGHT | Graphics.TOP);

                } else {
                    // LTR
                    g.drawString(lineBuffer.toString(), 2, 1,
                            Graphics.LEFT | Graphics.TOP);
                }
                // Text starts below the title strip, and the scroll bar starts level with that
                // line, so the bar does not cover the title.
                drawY = 2 + boldFont.getHeight();

                // Положение начальной полосы прокрутки
                scrollY = drawY;
            }

            // Смещение по оси Y
            drawY += 2;

            // Если в стеке позиций отрисовки ничего нет - ничего не сдвигаем
            int scrollTop = 0;
            // An empty stack means the view is at offset 0.
            if (!scrollStack.empty()) {
                scrollTop = ((Integer) scrollStack.peek()).intValue();
            }
            lineOffset = scrollTop;

            // Смещение во фрейме
            int topCount = 0;

            // Параметры текущей строки
            int lineStart = 0;

            // Устанавливаем основной шрифт отображения
            g.setFont(plainFont);

            // Перебираем все элементы текста в порядке их следования
            for (int i = 0; i < items.size(); i++) {

                // Получили массив целоков
                TextItem item = ((TextItem) items.elementAt(i));
                lineChars = item.text.toCharArray();
                int itemLength = lineChars.length;

                // Увеличиваем смещение
                topCount += itemLength;

                // Пока что очередная строка находиться выше перед отображением
                if (scrollTop >= topCount) {
                    // Items lying wholly above the top offset are skipped, but their lengths still
                    // count in topCount.
                    continue;
                }
                // Если очередное добавление будет ниже нижней границы - пропускаем
                if (drawY > canvasHeight) {
                    // This uses continue rather than break, so topCount still reaches the full
                    // text length that scrollMax needs for the thumb size.
                    continue;
                }
                // Определяем цвет шрифта
                g.setColor((item.type > 1) ? colorHighlight : colorTextNormal);

                // Если есть иконка и это первое вывод в этой строке - выводим иконку и смещаем положение
                if ((item.image != null) && (scrollTop <= topCount - itemLength)) {
                    // The icon is centred in the width left of the scroll bar and pushes the
                    // item's text down by its height.
                    g.drawImage(
                            item.image,
                            (canvasWidth - scrollWidth - item.image.getWidth()) / 2,
                            drawY,
                            Graphics.TOP | Graphics.LEFT);
                    drawY += item.image.getHeight();
                }

                // Считываем положение внутри строки с которой нужно продолжить вывод
                lineOffset = scrollTop - topCount + itemLength;
                // This is the offset inside the item where drawing resumes. With item lengths 30
                // and 40 and scrollTop 45, the second item gives 45 - 70 + 40 = 15. Items after
                // the first visible one give a negative value, which is clamped to 0.
                if (lineOffset < 0) {
                    lineOffset = 0;
                }

                // Начало строки и позиция поиска слова
                offsetWord = lineOffset;
                // lineStart is the first char of the screen line being built. lineOffset marks the
                // end of the last word that fits, and offsetWord scans ahead.
                lineStart = lineOffset;

                // Перебираем буквы строки пока не будет исчерпан список
                while ((lineOffset < itemLength) && (drawY < canvasHeight)) {
                    // Из начала пропускаем пробелы
                    while ((offsetWord < (itemLength - 1)) && (lineChars[offsetWord] == ' ')) {
                        // Stops one short of the end so that lineChars[offsetWord] stays in range.
                        ++offsetWord;
                    }

                    // Ищем конец слова, но не дальше 50 символов
                    while ((offsetWord < itemLength)
                            && (lineChars[offsetWord] != ' ')
                            && (lineChars[offsetWord] != '\n')
                            && (lineChars[offsetWord] != '\r')
                            && ((offsetWord - lineOffset) < 50)) {
                        // The 50-char cap bounds one scan step. A longer run without spaces is
                        // split here and tested for width below.
                        ++offsetWord;
                    }

                    // Корректируем на предельно возможный выход
                    if (offsetWord == itemLength) {
                        // Keeps offsetWord a valid index. From here on it points at the last char
                        // of the candidate segment.
                        --offsetWord;
                    }

                    // Конец выводимого отрезка строки
                    int lineEnd = lineOffset;

                    // Если строка со следующим словом ещё помещается - продолжаем добавлять слова
                    if (offsetWord < (itemLength - 1)
                            && (plainFont.charsWidth(lineChars, lineStart, offsetWord - lineStart + 1) < ((canvasWidth - scrollWidth) - 2))
                            && (lineChars[offsetWord] == ' ')) {

                        // The next word plus its trailing space still fits, so the space becomes
                        // the last good break and the next word is scanned.
                        lineOffset = offsetWord;
                        continue;

                    } else if (plainFont.charsWidth(lineChars, lineStart, offsetWord - lineStart) > ((canvasWidth - scrollWidth) - 2)) {
                        // Отрезок получился слишком длинный - укорачиваем до требуемой длины
                        if (lineEnd == lineStart) {
                            // A first word wider than the line is cut char by char until it fits.
                            // If a break was already found, lineEnd stays there and the word moves
                            // to the next line.
                            while (plainFont.charsWidth(lineChars, lineStart, offsetWord - lineStart + 1)
                                    > ((canvasWidth - scrollWidth) - 2)) {
                                --offsetWord;
                            }
                            lineEnd = offsetWord;
                        }

                    } else {
                        // Такое смещение нас устраивает
                        lineEnd = offsetWord;
                    }


                    // Если только что мы смогли уткнуться в конец печатаемой строки
                    if ((lineChars[lineEnd] == '\r') || (lineChars[lineEnd] == '\n')) {
                        // The newline itself is not drawn; the paragraph check below skips past
                        // it.
                        --lineEnd;
                    }

                    // Отображаем полученный учаток текста
                    if (Messages.langVersion > 0) {
                        // RTL
                        g.drawChars(lineChars, lineStart, lineEnd - lineStart + 1,
                                canvasWidth - 2 - scrollWidth, drawY, Graphics.RIGHT | Graphics.TOP);

                    } else {
                        // LTR
                        g.drawChars(lineChars, lineStart, lineEnd - lineStart + 1,
                                2, drawY, Graphics.LEFT | Graphics.TOP);
                    }
                    // Each wrapped line advances by the plain font height, not the bold one.
                    drawY += lineHeight;

                    // Если строка элемента ещё не закончилась
                    if (lineEnd != (itemLength - 1)) {
                        // Переводим смещение на следующий символ
                        lineOffset = lineEnd + 1;
                        // Скипаем пробелы
                        while ((lineOffset < (itemLength - 1)) && (lineChars[lineOffset] == ' ')) {
                            // Skips leading spaces of the next line, stopping at the last char to
                            // stay in range.
                            ++lineOffset;
                        }

                        // Смещение строки отображения
                        lineStart = lineOffset;
                        offsetWord = lineOffset;

                        // Фиксируем появление нового абзаца
                        if ((lineChars[offsetWord] == '\n') || (lineChars[offsetWord] == '\r')) {
                            // A run of \r and \n counts as one break, so "\r\n" yields a single
                            // new line.
                            do {
                                ++offsetWord;
                            } while ((offsetWord < itemLength)
                                    && ((lineChars[offsetWord] == '\n') || (lineChars[offsetWord] == '\r')));

                            if (offsetWord > 4 && offsetWord < itemLength) {
                                // three or more break chars, such as \r\n\r\n, hold a blank line
                                if ((lineChars[offsetWord - 3] == '\n') || (lineChars[offsetWord - 3] == '\r')) {
                                    if ((lineChars[(offsetWord - 1)] == '\n')
                                            || (lineChars[(offsetWord - 1)] == '\r')) {
                                        drawY += 5;
                                    }
                                }
                            }
                            lineOffset = offsetWord;
                            lineStart = lineOffset;
                        }
                        // Построчная прокрутка
                        if (!scrollLocked) {
                            // Если мы в первый раз вошли в этот if
                            if (!countPosSet) {
                                // In line-by-line mode the next DOWN starts at the first break
                                // reached, which is the second screen line. The global offset is
                                // the item start (topCount - itemLength) plus lineOffset. In page
                                // mode (scrollLocked) every line start still above the bottom
                                // overwrites the value instead, so the next page begins at the
                                // last line that starts on screen.
                                scrollPos = topCount - itemLength + lineOffset;
                                countPosSet = true;
                            }
                        } else if (drawY < canvasHeight) {
                            // Запоминаем начало последней видимой строки
                            scrollPos = topCount - itemLength + lineOffset;
                        }
                    } else {
                        // The item ended on this line. In line-by-line mode the next DOWN then
                        // starts at the following item, which is offset topCount.
                        if (!scrollLocked) {
                            // Построчная прокрутка
                            if (!countPosSet) {
                                // Новая позиция начала скроллинга
                                scrollPos = topCount;
                                countPosSet = true;
                            }
                        }
                        // The item is finished, and the outer loop moves on to the next item.
                        break;
                    }
                }
                // Считаем конец ползунка скроллинга
                scrollEnd = topCount - itemLength + lineOffset;
            }

            // Признак того, что текст не поместился на экран
            this.hasMore = drawY + lineHeight > canvasHeight;

            // Считаем максимально возможную позицию
            // scrollEnd is where drawing stopped, and scrollMax is the total char count of all
            // items. hasMore above is true when one more line would not fit, and DOWN only pushes
            // a position while it holds.
            int scrollMax = topCount;

            int scrollMin = 0;

            // Начало ползунка - текущая позиция прокрутки
            int scrollStart = scrollTop;

            // Отображаем полосу прокрутки
            g.setColor(colorScrollTrack);
            // The track runs from scrollY down to the canvas bottom. scrollY is the title strip
            // bottom, or 0 without a title.
            g.fillRect(canvasWidth - scrollWidth, scrollY, scrollWidth, (canvasHeight - scrollY));
            g.setColor(colorScrollOutline);
            g.drawRect(canvasWidth - scrollWidth, scrollY, (scrollWidth - 1), (canvasHeight - scrollY - 1));
            // Отображаем бегунок ползунка
            if ((scrollEnd - scrollStart) < (scrollMax - scrollMin)) {
                // The thumb is drawn only when the visible range is shorter than the text. With no
                // items all three values are 0 and the test fails, so the divisions never see
                // zero. The thumb spans the visible chars proportionally: with 1000 chars, a 200
                // px track and a view of 250..500, its top is at 50 px and its height is 50 + 1
                // px.
                g.setColor(colorScrollThumb);
                g.fillRect(canvasWidth - scrollWidth,
                        scrollY + (scrollStart * (canvasHeight - scrollY)) / (scrollMax - scrollMin),
                        scrollWidth,
                        ((scrollEnd - scrollStart) * (canvasHeight - scrollY)) / (scrollMax - scrollMin) + 1);
                g.setColor(colorScrollOutline);
                g.drawRect(canvasWidth - scrollWidth,
                        scrollY + (scrollStart * (canvasHeight - scrollY)) / (scrollMax - scrollMin),
                        scrollWidth - 1,
                        ((scrollEnd - scrollStart) * (canvasHeight - scrollY)) / (scrollMax - scrollMin));
            }

            // Рисуем прямоугольную рамку для красоты
            g.setColor(colorBorder);
            // The border is drawn last so it overlays the title strip and the scroll bar.
            g.drawRect(0, 0, canvasWidth - 1, canvasHeight - 1);

        } catch (Throwable e) {
        }
    }

    public void keyPressed(int keyCode) {
        // Key events go to MultiME first; this canvas's own handling is in __keyPressed.
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int keyCode) {
        handleKeyAction(keyCode);
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int keyCode) {
        // Uses the same handler as __keyPressed, so repeats scroll like single presses.
        handleKeyAction(keyCode);
    }

    private void handleKeyAction(int keyCode) {
        // UP and DOWN are matched by game action, so they follow the device's key mapping. 0 is
        // matched by raw key code, and only when the key is neither UP nor DOWN.
        int gameAction = getGameAction(keyCode);
        if (gameAction == Canvas.UP) {
            restoreScrollPosition();

        } else if (gameAction == Canvas.DOWN) {
            saveScrollPosition();

        } else {
            if (keyCode == Canvas.KEY_NUM0) {
                CNewsViewApp.keyZeroPressed(this);
            }
        }
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    /**
     * Releases do nothing here.
     */
    public void __keyReleased(int keyCode) {
    }

    /**
     * Сохранение текущего положения прокрутки
     */
    private void saveScrollPosition() {
        // Pushing only while hasMore stops DOWN from moving past the last screen. scrollPos comes
        // from the most recent paint.
        if (hasMore) {
            Integer newPos = new Integer(scrollPos);
            scrollStack.push(newPos);
            // Перерисовываем канву
            repaint();
        }
    }

    /**
     * Восстановление положения на предыдущем фрейме
     */
    private void restoreScrollPosition() {
        // An empty stack means the view is already at the top, so UP does nothing.
        if (!scrollStack.empty()) {
            scrollStack.pop();
            // Перерисовываем
            repaint();
        }
    }

    /**
     * Внутренний класс одного элемента текста.
     */
    private final static class TextItem {

        static {
            MultiME.classLoaded("be");
        }

        /**
         * Текстовый элемент
         */
        public String text;

        /**
         * Тип элемента. ≤1 - обычный, >1 - выделенный
         */
        public int type;

        /**
         * Картинка элемента
         */
        public Image image;

        /**
         * Конструктор элемента без картинки.
         */
        TextItem(String text, int type) {
            // Newlines are unescaped once here, so paint works on the final text and the lengths
            // it sums match the stored scroll offsets.
            this.text = StringUtil.unescapeNewlines(text);
            this.type = type;
            this.image = null;
        }

        /**
         * Конструктор элемента с картинкой.
         */
        TextItem(String text, int type, Image image) {
            this.text = StringUtil.unescapeNewlines(text);
            this.type = type;
            this.image = image;
        }

        public static void staticClinitSuperClone() {
            MultiME.classLoaded("be");
        }

        public static void staticSuperCleaningRoutine() {
        }
    }

    /**
     * Restores the static defaults set by the field initializers and undoes
     * staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cy");
        colorBackground = 16777215;
        colorTextNormal = 0;
        colorTitle = 0;
        colorBorder = 255;
        colorScrollTrack = 8956671;
        colorScrollThumb = 4482696;
        colorScrollOutline = 128;
        colorHeaderBg = 8956671;
        colorHeaderFg = 0;
        colorHighlight = 8912896;
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * After this, paint fails on the null font before drawing anything until
     * staticClinitSuperClone or setFontSize runs again.
     */
    public static void staticSuperCleaningRoutine() {
        colorBackground = 0;
        colorTextNormal = 0;
        colorTitle = 0;
        colorBorder = 0;
        colorScrollTrack = 0;
        colorScrollThumb = 0;
        colorScrollOutline = 0;
        colorHeaderBg = 0;
        colorHeaderFg = 0;
        colorHighlight = 0;
        boldFont = null;
        plainFont = null;
    }
}
