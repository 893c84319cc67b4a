/*
 * Runs a Klondike solitaire table on a libGDX scene2d stage: it creates thirteen piles, deals a
 * tutorial, imported, saved or shuffled deck, turns taps and drags into legal moves, and keeps
 * score, moves and a one-second clock. Each completed tap, drag or automatic move ends in
 * onCardMoved, which scores and saves the table, tries automatic foundation moves, checks for a
 * win or a dead end and records the move for undo. The table is kept as a compact text format in a
 * local file plus preference keys. The same card text, prefixed with a score header, is exported
 * as a file or packed six bits per character into a challenge link. A scripted tutorial dims the
 * table and lets only the cards and piles of its current step take part, advancing after each
 * move.
 */
package app.solitaire;

import ads.AdManager;
import ads.AdType;
import analytics.Analytics;
import app.solitaire.CardActor.Rank;
import app.solitaire.CardActor.Suit;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import common.Dialogs;
import common.FileUtil;
import common.Product;
import common.Store;
import platform.Callback;
import platform.Device;
import platform.Prefs;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SolitaireGame extends BaseScreen {

    /**
     * Set by the constructor to the most recently created game screen.
     */
    public static SolitaireGame instance;
    /**
     * Base of every challenge link; initChallengeUrl builds it from appName, so it has to be
     * rebuilt if appName changes.
     */
    public static String challengeUrl;
    // Number of bits used for each card's order value in a challenge link
    public static int orderBits = 10;

    /**
     * Group of cards being dragged; set once a touch passes the drag threshold in the card
     * listener, and cleared again by dropDraggedCards.
     */
    public Card dragSession;
    // Touch offset inside the dragged card
    public Vector2 dragStart;
    public Label movesTitleLabel;
    public Label timeTitleLabel;
    public float dragAnchorX;
    public Label scoreTitleLabel;
    public float dragAnchorY;
    public Label movesLabel;
    /**
     * Z-index the touched card had when the drag began.
     */
    public int dragZIndex;
    public Label timeLabel;
    public Label scoreLabel;
    public StatsTable statsTable;
    public String cardStyle;
    public float cardScale;
    public String cardBack;
    public TextureRegionDrawable backgroundDrawable;
    public TextureRegionDrawable cardBackDrawable;
    public String productId;
    public boolean newBestScore;
    public String importedGameFilePath;
    public boolean newBestTime;
    public boolean newBestMoves;
    public String exportFileName;
    public String exportTitle;
    public ArrayList<CardGroup> tutorialSteps;
    public String exportMessage;
    public Image shadeImage;
    public String exportMimeType;
    public Vector2 shadeSize;
    /**
     * Chooses whether cards react to taps, drags or both; stored in preferences by its ordinal.
     */
    public InputMode touchMode;
    public Label tutorialLabel;
    public Image dimImage;
    public Image highlightImage;
    public CardGroup currentTutorialStep;
    public String appName;
    public Label tutorialTopLabel;
    public String shareTitle;
    public String shareMessage;
    public Timer clockTimer;
    public boolean dragging = false;
    /**
     * Setting from 0 to 10, as offered in the menu; updateCardScale turns it into cardScale.
     */
    public int touchSensitivity = 5;
    public ArrayList<Pile> piles = new ArrayList<>();
    public boolean touchDragged = false;
    public boolean tap = false;
    public boolean backgroundTouched = false;
    /**
     * Card scale per pixel of the shorter screen side, before the sensitivity multiplier is
     * applied.
     */
    public final float cardScaleFactor = 0.0075F;
    // Record of moves, only kept in debug mode
    public String tapLog = "";
    public boolean resizedWhileBusy = false;
    public boolean gameOver = false;
    public boolean suspended = false;
    public boolean inputLocked = false;
    /**
     * While true, card move sounds stay silent and a resize only relays out when one was
     * requested.
     */
    public boolean dealing = false;
    /**
     * Cleared by the first onLayoutChanged; until then a plain resize does not relay out.
     */
    public boolean firstLayout = true;
    public final float scaleFactor = 1.0F;
    public boolean tutorialActive = false;
    public boolean tutorialSized = false;
    /**
     * Added to the z-index of a tutorial step's cards and piles to lift them over the shade, whose
     * own z-index is this value.
     */
    public final int tutorialZOffset = 1000;
    /**
     * Z-index of the tutorial text bar; the dim strip behind it sits one below.
     */
    public final int tutorialLabelZIndex = 50000;
    /**
     * Height of the longest tutorial step text, measured once per tutorial and reset to zero when
     * it ends.
     */
    public float tutorialLabelHeight = 0.0F;
    public boolean tutorialSkipped = false;
    public boolean tutorialFromSettings = false;
    /**
     * Counts the tutorial steps shown so far; reported when the tutorial is skipped.
     */
    public int tutorialStepIndex = 0;
    public final float gameSpeed = 1.0F;
    /**
     * Game clock in whole seconds, advanced once a second by the timer task in startClock.
     */
    public long elapsedTime = 0L;
    public boolean timerRunning = false;
    public int score = 0;
    public int bestScore = 0;
    public long bestTime = 0L;
    public int bestMoves = 0;
    public int importedScore = 0;
    public long importedTime = 0L;
    public int importedMoves = 0;
    public int moves = 0;
    public int undoCount = 0;
    public int hintCount = 0;
    /**
     * Reason reported to analytics when the current game ends; QUIT until a win or a loss sets it.
     */
    public GameEvents.EndReason endReason = GameEvents.EndReason.QUIT;
    public boolean gameStarted = false;
    public ArrayList<CardActor> cards = new ArrayList<>();
    /**
     * Moves in the order they were recorded; undo pops them from the end.
     */
    public ArrayList<CardMove> moveHistory = new ArrayList<>();
    /**
     * Point change asked for by each addScore call, recorded before the score is floored at zero.
     */
    public ArrayList<Integer> scoreHistory = new ArrayList<>();
    public final String saveGameFileName = "saved_game.sol";
    public final String tempSaveGameFileName = "temp/saved_game.sol";
    /**
     * Separators of the save format: values inside a card, cards inside a pile, and piles; the
     * values themselves are only digits.
     */
    public final String valueSeparator = "i";
    public final String cardSeparator = "c";
    public final String pileSeparator = "s";
    public boolean savedGameExists = false;
    /**
     * True only while a saved game is resumed, so startClock continues from the saved time instead
     * of starting at zero.
     */
    public boolean keepTime = false;
    public String exportDirectory = "exports/";
    /**
     * Header fields are split by the backtick, the header ends at the hash, and the tilde stands
     * for the challenger name; names have all three characters stripped.
     */
    public final String fieldSeparator = "`";
    public final String namePlaceholder = "~";
    public final String sectionSeparator = "#";
    public String challengerName = "Unknown";
    public String myChallengerName = "Unknown";
    public boolean hasImportedGame = false;
    public boolean skipAutoNewGame = false;
    public boolean skipNextAd = false;
    public final String cardMoveSound = "card_move.wav";
    public final String badMoveSound = "bad_move.wav";
    public final String winSound = "win.wav";
    public final String hintSound = "hint.wav";
    public final String loseSound = "lose.wav";
    public final String dealSound = "deal.wav";
    public final String shuffleSound = "card_shuffle.wav";
    public boolean freshGame = true;
    /**
     * Longest challenger name promptChallengerName accepts.
     */
    public final int maxNameLength = 25;
    public final String cardStyleKey = "CardStyle";
    public final String cardBackKey = "CardBack";
    public final String bestScoreKey = "BestScore";
    public final String bestTimeKey = "BestTime";
    public final String bestMovesKey = "BestMoves";
    public final String savedGameExistsKey = "SavedGameExists";
    public final String savedScoreKey = "SavedScore";
    public final String savedMovesKey = "SavedMoves";
    public final String savedTimeKey = "SavedTime";
    public final String touchSensitivityKey = "TouchSensitivity";
    public final String touchModeKey = "TouchMode";
    public final String importedGameExistsKey = "ImportedGameExists";
    public final String importedScoreKey = "ImportedScore";
    public final String importedMovesKey = "ImportedMoves";
    public final String importedTimeKey = "ImportedTime";
    public final String challengerNameKey = "ChallengerName";
    public final String myChallengerNameKey = "MyChallengerName";
    public boolean adsAllowed = true;
    public boolean firstShow = true;
    public final float maxSpeed = 60.0F;
    public boolean newGameStarted = false;
    public ArrayList<Double> frameTimes = new ArrayList<>();
    public double frameTimeTotal = 0.0;
    public ArrayList<Double> drawTimes = new ArrayList<>();
    public double drawTimeTotal = 0.0;
    /**
     * Thresholds in inches: a touch must move at least this far on one axis before it becomes a
     * drag, less on mobile than on desktop.
     */
    public final float mobileDragThresholdX = 0.05F;
    public final float mobileDragThresholdY = 0.05F;
    public final float desktopDragThresholdX = 0.2F;
    public final float desktopDragThresholdY = 0.2F;
    public int dragSourceIndex = -1;
    public int dragTargetIndex = -1;
    public HashMap<String, Boolean> flagsByKey = new HashMap<>();
    public boolean promptEnabled = true;
    public boolean challengePending = false;
    public int shortDelayMs = 800;
    public int longDelayMs = 3000;
    public int retryCount = 4;
    // The tutorial deal in the save format: the King of Spades alone on the first tableau, the
    // Queen of Hearts over the Ace of Clubs on the second, and the 2 of Clubs on top of the stock.
    public final String tutorialGame = "3i0i0i28i0c12i2i0i29i0c6i1i0i30i0c6i2i0i31i0c9i0i0i32i0c8i3i0i33i0c2i2i0i34i0"
            + "c3i2i0i35i0c7i0i0i36i0c4i0i0i37i0c2i1i0i38i0c8i2i0i39i0c7i3i0i40i0c1i3i0i41i0c12i1i0i42i0"
            + "c8i0i0i43i0c10i2i0i44i0c6i0i0i45i0c5i0i0i46i0c5i3i0i47i0c1i2i0i48i0c11i0i0i49i0c9i1i0i50i0"
            + "c1i0i0i51i0ssssss12i3i1i0i6s0i0i0i1i7c11i2i1i2i7s3i3i0i3i8c9i2i0i4i8c3i1i1i5i8s"
            + "4i1i0i6i9c12i0i0i7i9c10i3i0i8i9c0i1i1i9i9s"
            + "5i1i0i10i10c7i2i0i11i10c0i3i0i12i10c4i3i0i13i10c6i3i1i14i10s"
            + "4i2i0i15i11c10i0i0i16i11c2i0i0i17i11c11i1i0i18i11c8i1i0i19i11c1i1i1i20i11s"
            + "9i3i0i21i12c0i2i0i22i12c10i1i0i23i12c11i3i0i24i12c5i2i0i25i12c2i3i0i26i12c7i1i1i27i12";
    public ArrayList<String> backgroundImages = new ArrayList<>(Arrays.asList("background_aqua_space.jpg", "background_lava_crack.jpg",
            "background_wood_panel.jpg", "background_green_wall.jpg", "background_red_sparkles.jpg",
            "background_wireframe.jpg", "background_wavy_navy.jpg", "background_green_poker_table.jpg",
            "background_cyberspace.jpg", "background_green.png"));

    public SolitaireGame(boolean hasMouse) {
        super(hasMouse);
        instance = this;
        appName = "Klondike";
        productId = "remove_ads";
        exportFileName = "klondike_game.sol";
        importedGameFilePath = "imported_game.sol";
        // Must run after appName is set, because the link base is built from it.
        initChallengeUrl();
    }

    /**
     * Rebuilds the piles from saved_game.sol and the saved stats, retrying once from the backup
     * copy that saveGame keeps; returns false when there is no save or both copies fail to parse.
     * Unlike the other loaders it puts each card on its pile in file order, so deal needs no
     * dealBySlot afterwards.
     */
    public boolean loadSavedGame() {
        Device.log("Can load saved game: " + savedGameExists);
        boolean success;
        if (savedGameExists) {
            score = Prefs.getInteger("SavedScore", 0);
            // These fallbacks only apply when the keys are missing although the save flag is set.
            elapsedTime = Prefs.getLong("SavedTime", 10000L);
            moves = Prefs.getInteger("SavedMoves", 10000);
            scoreLabel.setText(Integer.toString(score));
            movesLabel.setText(Integer.toString(moves));
            // Shows minutes and zero-padded seconds; 125 seconds gives 2:05.
            timeLabel.setText(elapsedTime / 60L + ":" + String.format("%02d", elapsedTime % 60L));
            Rank[] rankValues = Rank.values();
            Suit[] suitValues = Suit.values();
            success = true;
            // The second attempt reads the backup copy of the save file
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    cards.clear();
                    for (Pile pile : piles) {
                        pile.cards.clear();
                    }
                    String gameData = FileUtil.readLocal("saved_game.sol");
                    // String.split drops trailing empty strings, so empty piles at the end give
                    // fewer entries, which the index check below treats as empty piles.
                    ArrayList<String> pileStrings = new ArrayList<>(Arrays.asList(gameData.split("s")));
                    int numPiles = piles.size();
                    for (int i = 0; i < numPiles; i++) {
                        Pile pile = piles.get(i);
                        pile.cards.clear();
                        if (i < pileStrings.size()) {
                            for (String cardString : new ArrayList<>(Arrays.asList(pileStrings.get(i).split("c")))) {
                                // An empty pile between two others splits into a single empty
                                // string, which is skipped here.
                                if (cardString.equals("")) {
                                    continue;
                                }
                                // Tokens are rank index, suit index, face-up flag, deal order and
                                // slot, as serializeCards writes them; 11i2i1i14i9 is rank index
                                // 11, suit index 2, face up, order 14, slot 9.
                                String[] tokens = cardString.split("i");
                                Rank rank = rankValues[Integer.parseInt(tokens[0])];
                                Suit suit = suitValues[Integer.parseInt(tokens[1])];
                                boolean faceUp = tokens[2].equals("1");
                                int order = Integer.parseInt(tokens[3]);
                                int slot = Integer.parseInt(tokens[4]);
                                CardActor card = new CardActor(rank, suit, faceUp);
                                addCardListener(card);
                                pile.cards.add(card);
                                card.order = order;
                                card.slot = slot;
                                card.setPile(pile);
                                cards.add(card);
                            }
                        }
                    }
                    if (success) {
                        Device.log("Loaded game: " + gameData);
                        // Collections.sort is stable, so sorting by order and then by slot leaves
                        // the list grouped by slot with deal order kept inside each slot.
                        Collections.sort(cards, new Comparator<CardActor>() {
                            @Override
                            public int compare(CardActor o1, CardActor o2) {
                                return Integer.valueOf(o1.order).compareTo(o2.order);
                            }
                        });
                        Collections.sort(cards, new Comparator<CardActor>() {
                            @Override
                            public int compare(CardActor o1, CardActor o2) {
                                return Integer.valueOf(o1.slot).compareTo(o2.slot);
                            }
                        });
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cards.clear();
                    for (Pile pile : piles) {
                        pile.cards.clear();
                    }
                    // After the first failure the backup is copied over the main file and the loop
                    // parses that; a second failure gives up and returns false.
                    if (attempt == 0) {
                        FileHandle saveHandle = FileUtil.local("saved_game.sol");
                        FileUtil.local("temp/saved_game.sol").copyTo(saveHandle);
                    } else {
                        success = false;
                    }
                }
            }
        } else {
            success = false;
        }
        // A loaded game tells the ad manager the game is ready and preloads an ad.
        if (success && AdManager.isEnabled()) {
            AdManager.setGameReady(true);
            AdManager.preload();
        }
        return success;
    }

    /**
     * Single place where a group lands on a pile; taps, drags and automatic moves all go through
     * it.
     */
    public void dropOnPile(Card card, Pile pile) {
        pile.addCards(card);
    }

    /**
     * Parses the same format as loadSavedGame, but only into the card list, with no piles or
     * listeners; deal follows it with dealBySlot and adds the listeners itself. A parse error
     * clears the list and returns false.
     */
    public boolean loadTutorialGame(String gameData) {
        Rank[] rankValues = Rank.values();
        Suit[] suitValues = Suit.values();
        boolean success = false;
        try {
            cards.clear();
            ArrayList<String> pileStrings = new ArrayList<>(Arrays.asList(gameData.split("s")));
            int numPiles = piles.size();
            for (int i = 0; i < numPiles; i++) {
                if (i < pileStrings.size()) {
                    for (String cardString : new ArrayList<>(Arrays.asList(pileStrings.get(i).split("c")))) {
                        if (cardString.equals("")) {
                            continue;
                        }
                        String[] tokens = cardString.split("i");
                        Rank rank = rankValues[Integer.parseInt(tokens[0])];
                        Suit suit = suitValues[Integer.parseInt(tokens[1])];
                        boolean faceUp = tokens[2].equals("1");
                        int order = Integer.parseInt(tokens[3]);
                        int slot = Integer.parseInt(tokens[4]);
                        CardActor card = new CardActor(rank, suit, faceUp);
                        card.order = order;
                        card.slot = slot;
                        cards.add(card);
                    }
                }
            }
            Device.log("Loaded tutorial game: " + gameData);
            Collections.sort(cards, new Comparator<CardActor>() {
                @Override
                public int compare(CardActor o1, CardActor o2) {
                    return Integer.valueOf(o1.order).compareTo(o2.order);
                }
            });
            Collections.sort(cards, new Comparator<CardActor>() {
                @Override
                public int compare(CardActor o1, CardActor o2) {
                    return Integer.valueOf(o1.slot).compareTo(o2.slot);
                }
            });
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            cards.clear();
        }
        if (success && AdManager.isEnabled()) {
            AdManager.setGameReady(true);
            AdManager.preload();
        }
        return success;
    }

    /**
     * Keeps the score at zero or above: with a score of 10, adding -15 gives 0, while scoreHistory
     * still records -15.
     */
    public void addScore(int points) {
        scoreHistory.add(points);
        if ((score += points) < 0) {
            score = 0;
        }
        // postRunnable runs it on the render thread, where label changes belong.
        Runnable updateScoreLabel = new Runnable() {
            @Override
            public void run() {
                scoreLabel.setText(Integer.toString(score));
            }
        };
        Gdx.app.postRunnable(updateScoreLabel);
    }

    /**
     * Builds fresh shade, dim and highlight images, then shows the first step; createTutorialSteps
     * must have filled tutorialSteps first, as deal does.
     */
    public void restartTutorial() {
        tutorialSkipped = false;
        tutorialStepIndex = 0;
        createTutorialImages();
        nextTutorialStep();
    }

    /**
     * Covers the game area with the shade and puts the dim strip and the text bar along its bottom
     * edge.
     */
    public void sizeTutorialShade() {
        Device.updateScreenSize();
        shadeSize = getGameAreaSize();

        shadeImage.setSize(shadeSize.x, shadeSize.y);
        // addActor moves each actor to the end of the game group, so all three are its children
        // before their z-indexes are set below.
        BaseScreen.gameGroup.addActor(shadeImage);
        BaseScreen.gameGroup.addActor(dimImage);
        BaseScreen.gameGroup.addActor(tutorialLabel);

        tutorialLabel.setWidth(shadeSize.x - UiFactory.getMarginSmall() * 2);
        tutorialLabel.setX(UiFactory.getMarginSmall());
        tutorialLabel.setY(UiFactory.getMarginSmall());

        dimImage.setWidth(shadeSize.x);

        // Shade sits above the cards, the text bar above everything
        shadeImage.setZIndex(tutorialZOffset);
        dimImage.setZIndex(tutorialLabelZIndex - 1);
        tutorialLabel.setZIndex(tutorialLabelZIndex);

        tutorialSized = true;
        Device.log("Sized tutorial shade to (" + shadeSize.x + "," + shadeSize.y + ")");
    }

    /**
     * Tints the white pixel with RRGGBBAA colours: half-transparent black for the shade and dim
     * strip, opaque yellow for highlighting an empty target pile.
     */
    public void createTutorialImages() {
        shadeImage = new Image(FileUtil.toDrawable(UiFactory.createColorDrawable(Color.valueOf("00000050"), BaseScreen.whitePixel).getRegion()));
        tutorialLabel = UiFactory.createTextLabel("", true);
        dimImage = new Image(FileUtil.toDrawable(UiFactory.createColorDrawable(Color.valueOf("00000050"), BaseScreen.whitePixel).getRegion()));
        highlightImage = new Image(FileUtil.toDrawable(UiFactory.createColorDrawable(Color.valueOf("ffff00ff"), BaseScreen.whitePixel).getRegion()));
        // A tap on the text bar offers to skip the tutorial
        ClickListener skip = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                confirmSkipTutorial();
            }
        };
        tutorialLabel.addListener(skip);
        dimImage.addListener(skip);
        // Measuring reads tutorialSteps, so this has to run after createTutorialSteps.
        measureTutorialLabel();
    }

    public void reportGameStarted() {
        GameEvents.gameStarted(endReason, hasImportedGame);
    }

    /**
     * On desktop a sensitivity of 5 gives multiplier 1, 10 gives 2 and 0 gives 0; with a
     * 1080-pixel short side and sensitivity 5 the scale is 1080 × 0.0075 = 8.1.
     */
    public void updateCardScale() {
        if (Device.isDesktop()) {
            // On desktop fine-tune multiplier
            float multiplier = (touchSensitivity - 5) * 0.2F + 1.0F;
            cardScale = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) * cardScaleFactor * multiplier;
        } else {
            // On mobile 0 turns the scale off, and 1 to 10 map to multipliers 1.0 to 4.6 in steps
            // of 0.4; sensitivity 3 gives 1.8.
            int sensitivity = touchSensitivity;
            if (sensitivity == 0) {
                cardScale = 0.0F;
            } else {
                sensitivity--;
                cardScale = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) * cardScaleFactor * (sensitivity * 0.4F + 1.0F);
            }
        }
    }

    public void reportGameEnded() {
        GameEvents.gameEnded(endReason, hasImportedGame);
    }

    /**
     * Asks for the player's name, then writes it into the exported game file in place of the tilde
     * and shares a challenge link carrying the same name; it needs the export file that exportGame
     * writes.
     */
    public void promptChallengerName() {
        myChallengerName = Prefs.getString("MyChallengerName", "");
        Callback nameEntered = new Callback() {
            @Override
            public void onResult() {
                // The entered text is stored first; cleaning, saving and sharing happen later in
                // the posted runnable.
                SolitaireGame.this.myChallengerName = (String) values.get("Text");
                Runnable saveName = new Runnable() {
                    @Override
                    public void run() {
                        // Strip the characters used as separators in the export file
                        myChallengerName = myChallengerName.replaceAll("`", "");
                        myChallengerName = myChallengerName.replaceAll("#", "");
                        myChallengerName = myChallengerName.replaceAll("~", "");
                        // An empty name, or one made only of separator characters, becomes
                        // Unknown.
                        if (myChallengerName.equals("")) {
                            myChallengerName = "Unknown";
                        }
                        // A name over 25 characters gets a message and the method returns, so
                        // nothing is saved or shared.
                        if (myChallengerName.length() > maxNameLength) {
                            Dialogs.show(Dialogs.message("Invalid Name", "Name cannot be longer than 25 characters."));
                            return;
                        }
                        Device.log("Challenger final name: " + myChallengerName);
                        Prefs.putString("MyChallengerName", myChallengerName);
                        Prefs.flush();
                        // Replacing every tilde is enough, because the card data after the header
                        // uses only digits and the letters i, c and s.
                        String exportData = FileUtil.readLocal(exportDirectory + exportFileName).replace("~", myChallengerName);
                        FileUtil.local(exportDirectory + exportFileName).delete();
                        FileUtil.writeLocal(exportData, exportDirectory + exportFileName);
                        Util.shareChallengeLink(buildChallengeLink(myChallengerName));
                    }
                };
                Gdx.app.postRunnable(saveName);
            }
        };
        Dialogs.showInput(Dialogs.textInput("Enter Your Name",
                "Enter your name so your challenger can see whose score they are trying to beat.", myChallengerName, null,
                nameEntered, null, null));
    }

    /**
     * Gives a card its tap and drag handling. The first pointer's start position is kept per card
     * in touchStart. A move past the inch threshold turns the touch into a drag that render then
     * follows. A release without a drag counts as a tap and sends the card to the best legal pile.
     */
    public void addCardListener(CardActor card) {
        ArrayList<Float> touchStart = new ArrayList<>();
        card.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (pointer == 0) {
                    // Reset on every press, so a drag from an earlier touch does not block this
                    // touch's tap.
                    SolitaireGame.this.touchDragged = false;
                    touchStart.clear();
                    touchStart.add(x);
                    touchStart.add(y);
                    return true;
                }
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                SolitaireGame game = SolitaireGame.this;
                // Only one drag at a time, only on the first pointer, and not while the game is
                // over, input is locked or the mode is tap only.
                if (!game.dragging && pointer == 0 && !game.gameOver && !game.inputLocked && game.touchMode != InputMode.TAP_ONLY) {
                    float deltaX = Math.abs(x - touchStart.get(0));
                    float deltaY = Math.abs(y - touchStart.get(1));
                    // Distances are compared in inches, so the threshold is the same physical
                    // distance at any screen density.
                    Vector2 distance = FileUtil.toInches(new Vector2(deltaX, deltaY));
                    // Ignore tiny movements so that taps still count as taps
                    if (Device.isMobile()) {
                        if (distance.x < mobileDragThresholdX && distance.y < mobileDragThresholdY) {
                            return;
                        }
                    } else if (distance.x < desktopDragThresholdX && distance.y < desktopDragThresholdY) {
                        return;
                    }
                    // The touch point inside the card, kept so the card stays under the finger at
                    // the same offset while it is dragged.
                    game.dragStart = new Vector2(x, y);
                    // A card its pile will not let go of never starts a drag.
                    if (!card.getPile().canPickUp(card)) {
                        return;
                    }
                    game.dragging = true;
                    game.touchDragged = true;
                    game.dragZIndex = card.getZIndex();
                    Card group = new Card();
                    // pickUp gathers this card into the group that becomes the drag session.
                    card.getPile().pickUp(card, group);
                    game.dragSession = group;
                    // Gdx.input measures y from the top, so it is flipped against the screen
                    // height before it is converted to game-group coordinates.
                    Vector2 touch = new Vector2(Gdx.input.getX(0), Device.getHeight() - Gdx.input.getY(0));
                    Vector2 local = BaseScreen.gameGroup.stageToLocalCoordinates(touch);
                    game.dragSession.setDragPosition(local.x - game.dragStart.x, local.y - game.dragStart.y);
                    super.touchDragged(event, x, y, pointer);
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                SolitaireGame game = SolitaireGame.this;
                // A release counts as a tap only if no drag began, the pile allows taps and the
                // mode is not drag only.
                if (!game.touchDragged && !game.gameOver && !game.inputLocked && card.getPile().isTappable() && game.touchMode != InputMode.DRAG_ONLY) {
                    Card group = new Card();
                    card.getPile().pickUp(card, group);
                    // If the pile will not let the card go, the group is put back and the bad-move
                    // sound plays.
                    if (!card.getPile().canPickUp(card)) {
                        group.cancel();
                        game.playBadMoveSound();
                        return;
                    }
                    Pile source = card.getPile();
                    // findBestPile has already cancelled the group and played the bad-move sound
                    // when no pile takes it.
                    Pile target = game.findBestPile(card, group);
                    if (target == null) {
                        return;
                    }
                    game.dropOnPile(group, target);
                    group.finishMove();
                    // The source is laid out again once the group has left it, before onCardMoved
                    // reveals its new top card.
                    source.relayout();
                    game.onCardMoved(card, source, target);
                    super.touchUp(event, x, y, pointer, button);
                }
            }
        });
    }

    /**
     * Handles every completed move in a fixed order: reveal the card left on top of the source,
     * count the move, start the clock, score and save, try automatic foundation moves, check for a
     * dead end, record the move for undo, and advance the tutorial.
     */
    public void onCardMoved(CardActor card, Pile source, Pile target) {
        if (Device.isDebug()) {
            tapLog = tapLog + describeMove(card, source);
        }
        source.revealTopCard();
        incrementMoves();
        startClock();
        playCardMoveSound();
        onCardPlaced(card, source, target);
        // checkAutoMoves may move another card, which calls this method again before the current
        // move is recorded.
        checkAutoMoves();
        // A win found by the automatic moves sets gameOver, and that skips the dead-end check.
        if (!gameOver) {
            checkForNoMoves();
        }
        CardMove move = new CardMove(card, source, target);
        moveHistory.add(move);
        if (tutorialActive) {
            nextTutorialStep();
        }
        onMoveMade();
    }

    /**
     * Saves the style path, switches the shared textures and refreshes every card, iterating over
     * a copy of the list.
     */
    public void setCardStyle(String style) {
        String previousStyle = cardStyle;
        cardStyle = style;
        Prefs.putString("CardStyle", style);
        Prefs.flush();
        CardTextures.setStyle(style);
        for (CardActor card : new ArrayList<>(cards)) {
            card.refreshDrawable();
        }
        GameEvents.cardStyleChanged(previousStyle, style);
    }

    /**
     * An undo counts as a move and is saved at once, so a reload shows the table as it is after
     * the undo.
     */
    public void afterUndo() {
        incrementMoves();
        playCardMoveSound();
        onMoveMade();
        saveGame();
    }

    /**
     * Saves the setting and recomputes cardScale from it.
     */
    public void setTouchSensitivity(int sensitivity) {
        touchSensitivity = sensitivity;
        Prefs.putInteger("TouchSensitivity", sensitivity);
        Prefs.flush();
        updateCardScale();
    }

    /**
     * Resets every per-game counter and flag, stops the clock and rebuilds the stats bar before
     * dealing; the argument is only logged.
     */
    public void newGame(boolean useBackUpShuffle) {
        Device.log("newGame(" + useBackUpShuffle + ")");
        newGameStarted = true;
        CardTextures.setBack(cardBack);
        gameOver = false;
        gameStarted = false;
        stopTimer();
        elapsedTime = 0L;
        moves = 0;
        score = 0;
        undoCount = 0;
        hintCount = 0;
        endReason = GameEvents.EndReason.QUIT;
        freshGame = true;
        moveHistory.clear();
        scoreHistory.clear();
        if (statsTable != null) {
            // The old bar is removed from the stage so that only one stays on screen.
            statsTable.remove();
        }
        // createStatsTable makes new labels, and later score, move and time updates write to
        // those.
        createStatsTable();
        BaseScreen.stage.addActor(statsTable);
        if (Device.isDebug()) {
            tapLog = "";
        }
        deal();
    }

    /**
     * Deals the tutorial game while the tutorial runs, else the imported game, else the saved game,
     * else a fresh shuffle; then lays the table out and saves it.
     */
    public void deal() {
        // Piles are created once, the first time a game is dealt.
        if (piles.isEmpty()) {
            createPiles();
        }
        // Removes the previous game's card actors from the stage before the list is rebuilt.
        for (CardActor card : cards) {
            card.remove();
        }
        keepTime = false;
        if (tutorialActive) {
            createTutorialSteps();
            // The tutorial loader adds no listeners, so they are added after dealBySlot.
            loadTutorialGame(tutorialGame);
            dealBySlot();
            for (CardActor card : cards) {
                addCardListener(card);
            }
        } else if (hasImportedGame && loadImportedGame()) {
            dealBySlot();
        } else if (savedGameExists && loadSavedGame()) {
            keepTime = true;
        } else {
            shuffleCards();
            dealBySlot();
        }
        for (CardActor card : cards) {
            BaseScreen.gameGroup.addActor(card);
        }
        onLayoutChanged();
        if (tutorialActive) {
            restartTutorial();
        }
        // Each new deal is saved at once, so the save file matches the table from the start.
        saveGame();
    }

    /** The stock, the waste, four foundations and seven tableaus; a pile's index is a card's slot. **/
    public void createPiles() {
        TextureRegionDrawable pileDrawable = UiFactory.createColorDrawable(Color.valueOf("ffffff30"), BaseScreen.whitePixel);
        // Index 0 is DRAW, 1 is DISCARD, 2 to 5 are FOUNDATION1 to FOUNDATION4, and 6 to 12 are
        // TABLEAU1 to TABLEAU7.
        for (int i = 0; i < 13; i++) {
            Pile pile = new Pile(i == 0 ? "DRAW" : i == 1 ? "DISCARD" : i < 6 ? "FOUNDATION" + (i - 1) : "TABLEAU" + (i - 5), pileDrawable);
            piles.add(pile);
            BaseScreen.gameGroup.addActor(pile);
        }
    }

    /** A new deck in random deal order: tableau k takes the next k + 1 cards, the stock the 24 left. **/
    public void shuffleCards() {
        cards.clear();
        for (Suit suit : Suit.values()) {
            for (Rank rank : Rank.values()) {
                // Suit and Rank each include an ANY constant, which is left out so the deck holds
                // one card of each real rank and suit.
                if (suit != Suit.ANY && rank != Rank.ANY) {
                    CardActor card = new CardActor(rank, suit, false);
                    addCardListener(card);
                    cards.add(card);
                }
            }
        }
        Collections.shuffle(cards);
        // Every card starts in slot 0, the stock, with its shuffled position as its deal order.
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).order = i;
            cards.get(i).slot = 0;
        }
        int next = 0;
        // Tableau t takes t + 1 cards into slot 6 + t: the first card goes to slot 6, the next two
        // to slot 7, and so on, 28 cards in all.
        for (int tableau = 0; tableau < 7; tableau++) {
            for (int n = 0; n <= tableau; n++) {
                cards.get(next++).slot = 6 + tableau;
            }
        }
    }

    /** Each step is a legal move on the tutorial deal. **/
    public void createTutorialSteps() {
        tutorialSteps = new ArrayList<>();
        // The card strings are resolved to cards and piles by showTutorialStep when each step is
        // shown.
        tutorialSteps.add(new CardGroup("Drag the Queen of Hearts onto the King of Spades. Tableau cards build down in alternating colours.", "KS", "QH"));
        tutorialSteps.add(new CardGroup("Move the Ace of Clubs to a foundation. Foundations build up by suit, starting with the Ace.", piles.get(2), "AC"));
        tutorialSteps.add(new CardGroup("Tap the stock to turn its top card onto the waste.", piles.get(1), "2C"));
        tutorialSteps.add(new CardGroup("Now put the 2 of Clubs on the Ace of Clubs.", "AC", "2C"));
    }

    /** Puts the cards on the piles by slot in deal order, face down but for each tableau's top card. **/
    public void dealBySlot() {
        // Slots index the piles list, so a card's slot picks its pile.
        for (Pile pile : piles) {
            pile.cards.clear();
        }
        for (CardActor card : cards) {
            Pile pile = piles.get(card.slot);
            card.setPile(pile);
            card.setFaceUp(false);
            pile.cards.add(card);
        }
        for (Pile pile : piles) {
            // Puts each pile in deal order; after shuffleCards slot 7 holds the cards of order 1
            // and 2, in that order.
            pile.cards.sort(Comparator.comparingInt(card -> card.order));
            pile.revealTopCard();
        }
    }

    /** Ends the game as lost when no moves are left. **/
    public boolean checkForNoMoves() {
        // The saved game is removed before the loss, so a dead table is not resumed on the next
        // start.
        if (getAvailableMoves().isEmpty()) {
            removeSavedGame();
            lose();
            return true;
        }
        return false;
    }

    /**
     * Left-pads with zeros to the given width: width 10 and 101 give 0000000101. A longer input
     * comes back whole.
     */
    public final String padBinary(String binaryString, int length) {
        return String.format("%" + length + "s", binaryString).replace(" ", "0");
    }

    /**
     * The gameOver check turns repeated calls into no-ops; it returns true either way.
     */
    public boolean handleWin() {
        if (gameOver) {
            return true;
        }
        // The export has to come before removeSavedGame, because it reads the save file that the
        // removal deletes.
        exportGame();
        removeSavedGame();
        endReason = GameEvents.EndReason.WIN;
        recordWin();
        GameEvents.gameWon(score, moves, elapsedTime, undoCount, hintCount);
        Device.log("\nGame tap string:\n" + tapLog + "\n");
        return true;
    }

    public void playBadMoveSound() {
        if (soundEnabled()) {
            sounds.get("bad_move.wav").play();
        }
    }

    public void playCardMoveSound() {
        if (soundEnabled() && !dealing) {
            sounds.get("card_move.wav").play();
        }
    }

    /**
     * Writes the header plus the saved table to the export folder, replacing an older export; does
     * nothing when there is no save file.
     */
    public void exportGame() {
        if (FileUtil.local("saved_game.sol").exists()) {
            String gameData = FileUtil.readLocal("saved_game.sol");
            String header = formatHeader(score, moves, elapsedTime);
            // encodeExport returns its input unchanged here.
            String exportData = encodeExport(header + gameData);
            Gdx.files.local(exportDirectory).mkdirs();
            FileUtil.local(exportDirectory + exportFileName).delete();
            FileUtil.writeLocal(exportData, exportDirectory + exportFileName);
            Device.log("Export header: " + header);
            Device.log("Export full: " + exportData);
        }
    }

    public void playDealSound() {
        if (soundEnabled()) {
            sounds.get("deal.wav").play();
        }
    }

    public void showChallengeDetails(boolean fromMenu) {
        showChallengeInfo();
    }

    public void playSound(String soundName) {
        if (soundEnabled()) {
            sounds.get(soundName).play();
        }
    }

    // Converts each character of the link alphabet to six binary digits
    public final String decodeToBinary(String encoded) {
        StringBuilder binary = new StringBuilder();
        for (int i = 0; i < encoded.length(); i++) {
            // indexOf gives the character's position in the 64-character alphabet; a is at 10 and
            // becomes 001010.
            binary.append(padBinary(Integer.toBinaryString("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_"
                    .indexOf(encoded.substring(i, i + 1))), 6));
        }
        return binary.toString();
    }

    /**
     * The first showing never gets an interstitial; later showings get one when ads are on and
     * ready, outside the tutorial, and not straight after an import.
     */
    public void onGameShown(boolean resumed) {
        onLayoutChanged();
        if (firstShow) {
            firstShow = false;
        } else if (AdManager.isEnabled() && !tutorialActive && !skipNextAd && AdManager.isInterstitialReady()) {
            AdManager.show(AdType.INTERSTITIAL);
        }
        // skipNextAd only covers the one showing that follows an import.
        skipNextAd = false;
    }

    // Parses a card written as rank then suit, e.g. "TH" or "7C"
    public CardActor parseCard(String cardString) {
        // The first character is the rank, the rest the suit; a digit n picks Rank.values()[n -
        // 1], so 7 picks the seventh constant, and any suit text other than C, D or H gives
        // spades.
        String rankString = cardString.substring(0, 1);
        String suitString = cardString.substring(1);
        Rank rank = rankString.equals("T") ? Rank.TEN
                : rankString.equals("J") ? Rank.JACK
                : rankString.equals("Q") ? Rank.QUEEN
                : rankString.equals("K") ? Rank.KING
                : rankString.equals("A") ? Rank.ACE : Rank.values()[Integer.parseInt(rankString) - 1];
        Suit suit = suitString.equals("C") ? Suit.CLUBS
                : suitString.equals("D") ? Suit.DIAMONDS : suitString.equals("H") ? Suit.HEARTS : Suit.SPADES;
        return new CardActor(rank, suit);
    }

    /**
     * Polls on a background thread every 200 ms until Store.isReady stops returning null, then
     * buys the product only if that answer is true.
     */
    public void purchaseWhenReady() {
        new Thread() {
            @Override
            public void run() {
                while (Store.isReady() == null) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Store.isReady()) {
                    Store.purchase(SolitaireGame.this.productId);
                }
            }
        }.start();
    }

    /**
     * Converts a challenge link into an imported game file. A link from a newer version is
     * refused with an update offer, and gives false.
     **/
    public boolean parseChallengeLink(String link) throws URISyntaxException, UnsupportedEncodingException {
        // The raw query is split on & and = before decoding, so encoded separators inside values
        // stay intact; a pair without = gets an empty value.
        String[] pairs = new URI(link).getRawQuery().split("&");
        HashMap<String, String> params = new HashMap<>();
        for (String pair : pairs) {
            String value = "";
            String[] parts = pair.split("=");
            String key = URLDecoder.decode(parts[0], "UTF-8");
            if (parts.length > 1) {
                value = URLDecoder.decode(parts[1], "UTF-8");
            }
            params.put(key, value);
        }
        // Versions above 2 are refused; version 1 links used 4 bits for each card's order, later
        // ones use 10.
        int version = Integer.parseInt(params.get("version"));
        if (version > 2) {
            Runnable update = new Runnable() {
                @Override
                public void run() {
                    SolitaireGame.this.openAppStore();
                }
            };
            Dialogs.show(Dialogs.choice("Incompatible App Version",
                    "This challenge link was created from a newer version of " + appName + ". Please update " + appName
                    + " to import this challenge.", "Update", update, "Dismiss", null));
            return false;
        }
        if (version == 1) {
            orderBits = 4;
        } else {
            orderBits = 10;
        }
        // Each card takes the order bits, one face-up bit and 7 slot bits: 18 bits, or three link
        // characters, for version 2, and 12 bits for version 1.
        int cardBits = orderBits + 1 + 7;
        // rotateChars is its own inverse, so it undoes the rotation applied in buildChallengeLink
        // before the characters are turned into bits.
        String binary = decodeToBinary(rotateChars(params.get(ChallengeLink.Param.GAME.key())));
        // The last 60 bits hold moves, score and time
        String statsBinary = binary.substring(binary.length() - 60);
        String cardsBinary = binary.substring(0, binary.length() - 60);
        // The deck is built in suit-then-rank order, the order encodeGameState writes in, so bit
        // chunk i belongs to card i.
        ArrayList<CardActor> deck = new ArrayList<>();
        for (Suit suit : Suit.values()) {
            if (suit != Suit.ANY) {
                for (Rank rank : Rank.values()) {
                    if (rank != Rank.ANY) {
                        deck.add(new CardActor(rank, suit));
                    }
                }
            }
        }
        for (int i = 0; i < deck.size(); i++) {
            // For version 2 the 52 cards take 936 bits, which is everything before the 60 stats
            // bits.
            String cardData = cardsBinary.substring(i * cardBits, (i + 1) * cardBits);
            int order = Integer.parseInt(cardData.substring(0, orderBits), 2);
            boolean faceUp = Integer.parseInt(cardData.substring(orderBits, orderBits + 1), 2) == 1;
            int slot = Integer.parseInt(cardData.substring(orderBits + 1), 2);
            CardActor card = deck.get(i);
            card.order = order;
            card.setFaceUp(faceUp);
            card.slot = slot;
        }
        // Two stable sorts, first by slot and then by order, leave the deck in deal order with
        // ties broken by slot.
        Collections.sort(deck, new Comparator<CardActor>() {
            @Override
            public int compare(CardActor o1, CardActor o2) {
                return Integer.valueOf(o1.slot).compareTo(o2.slot);
            }
        });
        Collections.sort(deck, new Comparator<CardActor>() {
            @Override
            public int compare(CardActor o1, CardActor o2) {
                return Integer.valueOf(o1.order).compareTo(o2.order);
            }
        });
        String cardsString = serializeCards(deck);
        // The stats bits are 18 for moves, then 30 for score, then the last 12 for time.
        int moveCount = Integer.parseInt(statsBinary.substring(0, 18), 2);
        // convertImportedGame splits the flat card list into piles, and the tilde in the header
        // becomes the link's name with separator characters removed.
        String gameFile = convertImportedGame(formatHeader(Integer.parseInt(statsBinary.substring(18, 48), 2), moveCount, Long.parseLong(statsBinary.substring(48), 2))
                + cardsString, params)
                .replace("~",
                params.get(ChallengeLink.Param.NAME.key()).replaceAll("`", "").replaceAll("#", "").replaceAll("~", ""));
        // An older imported file is replaced.
        FileHandle importHandle = FileUtil.local(importedGameFilePath);
        if (importHandle.exists()) {
            importHandle.delete();
        }
        FileUtil.writeLocal(gameFile, importedGameFilePath);
        Device.log("Converted link " + link + " to file: " + gameFile);
        return true;
    }

    /**
     * During the tutorial the label is measured again and the step shown again, so the shade and
     * highlights follow the new layout.
     */
    public void relayout() {
        if (tutorialActive) {
            measureTutorialLabel();
            onLayoutChanged();
            showTutorialStep();
        } else {
            onLayoutChanged();
        }
    }

    /**
     * Confirming starts the tutorial on the render thread and discards the current deal through
     * newGame.
     */
    public void confirmStartTutorial() {
        Dialogs.show(Dialogs.confirm("Begin Tutorial?",
                "Would you like to start the tutorial? You will lose any progress you have on the current deal.",
                new Runnable() {
            @Override
            public void run() {
                Runnable startTutorial = new Runnable() {
                    @Override
                    public void run() {
                        tutorialFromSettings = true;
                        enableTutorial();
                        Util.hideMenu();
                        newGame(false);
                        GameEvents.tutorialStarted(tutorialFromSettings);
                    }
                };
                Gdx.app.postRunnable(startTutorial);
            }
        }, null));
    }

    /** Sizes the tutorial text bar for the longest step text. **/
    public void measureTutorialLabel() {
        // The label gets the longest step text, so the measured height fits every step.
        if (!tutorialSteps.isEmpty()) {
            int longest = -1;
            for (CardGroup step : tutorialSteps) {
                if (step.text.length() > longest) {
                    longest = step.text.length();
                    tutorialLabel.setText(step.text);
                }
            }
        }
        Device.updateScreenSize();
        // The width is set and wrapping turned on before measuring, because the wrapped height
        // depends on the width.
        tutorialLabel.setWidth(getGameAreaSize().x - UiFactory.getMarginSmall() * 2.0F);
        tutorialLabel.setWrap(true);
        tutorialLabelHeight = UiFactory.measureText(tutorialLabel, true).height;
    }

    /**
     * Called each frame while the first pointer is down; keeps the drag group at the touch point
     * minus the grab offset.
     */
    public void updateDrag() {
        Vector2 touch = new Vector2(Gdx.input.getX(0), Device.getHeight() - Gdx.input.getY(0));
        Vector2 local = BaseScreen.gameGroup.stageToLocalCoordinates(touch);
        dragSession.setDragPosition(local.x - dragStart.x, local.y - dragStart.y);
    }

    /**
     * Sizes the overlays and shows the step text, then turns the step's card strings into piles
     * and card groups. It disables every card except the first card of each step group, and lifts
     * the step's piles and cards above the shade.
     */
    public void showTutorialStep() {
        sizeTutorialShade();
        tutorialLabel.setWrap(true);
        tutorialLabel.setText(currentTutorialStep.text);
        Size labelSize = UiFactory.measureText(tutorialLabel, true);
        // At least the longest step's height, so the bar keeps its size from step to step.
        tutorialLabel.setHeight(Math.max(tutorialLabelHeight, labelSize.height));
        tutorialLabel.setAlignment(Align.center);
        dimImage.setHeight(getTutorialBarHeight());
        // targetPiles and cardGroups are filled only on the step's first showing; later showings
        // after a resize or a failed drop reuse them.
        if (currentTutorialStep.pileCards != null && currentTutorialStep.targetPiles == null) {
            currentTutorialStep.targetPiles = new ArrayList<>();
            for (String cardString : currentTutorialStep.pileCards) {
                currentTutorialStep.targetPiles.add(findPile(cardString));
            }
        }
        if (currentTutorialStep.groupCards != null && currentTutorialStep.cardGroups == null) {
            currentTutorialStep.cardGroups = new ArrayList<>();
            for (String cardString : currentTutorialStep.groupCards) {
                currentTutorialStep.cardGroups.add(selectCards(cardString));
            }
        }
        for (CardActor card : new ArrayList<>(cards)) {
            card.setTouchable(Touchable.disabled);
        }
        // Lift the step's piles and cards above the shade
        for (Pile pile : currentTutorialStep.targetPiles) {
            // An empty target pile has no card to lift, so it gets the yellow highlight just
            // beneath it.
            if (pile.cards.isEmpty()) {
                pile.setZIndex(pile.getZIndex() + tutorialZOffset);
                pile.getParent().addActor(highlightImage);
                highlightImage.setSize(pile.getWidth(), pile.getHeight());
                highlightImage.setX(pile.getX());
                highlightImage.setY(pile.getY());
                highlightImage.setZIndex(pile.getZIndex() - 1);
                continue;
            }
            // A non-empty target removes a highlight left by an earlier empty one.
            highlightImage.remove();
            // Adding tutorialZOffset lifts the card above the shade, which sits at that z-index.
            pile.getTopCard().setZIndex(pile.getZIndex() + tutorialZOffset);
        }
        for (Card group : currentTutorialStep.cardGroups) {
            // Only the first card of each group is touchable, so only that card can start the
            // step's move.
            group.getCards().get(0).setTouchable(Touchable.enabled);
            for (CardActor card : new ArrayList<>(group.getCards())) {
                card.setZIndex(card.getZIndex() + tutorialZOffset);
            }
            group.highlight();
        }
        if (tutorialTopLabel != null) {
            tutorialTopLabel.setZIndex(tutorialZOffset);
        }
    }

    /** Drops the dragged cards on the legal pile they overlap most, or sends them back. **/
    public void dropDraggedCards(ArrayList<Pile> candidates) {
        // finishMove runs exactly once on every path: during the tutorial a successful drop
        // finishes before onCardMoved advances the step, and every other case finishes at the end.
        boolean moved = false;
        dragging = false;
        // Bounds of the whole dragged group, tested against each pile's bounds.
        Rectangle dragBounds = new Rectangle(dragSession.getLeft(), dragSession.getBottom(), dragSession.getGroupWidth(), dragSession.getGroupHeight());
        Pile source = dragSession.getCards().get(0).getPile();
        Pile target = null;
        Rectangle bestOverlap = null;
        boolean dropFound = false;
        boolean overlapsPile = false;
        for (Pile pile : candidates) {
            // Dropping back on the source pile never counts as a move.
            if (pile.equals(source)) {
                continue;
            }
            Vector2 position = pile.getStagePosition();
            Rectangle pileBounds = new Rectangle(position.x, position.y, pile.getWidth(), pile.getHeight());
            if (pileBounds.overlaps(dragBounds)) {
                // The same checks as findLegalPiles decide whether a pile is a legal target.
                if (pile.acceptsCard(dragSession.getCards().get(0)) && pile.acceptsGroup(dragSession) && canDropOn(dragSession, pile) && isTutorialTarget(pile)) {
                    if (bestOverlap == null) {
                        bestOverlap = new Rectangle();
                        Intersector.intersectRectangles(pileBounds, dragBounds, bestOverlap);
                        // The first match must cover at least a fifth of the pile
                        if (!(bestOverlap.area() > pile.getHeight() * pile.getWidth() / 5.0F)) {
                            bestOverlap = null;
                            dropFound = false;
                        } else {
                            target = pile;
                            dropFound = true;
                        }
                    } else {
                        Rectangle overlap = new Rectangle();
                        Intersector.intersectRectangles(pileBounds, dragBounds, overlap);
                        if (overlap.area() > bestOverlap.area()) {
                            Intersector.intersectRectangles(pileBounds, dragBounds, bestOverlap);
                            target = pile;
                        }
                        // Once a first match exists, any further legal overlapping pile also keeps
                        // the drop, and the larger overlap takes the target.
                        dropFound = true;
                    }
                }
                // Overlapping any other pile, legal or not, makes a failed drop play the bad-move
                // sound.
                overlapsPile = true;
            }
        }
        if (dropFound) {
            dropOnPile(dragSession, target);
            source.relayout();
            if (tutorialActive) {
                dragSession.finishMove();
            }
            onCardMoved(dragSession.getCards().get(0), source, target);
            moved = true;
        } else if (overlapsPile) {
            playBadMoveSound();
        }
        if (!moved) {
            // A failed drop sends the group back and, in the tutorial, shows the step again to
            // lift its cards.
            dragSession.snapBack();
            if (tutorialActive) {
                showTutorialStep();
            }
        }
        if (!tutorialActive || !dropFound) {
            dragSession.finishMove();
        }
        dragSession = null;
    }

    /**
     * Sets up the store before waiting for it to become ready and buying.
     */
    public void purchase() {
        initStore();
        purchaseWhenReady();
    }

    // Converts each six binary digits to a character of the link alphabet
    public final String binaryToChars(String binaryString) {
        StringBuilder encoded = new StringBuilder();
        // The input length has to be a multiple of six: 18 bits give three characters, 30 give
        // five and 12 give two.
        for (int i = 0; i < binaryString.length(); i += 6) {
            encoded.append("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_"
                    .charAt(Integer.parseInt(binaryString.substring(i, i + 6), 2)));
        }
        return encoded.toString();
    }

    /**
     * Clears the import flag in memory and preferences and deletes the file, so deal goes back to
     * saved or shuffled games.
     */
    public void removeImportedGame() {
        hasImportedGame = false;
        Prefs.putBoolean("ImportedGameExists", false);
        Prefs.flush();
        FileUtil.local(importedGameFilePath).delete();
    }

    /** Encodes the card positions and the game stats for a challenge link. **/
    public final String encodeGameState() {
        // Cards are listed in suit-then-rank order, matching the deck that parseChallengeLink
        // rebuilds.
        ArrayList<CardActor> orderedCards = new ArrayList<>();
        for (Suit suit : Suit.values()) {
            if (suit != Suit.ANY) {
                for (Rank rank : Rank.values()) {
                    if (rank != Rank.ANY) {
                        for (CardActor card : cards) {
                            if (card.getRank() == rank && card.getSuit() == suit) {
                                orderedCards.add(card);
                                break;
                            }
                        }
                    }
                }
            }
        }
        StringBuilder exportString = new StringBuilder();
        // Resets the shared orderBits, which reading a version 1 link sets to 4.
        orderBits = 10;
        for (CardActor card : orderedCards) {
            // Order 5, face up, slot 7 gives 0000000101, 1 and 0000111; split as 000000, 010110
            // and 000111, that encodes as 0m7.
            exportString.append(binaryToChars(padBinary(Integer.toBinaryString(card.order), orderBits) + (card.isFaceUp() ? "1" : "0")
                    + padBinary(Integer.toBinaryString(card.slot), 7)));
        }
        // 60 stats bits, ten characters: 18 for moves, 30 for score and 12 for elapsed seconds.
        String bMoves = padBinary(Integer.toBinaryString(moves), 18);
        String bScore = padBinary(Integer.toBinaryString(score), 30);
        String bTime = padBinary(Long.toBinaryString(elapsedTime), 12);
        String exportMoves = bMoves.substring(0, 18);
        String exportScore = bScore.substring(0, 30);
        String exportTime = bTime.substring(0, 12);
        return exportString.append(binaryToChars(exportMoves)).append(binaryToChars(exportScore)).append(binaryToChars(exportTime)).toString();
    }

    /**
     * Deletes the main file and its backup and clears the flag, so the next deal cannot reload it.
     */
    public void removeSavedGame() {
        savedGameExists = false;
        Prefs.putBoolean("SavedGameExists", false);
        Prefs.flush();
        FileUtil.local("saved_game.sol").delete();
        FileUtil.local("temp/saved_game.sol").delete();
        Device.log("Removed saved game!");
    }

    /**
     * Passes each character through rotateChar; applying it twice gives back the input.
     */
    public final String rotateChars(String text) {
        StringBuilder rotated = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            rotated.append(rotateChar(text.substring(i, i + 1)));
        }
        return rotated.toString();
    }

    /**
     * Gives each stats cell a third of the screen width.
     */
    public void resizeStatsTable() {
        Device.updateScreenSize();
        float width = Device.getWidth();
        float cellWidth = width / 3.0F;
        for (Cell cell : statsTable.getCells()) {
            cell.width(cellWidth);
        }
    }

    /**
     * Waits a second on a background thread and shows the menu on the UI thread. Unless the
     * tutorial was skipped it shows a closing message, and it then marks the tutorial done in
     * memory and preferences.
     */
    public void finishTutorial() {
        tutorialActive = false;
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Device.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.showMenu();
                    }
                });
                if (!SolitaireGame.this.tutorialSkipped) {
                    Dialogs.show(Dialogs.message("Good Job!", "Now try to finish the rest of the game by yourself."));
                    GameEvents.tutorialCompleted(SolitaireGame.this.tutorialFromSettings);
                }
                BaseScreen.tutorialDone = true;
                Prefs.putBoolean("TutorialDone", true);
                Prefs.flush();
            }
        }.start();
    }

    /**
     * Sets up the store, then asks it to restore earlier purchases.
     */
    public void restorePurchases() {
        initStore();
        Store.restore();
    }

    /**
     * Returns the first pile in findLegalPiles' sorted list, or null.
     */
    public Pile findBestPile(CardActor card, Card group) {
        ArrayList<Pile> legalPiles = findLegalPiles(card, group);
        if (legalPiles != null) {
            return legalPiles.get(0);
        }
        return null;
    }

    /**
     * Only resumes an existing timer that is stopped; startClock is what creates one.
     */
    public void startTimer() {
        if (clockTimer != null && !timerRunning) {
            timerRunning = true;
            clockTimer.start();
        }
    }

    @Override
    public void requestRelayout() {
        // The flag makes the next resize relay out even while dealing.
        sizeChanged = true;
    }

    /**
     * Matches on rank and suit only; returns null when no card in the current deck matches.
     */
    public CardActor findCard(String cardString) {
        CardActor searchCard = parseCard(cardString);
        for (CardActor card : new ArrayList<>(cards)) {
            if (card.rank == searchCard.rank && card.suit == searchCard.suit) {
                return card;
            }
        }
        return null;
    }

    /**
     * Clears the suspension and game-over flags and resumes the clock.
     */
    public void resumeGame() {
        suspended = false;
        gameOver = false;
        startTimer();
    }

    public Pile findPile(String cardString) {
        return findCard(cardString).getPile();
    }

    /**
     * The second alphabet is the first shifted by 32 of its 64 places, so 0 becomes w and w
     * becomes 0.
     */
    public final String rotateChar(String character) {
        int index = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_".indexOf(character);
        return "wxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_0123456789abcdefghijklmnopqrstuv".substring(index, index + 1);
    }

    /**
     * Lifts the named card, along with whatever its pile picks up with it, into a new group.
     */
    public Card selectCards(String cardString) {
        Card group = new Card();
        CardActor card = findCard(cardString);
        card.getPile().pickUp(card, group);
        return group;
    }

    /**
     * Stores the stats in preferences and keeps the previous file as temp/saved_game.sol. It then
     * writes one pile string per pile in piles order, 13 strings with 12 separators. loadSavedGame
     * falls back on the backup.
     */
    public void saveGame() {
        savedGameExists = true;
        Prefs.putBoolean("SavedGameExists", true);
        Prefs.putInteger("SavedScore", score);
        Prefs.putInteger("SavedMoves", moves);
        Prefs.putLong("SavedTime", elapsedTime);
        Prefs.flush();
        // Keep the previous save as a backup
        FileHandle saveHandle = FileUtil.local("saved_game.sol");
        if (saveHandle.exists()) {
            FileHandle backupHandle = FileUtil.local("temp/saved_game.sol");
            backupHandle.delete();
            saveHandle.copyTo(backupHandle);
        }
        StringBuilder gameData = new StringBuilder();
        int numPiles = piles.size();
        for (int i = 0; i < numPiles; i++) {
            // Empty piles still get a place between separators, which keeps pile indexes aligned
            // on reload.
            if (i != 0) {
                gameData.append("s");
            }
            gameData.append(serializeCards(piles.get(i).cards));
        }
        FileUtil.writeLocal(gameData.toString(), "saved_game.sol");
        Device.log("Saved game: " + gameData);
    }

    @Override
    public void create() {
        firstShow = true;
        // The base screen is created before the card scale is computed from the screen size.
        super.create();
        updateCardScale();
        AnalyticsEvents.init();
        // The list of other apps loads on its own thread.
        new Thread(MoreApps::loadMoreApps, "MoreApps").start();
    }

    /** Returns the piles that accept the given cards, best first, or null if there are none. **/
    public ArrayList<Pile> findLegalPiles(CardActor card, Card group) {
        ArrayList<Pile> legalPiles = new ArrayList<>();
        // Candidates are visited in a cycle starting after the source, and i = 0, the source
        // itself, is skipped; with 13 piles and source 8 the order is 9 to 12, then 0 to 7.
        int sourceIndex = piles.indexOf(card.getPile());
        for (int i = 0; i < piles.size(); i++) {
            if (i != 0) {
                Pile pile = piles.get((sourceIndex + i) % piles.size());
                if (pile.acceptsCard(card) && pile.acceptsGroup(group) && canDropOn(group, pile) && isTutorialTarget(pile)) {
                    legalPiles.add(pile);
                }
            }
        }
        // With no legal pile the group is put back and the bad-move sound plays, so callers only
        // need to handle null.
        if (legalPiles.isEmpty()) {
            group.cancel();
            playBadMoveSound();
            return null;
        }
        Collections.sort(legalPiles, new Comparator<Pile>() {
            @Override
            public int compare(Pile first, Pile second) {
                // Sorted by descending priority, an occupied pile counting one more than an empty
                // pile of the same priority; the stable sort keeps the cyclic order among ties.
                int firstPriority = !first.cards.isEmpty() ? first.getPriority() + 1 : first.getPriority();
                int secondPriority = !second.cards.isEmpty() ? second.getPriority() + 1 : second.getPriority();
                return Integer.valueOf(firstPriority).compareTo(secondPriority) * -1;
            }
        });
        Device.log(legalPiles.toString());
        return legalPiles;
    }

    /**
     * Bases the challenge link on the lower-cased app name.
     */
    public void initChallengeUrl() {
        challengeUrl = "https://deal." + appName.toLowerCase() + ".solitaire.example/challenge?";
    }

    /**
     * A press and release on the background, not on a card or a pile, opens the menu outside the
     * tutorial. A press on a card or pile clears the flag, so a release over the background then
     * does nothing.
     */
    public void addStageListener() {
        BaseScreen.stage.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Device.log("touchDown stage at " + x + "," + y);
                if (!(event.getTarget() instanceof CardActor) && !(event.getTarget() instanceof Pile)) {
                    SolitaireGame.this.backgroundTouched = true;
                    return true;
                }
                SolitaireGame.this.backgroundTouched = false;
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (!(event.getTarget() instanceof CardActor) && !(event.getTarget() instanceof Pile)) {
                    SolitaireGame game = SolitaireGame.this;
                    if (game.backgroundTouched && !game.tutorialActive) {
                        Util.showMenu();
                        Device.log("touchUp stage at " + x + "," + y);
                        game.backgroundTouched = false;
                    }
                }
            }
        });
    }

    /**
     * Stores the ordinal, so reordering the InputMode constants would change what a stored value
     * means.
     */
    public void setTouchMode(InputMode mode) {
        InputMode previousMode = this.touchMode;
        this.touchMode = mode;
        Prefs.putInteger("TouchMode", mode.ordinal());
        Prefs.flush();
        Device.log("Touch mode = " + this.touchMode);
        GameEvents.touchModeChanged(previousMode, mode);
    }

    /**
     * Registers the ad-removal product; a completed purchase removes ads and recomputes the layout
     * on the render thread. The store key is null here.
     */
    public void initStore() {
        ArrayList<Product> products = new ArrayList<>();
        products.add(Store.createProduct(productId, new Callback() {
            @Override
            public void onResult() {
                AdManager.removeAds();
                Runnable refresh = new Runnable() {
                    @Override
                    public void run() {
                        SolitaireGame.this.onLayoutChanged();
                    }
                };
                Gdx.app.postRunnable(refresh);
            }
        }));
        Store.init(Device.getPlatform(), products, getStoreKey(), false);
    }

    /**
     * Builds three centred title and value pairs for moves, time and score, each a third of the
     * screen wide.
     */
    public void createStatsTable() {
        movesLabel = UiFactory.createTextLabel("0", true);
        timeLabel = UiFactory.createTextLabel("0:00", true);
        scoreLabel = UiFactory.createTextLabel("0", true);
        statsTable = new StatsTable(BaseScreen.skin);
        movesTitleLabel = UiFactory.createTextLabel("Moves: ", true);
        timeTitleLabel = UiFactory.createTextLabel("Time: ", true);
        scoreTitleLabel = UiFactory.createTextLabel("Score: ", true);
        Table movesTable = new StatsTable(BaseScreen.skin);
        Table timeTable = new StatsTable(BaseScreen.skin);
        Table scoreTable = new StatsTable(BaseScreen.skin);
        movesTable.add(movesTitleLabel);
        movesTable.add(movesLabel);
        timeTable.add(timeTitleLabel);
        timeTable.add(timeLabel);
        scoreTable.add(scoreTitleLabel);
        scoreTable.add(scoreLabel);
        movesTable.center();
        timeTable.center();
        scoreTable.center();
        float itemWidth = Device.getWidth() / 3.0F;
        statsTable.add(movesTable).width(itemWidth).padTop(5.0F);
        statsTable.add(timeTable).width(itemWidth).padTop(5.0F);
        statsTable.add(scoreTable).width(itemWidth).padTop(5.0F);
    }

    /**
     * The game parameter carries the rotated encoding and the name is URL-encoded; version 2 tells
     * parseChallengeLink to read 10 order bits.
     */
    public String buildChallengeLink(String name) {
        String link = challengeUrl + ChallengeLink.Param.GAME.key() + "=" + rotateChars(encodeGameState());
        String linkWithName = link + "&" + ChallengeLink.Param.NAME.key() + "=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        return linkWithName + "&version=2";
    }

    /**
     * Offers sharing a text summary or challenging a friend, as a native menu on mobile and as a
     * dialog elsewhere.
     */
    public void showWinOptions() {
        ArrayList<String> labels = new ArrayList<>();
        labels.add("Share Stats");
        labels.add("Challenge a Friend");
        ArrayList<Callback> actions = new ArrayList<>();
        actions.add(new Callback() {
            @Override
            public void onResult() {
                Util.shareText(SolitaireGame.this.getShareText());
            }
        });
        actions.add(new Callback() {
            @Override
            public void onResult() {
                SolitaireGame.this.promptChallengerName();
            }
        });
        if (Device.isMobile()) {
            Device.showOptionsMenu(labels, actions, Util.getController("WinScreenController"));
        } else {
            Device.showOptionsDialog(labels, actions);
        }
    }

    // The "~" stands for the challenger's name until it is known
    public String formatHeader(int score, int moves, long time) {
        // Score 120, 95 moves and 300 seconds give 120`95`300`~#.
        return score + "`" + moves + "`" + time + "`~#";
    }

    @Override
    public void onQuit() {
        super.onQuit();
    }

    /**
     * Writes each card as rank value minus one, suit value minus one, face flag, order and slot
     * joined by i, with cards joined by c; for example 11i2i1i14i9.
     */
    public String serializeCards(ArrayList<CardActor> pileCards) {
        StringBuilder cardsString = new StringBuilder();
        int size = pileCards.size();
        for (int i = 0; i < size; i++) {
            CardActor card = pileCards.get(i);
            if (i != 0) {
                cardsString.append("c");
            }
            cardsString.append(card.rank.getValue() - 1);
            cardsString.append("i");
            cardsString.append(card.suit.getValue() - 1);
            cardsString.append("i");
            cardsString.append(card.isFaceUp() ? 1 : 0);
            cardsString.append("i");
            cardsString.append(card.order);
            cardsString.append("i");
            cardsString.append(card.slot);
        }
        return cardsString.toString();
    }

    /**
     * Shows the details only while an imported game is active.
     */
    public void showChallengeInfo() {
        if (hasImportedGame) {
            Dialogs.show(Dialogs.message("Challenge Game",
                    "Challenger: " + challengerName + "\nScore: " + importedScore + "\nMoves: " + importedMoves + "\nTime: " + Util.formatTime(importedTime)));
        }
    }

    /**
     * Fills the about text placeholders with the current year and the app name; if reading the
     * calendar throws, a fixed year is used instead.
     */
    public String getAboutText() {
        String aboutText = FileUtil.readInternal("shared_assets/about.txt");
        String year;
        try {
            year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
        } catch (Exception e) {
            e.printStackTrace();
            Device.logException(e);
            year = "2021";
        }
        return aboutText.replace("[copyright-year]", year).replace("[app-name]", appName);
    }

    /**
     * Ends the game, stops the clock and reports the loss with the current stats.
     */
    public void lose() {
        gameOver = true;
        stopTimer();
        playSound("lose.wav");
        endReason = GameEvents.EndReason.LOSE;
        GameEvents.gameLost(score, moves, elapsedTime, undoCount, hintCount);
    }

    public String getChallengeImageUrl() {
        return "https://reporting.solitaire.example/challenge_game_images/" + appName + "/challenge_game_link_image.jpg";
    }

    /**
     * A higher score, a lower time and fewer moves count as records. bestTime and bestMoves
     * default to 10000, so a first win below that beats them. The win screen and sound follow half
     * a second later.
     */
    public void recordWin() {
        gameOver = true;
        int finalScore = this.score;
        boolean scoreBeaten = finalScore > bestScore;
        newBestScore = scoreBeaten;
        newBestTime = elapsedTime < this.bestTime;
        newBestMoves = moves < bestMoves;
        if (scoreBeaten) {
            bestScore = finalScore;
            Prefs.putInteger("BestScore", finalScore);
        }
        if (newBestTime) {
            Prefs.putLong("BestTime", this.bestTime = elapsedTime);
        }
        if (newBestMoves) {
            Prefs.putInteger("BestMoves", bestMoves = moves);
        }
        Prefs.flush();
        Device.log("You finished!");
        stopTimer();
        new Timer().scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                Util.showWinScreen();
                SolitaireGame.this.playSound("win.wav");
                Device.requestReview();
            }
        }, 0.5F);
    }

    public ArrayList<Pile> getPiles() {
        return piles;
    }

    /**
     * Clearing the steps sends nextTutorialStep into its ending branch; the index reported is the
     * number of steps shown so far.
     */
    public void confirmSkipTutorial() {
        Dialogs.show(Dialogs.confirm("Skip Tutorial?",
                "Are you sure you want to skip the tutorial? You can access it any time from the Settings menu.",
                new Runnable() {
            @Override
            public void run() {
                Runnable skipTutorial = new Runnable() {
                    @Override
                    public void run() {
                        tutorialSteps.clear();
                        tutorialSkipped = true;
                        nextTutorialStep();
                        GameEvents.tutorialSkipped(tutorialFromSettings, tutorialStepIndex);
                    }
                };
                Gdx.app.postRunnable(skipTutorial);
            }
        }, null));
    }

    /**
     * Copies the chosen file over the imported game file, marks it in preferences and starts a new
     * game, which deal loads from that file; the next interstitial is skipped.
     */
    public void importGame(FileHandle sourceHandle) {
        Util.closeDialogs();
        FileHandle copyHandle = FileUtil.local(importedGameFilePath);
        if (copyHandle.exists()) {
            copyHandle.delete();
        }
        sourceHandle.copyTo(copyHandle);
        skipNextAd = true;
        hasImportedGame = true;
        Prefs.putBoolean("ImportedGameExists", true);
        Prefs.flush();
        newGame(false);
        GameEvents.gameStarted(endReason, true);
        GameEvents.gameImported(GameEvents.InputSource.FILE);
    }

    /**
     * Textures are set before the first deal; skipAutoNewGame lets the caller leave the table
     * undealt.
     */
    @Override
    public void startGame() {
        Device.log("Card style is " + cardStyle);
        Device.log("Card back is " + cardBack);
        CardTextures.setStyle(cardStyle);
        CardTextures.setBack(cardBack);
        if (!skipAutoNewGame) {
            newGame(false);
        }
    }

    /**
     * Any exception while parsing shows a link error; a false result means the version dialog is
     * already on screen. Only a successful parse marks the import and deals it.
     */
    public void importChallengeLinkAsFile(String link) {
        Util.closeDialogs();
        try {
            if (!parseChallengeLink(link)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Device.logException(e);
            Dialogs.show(Dialogs.message("Link Error", "There was a problem with the link. Please try again."));
            return;
        }
        skipNextAd = true;
        hasImportedGame = true;
        Prefs.putBoolean("ImportedGameExists", true);
        Prefs.flush();
        newGame(false);
        GameEvents.gameStarted(endReason, true);
        GameEvents.gameImported(GameEvents.InputSource.LINK);
    }

    @Override
    public void pause() {
        super.pause();
        // The clock stops while paused; resume restarts it only for a started, unfinished game.
        stopTimer();
    }

    // Short text for a move, used in the debug tap string
    public String describeMove(CardActor card, Pile pile) {
        // Card moves log a short code such as TH or 7C, while stock and waste moves log the pile
        // name.
        if (!pile.getName().contains("DRAW") && !pile.getName().contains("DISCARD") && !pile.getName().contains("TRASH")) {
            Rank rank = card.rank;
            return (rank != Rank.ACE && rank != Rank.KING && rank != Rank.QUEEN
                    && rank != Rank.JACK ? rank == Rank.TEN ? "T" : Integer.toString(rank.getValue())
                    : rank.getLabel().substring(0, 1)) + card.suit.getLabel().substring(0, 1) + ",";
        }
        return pile.getName() + ",";
    }

    /**
     * Called on every move. A running clock with a timer just keeps going; otherwise the game is
     * marked started and a new timer ticks each second, from zero unless keepTime is set.
     */
    public void startClock() {
        if (timerRunning) {
            if (clockTimer != null) {
                clockTimer.start();
                return;
            }
        }
        timerRunning = true;
        gameStarted = true;
        if (!keepTime) {
            elapsedTime = 0L;
            timeLabel.setText("0:00");
        }
        this.clockTimer = new Timer();
        Timer.Task tick = new Timer.Task() {
            @Override
            public void run() {
                Runnable updateTime = new Runnable() {
                    @Override
                    public void run() {
                        // Ticks are posted to the render thread, and the time is saved each second
                        // so that a resumed game keeps it.
                        elapsedTime++;
                        timeLabel.setText(elapsedTime / 60L + ":" + String.format("%02d", elapsedTime % 60L));
                        Prefs.putLong("SavedTime", elapsedTime);
                        Prefs.flush();
                    }
                };
                Gdx.app.postRunnable(updateTime);
            }
        };
        this.clockTimer.scheduleTask(tick, 1.0F, 1.0F);
    }

    @Override
    public void loadPreferences() {
        super.loadPreferences();
        // Stored paths without the shared_assets/ prefix get it added.
        cardStyle = Prefs.getString("CardStyle", "shared_assets/card_styles/default.png");
        if (!cardStyle.contains("shared_assets/")) {
            cardStyle = "shared_assets/" + cardStyle;
        }
        cardBack = Prefs.getString("CardBack", "shared_assets/card_backs/card_back_classic_navy_diamonds.png");
        if (!cardBack.contains("shared_assets/")) {
            cardBack = "shared_assets/" + cardBack;
        }
        touchMode = InputMode.values()[Prefs.getInteger("TouchMode", InputMode.TAP_OR_DRAG.ordinal())];
        bestScore = Prefs.getInteger("BestScore", 0);
        bestTime = Prefs.getLong("BestTime", 10000L);
        bestMoves = Prefs.getInteger("BestMoves", 10000);
        savedGameExists = Prefs.getBoolean("SavedGameExists", false);
        // The default sensitivity is 5 on desktop, a multiplier of 1, and 0 on mobile.
        touchSensitivity = Prefs.getInteger("TouchSensitivity", !Device.isMobile() ? 5 : 0);
    }

    /**
     * A 60-unit label and a 10-unit margin give (60 + 10) × 1.2 = 84.
     */
    public float getTutorialBarHeight() {
        Device.updateScreenSize();
        return (tutorialLabelHeight + UiFactory.getMarginSmall()) * 1.2F;
    }

    public void enableTutorial() {
        tutorialActive = true;
    }

    @Override
    public void render() {
        // Move the dragged cards with the touch, drop them on release
        if (dragging && dragSession != null) {
            // While the first pointer stays down the group follows it; on release the drop is
            // resolved against all piles.
            if (Gdx.input.isTouched(0)) {
                updateDrag();
            } else {
                dropDraggedCards(getPiles());
            }
        }
        super.render();
    }

    @Override
    public void resize(int width, int height) {
        // Any exception during a resize is printed and goes no further.
        try {
            super.resize(width, height);
            if (!initialized) {
                return;
            }
            Device.log("Resized to " + width + " x " + height);
            // A requested relayout always runs, noting when that happens during a deal; otherwise
            // resizes relay out only once the first layout is done and no deal is under way.
            if (sizeChanged) {
                sizeChanged = false;
                if (dealing) {
                    resizedWhileBusy = true;
                }
                relayout();
            } else if (!dealing && !firstLayout) {
                relayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (!gameOver && gameStarted) {
            startTimer();
        }
    }

    @Override
    public void loadSounds() {
        Device.log("Attempting to load sounds...");
        // Only .wav files are loaded, keyed by file name, which is how the play methods look them
        // up.
        FileHandle[] soundHandles = FileUtil.internal("shared_assets/sounds/").list();
        FileHandle[] rootHandles = FileUtil.internal("/").list();
        for (FileHandle handle : rootHandles) {
            Device.log(handle.file().getAbsolutePath());
        }
        for (FileHandle handle : soundHandles) {
            Device.log("Found sound: " + handle.name());
            if (handle.extension().equals("wav")) {
                sounds.put(handle.name(), Gdx.audio.newSound(handle));
            }
        }
        Device.log("Loaded " + sounds.size() + " sounds!");
    }

    /**
     * Plays the hint sound and counts the hint for the end-of-game report.
     */
    public void onHint() {
        playSound("hint.wav");
        hintCount++;
    }

    public void stopTimer() {
        if (clockTimer != null && timerRunning) {
            timerRunning = false;
            clockTimer.stop();
        }
    }

    /**
     * Synchronized like undo; the label text is set on the render thread.
     */
    public synchronized void incrementMoves() {
        moves++;
        Runnable updateMovesLabel = new Runnable() {
            @Override
            public void run() {
                movesLabel.setText(Integer.toString(moves));
            }
        };
        Gdx.app.postRunnable(updateMovesLabel);
    }

    /**
     * Posts the reversal of the last recorded move to the render thread: the moved card, and any
     * cards above it, go from the target back onto the source. Does nothing with an empty history,
     * locked input or a finished game.
     */
    public synchronized void undo() {
        if (Device.isDebug()) {
            tapLog = tapLog + "undo,";
        }
        if (!moveHistory.isEmpty() && !inputLocked && !gameOver) {
            Runnable undoMove = new Runnable() {
                @Override
                public void run() {
                    ArrayList<CardMove> history = SolitaireGame.this.moveHistory;
                    CardMove move = history.remove(history.size() - 1);
                    CardActor card = move.card;
                    Pile from = move.source;
                    Pile to = move.target;
                    Card group = new Card();
                    to.pickUp(card, group);
                    from.addCards(group);
                    group.finishMove();
                    to.relayout();
                    // Reveals the card left on top of the target once the cards have left it.
                    to.revealTopCard();
                    SolitaireGame.this.afterUndo();
                    SolitaireGame.this.undoCount++;
                }
            };
            Gdx.app.postRunnable(undoMove);
        }
    }

    /** During the tutorial only the piles of the current step accept cards. **/
    public boolean isTutorialTarget(Pile pile) {
        // Relies on showTutorialStep having filled targetPiles for the current step.
        if (tutorialActive) {
            return currentTutorialStep.targetPiles.contains(pile);
        }
        return true;
    }

    /**
     * Yes starts the tutorial on the render thread; no marks the tutorial done in preferences and
     * opens the menu.
     */
    @Override
    public void offerTutorial() {
        Runnable yesRun = new Runnable() {
            @Override
            public void run() {
                Runnable startTutorial = new Runnable() {
                    @Override
                    public void run() {
                        tutorialFromSettings = false;
                        enableTutorial();
                        Util.hideMenu();
                        newGame(false);
                        GameEvents.tutorialStarted(false);
                    }
                };
                Gdx.app.postRunnable(startTutorial);
            }
        };
        Runnable noRun = new Runnable() {
            @Override
            public void run() {
                BaseScreen.tutorialDone = true;
                Prefs.putBoolean("TutorialDone", true);
                Prefs.flush();
                Util.showMenu();
                GameEvents.tutorialDeclined();
            }
        };
        Dialogs.show(Dialogs.confirm("Tutorial?", "Do you want to learn how to play " + appName + "?", yesRun, noRun));
    }

    /**
     * Reads the header, then the pile section after the hash, into the card list, leaving pile
     * placement to dealBySlot. A failure clears the import flag and shows a corrupt-file message,
     * so deal falls back to other games.
     */
    public boolean loadImportedGame() {
        Device.log("Can load imported game: " + this.hasImportedGame);
        boolean success = false;
        if (hasImportedGame) {
            Rank[] rankValues = Rank.values();
            Suit[] suitValues = Suit.values();
            try {
                cards.clear();
                readImportedGameHeader();
                String tablePart = FileUtil.readLocal(importedGameFilePath).split("#")[1];
                ArrayList<String> pileStrings = new ArrayList<>(Arrays.asList(tablePart.split("s")));
                int numPiles = piles.size();
                for (int i = 0; i < numPiles; i++) {
                    piles.get(i).cards.clear();
                    if (i < pileStrings.size()) {
                        for (String cardString : new ArrayList<>(Arrays.asList(pileStrings.get(i).split("c")))) {
                            if (cardString.equals("")) {
                                continue;
                            }
                            String[] tokens = cardString.split("i");
                            Rank rank = rankValues[Integer.parseInt(tokens[0])];
                            Suit suit = suitValues[Integer.parseInt(tokens[1])];
                            boolean faceUp = tokens[2].equals("1");
                            int order = Integer.parseInt(tokens[3]);
                            int slot = Integer.parseInt(tokens[4]);
                            CardActor card = new CardActor(rank, suit, faceUp);
                            addCardListener(card);
                            card.order = order;
                            card.slot = slot;
                            cards.add(card);
                        }
                    }
                }
                Device.log("Loaded challenge game: " + tablePart);
                // The stable sort by slot keeps file order inside each slot; dealBySlot later
                // sorts each pile by deal order.
                Collections.sort(cards, new Comparator<CardActor>() {
                    @Override
                    public int compare(CardActor o1, CardActor o2) {
                        return Integer.valueOf(o1.slot).compareTo(o2.slot);
                    }
                });
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                cards.clear();
                for (Pile pile : piles) {
                    pile.cards.clear();
                }
                this.hasImportedGame = false;
                Prefs.putBoolean("ImportedGameExists", false);
                Prefs.flush();
                Dialogs.show(Dialogs.message("Corrupt Game File", "The challenge file could not be loaded because it is corrupt."));
            }
        }
        return success;
    }

    // Header format: score`moves`time`name#
    public void readImportedGameHeader() throws Exception {
        // The header is the text before the first hash, with fields split on the backtick.
        String gameData = FileUtil.readLocal(importedGameFilePath);
        String[] headerTokens = gameData.split("#")[0].split("`");
        importedScore = Integer.parseInt(headerTokens[0]);
        importedMoves = Integer.parseInt(headerTokens[1]);
        importedTime = Long.parseLong(headerTokens[2]);
        // Negative values are rejected as corrupt, and loadImportedGame catches the exception.
        if (importedScore < 0 || importedMoves < 0 || importedTime < 0L) {
            throw new Exception("Corrupt game file");
        }
        challengerName = headerTokens[3];
        Device.log(gameData);
        Device.log(Arrays.toString(headerTokens));
        // A tilde means no name was ever filled in.
        if (challengerName.equals("~")) {
            challengerName = "Unknown";
        }
        Prefs.putInteger("ImportedScore", importedScore);
        Prefs.putLong("ImportedTime", importedTime);
        Prefs.putInteger("ImportedMoves", importedMoves);
        Prefs.putString("ChallengerName", challengerName);
        Prefs.flush();
        onImportedHeaderRead(headerTokens);
    }

    /** Shows the next tutorial step, or ends the tutorial when no steps are left. **/
    public boolean nextTutorialStep() {
        // With no steps left, after half a second the overlays are removed, every card is made
        // touchable again and finishTutorial runs; the method returns false.
        if (tutorialSteps.isEmpty()) {
            new Timer().scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    SolitaireGame.this.shadeImage.remove();
                    SolitaireGame.this.dimImage.remove();
                    SolitaireGame.this.tutorialLabel.remove();
                    for (CardActor card : new ArrayList<>(SolitaireGame.this.cards)) {
                        card.setTouchable(Touchable.enabled);
                    }
                    SolitaireGame.this.tutorialLabelHeight = 0.0F;
                    SolitaireGame.this.finishTutorial();
                    SolitaireGame.this.onLayoutChanged();
                }
            }, 0.5F);
            return false;
        }
        // Steps are taken from the front of the list, so each call shows the next one.
        currentTutorialStep = tutorialSteps.remove(0);
        showTutorialStep();
        tutorialStepIndex++;
        return true;
    }

    /**
     * Once the stock and waste are empty and every card is face up, moves a tableau card that fits
     * to its foundation, which checks again after that move; with all 52 there the game is won.
     */
    public void checkAutoMoves() {
        int onFoundations = 0;
        for (CardActor card : cards) {
            // Any face-down card, or any card still in the stock or waste, stops the check.
            if (!card.isFaceUp() || card.getPile().is("DRAW") || card.getPile().is("DISCARD")) {
                return;
            }
            onFoundations += card.getPile().is("FOUNDATION") ? 1 : 0;
        }
        if (onFoundations == 52) {
            handleWin();
            return;
        }
        // Moves the first tableau top card, in pile order, that a foundation accepts. Each call
        // makes one move, and onCardMoved calls back here, so moves cascade until none fits.
        for (Pile source : piles) {
            CardActor card = source.getTopCard();
            if (card == null || !source.is("TABLEAU")) {
                continue;
            }
            for (Pile target : piles) {
                if (target.is("FOUNDATION") && target.acceptsCard(card)) {
                    Card group = new Card();
                    source.pickUp(card, group);
                    dropOnPile(group, target);
                    source.relayout();
                    onCardMoved(card, source, target);
                    return;
                }
            }
        }
    }

    /** Runs a choice of the menu that Util.showMenu shows. **/
    public void handleAction(String action) {
        // Actions that open a list fill labels and actions side by side and break out to the
        // shared options dialog; all other actions act and return.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Callback> actions = new ArrayList<>();
        switch (action) {
            case "New Game":
                // Reports the old game as ended and deletes both the saved and the imported game,
                // so deal shuffles a fresh deck.
                reportGameEnded();
                removeSavedGame();
                removeImportedGame();
                newGame(false);
                reportGameStarted();
                Analytics.record(AnalyticsEvents.newGame);
                return;
            case "Undo":
                undo();
                return;
            case "Hint":
                ArrayList<Card> available = getAvailableMoves();
                // Highlights only the first available move; the hint count rises even when there
                // is none.
                if (!available.isEmpty()) {
                    available.get(0).highlight();
                }
                onHint();
                return;
            case "Tutorial":
                confirmStartTutorial();
                return;
            case "Challenge Info":
                showChallengeDetails(true);
                return;
            case "Import Challenge Link":
                Dialogs.showInput(Dialogs.textInput("Import Challenge Link", "Paste the challenge link.", "", null, new Callback() {
                    @Override
                    public void onResult() {
                        importChallengeLinkAsFile((String) values.get("Text"));
                    }
                }, null, null));
                return;
            case "Import Game File":
                Dialogs.showInput(Dialogs.textInput("Import Game File", "Enter the path of an exported game file.", "", null, new Callback() {
                    @Override
                    public void onResult() {
                        FileHandle file = Gdx.files.absolute((String) values.get("Text"));
                        if (file.exists()) {
                            importGame(file);
                        } else {
                            Dialogs.show(Dialogs.message("File Not Found", "There is no file at " + file.path() + "."));
                        }
                    }
                }, null, null));
                return;
            case "Card Style":
                for (FileHandle style : FileUtil.internal("shared_assets/card_styles/").list()) {
                    labels.add(style.nameWithoutExtension());
                    actions.add(toCallback(() -> setCardStyle("shared_assets/card_styles/" + style.name())));
                }
                break;
            case "Touch Mode":
                for (InputMode mode : InputMode.values()) {
                    labels.add(mode.getLabel());
                    actions.add(toCallback(() -> setTouchMode(mode)));
                }
                break;
            case "Touch Sensitivity":
                // Offers sensitivities 0 to 10; each lambda captures its own copy of the value.
                for (int i = 0; i <= 10; i++) {
                    int sensitivity = i;
                    labels.add(Integer.toString(i));
                    actions.add(toCallback(() -> setTouchSensitivity(sensitivity)));
                }
                break;
            case "Remove Ads":
                purchase();
                return;
            case "Restore Purchases":
                restorePurchases();
                return;
            case "More Apps":
                for (MoreApp app : MoreApps.appList) {
                    labels.add(app.name);
                    // More Apps entries have no action attached.
                    actions.add(null);
                }
                break;
            case "About":
                Dialogs.show(Dialogs.message("About", getAboutText()));
                return;
            default:
                return;
        }
        Device.showOptionsDialog(labels, actions);
    }

    /**
     * Wraps a Runnable as the callback type the dialogs take.
     */
    public Callback toCallback(Runnable action) {
        return new Callback() {
            @Override
            public void onResult() {
                action.run();
            }
        };
    }

    /** Scores +10 onto a foundation, +5 from the waste to a tableau, -15 from a foundation to a tableau. **/
    public void onCardPlaced(CardActor card, Pile source, Pile target) {
        // Other moves, such as foundation to foundation or tableau to tableau, score nothing;
        // every placement saves the game.
        if (target.is("FOUNDATION") && !source.is("FOUNDATION")) {
            addScore(10);
        } else if (target.is("TABLEAU") && source.is("DISCARD")) {
            addScore(5);
        } else if (target.is("TABLEAU") && source.is("FOUNDATION")) {
            addScore(-15);
        }
        saveGame();
    }

    /**
     * Hook run after each move and each undo; empty here.
     */
    public void onMoveMade() {}

    /**
     * Hook for transforming the export text; it returns the text unchanged here.
     */
    public String encodeExport(String gameData) {
        return gameData;
    }

    /** Turns the flat card list after the header into one pile string per slot, in deal order. **/
    public String convertImportedGame(String gameData, HashMap<String, String> params) {
        // A card string 3i1i0i15i11 goes to pile string 11, joined to earlier cards there by c;
        // empty slots stay empty strings between the s separators.
        String[] sections = gameData.split("#");
        ArrayList<StringBuilder> pileStrings = new ArrayList<>();
        for (int i = 0; i < piles.size(); i++) {
            pileStrings.add(new StringBuilder());
        }
        for (String cardString : sections[1].split("c")) {
            StringBuilder pileString = pileStrings.get(Integer.parseInt(cardString.split("i")[4]));
            pileString.append(pileString.length() > 0 ? "c" : "").append(cardString);
        }
        return sections[0] + "#" + String.join("s", pileStrings);
    }

    /**
     * Hook run after an imported header is read; here it shows the challenge details.
     */
    public void onImportedHeaderRead(String[] headerTokens) {
        showChallengeInfo();
    }

    public String getShareText() {
        return "I won a game of " + appName + "! Score: " + score + ", Moves: " + moves + ", Time: " + Util.formatTime(elapsedTime);
    }

    // No store key ships with the game, and none is made.
    public String getStoreKey() {
        return null;
    }

    /**
     * The groups that some other pile would take, without moving them. A King run already at the
     * bottom of a tableau moving to an empty tableau does not count.
     */
    public ArrayList<Card> getAvailableMoves() {
        ArrayList<Card> available = new ArrayList<>();
        for (Pile source : piles) {
            for (CardActor card : source.cards) {
                if (!source.canPickUp(card)) {
                    continue;
                }
                Card group = new Card();
                source.pickUp(card, group);
                for (Pile target : piles) {
                    boolean kingToEmpty = source.is("TABLEAU") && target.is("TABLEAU") && target.cards.isEmpty() && source.cards.get(0) == card;
                    if (target != source && !kingToEmpty && target.acceptsCard(card) && target.acceptsGroup(group) && canDropOn(group, target)) {
                        available.add(group);
                        break;
                    }
                }
            }
        }
        return available;
    }

    /** Stock cards go only to the waste, and the waste takes only stock cards. **/
    public boolean canDropOn(Card card, Pile pile) {
        // A stock card going to the waste gives true == true and is allowed, a tableau card going
        // to the waste gives false == true and is refused, and tableau to tableau gives false ==
        // false and is allowed.
        return card.getCards().get(0).getPile().is("DRAW") == pile.is("DISCARD");
    }

    /**
     * Opens the store page built from the lower-cased app name.
     */
    public void openAppStore() {
        Gdx.net.openURI("https://apps.example/" + appName.toLowerCase());
    }

    /**
     * The stats bar on top; below it the stock, the waste, a gap and the four foundations in a
     * row; under them the tableaus. The longest tableau, 6 face-down and 13 face-up cards, is a
     * card and 14 steps of a quarter card tall, so cards are sized for it to fit.
     */
    public void onLayoutChanged() {
        Device.updateScreenSize();
        statsTable.setSize(Device.getWidth(), statsTable.getPrefHeight());
        resizeStatsTable();
        statsTable.setPosition(0, Device.getHeight() - statsTable.getHeight());
        statsBarHeight = statsTable.getHeight();
        Vector2 area = getGameAreaSize();
        float margin = UiFactory.getMarginSmall();
        // The card width is the smaller of seven columns with eight margins and 5.5 card heights
        // with three margins; a 700 by 1000 area with 10-unit margins gives min(88.6, 126.0) =
        // 88.6 wide and 124 tall.
        float cardWidth = Math.min((area.x - margin * 8) / 7, (area.y - margin * 3) / 5.5F / 1.4F);
        float cardHeight = cardWidth * 1.4F;
        // Centres seven cards and six gaps: (700 − 620 − 60) / 2 = 10.
        float left = (area.x - cardWidth * 7 - margin * 6) / 2;
        for (int i = 0; i < piles.size(); i++) {
            // Stock and waste take columns 0 and 1 and the foundations columns 3 to 6, leaving
            // column 2 empty; the tableaus take columns 0 to 6 in the row below.
            int column = i < 2 ? i : i < 6 ? i + 1 : i - 6;
            float top = i < 6 ? area.y - margin : area.y - margin * 2 - cardHeight;
            // A quarter of the card height is passed as the fanning step.
            piles.get(i).setLayout(left + column * (cardWidth + margin), top, cardWidth, cardHeight, cardHeight / 4);
        }
        firstLayout = false;
    }
}
