/*
 * Runs one dress-up level and its runway scoring. advanceState loads the style, combo, stage and
 * clothing tables step by step and then builds the entity tree: three stage cards, each holding a
 * look, a tray of clothing cards, the HUD and the score board. After start, setState drives a
 * state machine: dressing (1), runway scoring (2), exit (3), bonus-style hints (4), intro text
 * (5), stage and style choice dialogs (6, 7, 8) and the summary (9). Keys arrive through
 * onKeyClicked and widget events through onMessage. Touch picks wait in pendingSelect until
 * processPending, and update runs the per-frame timers. Cards travel between tray holders and look
 * slots through pickUpCard and placeCard, with movingCard and dropTarget tracking the card in
 * flight; slot, combo and bonus points add up in scorePoints, which updateStars turns into stars.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The widget event callbacks arrive through onMessage, which this class registers with its cards,
 * holders, buttons and dialogs as their listener.
 */
public final class LevelRunway implements Listener, LayoutConstants {

    /**
     * Stays false until start runs; processPending ignores any queued touch selection before then.
     */
    private boolean ready;
    private GameMenu midlet;
    private Entity runwayGroup;
    private Entity mainGroup;
    private Entity runwayHud;
    private Entity scoreBoard;
    private Entity scoreLabels;
    /**
     * The look most recently moved into a score slot; leaving state 9 detaches it again.
     */
    private Entity lastPresented;
    private Entity clockIcon;
    /**
     * Index into highlight's children; currentStage wraps it by one step at either end, and
     * stepStage moves it to the next stage carrying flag 4.
     */
    private int selectedIndex = 0;
    private Entity stagesRoot;
    /**
     * Tray holder that raised event 5 in key mode; the next update moves its card onto a stage and
     * clears this field.
     */
    private Entity queuedMessage;
    private Entity rootGroup;
    /**
     * Parent of the three stage entities (type 23); states 6 and 7 lend it to dialogGroup and
     * leaving them puts it back into rootGroup.
     */
    private Entity highlight;
    private Entity timerLabel;
    private Entity cardLayer;
    private Entity messageGroup;
    private Entity resultGroup;
    private Entity stagesGroup;
    private Entity countLabel;
    private Entity hintGroup;
    /**
     * Set by signalTime when the clock reaches zero. From then on update skips the timers,
     * entering state 2 shows a closing dialog and drops back to state 1, and state 3 stores no
     * high score.
     */
    private boolean tutorial = false;
    private Entity dialogGroup;
    private Entity timeGroup;
    private Entity bonusGroup;
    private Entity effectGroup;
    /**
     * Whether each stage button was focused on the previous frame, so update reacts only to a
     * newly focused button.
     */
    private boolean[] stageWasActive;
    /**
     * Entity from the most recent event 105, applied and cleared by processPending.
     */
    private Entity pendingSelect;

    /**
     * Position in dropSlots of the look currently on the runway.
     */
    private int index;
    /**
     * Current state number. The constructor sets 1 directly, so state 1's entry code first runs on
     * a later setState(1).
     */
    private int state;
    /**
     * Step of the runway scoring sequence. 2 means ready to score the next look; 8 waits for a key
     * after scoring; 7 shows the multi-look bonus.
     */
    private int runwayPhase = 2;
    /**
     * Summary page, 0 to 2; advanceSummary moves through them and leaves for state 3 after page 2.
     */
    private int summaryPhase;
    /**
     * Loading step counter used by advanceState.
     */
    private int stateIndex;
    /**
     * Bonus for sending several looks at once, set on entering state 2 and paid out in runway
     * phase 7.
     */
    private short lookBonus;
    /**
     * Running total of points. displayedScore climbs toward it by 40 per frame for the score bar.
     */
    private int scorePoints;
    private int displayedScore;
    /**
     * Remaining dressing time in milliseconds, started at maxTime and reduced by the frame time in
     * update.
     */
    private int timeLeftMs;
    /**
     * Countdown set from a style's bonusSeconds; while above zero, phase 8 doubles the round score
     * and timeGroup is shown.
     */
    private int phaseTimerA;
    /**
     * Countdown set from a style's bonusSecondsB; bonusGroup is shown while it runs and blinks in
     * its last 10 seconds.
     */
    private int phaseTimerB;
    /**
     * Starts at -1 because showNextBonusStyle pre-increments, so the first hint shows
     * bonusStyles[0].
     */
    private int bonusIndex = -1;
    private int topMargin;

    /**
     * Up to three looks queued for the runway, filled by startRunway or a stage button and emptied
     * one by one as they are scored.
     */
    private Entity[] dropSlots;
    /**
     * Complete look per stage in stage order, or null, rebuilt by collectCompleteLooks.
     */
    private Entity[] scoreParts;
    /**
     * Score of the look's items by slot: index 1 shirt, 2 pants, 3 shoes; -1 marks an empty slot
     * and -2 an item that excludes the style. Index 0 keeps the -10 set by presentNextLook.
     */
    private int[] scoreTexts;
    /**
     * Tag names that earned each slot's points, one per line, shown as the slot's message.
     */
    private StringBuffer[] scoreTextsBuffer;
    /**
     * Points earned by the look on the runway, shown in the label that updateRoundScore creates.
     */
    private int roundScore;

    /**
     * Focus order for key navigation: index 0 the clothing tray, index 1 the stage buttons;
     * focusIndex points into it, or is -1 while a card is in flight.
     */
    private Entity[] panels;
    private int focusIndex;
    /**
     * Per style id: the scoring tags, their weights (same index) and example item ids, loaded from
     * styles.bin.
     */
    private short[][] styleTags;
    private byte[][] styleWeights;
    private short[][] styleExamples;
    /**
     * Style of the last scored look and how many looks in a row shared it; resetStreak returns
     * both to their start values.
     */
    private int lastStyle = -1;
    private int streak = 0;

    /**
     * Set by presentNextLook when any slot is empty. Slot points then count as zero and phase 5
     * skips the combo straight to phase 6.
     */
    private boolean skipScoring;
    private String resourceName;
    /**
     * Vertical offset for the large item previews, chosen in advanceState step 2 from the screen
     * size.
     */
    private static int sideOffset;
    private int focusStage;
    /**
     * Fifteen holders for presented looks on the summary board; scoreModel keeps each look's
     * points at the same index, with -1 for an unused entry.
     */
    private static Entity[] scoreSlots = new Entity[15];
    private int[] scoreModel = new int[15];
    /**
     * Index of the score slot for the look on the runway. start sets -1 and presentNextLook
     * increments before use, so the first look lands in slot 0.
     */
    private int placedCount;
    /**
     * The score popup shows scrollTarget minus scrollOrigin, the points earned since state 1 was
     * last entered.
     */
    private int scrollTarget;
    private int scrollOrigin;
    /**
     * Card being moved between looks by keys, and the tray holder it came from; returnMovingCard
     * puts it back there.
     */
    private Entity movingCard;
    private Entity dropTarget;

    /**
     * Per combo, the tags that must all appear on a look and the bonus it pays, loaded from
     * combo.bin.
     */
    private short[][] comboTags;
    private short[] comboBonuses;
    /**
     * Times from the stage file in milliseconds, each raised by a fifth while loading.
     */
    private int maxTime;
    private int minTime;
    private int bonusTime;
    private short[] speedTable;
    /**
     * Star thresholds in tenths of a point: updateStars multiplies them by 10 before comparing.
     */
    private short[] scoreThresholds;
    /**
     * Bonus countdown lengths in seconds per style entry, zero when the entry's flag bit is clear.
     */
    private byte[] bonusSeconds;
    private byte[] bonusSecondsB;
    /**
     * Style id of each look entry the level deals; a look stores its index here under "styleId",
     * not the style id itself.
     */
    private short[] styleIds;
    /**
     * Per entry flags: 0x10 and 0x20 mark bonus second fields present in the file, 4 marks a bonus
     * style shown as a hint.
     */
    private byte[] styleFlags;
    /**
     * Number of cards the tray is filled up to.
     */
    private byte maxCards;
    /**
     * Clothing ids the stage offers, their rarity bytes, and one draw pool per clothing type
     * holding ids not yet dealt, -1 for used.
     */
    private short[] clothingIds;
    private byte[] clothingRarity;
    private short[][] clothingByType;
    /**
     * Clothing types that have at least one item, in ascending order.
     */
    private byte[] availableTypes;
    /**
     * Style ids flagged with bit 4, in entry order, or null when none; start only enters the hint
     * state when this is set.
     */
    private short[] bonusStyles;
    /**
     * Distinct style ids of the level in first-seen order; the style choice list in state 8
     * indexes into it.
     */
    private short[] uniqueStyles;
    /**
     * Next entry of styleIds to deal onto an empty stage.
     */
    private short nextStyleIndex;
    /**
     * Selection saved on entering a stage dialog and restored on leaving it.
     */
    private int savedSelectedIndex;
    /**
     * Stage whose look gets a new style when the state 8 choice list answers.
     */
    private int pendingStyleIndex;
    private byte stars = 0;

    /**
     * Only records the level and initial values; all loading and building is deferred to repeated
     * advanceState calls, and state is set to 1 without running setState's entry code.
     */
    LevelRunway(GameMenu midlet, String levelName) {
        this.dropSlots = new Entity[3];
        this.scoreParts = new Entity[3];
        this.focusIndex = 0;
        this.scoreTexts = new int[4];
        this.scoreTextsBuffer = new StringBuffer[4];
        this.roundScore = 0;
        this.skipScoring = false;
        this.movingCard = null;
        this.dropTarget = null;
        this.midlet = midlet;
        stateIndex = 0;
        state = 1;
        resourceName = levelName;
        topMargin = 40;
    }

    /**
     * Performs one loading step per call and returns false until every step is done; the caller
     * repeats it until true. Steps 0 to 4 read tables, step 5 builds the scene and depends on all
     * of them, and step 6 preloads two images. The default case returns true without incrementing
     * stateIndex, so later calls keep returning true. Loader failures are not checked here.
     */
    final boolean advanceState() {
        switch (stateIndex) {
            case 0:
                loadStyleTables("styles.bin");
                break;
            case 1:
                loadCombos("combo.bin");
                break;
            case 2:
                // The subtraction binds before the shift, so the offset is half the space left
                // beside the runway: a 400 pixel screen with a 360 pixel runway gives 20.
                if (GameScreen.screenHeight < 320) {
                    sideOffset = 4;
                } else if (GameScreen.screenWidth <= 240) {
                    sideOffset = ResourceCache.getHeight2((short) 194) >> 1;
                } else {
                    sideOffset = GameScreen.screenHeight - runwayHeight() >> 1;
                }
                break;
            case 3:
                // One gender row with four type columns; column 0 stays null and columns 1 to 3
                // match slot numbers 1 to 3 used by slotTag.
                SceneEntry.catalog = new SceneEntry[1][4][];
                SceneEntry.catalog[0][1] = loadClothing("ClothingItems_Female_Shirts");
                SceneEntry.catalog[0][2] = loadClothing("ClothingItems_Female_Pants");
                SceneEntry.catalog[0][3] = loadClothing("ClothingItems_Female_Shoes");
                break;
            case 4:
                loadStageData(resourceName);
                break;
            case 5:
                // mainGroup holds runwayGroup, which holds rootGroup; setState toggles mainGroup
                // as the dressing screen.
                this.mainGroup = new Entity();

                this.mainGroup.setSelected(true);

                this.runwayGroup = new Entity();

                this.runwayGroup.setSelected(true);

                this.rootGroup = new Entity();

                this.rootGroup.setSelected(true);

                this.rootGroup.setPosition(0, 0);
                this.runwayGroup.insertChild(this.rootGroup, false, null);
                this.effectGroup = new Entity();

                // The single icon that TimedMover slides to the card or button in focus; it starts
                // hidden.
                this.effectGroup.insertChild(WidgetFactory.createIconFlip((short) 227, 0, 0, 20, 0, false), false, null);

                this.effectGroup.setVisible(false);
                this.runwayGroup.insertChild(this.effectGroup, false, null);

                // Narrow screens get a top strip, a banner and a column of tiles down to the
                // runway, plus a bottom strip only when space remains below the decoration.
                if (GameScreen.screenWidth <= 240) {

                    Entity stripTop = new Entity().setPosition(0, 0);
                    stripTop.addBehavior(new ShapeActor(0, 20).setBounds(GameScreen.screenWidth, topMargin, 0, true));
                    this.rootGroup.insertChild(stripTop, false, null);

                    PictureSprite bannerImg = new PictureSprite((short) 133, 0, 20);
                    this.rootGroup.addBehavior(bannerImg);

                    if (runwayHeight() > ResourceCache.getHeight2((short) 133)) {
                        int tileX = GameScreen.centerX;
                        int startY = ResourceCache.getHeight2((short) 133);
                        int tileW = ResourceCache.getHeight2((short) 18);

                        // Tiles stack downward from the banner's bottom while they start above the
                        // runway end: a start of 100, step 30 and runway of 200 place tiles at
                        // 100, 130, 160 and 190.
                        for (int y = 0; startY + y * tileW < runwayHeight(); y++) {
                            PictureSprite tile = new PictureSprite((short) 18, 17, tileX, startY + y * tileW);
                            this.rootGroup.addBehavior(tile);
                        }
                    }

                    // Top of the free area below the runway and its bottom decoration image.
                    int bottomTop = runwayHeight() + ResourceCache.getHeight2((short) 194);

                    if (bottomTop < GameScreen.screenHeight) {
                        Entity stripBottom = new Entity().setPosition(0, bottomTop);
                        stripBottom.addBehavior(new ShapeActor(0, 20).setBounds(GameScreen.screenWidth, GameScreen.screenHeight - bottomTop, 12754307, true));
                        this.rootGroup.insertChild(stripBottom, false, null);
                    }
                } else {
                    // Wider screens use three plain strips: the top margin, the runway area and
                    // the rest of the screen.
                    Entity stripA = new Entity();
                    stripA.addBehavior(new ShapeActor(0, 20).setBounds(GameScreen.screenWidth, topMargin, 0, true));
                    this.rootGroup.insertChild(stripA, false, null);
                    Entity stripB = new Entity().setPosition(0, topMargin);
                    stripB.addBehavior(new ShapeActor(0, 20).setBounds(GameScreen.screenWidth, runwayHeight(), 12962264, true));
                    this.rootGroup.insertChild(stripB, false, null);
                    Entity stripC = new Entity().setPosition(0, runwayHeight());
                    stripC.addBehavior(new ShapeActor(0, 20).setBounds(GameScreen.screenWidth, GameScreen.screenHeight - runwayHeight(), 12239062, true));
                    this.rootGroup.insertChild(stripC, false, null);
                }
                this.highlight = new Entity((byte) 22);

                // Parent of the three stage select buttons, disabled until moveCardTo finds a
                // button carrying flag 4.
                this.stagesGroup = new Entity();

                this.stagesGroup.addBehavior(new FocusNavigator((byte) 0));

                this.stagesGroup.setEnabled(false);
                this.rootGroup.insertChild(this.stagesGroup, false, null);
                // highlight is placed relative to stagesGroup; leaving states 6 and 7 repeats this
                // call to put it back in the same place.
                this.rootGroup.insertChild(this.highlight, false, this.stagesGroup);
                // Places the three stage cards evenly. With a 240 pixel screen and 70 pixel cards,
                // gap is 10 and spacing 80, so centres land at 5, 85 and 165 and the last card
                // ends at 235.
                for (int i = 0; i < 3; i++) {
                    int cardWidth = ResourceCache.getImage((short) 115).getWidth();
                    int gap = (GameScreen.screenWidth - cardWidth * 3) / 3;
                    int spacing = (GameScreen.screenWidth - (cardWidth + gap)) / 2;
                    int cardX = spacing * i;
                    int cardY = topMargin;
                    int cardCx = cardX + (gap >> 1);
                    Entity stage = new Entity((byte) 23);
                    stage.setPosition(cardCx, cardY);
                    Entity frame = new Entity((byte) 24);
                    frame.addBehavior(new PictureSprite((short) 115, 20, 0, 4));
                    // Label height inside the frame: the frame image measure minus a twelfth of
                    // it.
                    int textY = ResourceCache.getWidth2((short) 115) - ResourceCache.getWidth2((short) 115) / 12;

                    // Placeholder label text; clearSlots replaces it with the style name of the
                    // look dealt onto the stage.
                    Entity nameLabel = WidgetFactory.createLabelAt("lala", (byte) 5, 39, 13, 3, (byte) 0, textY, -1, false);
                    TextSprite.get(nameLabel).setFixed();
                    frame.insertChild(nameLabel, false, null);

                    stage.insertChild(frame, false, null);
                    stage.addBehavior(new StageCardTap(this));
                    // The stored "stage" number links card, button and look back to their index in
                    // highlight and stagesGroup.
                    ValueBehavior.storeValue(stage, "stage", i);

                    // Select button of type 26 beside the card; onMessage starts the runway with
                    // this stage's look when it is pressed in state 1.
                    Entity selectMenuItem = WidgetFactory.createMenu(null, (byte) 26, cardCx + 77, cardY + 20, new short[]{60, 60, 60}, this, 24, (byte) 1);

                    selectMenuItem.addBehavior(new BlinkController(false));
                    ValueBehavior.storeValue(selectMenuItem, "stage", i);
                    selectMenuItem.setEnabled(false);

                    this.stagesGroup.insertChild(selectMenuItem, false, null);

                    // Reallocated on every pass, so it ends sized to the final number of buttons.
                    this.stageWasActive = new boolean[this.stagesGroup.getChildren().length];
                    // Sets the new stage's button to the incomplete frame and disabled before any
                    // look exists.
                    moveCardTo(stage, false);
                    this.highlight.insertChild(stage, false, null);
                }

                // The clothing tray along the bottom of the runway, laid out by a FocusNavigator
                // of mode 1.
                this.stagesRoot = new Entity((byte) 21);
                this.stagesRoot.setPosition(GameScreen.centerX, runwayHeight());
                this.effectGroup.setPosition(GameScreen.centerX, runwayHeight() + ResourceCache.getHeight2((short) 194) / 2);

                this.rootGroup.insertChild(this.stagesRoot, false, null);

                this.stagesRoot.addBehavior(new FocusNavigator((byte) 1, GameScreen.screenWidth - GameScreen.screenWidth / 10, GameScreen.screenHeight, GameScreen.screenWidth / 5));

                if (GameScreen.screenWidth <= 240) {
                    PictureSprite decoBottom = new PictureSprite((short) 194, 0, 17);
                    this.stagesRoot.addBehavior(decoBottom);
                } else {
                    this.stagesRoot.addBehavior(new ShapeActor().setBounds(GameScreen.screenWidth, 2, 11121363, true));
                }

                // fill the tray, always topping up the clothing type with the fewest cards
                while (countCards(this.stagesRoot, 1, -1) < this.maxCards) {
                    // Starts from a random type, then keeps the first type with strictly fewer
                    // cards, so ties keep the random pick: types 1, 2, 3 holding 2, 1, 1 cards
                    // with 3 picked stays on 3. The loop ends when the tray holds maxCards cards.
                    int pick = RandomUtil.nextInt(0, this.availableTypes.length);
                    byte type = this.availableTypes[pick];
                    int fewest = countCards(this.stagesRoot, 1, type);
                    for (int i = 0; i < this.availableTypes.length; i++) {
                        byte candidate = this.availableTypes[i];
                        int count;
                        if ((count = countCards(this.stagesRoot, 1, candidate)) < fewest) {
                            fewest = count;
                            type = candidate;
                        }
                    }
                    addRandomClothing(this.stagesRoot, type, null);
                }

                Entity hud = new Entity();

                this.clockIcon = new Entity((byte) 51);
                this.clockIcon.addBehavior(new PictureSprite((short) 300, 0, 20));
                this.clockIcon.addBehavior(new BlinkController());
                hud.addBehavior(new PictureSprite((short) 305, 20, 0, 0));
                hud.addBehavior(new PictureSprite((short) 247, 24, GameScreen.screenWidth, 0));
                hud.insertChild(this.clockIcon, false, null);
                this.rootGroup.insertChild(hud, false, null);
                // The clock starts full at the loaded maxTime.
                this.timeLeftMs = this.maxTime;

                this.timerLabel = new Entity();

                this.timerLabel.setPosition(55, 21);
                // The timer shows whole seconds; update rewrites it only when the second changes.
                this.timerLabel.addBehavior(new TextSprite(new StringBuffer().append("").append(timeLeftMs / 1000).toString(), (byte) 1));
                hud.addChild(this.timerLabel);

                this.countLabel = new Entity();

                // Shows looks still to dress, set by clearSlots as looks on stages plus entries
                // not yet dealt.
                this.countLabel.setPosition(188, 21);
                this.countLabel.addBehavior(new TextSprite("0", (byte) 1));
                hud.addChild(this.countLabel);

                ResourceCache.getWidth2((short) 300);

                this.timeGroup = new Entity();

                // Both bonus labels share one spot; update shows each while its countdown runs.
                this.timeGroup.setPosition(GameScreen.centerX, 32);
                this.timeGroup.addBehavior(new TextSprite(GameMenu.getString(33), (byte) 1));

                this.bonusGroup = new Entity();

                this.bonusGroup.setPosition(GameScreen.centerX, 32);
                this.bonusGroup.addBehavior(new TextSprite(GameMenu.getString(51), (byte) 1));
                this.rootGroup.addChild(this.timeGroup);
                this.rootGroup.addChild(this.bonusGroup);
                this.timeGroup.setVisible(false);
                this.bonusGroup.setVisible(false);
                // An empty marker whose active flag tells paint to draw the runway score popup.
                this.runwayHud = new Entity();
                this.midlet.getRoot().addChild(this.runwayHud);
                this.runwayHud.setActive(false);
                // cardLayer holds messageGroup, the look on the runway with its labels, and
                // resultGroup, the score messages; both stay hidden until state 2.
                this.cardLayer = new Entity();

                this.messageGroup = new Entity();

                this.cardLayer.addChild(this.messageGroup);
                this.resultGroup = new Entity();

                this.cardLayer.addChild(this.resultGroup);
                this.midlet.getRoot().addChild(this.cardLayer);
                this.cardLayer.setEnabled(false);
                this.cardLayer.setVisible(false);
                // Deals the first looks onto the three stages without moving the selection.
                clearSlots(false);
                this.scoreBoard = new Entity();

                this.scoreBoard.addChild(WidgetFactory.createIconFlip((short) 248, 0, 0, 20, 0, false));

                this.scoreLabels = new Entity();
                this.scoreBoard.addChild(this.scoreLabels);
                // The static score slots are rebuilt for each level and their scores marked
                // unused.
                for (int i = 0; i < scoreSlots.length; i++) {
                    scoreSlots[i] = new Entity();

                    scoreSlots[i].setPosition(GameScreen.screenWidth / 4, GameScreen.screenHeight / 5);
                    scoreSlots[i].setActive(false);
                    scoreModel[i] = -1;
                }
                this.midlet.getRoot().addChild(this.scoreBoard);

                this.scoreBoard.setActive(false);

                // Tray first, buttons second; the tray starts selected, matching focusIndex 0.
                this.panels = new Entity[]{this.stagesRoot, this.stagesGroup};

                this.panels[0].setSelected(true);

                this.mainGroup.addChild(this.runwayGroup);
                this.midlet.getRoot().addChild(this.mainGroup);
                break;
            case 6:
                ResourceCache.getImage((short) 256);

                ResourceCache.getImage((short) 257);
                break;
            case 7:
                break;
            default:
                // Every step ends with a garbage collection request, including the final one.
                GameMenu.collectGarbage();
                return true;
        }
        GameMenu.collectGarbage();
        stateIndex++;
        return false;
    }

    /**
     * Tray holder of type 10 whose ActionTimer reports back through onMessage; it is attached to
     * the tray before being returned.
     */
    private Entity createCardHolder(Entity parent) {
        Entity holder = new Entity((byte) 10);
        ActionTimer zone = new ActionTimer();
        holder.addBehavior(zone);
        holder.addBehavior(new BlinkController());
        zone.callback = this;
        parent.insertChild(holder, false, null);
        return holder;
    }

    /**
     * Builds a card of type 12 whose StateSprite keeps the slot type and item id and reports to
     * this listener. The optional preview of type 28 is the tap target that focuses the card's
     * holder, via processPending.
     */
    private Entity createClothingCard(SceneEntry item, boolean withPreview) {
        short previewImage = item.id;
        short iconImage = item.id;
        int slot = SceneEntry.typeOf(item.id);
        Entity card = new Entity((byte) 12);
        card.setSelected(true);
        StateSprite data = new StateSprite(slot, item.id);
        data.listener = this;
        card.addBehavior(data);
        if (withPreview) {
            Entity preview = new Entity((byte) 28);
            preview.setSelected(true);
            int anchor = 3;
            // Short screens anchor the preview differently and use no offset; taller ones move it
            // down by sideOffset and pull the hit area up by the same amount so it still starts at
            // the card.
            if (GameScreen.screenHeight < 320) {
                anchor = 17;
            } else {
                preview.setY(sideOffset);
            }
            PictureSprite sprite = new PictureSprite(previewImage, 0, anchor);
            sprite.setFlag(4096);
            sprite.layout();
            int offsetY = -sideOffset;
            if (GameScreen.screenHeight < 320) {
                offsetY = 0;
            }
            // The hit area is a fifth of the screen wide, centred: on a 240 pixel screen it runs
            // from -24 to +24.
            sprite.setListener(this).setHitArea(-GameScreen.screenWidth / 10, offsetY, GameScreen.screenWidth / 5, GameScreen.screenHeight / 2);
            preview.addBehavior(sprite);
            card.insertChild(preview, false, null);
        }
        Entity icon = new Entity((byte) 29);
        icon.setSelected(true);
        icon.addBehavior(new PictureSprite(iconImage, 0, 20));
        card.insertChild(icon, false, null);
        return card;
    }

    /**
     * Used for every new tray card, so a holder that receives a card is enabled again.
     */
    private static void addAndEnable(Entity parent, Entity child) {
        parent.insertChild(child, false, null);
        parent.setEnabled(true);
    }

    /**
     * Builds a look of type 11 over background image 42, with shirt (18), shoes (20) and pants
     * (19) slots and a body of type 15 around the model image. These slot types are the ones
     * slotTag maps slots 1 to 3 to, and sortLookLayers later reorders them.
     */
    private Entity createLookCard(short modelImage) {
        Entity look = new Entity((byte) 11);
        look.addBehavior(new PictureSprite((short) 42, 0, 20).setListener(this));
        Entity body = new Entity((byte) 15);
        Entity bodyBase = new Entity((byte) 16);
        body.insertChild(bodyBase, false, null);
        Entity model = new Entity((byte) 17);
        model.addBehavior(new PictureSprite(modelImage, 0, 20));
        body.insertChild(model, false, null);
        Entity shoesSlot = new Entity((byte) 20);
        Entity pantsSlot = new Entity((byte) 19);
        pantsSlot.addBehavior(new PictureSprite((short) 201, 0, 20));
        Entity shirtSlot = new Entity((byte) 18);
        shirtSlot.addBehavior(new PictureSprite((short) 202, 0, 20));
        look.insertChild(shirtSlot, false, null);
        look.insertChild(shoesSlot, false, null);
        look.insertChild(pantsSlot, false, null);
        look.insertChild(body, false, null);
        return look;
    }

    /**
     * Index of the first stage still holding a look, or -1 when none does; used when time is up to
     * decide whether a summary is due.
     */
    private int findFirstLookStage() {
        Entity[] stages = highlight.getChildren();
        for (int i = 0; i < stages.length; i++) {
            if (stages[i] != null && stages[i].findChild((byte) 11) != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Deals looks onto empty stages, then refreshes every stage. Each of the three passes fills
     * the first stage without a look with the next styleIds entry, until the entries run out. The
     * second loop updates stages that have looks and hides those that don't, together with their
     * buttons. Returns true when no stage holds a look, which sends setState to the summary; with
     * advance set, it also steps the selection to the next enabled stage.
     */
    private boolean clearSlots(boolean advance) {
        for (int n = 0; n < 3; n++) {
            Entity[] stages = highlight.getChildren();
            Entity emptyStage = null;
            for (int i = 0; i < stages.length; i++) {
                if (stages[i] != null && stages[i].findChild((byte) 11) == null) {
                    emptyStage = stages[i];
                    break;
                }
            }
            if (emptyStage != null) {
                short styleIndex;
                if (nextStyleIndex >= styleIds.length) {
                    styleIndex = -1;
                } else {
                    styleIndex = nextStyleIndex++;
                }
                if (styleIndex >= 0) {
                    // Style names are string ids 84 onward, indexed by style id.
                    String styleName = GameMenu.getString(styleIds[styleIndex] + 84);
                    short stage = (short) ValueBehavior.loadValue(emptyStage, "stage", -1);
                    Entity look = createLookCard(modelImage(stage));
                    ValueBehavior.storeValue(look, "styleId", styleIndex);
                    ValueBehavior.storeValue(look, "stage", stage);
                    look.setPosition(-11, 27);
                    emptyStage.insertChild(look, false, null);
                    WidgetFactory.setText(emptyStage.findChild((byte) 24).findChild((byte) 5), styleName);
                    moveCardTo(emptyStage, false);
                    // A countdown is only restarted by an entry with positive seconds; otherwise
                    // the running value is kept.
                    if (bonusSeconds[styleIndex] > 0) {
                        phaseTimerA = bonusSeconds[styleIndex] * 1000;
                    }
                    if (bonusSecondsB[styleIndex] > 0) {
                        phaseTimerB = bonusSecondsB[styleIndex] * 1000;
                    }
                }
            }
        }
        int looks = 0;
        Entity[] stages = highlight.getChildren();
        for (int i = 0; i < stages.length; i++) {
            // Sets flag 2 on any frame blink controller, as highlightStage does before
            // highlighting again.
            if (BlinkController.get(stages[i].findChild((byte) 24)) != null) {
                BlinkController.get(stages[i].findChild((byte) 24)).setFlag(2);
            }
            if (stages[i].findChild((byte) 11) != null) {
                updateStage(stages[i]);
                looks++;
            } else {
                moveCardTo(stages[i], false);
                stagesGroup.getChildren()[i].setVisible(false);
                stages[i].setEnabled(false);
                stages[i].setVisible(false);
            }
        }
        // Remaining looks are those on stages plus entries not dealt yet: two on stages with 3 of
        // 5 dealt shows 2 + 5 - 3 = 4.
        WidgetFactory.setText(countLabel, new StringBuffer().append("").append(looks + styleIds.length - nextStyleIndex).toString());
        if (looks == 0) {
            return true;
        }
        if (advance) {
            stepStage(true);
        }
        return false;
    }

    /**
     * A negative stage picks one of the three model images at random; stage 1 and 2 have their own
     * image and every other value uses the third.
     */
    private static short modelImage(int stage) {
        if (stage < 0) {
            stage = RandomUtil.nextInt(0, 3);
        }
        switch (stage) {
            case 1:
                return 135;
            case 2:
                return 134;
            default:
                return 136;
        }
    }

    /**
     * The runway ends above the bottom area of dimension 85, but never so high that a stage card
     * below the top margin would not fit.
     */
    private int runwayHeight() {
        return Math.max(GameScreen.screenHeight - GameMenu.getDimension(85), ResourceCache.getHeight2((short) 115) + topMargin);
    }

    /**
     * Precondition: the card must sit somewhere below one of highlight's stages. The outer loop
     * finds that stage by walking the card's ancestors. The inner loop then steps back or forward
     * to the next stage carrying flag 4 and returns its look, or null at either end, since there
     * is no wrap.
     */
    private Entity findNextLookCard(boolean previous, Entity card) {
        Entity stage = highlight.firstChild;
        Entity found = null;
        while (true) {
            boolean inside = false;
            for (Entity parent = card.parent; parent != null; parent = parent.parent) {
                if (parent == stage) {
                    inside = true;
                    break;
                }
            }
            if (inside) {
                do {
                    if (previous) {
                        stage = highlight.previousChild(stage);
                    } else {
                        stage = stage.nextSibling;
                    }
                    if (stage != null && stage.hasFlag(4)) {
                        found = stage;
                        break;
                    }
                } while (stage != null);
                if (found != null) {
                    return found.findChild((byte) 11);
                }
                return null;
            }
            stage = stage.nextSibling;
        }
    }

    /**
     * Chooses the look that should receive a tray card. It tries enabled stages in the order
     * middle, left, right when there are three, and takes the first whose target slot is free. A
     * full-body item counts as filling both the shirt and the pants slot. When no stage has a free
     * slot, the outer loop repeats with card null and accepts any enabled stage; it returns null
     * when none is enabled.
     */
    private Entity findStageForCard(Entity card) {
        while (true) {
            byte slot = 0;
            StateSprite data = null;
            if (card != null && (data = (StateSprite) card.findBehavior((byte) 12)) != null) {
                slot = data.getSlotType();
            }
            Entity[] stages = highlight.getChildren();
            Entity found = null;
            int[] order;
            // Example: shoes go to the left stage when the middle one already has shoes and the
            // left one does not.
            if (stages.length > 2) {
                order = new int[]{1, 0, 2};
            } else {
                order = new int[]{0, 1};
            }
            int i = 0;
            while (true) {
                if (i < stages.length) {
                    int stageNumber;
                    if ((stageNumber = order[i]) >= stages.length || stages[stageNumber] == null || !stages[stageNumber].hasFlag(4)) {
                        i++;
                        continue;
                    }
                    if (slot <= 0) {
                        found = stages[stageNumber];
                    } else {
                        Entity look = stages[stageNumber].findChild((byte) 11);
                        boolean occupied;
                        // A full-body card needs both the shirt and the pants slot empty, and no
                        // full-body item already placed.
                        if (data != null && data.isFullBody()) {
                            occupied = hasFullBodyItem(look)
                                    || look.findDescendant(slotTag(1)).findChild((byte) 12) != null
                                    || look.findDescendant(slotTag(2)).findChild((byte) 12) != null;
                        } else {
                            // The && binds first: a shirt or pants card is blocked by a full-body
                            // item, and any card is blocked by a card already in its own slot.
                            occupied = (slot == 1 || slot == 2) && hasFullBodyItem(look)
                                    || look.findDescendant(slotTag(slot)).findChild((byte) 12) != null;
                        }
                        if (occupied) {
                            i++;
                            continue;
                        }
                        found = stages[stageNumber];
                    }
                }
                if (found != null) {
                    return found.findChild((byte) 11);
                }
                if (slot > 0) {
                    // nothing free for this slot: retry accepting any enabled stage
                    card = null;
                    // With card null the retry has slot 0, so it returns the first enabled stage
                    // or null and cannot loop again.
                    break;
                }
                return null;
            }
        }
    }

    /**
     * Drops the static clothing catalog and reports success unconditionally.
     */
    public static boolean releaseCatalog() {
        SceneEntry.catalog = null;
        return true;
    }

    /**
     * Updates the select button of the stage's number. A complete look gets frame 59 and an
     * enabled button, otherwise frame 60 and a disabled one, and the button is always made
     * visible. It then clears the button navigator and enables stagesGroup only if some button
     * carries flag 4. Precondition: the stage stores a "stage" value from 0 to 2.
     */
    private void moveCardTo(Entity stage, boolean complete) {
        int stageNumber = ValueBehavior.loadValue(stage, "stage", -1);
        Entity[] buttons = stagesGroup.getChildren();
        Entity button;
        if ((button = buttons[stageNumber]) != null) {
            int image = 59;
            if (!complete) {
                image = 60;
            }
            button.setEnabled(complete);
            button.setVisible(true);
            WidgetFactory.setFrames(button, new short[]{(short) image, (short) image, (short) image});
        }
        FocusNavigator.get(stagesGroup).clear();
        stagesGroup.setEnabled(false);
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].hasFlag(4)) {
                stagesGroup.setEnabled(true);
            }
        }
    }

    /**
     * Rewrites scoreParts from the start in stage order, with null for incomplete looks; it
     * assumes at most three entities of type 23 under highlight.
     */
    private void collectCompleteLooks() {
        Entity[] stages = highlight.getChildren();
        int count = 0;
        for (int i = 0; i < stages.length; i++) {
            if (stages[i].entityType == 23) {
                if (isLookComplete(stages[i])) {
                    scoreParts[count++] = stages[i].findChild((byte) 11);
                } else {
                    scoreParts[count++] = null;
                }
            }
        }
    }

    /**
     * A look is complete with shirt, pants and shoes, or with a full-body item in the shirt slot
     * plus shoes.
     */
    private boolean isLookComplete(Entity stage) {
        Entity look;
        if ((look = stage.findChild((byte) 11)) != null) {
            if (look.findChild((byte) 19).firstChild != null && look.findChild((byte) 18).firstChild != null
                    && look.findChild((byte) 20).firstChild != null) {
                return true;
            }
            if (hasFullBodyItem(look) && look.findChild((byte) 20).firstChild != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes the stage button and the list of complete looks after the stage's items changed.
     */
    private void updateStage(Entity stage) {
        if (isLookComplete(stage)) {
            moveCardTo(stage, true);
        } else {
            moveCardTo(stage, false);
        }
        collectCompleteLooks();
    }

    /**
     * Wraps selectedIndex by a single step: past the end becomes 0 and below 0 becomes the last
     * stage.
     */
    private Entity currentStage() {
        Entity[] stages = highlight.getChildren();
        if (selectedIndex >= stages.length) {
            selectedIndex = 0;
        }
        if (selectedIndex < 0) {
            selectedIndex = stages.length - 1;
        }
        return stages[selectedIndex];
    }

    /**
     * Moves the selection one stage at a time, wrapping through currentStage, until it reaches a
     * stage with flag 4. Callers rely on at least one stage carrying that flag.
     */
    private void stepStage(boolean forward) {
        do {
            if (forward) {
                selectedIndex++;
            } else {
                selectedIndex--;
            }
        } while (!currentStage().hasFlag(4));
    }

    /**
     * A warning adds blinking to the current stage frame and the clock once, since it checks for
     * an existing controller. Time-out instead sets tutorial and enters state 2, where that flag
     * turns the runway into a closing dialog.
     */
    private void signalTime(boolean warning) {
        if (currentStage() != null) {
            if (warning) {
                if (BlinkController.get(currentStage().findChild((byte) 24)) == null) {
                    currentStage().findChild((byte) 24).addBehavior(new BlinkController(true));
                    clockIcon.addBehavior(new BlinkController(true));
                    return;
                }
            } else {
                tutorial = true;
                setState(2);
            }
        }
    }

    /**
     * Applies the last touch selection once per call, and only after start. In state 1, a tapped
     * look receives the tray card in focus, picked up and placed at once; a tapped preview focuses
     * its holder, found two parents up from the preview. In states 6 and 7, a tapped look chooses
     * its stage. The selection is cleared whatever happens.
     */
    public final void processPending() {
        if (!this.ready) {
            return;
        }
        if (pendingSelect != null) {
            if (state == 1) {
                if (pendingSelect.entityType == 11) {
                    int stage = ValueBehavior.loadValue(pendingSelect, "stage", -1);
                    Entity look = highlight.getChildren()[stage].findChild((byte) 11);
                    Entity card = navigatorTarget(stagesRoot).findChild((byte) 12);
                    pickUpCard(look, card, navigatorTarget(stagesRoot));
                    placeCard(card);
                } else if (pendingSelect.entityType == 28) {
                    FocusNavigator.get(stagesRoot).setFocus(pendingSelect.parent.parent);
                    FocusNavigator.get(stagesRoot).focus.setSelected(true);
                    // Clears pointer events after moving focus so the same tap is not handled
                    // again.
                    PointerInput.getInstance().clearEvents();
                }
            } else if ((state == 6 || state == 7) && pendingSelect.entityType == 11) {
                chooseStage(ValueBehavior.loadValue(pendingSelect, "stage", -1));
            }
            pendingSelect = null;
        }
    }

    /**
     * Runs once per frame. The displayed score climbs 40 at a time, so 0 to 100 shows 40, 80, then
     * 100. In state 1 with the runway visible, it advances the clock and both bonus countdowns and
     * shows their labels. At 15 seconds the clock warns, and at zero it is clamped and ends
     * dressing. A key-mode card queued by onMessage is then placed on a stage.
     */
    public final void update() {
        if (displayedScore < scorePoints) {
            displayedScore += 40;
            if (displayedScore > scorePoints) {
                displayedScore = scorePoints;
            }
            scrollTarget = scorePoints;
        }
        switch (state) {
            case 1:
                if (!tutorial) {
                    if (runwayGroup.hasFlag(4)) {
                        int previousTime = timeLeftMs;
                        timeLeftMs = (int) (timeLeftMs - midlet.frameTime);
                        phaseTimerA = (int) (phaseTimerA - midlet.frameTime);
                        phaseTimerB = (int) (phaseTimerB - midlet.frameTime);
                        if (phaseTimerA <= 0) {
                            if (BlinkController.get(timeGroup) != null) {
                                BlinkController.get(timeGroup).setFlag(2);
                            }
                            phaseTimerA = 0;
                            timeGroup.setVisible(false);
                        } else {
                            timeGroup.setVisible(true);
                            if (BlinkController.get(timeGroup) == null) {
                                timeGroup.addBehavior(new BlinkController(true));
                            }
                        }
                        if (phaseTimerB <= 0) {
                            if (BlinkController.get(bonusGroup) != null) {
                                BlinkController.get(bonusGroup).setFlag(2);
                            }
                            phaseTimerB = 0;
                            bonusGroup.setVisible(false);
                        } else if (phaseTimerB <= 10000) {
                            bonusGroup.setVisible(true);
                            if (BlinkController.get(bonusGroup) == null) {
                                bonusGroup.addBehavior(new BlinkController(true));
                            }
                        } else {
                            bonusGroup.setVisible(true);
                        }
                        if (timeLeftMs <= 15000) {
                            signalTime(true);
                        }
                        if (timeLeftMs <= 0) {
                            timeLeftMs = 0;
                            signalTime(false);
                        }
                        // Compares whole seconds so the label changes once a second: 15999 to
                        // 15001 keeps it, 15001 to 14990 updates it.
                        if (timeLeftMs / 1000 != previousTime / 1000) {
                            WidgetFactory.setText(timerLabel, new StringBuffer().append("").append(timeLeftMs / 1000).toString());
                        }
                        // While the stage buttons have key focus, each newly focused button draws
                        // the moving icon below it and sets focusStage, the stage paint uses for
                        // the score popup.
                        if (focusIndex == 1) {
                            Entity[] buttons;
                            if ((buttons = stagesGroup.getChildren()) != null) {
                                for (int i = 0; i < buttons.length; i++) {
                                    if (buttons[i].isFocused() && !stageWasActive[i]) {
                                        effectGroup.addBehavior(new TimedMover(buttons[i].position.x - ResourceCache.getHeight2((short) 59) / 2,
                                                buttons[i].position.y + (ResourceCache.getHeight2((short) 59) << 1) / 3, 5));
                                        focusStage = i;
                                        System.out.println(new StringBuffer()
                                                .append("________________________________whichStage= ").append(focusStage)
                                                .toString());
                                    }
                                    stageWasActive[i] = buttons[i].isFocused();
                                }
                            }
                        } else {
                            Entity[] buttons;
                            if ((buttons = stagesGroup.getChildren()) != null) {
                                for (int i = 0; i < buttons.length; i++) {
                                    stageWasActive[i] = false;
                                }
                            }
                        }
                    }
                    break;
                }
                midlet.setSoftKeys(21, 10);
                break;
            case 9:
                if (summaryPhase == 2) {
                    midlet.setSoftKeys(21, 24);
                    break;
                }
                midlet.setSoftKeys(21, 10);
                break;
            default:
                break;
        }
        // The card goes to the look findStageForCard picks, with its holder as the drop target;
        // pickUpCard does nothing when no look is found.
        if (queuedMessage != null) {
            Entity card;
            if ((card = queuedMessage.findChild((byte) 12)) != null) {
                pickUpCard(findStageForCard(card), card, queuedMessage);
            }
            queuedMessage = null;
        }
    }

    /**
     * Puts the item in flight back as a new card in its original holder and re-enables the holder.
     * getItem reads the item straight from the card, because getCardData falls back to the entity
     * itself.
     */
    private void returnMovingCard() {
        if (movingCard == null) {
            return;
        }
        Entity card = createClothingCard(getItem(movingCard), true);
        dropTarget.insertChild(card, false, null);
        this.dropTarget.setEnabled(true);
        movingCard.remove();
        this.dropTarget = null;
        movingCard = null;
    }

    /**
     * With fromCompleteLooks set, it queues every complete look, the ones matching the last scored
     * style first, and then enters state 2. Each match is swapped down to index 0, so for [A, B,
     * C] with only C matching the order becomes [C, A, B], and later matches end up ahead of
     * earlier ones. Any card still in flight is returned before the runway starts.
     */
    private void startRunway(boolean fromCompleteLooks) {
        if (fromCompleteLooks) {
            if (lastStyle != -1) {
                // move looks of the previously shown style to the front
                for (int i = 0; i < scoreParts.length; i++) {
                    if (scoreParts[i] != null && styleIds[ValueBehavior.loadValue(scoreParts[i], "styleId", -1)] == lastStyle) {
                        for (int j = i; j > 0; j--) {
                            Entity swap = scoreParts[j - 1];
                            scoreParts[j - 1] = scoreParts[j];
                            scoreParts[j] = swap;
                        }
                    }
                }
            }
            for (int i = 0; i < dropSlots.length; i++) {
                dropSlots[i] = scoreParts[i];
            }
        }
        for (int i = 0; i < dropSlots.length; i++) {
            if (dropSlots[i] != null && movingCard != null) {
                returnMovingCard();
            }
        }
        setState(2);
    }

    /**
     * Sets flag 2 on the dialog, the same flag widget dialogs receive elsewhere on closing, and
     * re-enables the dressing screen.
     */
    private void closeDialog(Entity dialog, boolean immediate) {
        dialog.setFlag(2);
        runwayGroup.setEnabled(true);
    }

    /**
     * Handles widget events. In state 8 only event 5 from the style choice list counts: its
     * entityType is the list position set in setState, so it selects from uniqueStyles. That style
     * replaces the entry of the look on pendingStyleIndex and the stage label. Event 4 returns a
     * key-mode card to the tray, event 5 dispatches by sender type, and event 105 is stored for
     * processPending.
     */
    public final void onMessage(Entity sender, int event) {
        System.out.println("________________________________________________LevelRunway-> onMessage()");
        if (state == 8) {
            if (event == 5) {
                Entity[] stages = highlight.getChildren();
                Entity look = stages[pendingStyleIndex].findChild((byte) 11);
                // This writes the new style into the shared styleIds entry the look refers to, so
                // scoring reads the chosen style from then on.
                styleIds[ValueBehavior.loadValue(look, "styleId", -1)] = uniqueStyles[sender.entityType];
                Entity nameLabel = stages[pendingStyleIndex].findChild((byte) 24).findChild((byte) 5);
                short style = styleIds[ValueBehavior.loadValue(look, "styleId", -1)];
                WidgetFactory.setText(nameLabel, GameMenu.getString(style + 84));
                GameMenu.getInstance().requestRepaint();
                setState(1);
            }
            return;
        }
        switch (event) {
            case 4:
                if (!midlet.touchMode && sender.entityType == 12) {
                    returnMovingCard();
                    // Direction 4 jumps straight to the tray panel's index.
                    focusIndex = moveFocus(panels, 4, focusIndex, indexOf(panels, stagesRoot));
                    effectGroup.addBehavior(new TimedMover(GameScreen.centerX, runwayHeight() + ResourceCache.getHeight2((short) 194) / 2, 5));
                    GameMenu.getInstance().requestRepaint();
                }
                break;
            case 5:
                if (sender.entityType != 1) {
                    if (sender.entityType == 10) {
                        if (!midlet.touchMode) {
                            this.queuedMessage = sender;
                        }
                    } else if (sender.entityType == 26 && state == 1) {
                        // A stage button sends only its own look; the runway starts only when that
                        // look is complete, and focusStage records the stage for the popup
                        // position.
                        Entity stage = highlight.getChildren()[ValueBehavior.loadValue(sender, "stage", -1)];
                        for (int i = 0; i < dropSlots.length; i++) {
                            dropSlots[i] = null;
                        }
                        dropSlots[0] = stage.findChild((byte) 11);
                        if (isLookComplete(stage)) {
                            focusStage = highlight.indexOf(stage);
                            System.out.println(new StringBuffer().append("________________________________whichStage= ")
                                    .append(focusStage).toString());
                            startRunway(false);
                        }
                        effectGroup.addBehavior(new TimedMover(GameScreen.centerX, runwayHeight() + ResourceCache.getHeight2((short) 194) / 2, 5));
                    }
                }
                // Sender type 35 under 48 closes its owning dialog and gives input back to the
                // card layer.
                if (sender.entityType == 35 && sender.parent.entityType == 48) {
                    Entity dialog = WidgetFactory.getOwner(sender);
                    dialog.setFlag(2);
                    cardLayer.setEnabled(true);
                }
                // Buttons 33 and 34 under a type 37 panel both close it; 33 first queues all
                // complete looks, 34 runs with the looks already in dropSlots.
                if (sender.entityType == 33) {
                    if (sender.parent.entityType == 37) {
                        startRunway(true);
                        closeDialog(WidgetFactory.getOwner(sender), false);
                    }
                } else if (sender.entityType == 34) {
                    if (sender.parent.entityType == 37) {
                        startRunway(false);
                        closeDialog(WidgetFactory.getOwner(sender), false);
                    }
                } else {
                    // Any other sender except a card leaves without a repaint.
                    if (sender.entityType != 12) {
                        break;
                    }
                    if (!midlet.touchMode) {
                        placeCard(sender);
                        effectGroup.addBehavior(new TimedMover(GameScreen.centerX, runwayHeight() + ResourceCache.getHeight2((short) 194) / 2, 5));
                    }
                }
                GameMenu.getInstance().requestRepaint();
                return;
            case 105:
                pendingSelect = sender;
                return;
            default:
                break;
        }
    }

    /**
     * Orders the three slots by their item's layer, empty slots counting as 0, with a stable
     * bubble sort that swaps only on a strictly greater layer. Shirt 2, pants 1 and empty shoes
     * give the order shoes, pants, shirt.
     */
    private void sortLookLayers(Entity look) {
        Entity[] slots = new Entity[3];
        slots[0] = look.findChild((byte) 18);
        slots[1] = look.findChild((byte) 19);
        slots[2] = look.findChild((byte) 20);
        int[] layers = new int[3];
        for (int i = 0; i < 3; i++) {
            if (getItem(slots[i]) != null) {
                layers[i] = getItem(slots[i]).layer;
            } else {
                layers[i] = 0;
            }
        }
        boolean swapped;
        do {
            swapped = false;
            for (int i = 0; i < layers.length - 1; i++) {
                if (layers[i] > layers[i + 1]) {
                    Entity slot = slots[i];
                    int layer = layers[i];
                    slots[i] = slots[i + 1];
                    layers[i] = layers[i + 1];
                    slots[i + 1] = slot;
                    layers[i + 1] = layer;
                    swapped = true;
                }
            }
        } while (swapped);
        // re-inserting puts the slots, then the body, into drawing order
        for (int i = 0; i < 3; i++) {
            look.insertChild(slots[i], false, null);
        }
        look.insertChild(look.findChild((byte) 15), false, null);
    }

    /**
     * Only the shirt slot can hold a full-body item, so only that slot's card is checked.
     */
    private boolean hasFullBodyItem(Entity look) {
        Entity slot;
        Entity card;
        if ((slot = look.findDescendant(slotTag(1))) != null && (card = slot.findChild((byte) 12)) != null) {
            return ((StateSprite) card.findBehavior((byte) 12)).isFullBody();
        }
        return false;
    }

    /**
     * Precondition: the card already sits in a look slot (card, slot, look) and dropTarget holds
     * the tray holder it came from. A full-body shirt returns any pants to the tray, and pants
     * return a full-body shirt. Whatever card the slot held before goes back to the holder as a
     * new card. With no earlier card the emptied holder is flagged and the tray updated. Focus
     * then returns to the tray, the stage button is refreshed and the layers are sorted.
     */
    private void placeCard(Entity card) {
        midlet.playSound(5);
        Entity look = card.parent.parent;
        StateSprite data = (StateSprite) card.findBehavior((byte) 12);
        if (data.slot == 1 && data.isFullBody()) {
            returnSlotItem(look, 2);
        } else if (data.slot == 2 && hasFullBodyItem(look)) {
            returnSlotItem(look, 1);
        }
        Entity slot = look.findDescendant(slotTag(data.slot));
        FlagHolder hint;
        if ((hint = slot.findBehavior((byte) 13)) != null) {
            hint.setVisible(false);
        }
        Entity current;
        // If the first card found in the slot is not this one, it is the earlier item, rebuilt
        // into the holder from the slot's data before removal.
        if ((current = slot.findChild((byte) 12)) != card) {
            Entity returned = createClothingCard(getItem(slot), true);
            this.dropTarget.insertChild(returned, false, null);
            this.dropTarget.setEnabled(true);
            slot.removeChild(current);
        } else {
            this.dropTarget.setFlag(2);
            stagesRoot.update(midlet);
        }
        data.setState(card, 2);
        focusIndex = moveFocus(panels, 3, focusIndex, -1);
        updateStage(look.parent);
        movingCard = null;
        this.dropTarget = null;
        sortLookLayers(look);
    }

    /**
     * Moves a card into the matching slot of a look and marks it in flight; a null look means no
     * target was found, and nothing happens. With source set, that holder becomes the disabled
     * drop target; with null, the earlier drop target is kept, which is how keys carry a card from
     * look to look.
     */
    private void pickUpCard(Entity look, Entity card, Entity source) {
        if (look == null) {
            return;
        }
        // Direction 4 with -1 selects no panel and returns -1, so neither panel has focus while
        // the card is held.
        focusIndex = moveFocus(panels, 4, focusIndex, -1);
        StateSprite data = (StateSprite) card.findBehavior((byte) 12);
        Entity slot = look.findDescendant(slotTag(data.slot));
        // Pants dropped onto a full-body look with an empty pants slot hide that slot's hint.
        if (data.slot == 2 && hasFullBodyItem(look) && slot.firstChild == null) {
            setSlotHint(look, 2, false);
        }
        slot.insertChild(card, false, null);
        data.setState(card, 3);
        // The moving icon slides to the centre of the card's look image, half of image 42 across
        // and down from the card's world position.
        int x = card.getWorldPosition().x + ResourceCache.getWidth2((short) 42) / 2;
        effectGroup.addBehavior(new TimedMover(x, card.getWorldPosition().y + ResourceCache.getWidth2((short) 42) / 2, 5));
        card.setPosition(0, 0);
        this.movingCard = card;
        if (source != null) {
            this.dropTarget = source;
            this.dropTarget.setEnabled(false);
        }
        // Re-inserting the slot moves it within the look's children, which affects drawing order.
        look.insertChild(slot, false, null);
    }

    /**
     * Slot numbers 1, 2 and 3 (shirt, pants, shoes) map to child types 18, 19 and 20; anything
     * else gives -1.
     */
    private static byte slotTag(int slot) {
        switch (slot) {
            case 1:
                return 18;
            case 2:
                return 19;
            case 3:
                return 20;
            default:
                return -1;
        }
    }

    /**
     * File layout: one count byte, then per combo a short bonus, a tag count byte and that many
     * short tags. A count of zero, or a byte of 128 or more read as negative, leaves the combo
     * arrays null. Any read error returns false.
     */
    private boolean loadCombos(String fileName) {
        DataInputStream stream = ResourceCache.openStream(fileName);
        try {
            short count;
            if ((count = (short) stream.readByte()) > 0) {
                comboTags = new short[count][];
                comboBonuses = new short[count];
                for (int i = 0; i < comboTags.length; i++) {
                    comboBonuses[i] = stream.readShort();
                    byte length = stream.readByte();
                    comboTags[i] = new short[length];
                    for (int j = 0; j < length; j++) {
                        comboTags[i][j] = stream.readShort();
                    }
                }
            }
            stream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * File layout: a short count, then records that each name their own style id. The arrays are
     * indexed by that id, so ids must stay below the count. Each record holds a tag count, pairs
     * of short tag and byte weight, an example count and the example item ids.
     */
    private boolean loadStyleTables(String fileName) {
        DataInputStream stream = ResourceCache.openStream(fileName);
        try {
            short count = stream.readShort();
            styleTags = new short[count][];
            styleWeights = new byte[count][];
            styleExamples = new short[count][];
            for (int i = 0; i < count; i++) {
                short style = stream.readShort();
                byte tagCount = stream.readByte();
                styleTags[style] = new short[tagCount];
                styleWeights[style] = new byte[tagCount];
                for (int j = 0; j < tagCount; j++) {
                    styleTags[style][j] = stream.readShort();
                    styleWeights[style][j] = stream.readByte();
                }
                byte exampleCount = stream.readByte();
                styleExamples[style] = new short[exampleCount];
                for (int j = 0; j < exampleCount; j++) {
                    styleExamples[style][j] = stream.readShort();
                }
            }
            stream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the level file field by field. Several fields are read only to move past them, and
     * each optional section starts with a byte that must be 1. Times are seconds turned into
     * milliseconds and raised by a fifth. A first time byte of 20 gives (20000 + 500) * 3 = 61500,
     * plus 12300, so 73800 ms. Returns false on any read error, leaving whatever was loaded so
     * far.
     */
    private boolean loadStageData(String name) {
        DataInputStream stream = ResourceCache.openStream(new StringBuffer().append(name).append(".bin").toString());
        try {
            stream.readUTF();
            stream.readByte();
            maxTime = (stream.readByte() * 1000 + 500) * 3;
            minTime = stream.readByte() * 1000 + 500;
            maxTime += maxTime / 5;
            minTime += minTime / 5;
            stream.readShort();
            bonusTime = stream.readByte() * 1000;
            bonusTime += bonusTime / 5;
            stream.readUTF();
            stream.readUTF();
            stream.readShort();
            if (stream.readByte() == 1) {
                byte count = stream.readByte();
                speedTable = new short[count];
                for (int i = 0; i < count; i++) {
                    // Speed values are stored in tenths of the unit used in memory.
                    speedTable[i] = (short) (stream.readShort() * 10);
                }
            }
            if (stream.readByte() == 1) {
                byte count = stream.readByte();
                scoreThresholds = new short[count];
                for (int i = 0; i < count; i++) {
                    scoreThresholds[i] = stream.readShort();
                }
            }
            if (stream.readByte() == 1) {
                byte count = stream.readByte();
                for (int i = 0; i < count; i++) {
                    stream.readShort();
                }
            }
            if (stream.readByte() == 1) {
                byte count = stream.readByte();
                for (int i = 0; i < count; i++) {
                    stream.readByte();
                }
            }
            if (stream.readByte() == 1) {
                byte count = stream.readByte();
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < 4; j++) {
                        if (stream.readByte() == 1) {
                            stream.readShort();
                        }
                    }
                }
            }
            if (stream.readByte() == 1) {
                byte count = stream.readByte();
                styleIds = new short[count];
                styleFlags = new byte[count];
                bonusSeconds = new byte[count];
                bonusSecondsB = new byte[count];
                // Look entries: style id, flags, a byte that is skipped, then an optional byte for
                // each bonus countdown whose flag bit is set.
                nextStyleIndex = 0;
                int bonusCount = 0;
                short[] unique = new short[count];
                int uniqueCount = 0;
                for (int i = 0; i < count; i++) {
                    styleIds[i] = stream.readShort();
                    styleFlags[i] = stream.readByte();
                    stream.readByte();
                    if ((styleFlags[i] & 0x10) != 0) {
                        bonusSeconds[i] = stream.readByte();
                    }
                    if ((styleFlags[i] & 0x20) != 0) {
                        bonusSecondsB[i] = stream.readByte();
                    }
                    if ((styleFlags[i] & 4) != 0) {
                        bonusCount++;
                    }
                    // Keeps the first occurrence of each style id: entries 3, 5, 3 give unique
                    // styles 3 and 5.
                    boolean seen = false;
                    for (int j = 0; j < uniqueCount; j++) {
                        if (unique[j] == styleIds[i]) {
                            seen = true;
                        }
                    }
                    if (!seen) {
                        unique[uniqueCount++] = styleIds[i];
                    }
                }
                uniqueStyles = new short[uniqueCount];
                for (int i = 0; i < uniqueCount; i++) {
                    uniqueStyles[i] = unique[i];
                }
                // Bonus styles keep entry order and repeats, one per entry with flag 4.
                if (bonusCount > 0) {
                    bonusStyles = new short[bonusCount];
                    int filled = 0;
                    for (int i = 0; i < count; i++) {
                        if ((styleFlags[i] & 4) != 0) {
                            bonusStyles[filled++] = styleIds[i];
                        }
                    }
                }
            }
            // The clothing block is nested: the outer flag byte guards two trailing bytes, the
            // inner one guards the tray size, a skipped string and the clothing list.
            if (stream.readByte() == 1) {
                if (stream.readByte() == 1) {
                    maxCards = stream.readByte();
                    stream.readUTF();
                    byte count = stream.readByte();
                    clothingIds = new short[count];
                    clothingRarity = new byte[count];
                    for (int i = 0; i < count; i++) {
                        clothingIds[i] = stream.readShort();
                        clothingRarity[i] = stream.readByte();
                    }
                    clothingByType = new short[4][];
                    int typeCount = 0;
                    // Only types with at least one item get a pool; availableTypes lists those
                    // types in ascending order.
                    for (int i = 0; i < 4; i++) {
                        if (allocateTypePool(i) != null) {
                            typeCount++;
                        }
                    }
                    availableTypes = new byte[typeCount];
                    int filled = 0;
                    for (byte type = 0; type < 4; type++) {
                        if (clothingByType[type] != null) {
                            availableTypes[filled++] = type;
                        }
                    }
                }
                stream.readByte();
                stream.readByte();
            }
            stream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * File layout per item: id, drawing layer, a skipped byte, tags, then excluded style ids.
     * excludedStyles stays null when the excluded count is 0. On error the stack trace is printed
     * and null is returned.
     */
    private static SceneEntry[] loadClothing(String name) {
        DataInputStream stream = ResourceCache.openStream(new StringBuffer().append(name).append(".bin").toString());
        try {
            short count = stream.readShort();
            SceneEntry[] items = new SceneEntry[count];
            for (int i = 0; i < count; i++) {
                items[i] = new SceneEntry();
                items[i].id = stream.readShort();
                items[i].layer = stream.readByte();
                stream.readByte();
                byte tagCount = stream.readByte();
                items[i].tags = new short[tagCount];
                for (int j = 0; j < tagCount; j++) {
                    items[i].tags[j] = stream.readShort();
                }
                byte excludedCount;
                if ((excludedCount = stream.readByte()) > 0) {
                    items[i].excludedStyles = new short[excludedCount];
                    for (int j = 0; j < excludedCount; j++) {
                        items[i].excludedStyles[j] = stream.readShort();
                    }
                }
            }
            stream.close();
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Counts tray holders whose card is of the given slot type, or every card when the slot is -1.
     * Holders without a card or card data are skipped.
     */
    private static int countCards(Entity tray, int mode, int slot) {
        int count = 0;
        Entity[] holders;
        if ((holders = tray.getChildren()) != null) {
            for (int i = 0; i < holders.length; i++) {
                Entity card;
                StateSprite data;
                if ((card = holders[i].findDescendant((byte) 12)) != null && (data = (StateSprite) card.findBehavior((byte) 12)) != null
                        && (data.slot == slot || slot == -1)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Sizes the pool of one type to that type's item count and fills it with -1, so it starts
     * empty and the first draw refills it. Returns null, leaving no pool, when the type has no
     * items.
     */
    private short[] allocateTypePool(int type) {
        int count = 0;
        for (int i = 0; i < clothingIds.length; i++) {
            if (SceneEntry.typeOf(clothingIds[i]) == type) {
                count++;
            }
        }
        if (count > 0) {
            clothingByType[type] = new short[count];
            for (int i = 0; i < clothingByType[type].length; i++) {
                clothingByType[type][i] = -1;
            }
            return clothingByType[type];
        }
        return null;
    }

    /**
     * Items of the type still waiting to be dealt; precondition: the type has a pool.
     */
    private int countPool(int type) {
        int count = 0;
        for (int i = 0; i < clothingByType[type].length; i++) {
            if (clothingByType[type][i] != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Deals a random item of the type without repeats until the pool is used up. The pick counts
     * only remaining entries: a pool of 4, -1, 7, 9 with pick 1 gives 7, which is then marked -1.
     * Precondition: the type is one of availableTypes.
     */
    private void addRandomClothing(Entity tray, int type, Entity source) {
        if (countPool(type) <= 0) {
            // pool used up: refill it with every item of this type
            int filled = 0;
            for (int i = 0; i < clothingIds.length; i++) {
                if (SceneEntry.typeOf(clothingIds[i]) == type) {
                    clothingByType[type][filled++] = clothingIds[i];
                }
            }
        }
        int pick = RandomUtil.nextInt(0, countPool(type));
        int seen = 0;
        SceneEntry item = null;
        for (int i = 0; i < clothingByType[type].length; i++) {
            if (clothingByType[type][i] != -1 && seen++ == pick) {
                short id = clothingByType[type][i];
                clothingByType[type][i] = -1;
                item = SceneEntry.findById(id);
                break;
            }
        }
        addAndEnable(createCardHolder(tray), createClothingCard(item, true));
    }

    /**
     * Adds a card for a given item without drawing from or changing the pools.
     */
    private void addClothing(Entity tray, SceneEntry item, Entity source) {
        addAndEnable(createCardHolder(tray), createClothingCard(item, true));
    }

    /**
     * Stops any blinking on every stage frame, shows them all, and makes only the selected one
     * blink; -1 leaves none blinking.
     */
    private void highlightStage(int selected) {
        Entity[] stages = highlight.getChildren();
        for (int i = 0; i < stages.length; i++) {
            Entity frame = stages[i].findChild((byte) 24);
            FlagHolder blink;
            if ((blink = BlinkController.get(frame)) != null) {
                blink.setFlag(2);
            }
            frame.setVisible(true);
            if (i == selected) {
                frame.addBehavior(new BlinkController(true));
            }
        }
    }

    /**
     * In state 6, it empties the stage's look and dresses it automatically, then returns to
     * dressing. In state 7, it remembers the stage and opens the style list of state 8.
     */
    private void chooseStage(int stage) {
        highlightStage(-1);
        if (state == 6) {
            Entity look = highlight.getChildren()[stage].findChild((byte) 11);
            returnLookItems(look, true);
            // dress the look with the best-scoring tray item for each slot
            for (int slot = 1; slot < 4; slot++) {
                // Picks the tray card of this slot type with the highest scoreItem for the look's
                // style; ties keep the first, and since -2 beats the start value, an excluding
                // item is still chosen when it is the only one.
                short style = styleIds[ValueBehavior.loadValue(look, "styleId", -1)];
                Entity[] holders = stagesRoot.getChildren();
                Entity best = null;
                int bestScore = -9999;
                if (holders != null) {
                    for (int i = 0; i < holders.length; i++) {
                        Entity card;
                        StateSprite data;
                        int score;
                        if ((card = holders[i].findDescendant((byte) 12)) != null && (data = (StateSprite) card.findBehavior((byte) 12)) != null && data.slot == slot
                                && (score = scoreItem(card, style, null)) > bestScore) {
                            best = card;
                            bestScore = score;
                        }
                    }
                }
                if (best != null) {
                    pickUpCard(look, best, best.parent);
                    placeCard(best);
                }
            }
            setState(1);
            return;
        }
        this.pendingStyleIndex = stage;
        setState(8);
    }

    /**
     * Handles a key. Key 6 opens the menu unless the summary is on its last page, so the key-6
     * branch of state 9 only runs on that page. In state 1 with keys, a held card moves to the
     * previous or next look with keys 1 and 2, and keys 3 and 4 move focus between the panels
     * without wrapping. The other states advance the runway, hints, intro, stage selection or
     * summary with key 5.
     */
    final void onKeyClicked(int key) {
        System.out.println(new StringBuffer().append(" __onKeyClicked-> keyAction= ").append(key).append("  mState= ")
                .append(state).toString());
        if (key == 6 && summaryPhase != 2) {
            midlet.openMenu();
            return;
        }
        switch (state) {
            case 1:
                // After time-out, key 5 leaves the level through state 3; without a return, the
                // key is also checked by the code below.
                if (tutorial && key == 5) {
                    setState(3);
                }
                if (!midlet.touchMode && runwayGroup.hasFlag(4)) {
                    if (movingCard != null) {
                        if (key == 1) {
                            pickUpCard(findNextLookCard(true, movingCard), movingCard, dropTarget);
                            return;
                        }
                        if (key == 2) {
                            pickUpCard(findNextLookCard(false, movingCard), movingCard, dropTarget);
                            return;
                        }
                        // Other keys are ignored while a card is held.
                        break;
                    }
                    switch (key) {
                        case 3:
                            focusIndex = moveFocus(panels, 1, focusIndex, -1);
                            if (focusIndex == 0) {
                                // Reaching the tray panel sends the moving icon back to the tray's
                                // centre.
                                effectGroup.addBehavior(new TimedMover(GameScreen.centerX, runwayHeight() + ResourceCache.getHeight2((short) 194) / 2, 5));
                                return;
                            }
                            break;
                        case 4:
                            focusIndex = moveFocus(panels, 2, focusIndex, -1);
                            if (focusIndex == 0) {
                                effectGroup.addBehavior(new TimedMover(GameScreen.centerX, runwayHeight() + ResourceCache.getHeight2((short) 194) / 2, 5));
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 2:
                System.out.println("____________________________________________________ALA MA KOTA");
                if (key == 5) {
                    advanceRunwayState();
                    return;
                }
                break;
            case 3:
                return;
            case 4:
                if (key == 5) {
                    showNextBonusStyle();
                    return;
                }
                break;
            case 5:
                if (key == 5) {
                    setState(1);
                }
                break;
            case 6:
            case 7:
                if (!midlet.touchMode) {
                    if (key == 1) {
                        stepStage(false);
                        highlightStage(selectedIndex);
                        return;
                    }
                    if (key == 2) {
                        stepStage(true);
                        highlightStage(selectedIndex);
                        return;
                    }
                    if (key == 5) {
                        chooseStage(selectedIndex);
                        return;
                    }
                }
                break;
            case 8:
                return;
            case 9:
                if (key == 5) {
                    advanceSummary();
                    return;
                }
                if (key == 6) {
                    if (stars >= 3) {
                        GameMenu.summarySkipped = true;
                        advanceSummary();
                        return;
                    }
                    midlet.openMenu();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Phase 2 scores shirt, pants and shoes, then the combo, in one call; phase 5 moves straight
     * on to 8, or to 6 when scoring is skipped. In phase 8 the next key files the look through
     * phase 6. That resets to 2 and presents the next look, which is then scored at once. Phase 7
     * returns to dressing.
     */
    private void advanceRunwayState() {
        System.out.println("_________________________________________adavanceRunwayState()");
        switch (runwayPhase) {
            case 2:
                setRunwayPhase(2);
                setRunwayPhase(3);
                setRunwayPhase(4);
                setRunwayPhase(5);
                return;
            case 7:
                runwayPhase = 1;
                setState(1);
                break;
            case 8:
                setRunwayPhase(6);
                return;
            default:
                break;
        }
    }

    /**
     * Pages the summary: 0 to 1, 1 to 2, then after page 2 leaves through state 3.
     */
    private void advanceSummary() {
        switch (summaryPhase) {
            case 0:
                showSummary(1);
                return;
            case 1:
                showSummary(2);
                return;
            case 2:
                setState(3);
                break;
            default:
                break;
        }
    }

    /**
     * Sorts the presented looks by score, lowest first, reattaches the slots in that order, then
     * builds the requested page. Page 0 shows the lowest-scoring look, page 1 the highest, page 2
     * a six-look podium.
     */
    private void showSummary(int phase) {
        summaryPhase = phase;
        for (int i = 0; i < scoreModel.length; i++) {
            System.out.println(new StringBuffer().append("____________________przed_____________scoreModelTable[")
                    .append(i).append("]= ").append(scoreModel[i]).toString());
        }
        // order the presented looks by their score, unused entries stay at the end
        for (int pass = 0; pass < 14; pass++) {
            // Adjacent swaps never move a -1 forward, and filled entries come first, so unused
            // entries stay at the end.
            for (int i = 0; i < 13; i++) {
                if (scoreModel[i] > scoreModel[i + 1] && scoreModel[i + 1] != -1) {
                    int score = scoreModel[i];
                    scoreModel[i] = scoreModel[i + 1];
                    scoreModel[i + 1] = score;
                    Entity slot = scoreSlots[i];
                    scoreSlots[i] = scoreSlots[i + 1];
                    scoreSlots[i + 1] = slot;
                }
            }
        }
        for (int i = 0; i < 15; i++) {
            scoreBoard.addChild(scoreSlots[i]);
        }
        for (int i = 0; i < scoreModel.length; i++) {
            System.out.println(new StringBuffer().append("_______________po__________________scoreModelTable[")
                    .append(i).append("]= ").append(scoreModel[i]).toString());
        }
        switch (summaryPhase) {
            case 0:
                {
                    scoreLabels.destroyChildren();
                    scoreLabels.addChild(midlet.createTitle(GameMenu.getString(59), GameScreen.centerX));
                    int line = RandomUtil.nextInt(0, 7);
                    scoreLabels.addChild(midlet.createTitle(GameMenu.getString(line + 61), GameScreen.centerX + GameMenu.fonts[1].lineHeight() + GameMenu.fonts[1].lineHeight() / 2));
                    // The mirrored flag is raised only while these decoration icons are created.
                    PictureSprite.mirrored = true;
                    scoreLabels.addChild(WidgetFactory.createIconFlip((short) 164, GameScreen.screenWidth, GameScreen.screenHeight, 40, 0, true));
                    scoreLabels.addChild(WidgetFactory.createIconFlip((short) 167, GameScreen.screenWidth, GameScreen.screenHeight, 40, 0, true));
                    scoreLabels.addChild(WidgetFactory.createIconFlip((short) 158, GameScreen.screenWidth, GameScreen.screenHeight, 40, 0, true));
                    scoreLabels.addChild(WidgetFactory.createIconFlip((short) 162, GameScreen.screenWidth, GameScreen.screenHeight, 40, 0, true));
                    PictureSprite.mirrored = false;
                    scoreSlots[0].setActive(true);
                    return;
                }
            case 1:
                {
                    scoreLabels.destroyChildren();
                    scoreLabels.addChild(midlet.createTitle(GameMenu.getString(60), GameScreen.centerX));
                    int line = RandomUtil.nextInt(0, 7);
                    scoreLabels.addChild(midlet.createTitle(GameMenu.getString(line + 68), GameScreen.centerX + GameMenu.fonts[1].lineHeight() + GameMenu.fonts[1].lineHeight() / 2));
                    PictureSprite.mirrored = true;
                    scoreLabels.addChild(WidgetFactory.createIconFlip((short) 164, GameScreen.screenWidth, GameScreen.screenHeight, 40, 0, true));
                    scoreLabels.addChild(WidgetFactory.createIconFlip((short) 168, GameScreen.screenWidth, GameScreen.screenHeight, 40, 0, true));
                    scoreLabels.addChild(WidgetFactory.createIconFlip((short) 157, GameScreen.screenWidth, GameScreen.screenHeight, 40, 0, true));
                    scoreLabels.addChild(WidgetFactory.createIconFlip((short) 161, GameScreen.screenWidth, GameScreen.screenHeight, 40, 0, true));
                    PictureSprite.mirrored = false;
                    scoreSlots[0].setActive(false);
                    // Finds the last filled entry. With 8 looks, entry 8 is the first -1, so last
                    // is 7; all 15 filled gives 14, and fewer than 7 looks leave the default 5.
                    int last = 5;
                    for (int i = 6; i < scoreModel.length; i++) {
                        if (scoreModel[i] == -1) {
                            last = i - 1;
                            break;
                        }
                        if (scoreModel[14] != -1) {
                            last = 14;
                            break;
                        }
                    }
                    scoreSlots[last].setVisible(true);
                    return;
                }
            case 2:
                {
                    scoreLabels.destroyChildren();
                    scoreLabels.setActive(false);
                    // end is one past the last filled entry, at least 6, so the six entries before
                    // it are shown: 8 looks give end 8 and slots 2 to 7.
                    int end = 6;
                    for (int i = 6; i < scoreModel.length; i++) {
                        if (scoreModel[i] == -1) {
                            end = i;
                            break;
                        }
                        if (scoreModel[14] != -1) {
                            end = 15;
                            break;
                        }
                    }
                    int first = end - 6;
                    for (int i = 0; i < 6; i++) {
                        scoreSlots[i + first].setActive(true);
                    }
                    // podium layout: two looks per row, three rows
                    for (int i = 0; i < 6; i++) {
                        // The shift binds after the subtraction. On a 240 pixel screen the x
                        // positions are 140 and 40 on the top row, 120 and 0 on the middle one,
                        // 160 and 80 on the bottom one.
                        if (i == 0 || i == 1) {
                            scoreSlots[i + first].setPosition(2 * GameScreen.screenWidth / 3 - (i + 1) * GameScreen.screenWidth / 12 - (i << 2) * GameScreen.screenWidth / 12, GameScreen.screenHeight / 5);
                            scoreSlots[i + first].setActive(true);
                        }
                        if (i == 2 || i == 3) {
                            scoreSlots[i + first].setPosition(2 * GameScreen.screenWidth / 3 - (i - 1) * GameScreen.screenWidth / 6 - (i - 2 << 2) * GameScreen.screenWidth / 12, GameScreen.screenHeight / 4);
                            scoreSlots[i + first].setActive(true);
                        }
                        if (i == 4 || i == 5) {
                            scoreSlots[i + first].setPosition(2 * GameScreen.screenWidth / 3 - (i - 4 << 2) * GameScreen.screenWidth / 12, GameScreen.screenHeight / 3);
                            scoreSlots[i + first].setActive(true);
                        }
                    }
                    if (stars >= 3) {
                        midlet.setSoftKeys(21, 24);
                        int line = RandomUtil.nextInt(0, 7);
                        scoreBoard.addChild(midlet.createTitle(GameMenu.getString(line + 75), GameScreen.centerX + GameMenu.fonts[1].lineHeight() + GameMenu.fonts[1].lineHeight() / 2));
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Sets and runs one runway scoring step. Phases 2 to 4 score shirt, pants and shoes, and 5
     * scores the combo. 6 files the look for the summary and presents the next, 7 pays the
     * multi-look bonus, and 8 applies the double-time and streak bonuses.
     */
    private void setRunwayPhase(int phase) {
        runwayPhase = phase;
        switch (runwayPhase) {
            case 2:
                scoreSlot(dropSlots[index], 1);
                return;
            case 3:
                scoreSlot(dropSlots[index], 2);
                return;
            case 4:
                scoreSlot(dropSlots[index], 3);
                return;
            case 5:
                {
                    // A look with an empty slot breaks the style streak and skips combo and bonus
                    // scoring.
                    if (skipScoring) {
                        resetStreak();
                        setRunwayPhase(6);
                        return;
                    }
                    StringBuffer buffer = new StringBuffer();
                    if (scoreCombo(dropSlots[index], buffer) != 0) {
                        this.resultGroup.destroyChildren();
                        showMessage(this.resultGroup, 190, buffer.toString(), 3);
                    }
                    setRunwayPhase(8);
                    return;
                }
            case 6:
                {
                    // The look's own score is the total minus all earlier looks' scores: earlier
                    // 300 and 200 with a total of 750 store 250.
                    lastPresented = dropSlots[index];
                    scoreSlots[placedCount].addChild(lastPresented);
                    int earlier = 0;
                    if (placedCount - 1 >= 0) {
                        for (int i = 0; i < placedCount; i++) {
                            earlier += scoreModel[i];
                        }
                        scoreModel[placedCount] = scorePoints - earlier;
                    } else {
                        scoreModel[placedCount] = scorePoints;
                    }
                    // Refills the tray with new random items of the same types in place of what
                    // the look wore.
                    returnLookItems(dropSlots[index], false);
                    if (lastPresented != null && hasFullBodyItem(lastPresented)) {
                        setSlotHint(lastPresented, 2, false);
                        setSlotHint(lastPresented, 1, false);
                    }
                    dropSlots[index] = null;
                    // Set before presenting so presentNextLook scores the next look straight away.
                    runwayPhase = 2;
                    presentNextLook();
                    return;
                }
            case 7:
                // The bonus is paid once and the phase stays 7, so the next key 5 returns to
                // dressing; with no bonus the phase becomes 1.
                if (lookBonus > 0) {
                    scorePoints += lookBonus;
                    updateStars();
                    this.resultGroup.destroyChildren();
                    showMessage(this.resultGroup, 190, GameMenu.getString(52), 3);
                    lookBonus = 0;
                    return;
                }
                runwayPhase = 1;
                break;
            case 8:
                {
                    int doubleBonus = 0;
                    // While phaseTimerA runs, the round score is added a second time and the label
                    // shows it doubled.
                    if (phaseTimerA > 0) {
                        doubleBonus = roundScore;
                    }
                    WidgetFactory.setText(messageGroup.findChild((byte) 5),
                            new StringBuffer().append("").append(roundScore * (phaseTimerA > 0 ? 2 : 1)).toString());
                    scorePoints += doubleBonus;
                    updateStars();
                    // Looks without a stored "styleId" fall back to entry 2.
                    int style = ValueBehavior.loadValue(dropSlots[index], "styleId", 2);
                    if (!skipScoring) {
                        if (styleIds[style] == lastStyle) {
                            streak++;
                        } else {
                            streak = 0;
                            lastStyle = styleIds[style];
                        }
                    } else {
                        resetStreak();
                    }
                    int[] streakBonuses = {0, 0, 0, 0, 0, 0};
                    int streakBonus;
                    // Streaks beyond the table reuse its last entry: a streak of 7 reads index 5.
                    if (streak < streakBonuses.length) {
                        streakBonus = streakBonuses[streak];
                    } else {
                        streakBonus = streakBonuses[streakBonuses.length - 1];
                    }
                    scorePoints += streakBonus;
                    updateStars();
                    // The message lists the streak text and the double-time text on separate lines
                    // when both apply.
                    if (streakBonus > 0 || doubleBonus > 0) {
                        this.resultGroup.destroyChildren();
                        String text = null;
                        if (streakBonus > 0) {
                            text = GameMenu.getString(53);
                        }
                        if (doubleBonus > 0) {
                            String prefix;
                            if (text != null) {
                                prefix = new StringBuffer().append(text).append("\n").toString();
                            } else {
                                prefix = "";
                            }
                            text = new StringBuffer().append(prefix).append(GameMenu.getString(33)).toString();
                        }
                        showMessage(this.resultGroup, 190, text, 3);
                    }
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Moves the focus between panels; 1 and 2 step forward and back, 3 resets to the first panel,
     * 4 jumps to the requested one. A requested value of 999 makes stepping wrap around.
     */
    private int moveFocus(Entity[] targets, int direction, int current, int requested) {
        // Directions 1 and 2 keep stepping while the landed panel lacks flag 4, switching to wrap
        // mode from the second step on. For example, stepping forward from the tray when the
        // buttons lack the flag gives 1, then wraps to 0. Direction 4 with -1 deselects every
        // panel and returns -1.
        while (true) {
            int next = current;
            if (direction == 1) {
                next++;
                if (next >= targets.length) {
                    if (requested == 999) {
                        next = 0;
                    } else {
                        next = targets.length - 1;
                    }
                }
            } else if (direction == 2) {
                if (--next < 0) {
                    if (requested == 999) {
                        next = targets.length - 1;
                    } else {
                        next = 0;
                    }
                }
            } else if (direction == 3) {
                next = 0;
            } else {
                if (direction != 4) {
                    return current;
                }
                next = requested;
            }
            for (int i = 0; i < targets.length; i++) {
                Entity target;
                if ((target = targets[i]) != null) {
                    if (i == next) {
                        target.setSelected(true);
                    } else {
                        target.setSelected(false);
                    }
                }
            }
            // The && binds first: jumps and resets return at once, steps only on a panel carrying
            // flag 4.
            if (direction != 1 && direction != 2 || targets[next].hasFlag(4)) {
                return next;
            }
            requested = 999;
            current = next;
        }
    }

    /**
     * Runs the exit actions of the old state, then the entry actions of the new one; a repaint is
     * requested even when the state does not change. Entry actions may call setState again, so one
     * call can pass through several states, for example 1 into 9 when no looks remain.
     */
    private void setState(int newState) {
        GameMenu.getInstance().requestRepaint();
        System.out.println(new StringBuffer()
                .append("____________________________________________________setStste-> ma zmienic na state= ")
                .append(newState).toString());
        System.out.println(new StringBuffer()
                .append("_____________________________________________________setStste-> byl state= ").append(state)
                .toString());
        if (state == newState) {
            return;
        }
        // Exit actions undo what the state's entry built: hide groups, remove hint and dialog
        // entities, or reset the summary and score model.
        switch (state) {
            case 1:
                mainGroup.setActive(false);
                break;
            case 2:
                System.out.println("_____________________________________________________wyszlo z STATE_RUNWAY");
                cardLayer.setActive(false);
                runwayHud.setActive(false);
                messageGroup.destroyChildren();
                runwayPhase = 2;
                break;
            case 4:
                hintGroup.remove();
                hintGroup = null;
                break;
            case 5:
                if (hintGroup != null) {
                    hintGroup.remove();
                }
                hintGroup = null;
                break;
            case 6:
            case 7:
                {
                    selectedIndex = savedSelectedIndex;
                    // Puts the stages back under rootGroup, next to stagesGroup, before the dialog
                    // that held them is removed.
                    rootGroup.insertChild(highlight, false, stagesGroup);
                }
                // falls through: the selection dialog is removed as in state 8
            case 8:
                dialogGroup.remove();
                dialogGroup = null;
                break;
            case 9:
                scoreBoard.setActive(false);
                summaryPhase = 0;
                if (lastPresented != null) {
                    lastPresented.remove();
                }
                for (int i = 0; i < scoreModel.length; i++) {
                    scoreModel[i] = -1;
                }
                break;
            default:
                break;
        }
        state = newState;
        switch (newState) {
            case 1:
                // After time-out it only selects the first stage that still has a look, instead of
                // dealing new ones; the summary follows when none is left.
                if (!tutorial) {
                    mainGroup.setActive(true);
                    if (timeLeftMs <= 0) {
                        selectedIndex = findFirstLookStage();
                        if (selectedIndex < 0) {
                            setState(9);
                        }
                    } else if (clearSlots(true)) {
                        setState(9);
                    }
                    // Dressing always resumes with the tray focused, the score counter caught up
                    // and the popup's origin reset to the current total.
                    focusIndex = moveFocus(panels, 3, focusIndex, -1);
                    displayedScore = scorePoints;
                    scrollOrigin = scorePoints;
                    midlet.setSoftKeys(midlet.touchMode ? -1 : 1, 10);
                    return;
                }
                break;
            case 2:
                {
                    System.out.println("________________________________________________________setState-> STATE_RUNWAY");
                    mainGroup.setEnabled(false);
                    runwayHud.setActive(true);
                    midlet.getRoot().addChild(cardLayer).setActive(true);
                    mainGroup.setVisible(true);
                    // After time-out, the runway shows a closing dialog over the dressing screen
                    // and falls straight back to state 1, whose entry code then does nothing more.
                    if (tutorial) {
                        String text = GameMenu.getString(82);
                        int width = GameScreen.screenWidth - GameScreen.screenWidth / 6;
                        mainGroup.addChild(WidgetFactory.createDialog(text, 45, -1, (byte) 5, this, (byte) 1, 64, width,
                                GameMenu.fonts[1].getTextHeight(text, width) + 2 * GameMenu.fonts[1].lineHeight(),
                                16729234, 14737632, 3));
                        setState(1);
                        return;
                    }
                    int looks = 0;
                    lookBonus = 0;
                    // The bonus depends on how many looks are queued: one gives 0, two give 250,
                    // three give 500.
                    for (int i = 0; i < dropSlots.length; i++) {
                        if (dropSlots[i] != null) {
                            lookBonus = (new short[]{0, 250, 500})[looks++];
                        }
                    }
                    presentNextLook();
                    midlet.setSoftKeys(21, 10);
                    return;
                }
            case 3:
                scoreBoard.destroyChildren();
                // High scores are kept in tenths. The level's two table indexes come from the
                // upper 16 and lower 8 bits, so 0x00010002 addresses [1][2].
                if (midlet.highScores[midlet.currentLevel >> 16][midlet.currentLevel & 0xff] < (short) (scorePoints / 10) && !tutorial) {
                    midlet.highScores[midlet.currentLevel >> 16][midlet.currentLevel & 0xff] = (short) (scorePoints / 10);
                    midlet.levelStars[midlet.currentLevel >> 16][midlet.currentLevel & 0xff] = stars;
                }
                midlet.saveProgress();
                // Three stars outside time-out lead to screen 14, otherwise to screen 15.
                if (stars >= 3 && !tutorial) {
                    GameMenu.getInstance().showScreen(14);
                    return;
                }
                GameMenu.getInstance().showScreen(15);
                return;
            case 4:
                if (hintGroup == null) {
                    hintGroup = new Entity();
                    midlet.getRoot().addChild(hintGroup);
                }
                showNextBonusStyle();
                midlet.setSoftKeys(21, 10);
                return;
            case 5:
                {
                    mainGroup.setActive(true);
                    mainGroup.update(midlet);
                    mainGroup.setEnabled(false);
                    hintGroup = new Entity();
                    hintGroup.setSelected(true);
                    hintGroup.addChild(WidgetFactory.createTextPanel(midlet.getIntroText(), 21, 10, (byte) 37, this, (byte) 1, 3, 16729234, 14737632, 3).setSelected(true));
                    mainGroup.setVisible(true);
                    midlet.getRoot().addChild(hintGroup);
                    return;
                }
            case 6:
            case 7:
                {
                    // A card in flight goes back before the stages move into the dialog, and the
                    // first enabled stage becomes the highlighted choice.
                    returnMovingCard();
                    savedSelectedIndex = selectedIndex;
                    Entity[] stages = highlight.getChildren();
                    for (int i = 0; i < stages.length; i++) {
                        if (stages[i].hasFlag(4)) {
                            selectedIndex = i;
                            break;
                        }
                    }
                    highlightStage(selectedIndex);
                    dialogGroup = new Entity();
                    dialogGroup.addBehavior(new ShapeActor(0, 20).setBounds(GameScreen.screenWidth, GameScreen.screenHeight, 0, true));
                    dialogGroup.addChild(WidgetFactory.createLabelAt(newState == 6 ? GameMenu.getString(35) : GameMenu.getString(34), (byte) 0, GameScreen.centerX, topMargin / 2, 3, (byte) 1, GameScreen.screenWidth, -1, false));
                    // Moving highlight into the dialog draws the stages above its dark backdrop.
                    dialogGroup.addChild(highlight);
                    midlet.getRoot().addChild(dialogGroup);
                    return;
                }
            case 8:
                {
                    String[] names = new String[uniqueStyles.length];
                    byte[] ids = new byte[uniqueStyles.length];
                    for (int i = 0; i < ids.length; i++) {
                        short style = uniqueStyles[i];
                        names[i] = GameMenu.getString(style + 84);
                        // Each list entry's id is its position in uniqueStyles, which onMessage
                        // reads back from the sender's entityType.
                        ids[i] = (byte) i;
                    }
                    dialogGroup = new Entity();
                    dialogGroup.setSelected(true);
                    dialogGroup.addChild(WidgetFactory.createLabelAt(GameMenu.getString(34), (byte) 0, GameScreen.centerX, topMargin / 2, 3, (byte) 1, GameScreen.screenWidth, -1, false));
                    dialogGroup.addChild(midlet.createChoiceList(names, ids, 20, true, this));
                    midlet.getRoot().addChild(dialogGroup);
                    break;
                }
            case 9:
                mainGroup.destroyChildren();
                scoreBoard.setActive(true);
                GameMenu.summarySkipped = false;
                showSummary(0);
                midlet.setSoftKeys(21, 10);
                return;
            default:
                break;
        }
    }

    /**
     * Sets stars from the highest threshold reached, comparing against ten times each threshold.
     * Thresholds 100, 200 and 300 with 2500 points give 2 stars. A score below every threshold
     * leaves stars unchanged.
     */
    private void updateStars() {
        for (int i = scoreThresholds.length - 1; i >= 0; i--) {
            if (scorePoints >= scoreThresholds[i] * 10) {
                stars = (byte) (i + 1);
                return;
            }
        }
    }

    /**
     * Puts the first queued look on the runway and precomputes its per-slot scores and texts. If
     * runwayPhase is 2 it scores the look at once. Returns false when a look was shown. When none
     * is left, it rebuilds the complete-look list and either pays the multi-look bonus in phase 7
     * or returns to dressing, returning true.
     */
    private boolean presentNextLook() {
        if (this.messageGroup != null) {
            this.messageGroup.destroyChildren();
        }
        if (resultGroup != null) {
            resultGroup.destroyChildren();
        }
        for (int i = 0; i < dropSlots.length; i++) {
            if (dropSlots[i] != null) {
                this.messageGroup.insertChild(dropSlots[i], false, null);
                int y;
                // Keeps the look image above the HUD: offsetY 200 with an 80 pixel image and hudY
                // 260 moves it up to 180.
                if ((y = LayoutConstants.offsetY) + ResourceCache.getHeight2((short) 42) > GameScreen.hudY) {
                    y = GameScreen.hudY - ResourceCache.getHeight2((short) 42);
                }
                dropSlots[i].setPosition(0, y);
                index = i;
                placedCount++;
                Entity look = dropSlots[i];
                for (int j = 0; j < scoreTexts.length; j++) {
                    scoreTexts[j] = -10;
                    scoreTextsBuffer[j] = new StringBuffer();
                }
                short style = styleIds[ValueBehavior.loadValue(look, "styleId", 2)];
                String styleName = GameMenu.getString(style + 84);
                scoreTexts[1] = scoreItem(look.findChild((byte) 18), style, scoreTextsBuffer[1]);
                // A full-body item covers the pants too, so the pants slot repeats the shirt's
                // score.
                if (hasFullBodyItem(look)) {
                    scoreTexts[2] = scoreTexts[1];
                } else {
                    scoreTexts[2] = scoreItem(look.findChild((byte) 19), style, scoreTextsBuffer[2]);
                }
                scoreTexts[3] = scoreItem(look.findChild((byte) 20), style, scoreTextsBuffer[3]);
                skipScoring = false;
                for (int j = 0; j < scoreTexts.length; j++) {
                    if (scoreTexts[j] == -1) {
                        skipScoring = true;
                    }
                }
                resultGroup.destroyChildren();
                roundScore = 0;
                messageGroup.addChild(WidgetFactory.createLabel(styleName, (byte) 0, GameScreen.centerX, 90, 3, (byte) 1));
                messageGroup.addChild(WidgetFactory.createIcon((short) 255, GameScreen.centerX, 50, 3, 0));
                if (runwayPhase == 2) {
                    advanceRunwayState();
                }
                return false;
            }
        }
        collectCompleteLooks();
        if (lookBonus > 0) {
            setRunwayPhase(7);
            return true;
        }
        setState(1);
        return true;
    }

    /**
     * Accepts either a slot or a card: the slot's first card is used, otherwise the entity itself;
     * returns null for null input or when the entity has no card data.
     */
    private static StateSprite getCardData(Entity slot) {
        if (slot != null) {
            Entity card;
            if ((card = slot.findChild((byte) 12)) == null) {
                card = slot;
            }
            if (card != null) {
                return (StateSprite) card.findBehavior((byte) 12);
            }
        }
        return null;
    }

    /**
     * Looks up the catalog item for a slot or card, or null when it holds none.
     */
    private SceneEntry getItem(Entity slot) {
        StateSprite data;
        if ((data = getCardData(slot)) != null) {
            return SceneEntry.findById(data.itemId);
        }
        return null;
    }

    /** Returns the item's score for the style, -1 when the slot is empty, -2 when the item excludes the style. */
    private int scoreItem(Entity slot, int style, StringBuffer details) {
        // Adds 50 times the weight of each style tag the item carries: two matched tags with
        // weights 2 and 1 give 150. When details is given it receives each matched tag's name, one
        // per line. Precondition: the style has a tag list.
        SceneEntry item = getItem(slot);
        if (item == null) {
            return -1;
        }
        boolean excluded = false;
        if (item.excludedStyles != null) {
            for (int i = 0; i < item.excludedStyles.length; i++) {
                if (item.excludedStyles[i] == style) {
                    excluded = true;
                    break;
                }
            }
        }
        if (excluded) {
            System.out.println(new StringBuffer().append("no matches! -> styleId= ").append(style).toString());
            return -2;
        }
        int score = 0;
        for (int i = 0; i < styleTags[style].length; i++) {
            if (item.hasTag(styleTags[style][i])) {
                score += 50 * styleWeights[style][i];
                if (details != null) {
                    if (details.length() > 0) {
                        details.append("\n");
                    }
                    details.append(GameMenu.getString(styleTags[style][i] + 108));
                }
            }
        }
        return score;
    }

    /**
     * Lowest y used for score messages: 250, or the HUD top when that is higher on screen.
     */
    private static int resultAreaBottom() {
        return Math.min(250, GameScreen.hudY);
    }

    /**
     * Creates a message box centred at y 190 in the right part of the screen, from x 100 to the
     * screen edge; null text adds nothing. The shift binds after the subtraction. With hudY 240, a
     * height of 110 would reach 245, so it becomes (240 - 190) * 2 = 100 and the box spans 140 to
     * 240.
     */
    private void showMessage(Entity parent, int top, String text, int anchor) {
        int width = GameScreen.screenWidth - 100;
        if (text != null) {
            int height;
            if ((height = resultAreaBottom() - 130) / 2 + 190 > GameScreen.hudY) {
                height = GameScreen.hudY - 190 << 1;
            }
            Entity box = WidgetFactory.createDialog(text, -1, -1, (byte) 0, null, (byte) 0, 5, width, height, 16777215, 0, anchor).setPosition(100 + width / 2, 190);
            parent.insertChild(box, false, null);
        }
    }

    /**
     * Creates the round score label once per runway look; phase 8 later finds it by the same type
     * 5.
     */
    private void updateRoundScore() {
        Entity label;
        if ((label = this.messageGroup.findChild((byte) 5)) == null) {
            label = WidgetFactory.createLabel("", (byte) 5, GameScreen.centerX, 60, 3, (byte) 1);
            this.messageGroup.insertChild(label, false, null);
        }
        WidgetFactory.setText(label, new StringBuffer().append("").append(roundScore).toString());
        updateStars();
    }

    /**
     * Shows the message for one slot at its own height and anchor and adds the slot's points.
     * Negative scores add nothing. Otherwise the text lists the matched tags, string 31 marks an
     * empty slot and string 32 an excluded item. When skipScoring is set no slot earns points.
     */
    private void scoreSlot(Entity look, int slot) {
        resultGroup.destroyChildren();
        int anchor = 0;
        int points = scoreTexts[slot] > 0 ? scoreTexts[slot] : 0;
        int top = 0;
        switch (slot) {
            case 1:
                top = 130;
                anchor = 17;
                break;
            case 2:
                top = 190;
                anchor = 3;
                break;
            case 3:
                top = resultAreaBottom();
                anchor = 33;
                break;
            default:
                break;
        }
        String text;
        if (scoreTexts[slot] >= 0) {
            text = scoreTextsBuffer[slot].toString();
        } else if (scoreTexts[slot] == -1) {
            text = GameMenu.getString(31);
        } else {
            text = GameMenu.getString(32);
        }
        if (skipScoring) {
            points = 0;
        }
        showMessage(resultGroup, top, text, anchor);
        scorePoints += points;
        roundScore += points;
        updateRoundScore();
    }

    /**
     * Awards the first combo whose tags all appear on the look, each tag counted once when any of
     * the three slots carries it. Tags A and B with A on the shirt and B on the shoes match both.
     * The bonus goes to the round and the total, and the tag names fill details.
     */
    private int scoreCombo(Entity look, StringBuffer details) {
        int combo = -1;
        for (int i = 0; i < comboTags.length; i++) {
            int matched = 0;
            for (int j = 0; j < comboTags[i].length; j++) {
                for (int slot = 1; slot < 4; slot++) {
                    byte tag;
                    SceneEntry item;
                    if ((tag = slotTag(slot)) > 0 && (item = getItem(look.findChild(tag))) != null && item.hasTag(comboTags[i][j])) {
                        matched++;
                        break;
                    }
                }
            }
            if (matched >= comboTags[i].length) {
                combo = i;
                break;
            }
        }
        if (combo < 0) {
            return 0;
        }
        short bonus = comboBonuses[combo];
        for (int j = 0; j < comboTags[combo].length; j++) {
            if (j != 0) {
                details.append("\n");
            }
            details.append(GameMenu.getString(comboTags[combo][j] + 108));
        }
        roundScore += bonus;
        scorePoints += bonus;
        updateRoundScore();
        return bonus;
    }

    private void resetStreak() {
        streak = 0;
        lastStyle = -1;
    }

    /**
     * Precondition: the look has the slot's child; only slots with a hint behavior change.
     */
    private void setSlotHint(Entity look, int slot, boolean visible) {
        FlagHolder hint;
        if ((hint = look.findChild(slotTag(slot)).findBehavior((byte) 13)) != null) {
            hint.setVisible(visible);
        }
    }

    /**
     * Sends the item in one slot back to the tray as a new card, shows the slot's hint and empties
     * it. If a full-body item is present, both shirt and pants hints are shown again. The tray is
     * then laid out again.
     */
    private void returnSlotItem(Entity look, int slot) {
        if (look != null) {
            if (hasFullBodyItem(look)) {
                setSlotHint(look, 1, true);
                setSlotHint(look, 2, true);
            }
            byte tag;
            if ((tag = slotTag(slot)) > 0) {
                Entity slotEntity = look.findChild(tag);
                StateSprite data;
                if ((data = getCardData(slotEntity)) != null) {
                    addClothing(stagesRoot, SceneEntry.findById(data.itemId), null);
                }
                FlagHolder hint;
                if ((hint = slotEntity.findBehavior((byte) 13)) != null) {
                    hint.setVisible(true);
                }
                slotEntity.destroyChildren();
            }
            FocusNavigator navigator;
            if ((navigator = FocusNavigator.get(stagesRoot)) != null) {
                navigator.clear();
                navigator.layoutChildren(stagesRoot);
            }
        }
    }

    /**
     * With sameItems set, copies of the look's current items go back to the tray; otherwise each
     * filled slot draws a new random item of its type. The slots themselves are not emptied here,
     * and the tray is laid out again afterwards.
     */
    private void returnLookItems(Entity look, boolean sameItems) {
        if (look != null) {
            setSlotHint(look, 1, true);
            setSlotHint(look, 2, true);
            for (int slot = 1; slot < 4; slot++) {
                byte tag;
                if ((tag = slotTag(slot)) > 0) {
                    StateSprite data = getCardData(look.findChild(tag));
                    if (sameItems) {
                        if (data != null) {
                            addClothing(stagesRoot, SceneEntry.findById(data.itemId), null);
                        }
                    } else if (data != null) {
                        addRandomClothing(stagesRoot, data.getSlotType(), null);
                    }
                }
            }
            FocusNavigator navigator;
            if ((navigator = FocusNavigator.get(stagesRoot)) != null) {
                navigator.clear();
                navigator.layoutChildren(stagesRoot);
            }
        }
    }

    private static int indexOf(Entity[] items, Entity item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws the score bar while dressing or on the runway. While the runway marker is active, the
     * popup of points earned since dressing resumed appears over the scored stage. The final score
     * appears once the summary reaches its podium page.
     */
    final void paint(Graphics graphics) {
        if (state == 1 || state == 2) {
            GameMenu.drawScoreBar(graphics, GameScreen.centerX, 12, stars, displayedScore);
        }
        if (runwayHud.isActive()) {
            if (tutorial) {
                try {
                    Thread.sleep(5000L);
                } catch (Exception e) {}
            } else {
                // The popup centres over a third of the screen: stage 1 on a 240 pixel screen
                // gives 80 + 40 = 120.
                GameMenu.drawScorePopup(graphics, focusStage * GameScreen.screenWidth / 3 + GameScreen.screenWidth / 6, topMargin + ResourceCache.getHeight2((short) 42) / 2, stars, scrollTarget - scrollOrigin);
            }
        }
        if (scoreBoard.isActive() && !scoreLabels.isActive()) {
            GameMenu.drawFinalScore(graphics, GameScreen.centerX, 20, stars, displayedScore);
        }
    }

    /**
     * Builds a sample look on a random model wearing a style's example items; -1 entries are
     * skipped. An item already in a slot is replaced, and errors are printed while the partly
     * built look is still returned.
     */
    private Entity createStyleExample(int style) {
        Entity look = createLookCard(modelImage(-1));
        try {
            for (int i = 0; i < styleExamples[style].length; i++) {
                if (styleExamples[style][i] != -1) {
                    Entity card = createClothingCard(SceneEntry.findById(styleExamples[style][i]), false);
                    StateSprite data = (StateSprite) card.findBehavior((byte) 12);
                    Entity slot = look.findDescendant(slotTag(data.slot));
                    FlagHolder hint;
                    if ((hint = slot.findBehavior((byte) 13)) != null) {
                        hint.setVisible(false);
                    }
                    Entity parent;
                    if ((parent = card.parent) != null) {
                        parent.removeChild(card);
                    }
                    Entity previous;
                    if ((previous = slot.findChild((byte) 12)) != null) {
                        slot.removeChild(previous);
                        if (parent != null) {
                            parent.insertChild(previous, false, null);
                        }
                        ((StateSprite) previous.findBehavior((byte) 12)).setState(card, 1);
                    }
                    slot.insertChild(card, false, null);
                    data.setState(card, 2);
                    card.setPosition(0, 0);
                }
            }
            sortLookLayers(look);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return look;
    }

    /**
     * Shows the next bonus style with its name, a sample look and its tag list. After the last one
     * it goes to the intro text on level 0 and to dressing on any other level.
     */
    private void showNextBonusStyle() {
        if (++bonusIndex >= bonusStyles.length) {
            setState(midlet.currentLevel == 0 ? 5 : 1);
            return;
        }
        this.hintGroup.destroyChildren();
        this.hintGroup.setActive(true);
        int width = GameScreen.screenWidth - GameScreen.screenWidth / 8;
        Entity background = new Entity();
        background.addBehavior(new PictureSprite((short) 38, 0, 20));
        this.hintGroup.insertChild(background, false, null);
        this.hintGroup.insertChild(background, false, null);
        int left = GameScreen.centerX - (width >> 1);
        // Content starts four text lines down; the tag dialog fills the height left above the
        // bottom 40 pixels.
        int top = GameMenu.fonts[1].lineHeight() << 2;
        Entity title = new Entity();
        title.setPosition(GameScreen.centerX, top / 2);
        int textWidth = width - GameScreen.screenWidth / 8;
        title.addBehavior(new PictureSprite((short) 37, 0, 3));
        short style = bonusStyles[bonusIndex];
        TextSprite styleName = new TextSprite(GameMenu.getString(style + 84), (byte) 1, 0, 3);
        styleName.setMaxWidth(textWidth);
        styleName.setFixed();
        title.addBehavior(styleName);
        this.hintGroup.insertChild(title, false, null);
        this.hintGroup.insertChild(createStyleExample(bonusStyles[bonusIndex]).setPosition(left, top), false, null);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < styleTags[bonusStyles[bonusIndex]].length; i++) {
            if (i != 0) {
                buffer.append("\n");
            }
            buffer.append(GameMenu.getString(styleTags[bonusStyles[bonusIndex]][i] + 108));
        }
        int height = GameScreen.screenHeight - 40 - top;
        Entity details = WidgetFactory.createDialog(buffer.toString(), -1, -1, (byte) 0, null, (byte) 1, 5, width / 2 + 20, height, 16777215, 0, 6)
                .setPosition(GameScreen.centerX + 40, top + (height >> 1));
        this.hintGroup.addChild(details);
    }

    /**
     * Call once loading has finished. Bonus hints come first when the level has any. placedCount
     * starts at -1 so the first presented look fills slot 0, and ready lets processPending act.
     */
    final void start() {
        if (bonusStyles != null) {
            setState(4);
        }
        placedCount = -1;
        ready = true;
    }

    /**
     * The entity the container's navigator has focused, or null when it has no navigator.
     */
    private static Entity navigatorTarget(Entity container) {
        FocusNavigator navigator;
        if ((navigator = FocusNavigator.get(container)) != null) {
            return navigator.focus;
        }
        return null;
    }
}
