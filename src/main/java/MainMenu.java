/*
 * Builds the phone menu screens for the card game and routes their commands. There is a main list,
 * a new-game list, a deal-number form, and nested help, settings and text screens. One display
 * object switches between them, and the nested screens reach it through their owner. Each screen
 * keeps a reference to the list it returns to. Settings, mode and records live as public fields on
 * the menu, which the game canvas receives in its constructor. loadIcons must run before the
 * constructor, since the constructor reads the static icon array by index.
 */
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Acts as its own command listener for three screens: itself, newGameMenu and newGameForm.
 * commandAction tells them apart by the displayable argument.
 */
public class MainMenu extends List implements CommandListener {
    Display display;
    /**
     * Always the same object as this; it lets the dispatch code name the main list explicitly.
     */
    List mainMenu;
    List newGameMenu;
    Form newGameForm;
    Pasjans midlet;

    public MainMenu(Pasjans midlet) {
        // An implicit list, so picking an item delivers SELECT_COMMAND as well as the
        // added commands.
        super("Pasjans", List.IMPLICIT);
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.mainMenu = this;
        // icons must already be filled by loadIcons; if that was never called the array is null
        // and this line throws. If the strip image failed to load, the entries are null and the
        // items show text only.
        this.append(" Kontynuuj", icons[0]);
        this.append(" Nowa gra", icons[1]);
        this.append(" Ustawienia", icons[2]);
        this.append(" Rekordy", icons[3]);
        this.append(" Pomoc", icons[4]);
        this.append(" O grze", icons[5]);
        this.append(" Wyjście", icons[6]);
        this.addCommand(new Command("Wybierz", Command.OK, 1));
        this.addCommand(new Command("Wyjście", Command.BACK, 1));
        this.setCommandListener(this);
        this.newGameMenu = new List("Pasjans", List.IMPLICIT);
        this.newGameMenu.append(" Losowa", null);
        this.newGameMenu.append(" Rozdanie nr...", null);
        this.newGameMenu.addCommand(new Command("Wybierz", Command.OK, 1));
        this.newGameMenu.addCommand(new Command("Cofnij", Command.BACK, 1));
        this.newGameMenu.setCommandListener(this);
        this.newGameForm = new Form("Nowa gra");
        // The numeric field is capped at 9 characters, so any digit string it holds fits in a long
        // for the later parse.
        this.dealNumberField = new TextField("Numer rozdania:", "", 9, TextField.NUMERIC);
        this.newGameForm.append(this.dealNumberField);
        // Declared with BACK type yet labelled Wybierz. commandAction matches by label, so this
        // command starts the chosen deal rather than going back.
        this.newGameForm.addCommand(new Command("Wybierz", Command.BACK, 1));
        this.newGameForm.setCommandListener(this);
    }

    public static void loadIcons() {
        // The array is created before the image load, so a missing or unreadable strip leaves
        // seven null entries instead of a null array.
        MainMenu.icons = new Image[7];

        Image strip;
        try {
            strip = Image.createImage("/m.png");
        } catch (IOException e) {
            return;
        }

        // Each icon is a 14x14 slice cut from the horizontal strip image.
        Image buffer = Image.createImage(14, 14);
        Graphics graphics = buffer.getGraphics();

        // One mutable buffer is reused for every slice. createImage(buffer) takes an immutable
        // snapshot, so each entry keeps its own slice although the buffer is redrawn.
        for(int i = 0; i < MainMenu.icons.length; ++i) {
            // Shifting the strip left by i*14 puts slice i in the buffer; for i = 3 the strip's
            // columns 42..55 land at 0..13. The strip must be at least 7*14 = 98 pixels wide.
            graphics.drawImage(strip, -i * 14, 0, Graphics.TOP | Graphics.LEFT);
            MainMenu.icons[i] = Image.createImage(buffer);
        }

    }

    /**
     * Dispatches on which screen fired and then on the command label. For each branch, getLabel is
     * evaluated only after the identity test against SELECT_COMMAND fails.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable.equals(this) && (command == List.SELECT_COMMAND || command.getLabel().equals("Wybierz"))) {
            switch(this.getSelectedIndex()) {
                case 0:
                    // Continue is refused when there is no game, when its state is finished or
                    // busy, or when it reports a win. The message form then returns to this list.
                    if (this.midlet.game == null || this.midlet.game.gameState == SolitaireCanvas.STATE_FINISHED || this.midlet.game.gameState == SolitaireCanvas.STATE_BUSY || this.midlet.game.isWon()) {
                        this.display.setCurrent(new MessageForm(this, this.display, "", "Brak rozpoczętej gry"));
                        return;
                    }

                    this.display.setCurrent(this.midlet.game);
                    (new Thread(this.midlet.game)).start();
                    return;
                case 1:
                    this.display.setCurrent(this.newGameMenu);
                    return;
                case 2:
                    this.display.setCurrent(new MainMenu.SettingsForm(this));
                    return;
                case 3:
                    // Shows the three record fields as they stand now; the text is rebuilt on
                    // every visit, so updated records appear.
                    this.display.setCurrent(new MainMenu.InfoForm(this, this, "Rekordy", "Standard:\n  " + this.standardRecord + "\nStandard+czas:\n  " + this.standardTimeRecord + "\nVegas:\n  " + this.vegasRecord));
                    return;
                case 4:
                    this.display.setCurrent(new MainMenu.HelpMenu(this, this));
                    return;
                case 5:
                    this.display.setCurrent(new MainMenu.InfoForm(this, this, "O grze", "(c) Pasjans, wersja: 1.0\n\nWyprodukowana przez: Studio Karo\nwww.studiokaro.example\nWszelkie prawa zastrzeżone\n\nAutor: Jan Nowak\n"));
                    return;
                case 6:
                    // The list item calls quit and then notifyDestroyed, while the Wyjście back
                    // command further down calls only quit.
                    this.midlet.quit();
                    this.midlet.notifyDestroyed();
                    return;
                default:
                    return;
            }
        } else if (displayable.equals(this.newGameMenu) && (command == List.SELECT_COMMAND || command.getLabel().equals("Wybierz"))) {
            switch(this.newGameMenu.getSelectedIndex()) {
                case 0:
                    // The mode chosen in settings is copied into activeMode only here, when a new
                    // game is created. Changing settings alone leaves activeMode as it was.
                    this.activeMode = this.selectedMode;
                    this.midlet.game = new SolitaireCanvas(this);
                    this.midlet.game.newGame();
                    this.display.setCurrent(this.midlet.game);
                    (new Thread(this.midlet.game)).start();
                    return;
                case 1:
                    this.display.setCurrent(this.newGameForm);
                    return;
                default:
                    return;
            }
        } else if (displayable.equals(this.newGameForm) && command.getLabel().equals("Wybierz")) {
            this.activeMode = this.selectedMode;
            this.midlet.game = new SolitaireCanvas(this);
            // An empty string would make parseLong throw NumberFormatException, so the field is
            // set to "0" first. An empty entry therefore starts deal 0.
            if (this.dealNumberField.getString().equals("")) {
                this.dealNumberField.setString("0");
            }

            this.midlet.game.deal(Long.parseLong(this.dealNumberField.getString()));
            this.display.setCurrent(this.midlet.game);
            (new Thread(this.midlet.game)).start();
        } else if (displayable.equals(this.mainMenu) && command.getLabel().equals("Wyjście")) {
            this.midlet.quit();
        } else if (command.getLabel().equals("Cofnij") || command == List.SELECT_COMMAND) {
            if (displayable.equals(this.newGameForm)) {
                this.display.setCurrent(this.newGameMenu);
            } else {
                this.display.setCurrent(this.mainMenu);
            }
        }

    }

    public void show() {
        this.display.setCurrent(this);
    }

    /**
     * Mode values double as indices into the settings mode group, in the order Relaks, Standard,
     * Czas, Vegas, so they must stay 0 to 3 in that order.
     */
    public static final int MODE_RELAX = 0;
    public static final int MODE_STANDARD = 1;
    public static final int MODE_TIME = 2;
    public static final int MODE_VEGAS = 3;
    /**
     * activeMode belongs to the game in progress; selectedMode is the one picked in settings for
     * the next new game.
     */
    public int activeMode = MODE_STANDARD;
    public int selectedMode = MODE_STANDARD;
    public int standardRecord = 0;
    public int standardTimeRecord = 0;
    public int vegasRecord = 0;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean messagesEnabled = true;
    public int scrollStep = 6;
    TextField dealNumberField;
    public static Image[] icons;

    /**
     * Help list that opens a text screen per topic. Each text screen returns to this list, and
     * Powrót leaves for the list passed as previous.
     */
    static class HelpMenu extends List implements CommandListener {
        private final MainMenu owner;
        List returnTo;

        public HelpMenu(MainMenu menu, List previous) {
            super("Pomoc", List.IMPLICIT);
            this.owner = menu;
            this.returnTo = previous;
            this.setCommandListener(this);
            this.append("Sterowanie", null);
            this.append("Zasady", null);
            this.append("Tryby gry:", null);
            this.append("-Relaks", null);
            this.append("-Standard", null);
            this.append("-Standard+czas", null);
            this.append("-VEGAS", null);
            this.addCommand(new Command("Wybierz", Command.OK, 1));
            this.addCommand(new Command("Powrót", Command.BACK, 1));
        }

        public void commandAction(Command command, Displayable displayable) {
            if (command == List.SELECT_COMMAND || command.getLabel().equals("Wybierz")) {
                switch(this.getSelectedIndex()) {
                    case 0:
                        this.owner.display.setCurrent(new MainMenu.InfoForm(this.owner, this, "Sterowanie", "Kursor przemieszczasz za pomocą klawiszy: 4; 5; 2; 8.\nAkcje (podniesienie, upuszczenie karty, rozwinięcie stosu) wykonujesz za pomocą klawisza 5 (lub zielonej słuchawki).\nStrzałki góra-dół – przewijanie ekranu.\nKlawisze nawigacyjne - menu."));
                        return;
                    case 1:
                        this.owner.display.setCurrent(new MainMenu.InfoForm(this.owner, this, "Zasady", "Celem gry jest ułożenie kart kolorami na czterech stosach w kolejności: As, 2-ka i dalej aż do Króla. Karty z wolnego stosu możesz przekładać pomiędzy stosami kolorów oraz stosami sekwencyjnymi. Na stosach kolorów karty kładzie się na młodsze tego samego koloru. Na stosach sekwencyjnych karty kładzie się na kartach starszych przeciwnego koloru (czarne-czerwone).\nNa listę rekordów możesz się wpisać wyłącznie grając w trybie gry losowej.\nTryb ‘rozdanie nr’ pozwala na uruchamianie ulubionego rozdania."));
                        return;
                    // Item 2 is only a heading over the mode entries, so selecting it does
                    // nothing.
                    case 2:
                    default:
                        return;
                    case 3:
                        this.owner.display.setCurrent(new MainMenu.InfoForm(this.owner, this, "Relaks", "Po prostu układasz pasjansa: żadnych punktów, żadnej gry na pieniądze.\nPomyśl życzenie i do roboty !"));
                        return;
                    case 4:
                        this.owner.display.setCurrent(new MainMenu.InfoForm(this.owner, this, "Standard", "W tym trybie gry otrzymujesz punkty za:\nPrzeniesienie karty na stos koloru: 10;\nPrzeniesienie karty z tali do stosu sekwencyjnego: 5;\nOdkrycie karty na stosie sekwencyjnym: 5;\nCofnięcie karty ze stosu koloru: -15;\nZa każde przełożenie wolnych kart: -100;\nZa ułożenie pasjansa: 100."));
                        return;
                    case 5:
                        this.owner.display.setCurrent(new MainMenu.InfoForm(this.owner, this, "Standard+czas", "Punkty jak w trybie Standard\nDodatkowo za każde zamknięte 10 sekund gry tracisz 2 punkty."));
                        return;
                    case 6:
                        this.owner.display.setCurrent(new MainMenu.InfoForm(this.owner, this, "Vegas", "Aby rozpocząć grę wykładasz na stół 52 PLN.\nZa każdą kartę przeniesioną na stos koloru dostajesz 5 PLN.\nWolne karty możesz przełożyć tylko raz."));
                        return;
                }
            } else {
                // Any other command, here the Powrót back command, leaves help for the list it was
                // opened from.
                this.owner.display.setCurrent(this.returnTo);
            }
        }
    }

    /**
     * Rebuilt from the menu's fields each time it is opened, and it writes back only on Akceptuj;
     * the form has no cancel command.
     */
    public static class SettingsForm extends Form implements CommandListener {
        private final MainMenu owner;
        ChoiceGroup optionsGroup;
        ChoiceGroup modeGroup;

        public SettingsForm(MainMenu menu) {
            super("Pasjans");
            this.owner = menu;
            String[] optionLabels = new String[]{"Dźwięk", "Wibracje", "Komunikaty"};
            this.optionsGroup = new ChoiceGroup("Ustawienia", Choice.MULTIPLE, optionLabels, null);
            boolean[] optionFlags = new boolean[]{menu.soundEnabled, menu.vibrationEnabled, menu.messagesEnabled};
            this.optionsGroup.setSelectedFlags(optionFlags);
            this.append(this.optionsGroup);
            String[] modeLabels = new String[]{"Relaks", "Standard", "Czas", "Vegas"};
            this.modeGroup = new ChoiceGroup("Tryb gry", Choice.EXCLUSIVE, modeLabels, null);
            boolean[] modeFlags = new boolean[]{false, false, false, false};
            // selectedMode indexes this array directly, so a value outside 0..3 would throw
            // ArrayIndexOutOfBoundsException.
            modeFlags[menu.selectedMode] = true;
            this.modeGroup.setSelectedFlags(modeFlags);
            this.append(this.modeGroup);
            this.addCommand(new Command("Akceptuj", Command.BACK, 1));
            this.setCommandListener(this);
        }

        public void commandAction(Command command, Displayable displayable) {
            if (command.getLabel().equals("Akceptuj")) {
                // The flag order matches optionLabels: index 0 is sound, 1 is vibration, 2 is
                // messages.
                boolean[] flags = new boolean[3];
                this.optionsGroup.getSelectedFlags(flags);
                this.owner.soundEnabled = flags[0];
                this.owner.vibrationEnabled = flags[1];
                this.owner.messagesEnabled = flags[2];
                // The exclusive group's index equals the MODE_ constant; for example, choosing
                // Vegas gives 3, which is MODE_VEGAS.
                this.owner.selectedMode = this.modeGroup.getSelectedIndex();
                this.owner.display.setCurrent(this.owner.mainMenu);
            }

        }
    }

    /**
     * Read-only text screen whose Powrót command goes back to the list it was opened from, either
     * the main list or the help list.
     */
    public static class InfoForm extends Form implements CommandListener {
        private final MainMenu owner;
        List returnTo;

        public InfoForm(MainMenu menu, List previous, String title, String text) {
            super(title);
            this.owner = menu;
            this.returnTo = previous;
            this.addCommand(new Command("Powrót", Command.OK, 1));
            this.setCommandListener(this);
            this.append(text);
        }

        public void commandAction(Command command, Displayable displayable) {
            if (command.getLabel().equals("Powrót")) {
                this.owner.display.setCurrent(this.returnTo);
            }

        }
    }
}
