/*
 * Runs the per-frame logic and drawing of the menu, result, loading and intro screens as static
 * methods, often in pairs: an init method prepares shared fields once, and a draw method runs on
 * every frame. Most draw methods follow the same order. First handleMenuInput fills inputMode and
 * inputHistory, then a confirm (inputMode 0) or back (inputMode 1) becomes a setNextState call.
 * The screen then repaints its fixed parts only when dirtyFlags asks for it, and
 * drawMessageOverlay finishes the frame. Every screen change goes through setNextState, which
 * writes stateNext and pushes the current state onto a 7-bit packed stack in
 * GameCanvas.stateStack; passing -1 pops that stack instead. All state lives in static fields of
 * GameCanvas, GameEngine and ListScreen, so fields such as menuOffset, selectionLimit, scrollStart
 * and textBoxHeight mean different things from one screen to the next.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Every member shown is static, so the class is used without instances and holds no state of its
 * own. Each screen reads and writes fields of GameCanvas, GameEngine and ListScreen directly.
 */
public final class GameStateDisplay {

    /**
     * Intro screen, called once per frame with menuOffset as a frame counter. Frames below 8 fade
     * a coloured band from white toward logoFadeColor under imageIntro. The frame where the count
     * reaches exactly 9 loads the small font and the menu images. After that the screen waits for
     * timerDeadline and then leaves for state 0 or 1.
     */
    public static final void drawIntroLogo() {
        // The whole 176x220 screen is cleared to white on every frame, so the fading band and the
        // images are drawn on a fresh background each time.
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
        // The counter is incremented before any test, so the fade branch sees values starting one
        // above the entry value. The loading block below keys on the value 9, which the counter
        // passes through only once.
        GameCanvas.menuOffset++;

        if (GameCanvas.menuOffset < 8) {
            // fade the logo background in over the first frames
            final int r = 255 - ((255 - GameCanvas.logoFadeColor[0]) * GameCanvas.menuOffset >> 3);
            // Each channel moves linearly from 255 toward its logoFadeColor component in eighths;
            // the >> 3 is a divide by 8 that matches the frame limit above. For a component of 55
            // at menuOffset 4, 255 - ((200 * 4) >> 3) gives 155, halfway between white and the
            // target.
            final int g = 255 - ((255 - GameCanvas.logoFadeColor[1]) * GameCanvas.menuOffset >> 3);
            final int b = 255 - ((255 - GameCanvas.logoFadeColor[2]) * GameCanvas.menuOffset >> 3);
            GameCanvas.graphics.setColor(r, g, b);
            // The 100x21 band is filled before imageIntro is drawn at the same origin (42, 99), so
            // the image sits on top of the fading rectangle.
            GameCanvas.graphics.fillRect(42, 99, 100, 21);
            GameCanvas.graphics.drawImage(GameCanvas.imageIntro, 42, 99, Graphics.LEFT | Graphics.TOP);
        } else {
            // From frame 8 on, imageIntroBody takes the place of the band and imageIntro at the
            // same position, and no fade is computed.
            GameCanvas.graphics.drawImage(GameCanvas.imageIntroBody, 42, 99, Graphics.LEFT | Graphics.TOP);

            // The equality test makes this loading block run on exactly one frame, even though the
            // screen keeps drawing afterwards. Frames after it fall through to the deadline check
            // only.
            if (GameCanvas.menuOffset == 9) {
                // Block "/0" becomes the source for the offset reads that follow, until
                // releaseResources. The lookup and the three font reads cover one contiguous run:
                // 2759 + 55 = 2814, 2814 + 224 = 3038 and 3038 + 872 = 3910. Each read starts
                // where the one before it ends.
                GameCanvas.openResource("/0");
                // charMapB is filled here and later passed with fontSmall to setFont, so the map
                // and the font must come from the same block.
                GameCanvas.buildLookup(GameCanvas.charMapB, 2759, 55);

                // fontSmall is assembled in steps: constructor data first, then the shorts for
                // entry 0, then partData[0]. load(0) must come last so it sees all three.
                GameCanvas.fontSmall = new ActionQueue(1, GameEngine.readBytes(2814, 224), null);
                GameCanvas.fontSmall.setEntry(0, GameEngine.readShorts(3038, 872));

                GameCanvas.fontSmall.partData[0] = GameEngine.readBytes(3910, 208);
                // load(0) runs only after partData[0] is assigned, so it works on the bytes read
                // just above and not on an empty part.
                GameCanvas.fontSmall.load(0);

                AppMain.stopMusic();

                // The frame cache is read from the same block before releaseResources releases it.
                // Moving this read after the flush would read from a released block.
                GameCanvas.imageLogo = GameCanvas.loadImage(26343, 23631);

                GameCanvas.releaseResources();

                // labelY and altY place header text at two heights by adding half the small font's
                // height to 14 and to 3. A font 10 px tall gives labelY 19 and altY 8. Both need
                // fontSmall, which is why they follow its construction. Most list screens below
                // pass labelY to drawLabelRow, while the lineup, formation and bracket screens use
                // altY.
                GameCanvas.labelY = 14 + (GameCanvas.fontSmall.getHeight(0, 0) >> 1);
                GameCanvas.altY = 3 + (GameCanvas.fontSmall.getHeight(0, 0) >> 1);

                // "/j" is opened only after "/0" has been flushed. Every loadImage below uses
                // offsets inside "/j".
                GameCanvas.openResource("/j");

                // Each loadImage call here takes an offset into "/j" and a second value. The first
                // argument of each call equals the first plus the second argument of the call
                // before it: 0 + 121 = 121, 121 + 152 = 273 and so on up to 1206 + 124 = 1330.
                // Inserting or resizing one image shifts every offset after it.
                GameCanvas.imageBackdrop = GameCanvas.loadImage(0, 121);
                GameCanvas.imageTooltip = GameCanvas.loadImage(121, 152);
                GameCanvas.imageBack = GameCanvas.loadImage(273, 141);
                GameCanvas.imageButton = GameCanvas.loadImage(414, 113);
                GameCanvas.imageMenuBar = GameCanvas.loadImage(527, 127);
                GameCanvas.imageGrid = GameCanvas.loadImage(654, 109);
                GameCanvas.imageOverlay = GameCanvas.loadImage(763, 129);
                GameCanvas.imageOverlay2 = GameCanvas.loadImage(892, 103);
                GameCanvas.imageGlow = GameCanvas.loadImage(995, 116);
                GameCanvas.tabImage = GameCanvas.loadImage(1111, 95);
                GameCanvas.bandIcons = GameCanvas.loadImage(1206, 124);

                // The sprite sheet is stored on GameEngine rather than GameCanvas. drawHelpPages
                // also draws from it for its icon rows, clipped to 8x5 frames.
                GameEngine.spriteSheet = GameCanvas.loadImage(1330, 178);
                // This second release ends the use of "/j"; nothing after it in the loading block
                // reads by offset.
                GameCanvas.releaseResources();
            }

            // Leaving needs both the deadline and a finished loading frame (menuOffset at least
            // 9). A deadline that passes during the fade still waits until the fonts and images
            // are loaded.
            if (GameCanvas.frameStartMillis >= GameCanvas.timerDeadline && GameCanvas.menuOffset >= 9) {
                // With saveVersion 1 the string table for the stored language is read before state
                // 1 is entered. The name character is '1' plus flagsData[9], so value 0 selects
                // '1' and value 1 selects '2'.
                if (GameCanvas.saveVersion == 1) {
                    GameCanvas.stringTable = GameCanvas.readStringArray((char) (49 + GameCanvas.flagsData[9]), 340);
                    setNextState(1);
                } else {
                    // Any other saveVersion goes to state 0 without loading the string table here.
                    setNextState(0);
                }
                return;
            }
        }
    }

    /**
     * List screen on a light white-to-grey gradient, unlike the dark gradient of the later menus.
     * Input handling and runMenuStep come before any drawing, so the frame already shows the
     * updated selection. runMenuStep gets false here, where most list screens pass true.
     */
    public static final void drawLanguagePrompt() {
        GameCanvas.handleMenuInput();
        GameCanvas.runMenuStep(false);

        // dirtyFlags & ~1 ignores bit 0. A frame flagged only with bit 0 keeps the old background
        // and redraws just the rows, while any other bit repaints the gradient. The same test
        // guards the background in most list screens below.
        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0xffffff, 0xbbbbbb);
        }

        // The header id follows the selected menu row: 27 + menuSelection.
        ListScreen.drawHeaderRow(27 + GameCanvas.menuSelection);
        // The rows are drawn on every frame, outside the dirty check, so the highlight follows the
        // cursor even when the background is kept.
        ListScreen.drawRows(null);

        // The overlay is drawn last on each screen so that it sits above everything painted before
        // it in the frame.
        GameCanvas.drawMessageOverlay();
    }

    /**
     * Unlike drawLanguagePrompt, this header has a fixed id and is drawn inside the dirty check
     * together with the gradient, since it does not change with the selection.
     */
    public static final void drawSoundPrompt() {
        GameCanvas.handleMenuInput();
        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0xffffff, 0xbbbbbb);
            ListScreen.drawHeaderRow(274);
        }
        ListScreen.drawRows(null);
        GameCanvas.drawMessageOverlay();
    }

    /**
     * Title screen: the logo image is centred on the 176x220 screen (88, 110 is its middle) and
     * the screen leaves on the first key press.
     */
    public static final void drawPressAnyKey() {
        GameCanvas.graphics.drawImage(GameCanvas.imageLogo, 88, 110, Graphics.VCENTER | Graphics.HCENTER);

        // In demo mode a marker string is drawn in the top-left corner with anchor 20 (TOP |
        // LEFT).
        if (GameCanvas.demoMode) {
            GameCanvas.drawText(GameCanvas.stringTable[115], 5, 5, 20);
        }

        // The prompt blinks with a period of 18 frames: it is drawn while the counter modulo 18 is
        // 0 to 8 and hidden for 9 to 17.
        if (GameCanvas.frameCounter % 18 < 9) {
            GameCanvas.drawText(GameCanvas.stringTable[256], 88, 158, Graphics.VCENTER | Graphics.HCENTER);
        }

        // Any nonzero value in inputHistory[4] counts as a key press here, whereas other screens
        // test single bit masks of the same word.
        if (GameCanvas.inputHistory[4] != 0) {
            setNextState(4);
        }
    }

    /**
     * Main menu. Entries whose menu data is 0 or 7 can open an external link instead of acting as
     * normal menu choices; everything else goes through runMenuStep.
     */
    public static final void drawMainMenuScreen() {
        GameCanvas.handleMenuInput();

        // A confirm on an entry whose menu data is 0 opens demoUrl when one is set. Without a
        // demoUrl the same entry falls through to runMenuStep like any other.
        if (GameCanvas.demoUrl != null && GameCanvas.inputMode == 0
                && GameCanvas.currentMenuData[GameCanvas.menuSelection] == 0) {
            try {
                // platformRequest hands the URL to the MIDP platform. Any Throwable it raises is
                // discarded, and the screen still moves to state 62.
                GameCanvas.midlet.platformRequest(GameCanvas.demoUrl);
            } catch (final Throwable t) {
            }

            setNextState(62);
        } else if (GameCanvas.upsellMode && GameCanvas.upsellUrl != null
                && GameCanvas.inputMode == 0 && GameCanvas.currentMenuData[GameCanvas.menuSelection] == 7) {
            try {
                // The second link branch needs upsellMode as well as upsellUrl, and it answers
                // only to the entry with data 7.
                GameCanvas.midlet.platformRequest(GameCanvas.upsellUrl);
            } catch (Throwable t) {
            }

            // Both link branches skip runMenuStep, so the confirm does not also act as a normal
            // menu choice on that frame.
            setNextState(62);
        } else {
            GameCanvas.runMenuStep(true);
        }

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            // From here on the menus use the dark gradient from black to 0x666688. The header
            // label sits at labelY, derived from the small font in drawIntroLogo.
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(221, GameCanvas.labelY);
            ListScreen.drawHeaderIfVisible();
        }

        ListScreen.drawRows(null);

        GameCanvas.drawMessageOverlay();
    }

    /**
     * Spreads match setup over many frames. Each call runs one numbered step, then advances
     * loadingStep and redraws the progress bar, so the screen repaints between heavy steps. Step
     * 24 leaves through setNextState(-1), which returns to the state on top of the stack. Changing
     * the step order changes what is already set up when each later step runs.
     */
    public static final void runLoadingStep() {
        new StringBuffer().append("sGameStateDisplayMenuLoadingExecute, step: ").append(GameCanvas.loadingStep).toString();
        ListScreen.drawGradientBackground(0x000000, 0x666688);

        // Step 22 and any value past 24 reach the default case and do nothing, but they still
        // advance loadingStep and lengthen the bar.
        switch (GameCanvas.loadingStep) {
            case 0:
                // Step 0 releases the menu images before any match data is built, and step 1
                // releases the team screen images before initGameSession.
                GameCanvas.releaseMenuImages();
                break;
            case 1:
                GameCanvas.releaseTeamScreenImages();
                GameCanvas.initGameSession();
                break;
            case 2:
                GameEngine.setPlayerPhysics();
                break;
            case 3:
                GameEngine.initDrawQueue();
                break;
            case 4:
                GameEngine.loadImages(false);
                GameEngine.loadGoalSprites();
                break;
            case 5:
                GameEngine.initHudLayout();
                break;
            case 6:
                GameEngine.initReplay();
                break;
            case 7:
                GameEngine.setCornerFlagBounds();
                break;
            case 8:
                GameEngine.initAi();
                break;
            case 9:
                GameEngine.initInfluenceMap();
                break;
            case 10:
                Focus.resetAll();
                break;
            case 11:
                // Block "/v" opened in step 11 is released only in step 13, so steps 12 and 13 run
                // while it is still open. Moving steps across that range changes what is open
                // while they run.
                GameCanvas.openResource("/v");
                GameEngine.loadAnimations();
                break;
            case 12:
                GameCanvas.loadDemoAssets();
                break;
            case 13:
                GameCanvas.setupTeamColors();
                GameCanvas.releaseResources();
                break;
            case 14:
                GameCanvas.loadMatchAssets();
                break;
            case 15:
                GameCanvas.initUnits();
                break;
            case 16:
                // The Pitch instance is not stored anywhere in this method; only its construction
                // takes part in this step.
                new Pitch();
                break;
            case 17:
                GameEngine.resetCamera();
                break;
            case 18:
                GameEngine.setupTiming();
                break;
            case 19:
                GameEngine.setupSides();
                break;
            case 20:
                GameEngine.loadKits();
                break;
            case 21:
                GameEngine.resetMatch(0);
                break;
            case 23:
                GameEngine.startMode();
                break;
            case 24:
                setNextState(-1);
                break;
            default:
                break;
        }

        // The hold counter is reset after every step, whichever branch ran.
        GameCanvas.resetHoldCounter();
        // loadingStep is incremented before the bar is drawn, so the width already counts the step
        // just run. After step 0 the bar is 5 px wide, and after step 24 it is 125 px, just inside
        // the 127-px frame drawn from x 24.
        GameCanvas.loadingStep++;

        GameCanvas.drawText(GameCanvas.stringTable[219], 88, 105, Graphics.BOTTOM | Graphics.HCENTER);

        ListScreen.drawFrame(24, 115, 127, GameCanvas.paletteStart);

        int y = 116;

        final int loadBarWidth = GameCanvas.loadingStep * 5;

        // The bar is built from one-pixel rows, one per teamColors entry, starting at y 116 inside
        // the frame. The bar's height therefore equals the length of teamColors, and each row
        // takes that entry's colour.
        for (int i = 0; i < GameCanvas.teamColors.length; i++) {
            GameCanvas.graphics.setColor(GameCanvas.teamColors[i]);
            GameCanvas.graphics.fillRect(25, y++, loadBarWidth, 1);
        }

        // The status text is drawn wrapped at '|' and centred at x 88, starting from menuStart.
        if (null != GameCanvas.statusMessage) {
            GameCanvas.drawWrappedText(GameCanvas.statusMessage, '|', 88, GameCanvas.menuStart, Graphics.TOP | Graphics.HCENTER, -1);
        }

        try {
            // Each step ends with a garbage collection request and a 20 ms sleep. Any exception
            // from either, such as an interrupted sleep, is swallowed so that loading goes on.
            System.gc();

            Thread.sleep(20L);
        } catch (final Exception e) {
        }
    }

    /**
     * Match settings list with an optional stadium preview. A confirm leaves at once; any other
     * input is passed to runMenuStep(false).
     */
    public static final void drawMatchSettings() {
        GameCanvas.handleMenuInput();

        // A confirm leads to state 26 for modes above 5 and to state 37 for the rest. The menu
        // step is skipped on that frame.
        if (GameCanvas.inputMode == 0) {
            if (GameCanvas.gameType > 5) {
                setNextState(26);
            } else {
                setNextState(37);
            }
        } else {
            GameCanvas.runMenuStep(false);
        }

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(128, GameCanvas.labelY);

            ListScreen.drawHeaderIfVisible();

            if (GameCanvas.gameType <= 5) {
                // For modes up to 5 a 40-px stadium panel is drawn just under the list, at menuTop
                // plus 12 px per row plus 6. With menuTop 65 and 4 rows, y is 65 + 48 + 6 = 119.
                int y = GameCanvas.menuTop + (GameCanvas.menuCount * 12) + 6;

                GameCanvas.graphics.setColor(0xcccccc);
                GameCanvas.graphics.fillRect(0, y, 176, 40);

                ListScreen.drawRowBand(y, y + 40, (byte) 3);

                // The clip shows one 57x34 cell of the thumbnail strip. Shifting the image up by
                // flagsData[5] * 34 brings the chosen cell into view; for flagsData[5] = 2 the
                // image is drawn from y + 3 - 68.
                GameCanvas.graphics.setClip(59, y + 3, 57, 34);
                GameCanvas.graphics.drawImage(GameCanvas.imageStadiumThumbnails, 59, y + 3 - GameCanvas.flagsData[5] * 34, Graphics.TOP | Graphics.LEFT);
                // The clip is reset to the full 176x220 screen so that the rows and overlay drawn
                // afterwards are not cut to the thumbnail cell.
                GameCanvas.graphics.setClip(0, 0, 176, 220);
            }
        }

        ListScreen.drawRows(null);
        GameCanvas.drawMessageOverlay();
    }

    /**
     * Plain list screen with label 61, in the common order: input, menu step, background when
     * dirty, rows and overlay.
     */
    public static final void drawCompetitionsMenu() {
        GameCanvas.handleMenuInput();
        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(61, GameCanvas.labelY);

            ListScreen.drawHeaderIfVisible();
        }

        ListScreen.drawRows(null);
        GameCanvas.drawMessageOverlay();
    }

    /**
     * List screen with a description box under the rows. The box text follows the highlighted
     * entry and the game mode.
     */
    public static final void drawNewOrContinue() {
        GameCanvas.handleMenuInput();
        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(GameCanvas.messageId, GameCanvas.labelY);
        }

        // The description box uses dirtyFlags != 0 rather than the & ~1 test, so it also repaints
        // on frames where only bit 0 is set and the gradient is kept.
        if (GameCanvas.dirtyFlags != 0) {
            String text;
            // Entry data 26 shows statusMessage. Otherwise mode 3 shows string 36 and every other
            // mode string 232.
            if (GameCanvas.currentMenuData[GameCanvas.menuSelection] == 26) {
                text = GameCanvas.statusMessage;
            } else if (GameCanvas.gameType == 3) {
                text = GameCanvas.stringTable[36];
            } else {
                text = GameCanvas.stringTable[232];
            }

            // textBoxHeight is the wrapped text height plus 10, giving 5 px of padding around text
            // that starts at y 165. The dividers at 157 and at 160 + height frame the box; text 24
            // px tall gives a 34-px box and a lower divider at 194.
            GameCanvas.textBoxHeight = GameCanvas.textHeight(text) + 10;
            GameCanvas.graphics.setColor(0x777777);
            GameCanvas.graphics.fillRect(0, 160, 176, GameCanvas.textBoxHeight);
            GameCanvas.drawWrappedText(text, '|', 88, 165, Graphics.TOP | Graphics.HCENTER, -1);
            ListScreen.drawDivider(157);
            ListScreen.drawDivider(160 + GameCanvas.textBoxHeight);
        }

        ListScreen.drawRows(null);
        GameCanvas.drawMessageOverlay();
    }

    /**
     * Plain list screen whose label id comes from messageId, set by whichever screen set this one
     * up.
     */
    public static final void drawTitleBar() {
        GameCanvas.handleMenuInput();
        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(GameCanvas.messageId, GameCanvas.labelY);
        }
        ListScreen.drawRows(null);
        GameCanvas.drawMessageOverlay();
    }

    /**
     * Competition choice list. The label depends on the current state, and a banner image is shown
     * under one particular entry.
     */
    public static final void drawCompetitionChoice() {
        GameCanvas.handleMenuInput();
        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            // The banner appears only while the entry with data 33 is highlighted. Because it is
            // inside the dirty check, it is painted only on frames whose dirtyFlags have a bit
            // other than bit 0.
            if (GameCanvas.currentMenuData[GameCanvas.menuSelection] == 33) {
                GameCanvas.graphics.drawImage(GameCanvas.imageBanner, 88, 177, Graphics.BOTTOM | Graphics.HCENTER);
            }

            // States 29 and 30 share label 264, and any other state that uses this method shows
            // label 266.
            if (GameCanvas.stateCurrent == 30 || GameCanvas.stateCurrent == 29) {
                ListScreen.drawLabelRow(264, GameCanvas.labelY);
            } else {
                ListScreen.drawLabelRow(266, GameCanvas.labelY);
            }
        }

        ListScreen.drawRows(null);
        GameCanvas.drawMessageOverlay();
    }

    public static final void drawCompetitionStart() {
        // Once bannerTimer runs out, the scene acts as if confirmed and moves on without input.
        // Otherwise the frame is set up normally.
        if (GameCanvas.bannerTimer <= 0) {
            GameCanvas.inputMode = 0;
        } else {
            GameCanvas.handleMenuInput();
        }

        // Back (inputMode 1) pops the stack. Values other than 0 and 1 change no state, and the
        // banner keeps showing.
        if (GameCanvas.inputMode == 1) {
            setNextState(-1);
        } else if (GameCanvas.inputMode == 0) {
            // Mode 7 goes to the group tables in the group stage and to the bracket after it. Every
            // other mode goes to state 33.
            if (GameCanvas.gameType != 7) {
                setNextState(33);
            } else if (GameCanvas.groupStage) {
                setNextState(34);
            } else {
                setNextState(32);
            }
        }

        // The gradient is repainted whenever any dirty bit is set, including bit 0 alone, because
        // the trophy and banner are drawn over it on every frame.
        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
        }

        // drawBanner uses the small font, so the font is switched to fontSmall with charMapB
        // around the call and back to fontBig with charMapA after it. Text drawn later in the
        // frame, and on later screens, expects the big font to be current.
        GameCanvas.drawFrameBackground(0, 110, 6);
        GameCanvas.graphics.drawImage(GameCanvas.imageTrophy, 88, 110, Graphics.VCENTER | Graphics.HCENTER);
        GameCanvas.setFont(GameCanvas.fontSmall, GameCanvas.charMapB);
        GameCanvas.drawBanner(110, false);
        GameCanvas.setFont(GameCanvas.fontBig, GameCanvas.charMapA);

        GameCanvas.drawMessageOverlay();
    }

    /**
     * Cup bracket view. A confirm either starts the next round (state 27) or leaves for state 35,
     * and the bracket is drawn around a centred competition image.
     */
    public static final void drawCupBracket() {
        GameCanvas.handleMenuInput();
        if (GameCanvas.inputMode == 1) {
            setNextState(-1);
        } else if (GameCanvas.inputMode == 0) {
            // State 35 is chosen when playerRecords is null, when roundIndex has reached
            // roundLimit, or when the eliminated flag is set. Otherwise state 27 follows.
            if (GameCanvas.playerRecords == null || GameCanvas.roundIndex >= GameCanvas.roundLimit || GameCanvas.eliminated) {
                setNextState(35);
            } else {
                setNextState(27);
            }
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(80, GameCanvas.altY);
            // The box grows with splitShift: 14 px wider per level, and level i adds 96 >> i px of
            // height to a base of 17. With splitShift 3 the box is 142 wide and 17 + 96 + 48 + 24
            // = 185 tall, centred at x (176 - 142) >> 1 = 17.
            final int boxWidth = GameCanvas.splitShift * 14 + 100;
            int containerBoxHeight = 17;

            for (int i = 0; i < GameCanvas.splitShift; i++) {
                containerBoxHeight += (96 >> i);
            }

            final int containerBoxX = (176 - boxWidth) >> 1;

            ListScreen.drawFrame(containerBoxX, 19, boxWidth, containerBoxHeight);

            GameCanvas.graphics.setColor(0x222222);
            GameCanvas.graphics.fillRect(containerBoxX, 19, boxWidth, containerBoxHeight);

            // A 58-px horizontal line at the box's vertical middle joins x 59 to x 117, the two
            // points where the bracket halves start.
            final int middleY = 19 + (containerBoxHeight >> 1);

            GameCanvas.graphics.setColor(0x666666);
            GameCanvas.graphics.fillRect(59, middleY, 58, 1);

            // The two halves differ only in their x origin and the last flag. Both start at the
            // middle line and receive splitShift as the depth.
            GameCanvas.drawBracket(59, middleY, 0, 0, GameCanvas.splitShift, false);
            GameCanvas.drawBracket(117, middleY, 0, 0, GameCanvas.splitShift, true);

            // The 44-px slot is centred vertically in the box. With a height of 185, slotY = 19 +
            // (141 >> 1) = 89, and the clip 68..107 keeps the image to one frame.
            final int slotY = 19 + ((containerBoxHeight - 44) >> 1);

            GameCanvas.graphics.setClip(68, slotY, 39, 44);
            // The slot image is a strip of 44-px frames, and getCompetitionFrame() picks the frame.
            GameCanvas.graphics.drawImage(GameCanvas.imageCompetitionFrames, 88, slotY - GameCanvas.getCompetitionFrame() * 44, Graphics.TOP | Graphics.HCENTER);
            // The clip is reset to the full screen before the overlay is drawn.
            GameCanvas.graphics.setClip(0, 0, 176, 220);
        }

        GameCanvas.drawMessageOverlay();
    }

    /**
     * League table with a scrolling window of selectionLimit teams. In mode 8 a division heading
     * sits above the table.
     */
    public static final void drawLeagueTable() {
        GameCanvas.handleMenuInput();

        // Back clears rightPick and imageFlagB. drawFixtures rebuilds imageFlagB from teamSlots[1]
        // when it next starts a match.
        if (GameCanvas.inputMode == 1) {
            setNextState(-1);
            GameCanvas.rightPick = -1;
            GameCanvas.imageFlagB = null;
        } else if (GameCanvas.inputMode == 0) {
            // The top 9 bits of playerRecords[0] are the field that drawTopScorers treats as the
            // score. When that field is nonzero and rounds remain, a confirm starts state 27.
            if (GameCanvas.playerRecords != null && ((GameCanvas.playerRecords[0] & 0xff800000) >>> 23) != 0
                    && GameCanvas.roundIndex < GameCanvas.roundLimit) {
                setNextState(27);
            } else if (GameCanvas.gameType != 8 || GameCanvas.roundIndex != 15 || GameCanvas.pairCount != 0) {
                setNextState(35);
            }
        } else if ((GameCanvas.inputHistory[4] & 0x201) != 0 && GameCanvas.scrollStart > 0) {
            // The visible window is selectionLimit entries wide: scrollStart moves and scrollEnd
            // follows. The checks stop at 0 and at teamCount.
            GameCanvas.scrollEnd = --GameCanvas.scrollStart + GameCanvas.selectionLimit;
        } else if ((GameCanvas.inputHistory[4] & 0x8002) != 0 && GameCanvas.scrollEnd < GameCanvas.teamCount) {
            // The 0x201 bits scroll back and the 0x8002 bits scroll forward by one team. With
            // selectionLimit 8 and scrollStart 3, a forward step gives scrollStart 4 and scrollEnd
            // 12. It is refused once scrollEnd has reached teamCount.
            GameCanvas.scrollEnd = ++GameCanvas.scrollStart + GameCanvas.selectionLimit;
        }

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(210, GameCanvas.labelY);

            int meterY;
            int arrowTop;
            int arrowBottom;

            // Mode 8 makes room for the division heading: the table starts at y 48 instead of 35,
            // and the scroll arrows span 40..184 instead of 27..195.
            if (GameCanvas.gameType == 8) {
                String text = GameCanvas.stringTable[96] + ' ';
                // The text shows " 1" when topDivision is set and " 2" otherwise.
                if (GameCanvas.topDivision) {
                    text = text + String.valueOf(1);
                } else {
                    text = text + String.valueOf(2);
                }

                ListScreen.drawProgressBar(1, 0, 35, 151, 0, false);

                GameCanvas.drawText(text, 88, 41, Graphics.VCENTER | Graphics.HCENTER);
                meterY = 48;
                arrowTop = 40;
                arrowBottom = 184;
            } else {
                meterY = 35;
                arrowTop = 27;
                arrowBottom = 195;
            }

            // drawTeamPanel gets the row count and the top y; the row count is the same
            // selectionLimit that sizes the scroll window above.
            GameCanvas.drawTeamPanel(GameCanvas.selectionLimit, meterY);
            ListScreen.drawScrollArrows(GameCanvas.teamCount, 168, arrowTop, arrowBottom, 1);
        }

        GameCanvas.drawMessageOverlay();
    }

    public static final void drawGroupTables() {
        // Teams are shown in groups of four, so scrollStart moves in steps of 4 and scrollStart >>
        // 2 is the group index. With 16 teams there are 4 groups, and scrollStart runs 0, 4, 8, 12
        // before wrapping.
        final int groupCount = GameCanvas.teamCount >> 2;

        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 1) {
            setNextState(-1);
            GameCanvas.rightPick = -1;
            GameCanvas.imageFlagB = null;
        } else if (GameCanvas.inputMode == 0) {
            // roundIndex 3 takes its own path; for any other round a confirm goes to state 27
            // while rounds remain and the player is still in, and otherwise to state 35.
            if (GameCanvas.roundIndex != 3) {
                if (GameCanvas.playerRecords != null && GameCanvas.roundIndex < GameCanvas.roundLimit && !GameCanvas.eliminated) {
                    setNextState(27);
                } else {
                    setNextState(35);
                }
            } else {
                if (!GameCanvas.eliminated) {
                    // A player still in at round 3 moves to the knockout. Qualifiers are kept and
                    // the records compacted, and the stack is rebuilt to hold only state 4.
                    // stateNext is then set to 32 directly, without setNextState, so this screen
                    // is not pushed.
                    GameCanvas.keepGroupQualifiers();
                    GameCanvas.compactPlayerRecords(true);
                    GameCanvas.stateStack = 0L;
                    pushState(4);
                    GameCanvas.stateNext = 32;

                    return;
                }

                setNextState(35);
            }
        } else if ((GameCanvas.inputHistory[4] & 0x804) != 0) {
            // previous set of records, wrapping to the last one
            if ((GameCanvas.scrollStart -= 4) < 0) {
                // Going back from group A wraps to the last group: with 4 groups, scrollStart -4
                // becomes 12.
                GameCanvas.scrollStart = 4 * (groupCount - 1);
            }
        } else if ((GameCanvas.inputHistory[4] & 0x2008) != 0 && (GameCanvas.scrollStart += 4) > 4 * (groupCount - 1)) {
            // next set of records, wrapping to the first one
            GameCanvas.scrollStart = 0;
        }

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(80, GameCanvas.labelY);
            ListScreen.drawProgressBar(1, 0, 45, 151, 0, false);

            // The group letter comes from the group index: scrollStart 8 gives index 2 and letter
            // 'C'.
            final char groupLetter = (char) ('A' + (GameCanvas.scrollStart >> 2));
            final String text = GameCanvas.stringTable[137] + ' ' + groupLetter;
            GameCanvas.drawText(text, 88, 51, Graphics.VCENTER | Graphics.HCENTER);

            ListScreen.drawTab(0, 50, 118, 48);
            // Each group panel shows exactly four rows, starting at y 58 under the tab.
            GameCanvas.drawTeamPanel(4, 58);
        }

        GameCanvas.drawMessageOverlay();
    }

    public static final void drawCompetitionMenu() {
        GameCanvas.handleMenuInput();
        GameCanvas.runMenuStep(true);
        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(GameCanvas.messageId, GameCanvas.labelY);
        }
        ListScreen.drawRows(null);
        GameCanvas.drawMessageOverlay();
    }

    /**
     * Top scorers list. Only back is handled, and the list is built from packed playerRecords
     * entries whose names are read from recordBuffer.
     */
    public static final void drawTopScorers() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 1) {
            setNextState(-1);
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(263, GameCanvas.labelY);

            int y = 65;
            ListScreen.drawDivider(62);
            // At most five rows are shown, however many entries playerRecords holds.
            final int max = (GameCanvas.playerRecords.length > 5) ? 5 : GameCanvas.playerRecords.length;

            for (int i = 0; i < max; i++) {
                // Each record packs three fields: bits 23..31 hold the score, bits 4..19 an offset
                // into resourceBuffer, and bits 0..3 a slot number.
                final int scorerEntry = GameCanvas.playerRecords[i];

                // the score lives in the top 9 bits; an empty score ends the list
                if (((scorerEntry & 0xff800000) >>> 23) == 0) {
                    break;
                }

                // teamOffset both indexes resourceBuffer directly (for the row's colour) and offsets
                // the name table lookup. The table starts at 116 and has two bytes per slot, which
                // is why the low nibble is doubled.
                final int teamOffset = (scorerEntry & 0x000ffff0) >> 4;
                // For a record with offset 40 and slot 3, playerSlot is 40 + 116 + 6 = 162. The
                // two bytes there form a big-endian offset into recordBuffer.
                final int playerSlot = teamOffset + 116 + ((scorerEntry & 0x0000000f) << 1);
                final int playerOffset = (GameCanvas.resourceBuffer[playerSlot] & 0xff) << 8 | (GameCanvas.resourceBuffer[playerSlot + 1] & 0xff);
                // The name starts 5 bytes into the entry that the looked-up offset points to in
                // recordBuffer.
                final int nameOffset = playerOffset + 5;

                try {
                    // readUTF expects a 2-byte big-endian length followed by that many bytes, so
                    // the stream is given length + 2 bytes starting at the length prefix.
                    final int length = ((GameCanvas.recordBuffer[nameOffset] & 0xff) << 8 | (GameCanvas.recordBuffer[nameOffset + 1] & 0xff)) + 2;

                    String name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(GameCanvas.recordBuffer, nameOffset, length)));
                    String score = Integer.toString((scorerEntry & 0xff800000) >>> 23);

                    // drawRowHeader returns the y for the next row, so rows stack without a fixed
                    // height. The byte at teamOffset in resourceBuffer, read unsigned, is passed
                    // for the row.
                    y = ListScreen.drawRowHeader(y, i + 1, GameCanvas.resourceBuffer[teamOffset] & 0xff, name, score, 0xcccccc, 0x777777);
                } catch (Throwable t) {
                }
            }

            // The closing divider sits one pixel above the y that the last drawn row returned.
            ListScreen.drawDivider(y - 1);
        }
        GameCanvas.drawMessageOverlay();
    }

    /**
     * Fixture list with an 8-row window. A confirm either returns to the competition view or
     * starts the first fixture by loading both teams and their flags.
     */
    public static final void drawFixtures() {
        GameCanvas.handleMenuInput();
        if (GameCanvas.inputMode == 1) {
            setNextState(-1);
        } else {
            if (GameCanvas.inputMode == 0) {
                // An empty stack means the list was opened on its own. A confirm then routes as
                // drawCompetitionStart does and resets the stack to hold only state 4, which
                // discards the entry setNextState has just pushed.
                if (GameCanvas.stateStack == 0L) {
                    if (GameCanvas.gameType != 7) {
                        setNextState(33);
                    } else if (GameCanvas.groupStage) {
                        setNextState(34);
                    } else {
                        setNextState(32);
                    }

                    GameCanvas.stateStack = 0L;
                    pushState(4);
                    return;
                }

                // Otherwise a confirm plays the first listed fixture: entries 0 and 1 of pairData
                // are its two teams.
                GameCanvas.leftPick = GameCanvas.pairData[0];
                GameCanvas.rightPick = GameCanvas.pairData[1];

                // Flag A is created only when none exists yet, while flag B is rebuilt below on
                // every fixture start.
                if (GameCanvas.imageFlagA == null) {
                    GameCanvas.imageFlagA = GameCanvas.createFlag(GameCanvas.imageFlagSheet, GameCanvas.teamSlots[0][1], 17, 11, 9);
                }

                // The "/o" data is loaded and the block closed before loadTeamSlot runs, and
                // releaseResources follows it.
                GameCanvas.openResource("/o");
                GameCanvas.loadResource(0, 23010);
                GameCanvas.closeResource();

                // teamEntries uses 3 entries per player: offset 0 is used here, and offset 1 holds
                // the colour used by drawColorBox below.
                GameCanvas.loadTeamSlot(1, GameCanvas.teamEntries[GameCanvas.rightPick * 3]);

                GameCanvas.releaseResources();

                // Flag B is built from teamSlots[1][1], which loadTeamSlot(1) filled just above,
                // so the order of these calls matters.
                GameCanvas.imageFlagB = GameCanvas.createFlag(GameCanvas.imageFlagSheet, GameCanvas.teamSlots[1][1], 17, 11, 9);

                setNextState(39);
                return;
            }

            if ((GameCanvas.inputHistory[4] & 0x201) != 0 && GameCanvas.scrollStart > 0) {
                // Scrolling here uses a fixed 8-row window: scrollEnd is always set to scrollStart
                // + 8, and a forward step is refused once scrollEnd reaches pairCount.
                GameCanvas.scrollEnd = --GameCanvas.scrollStart + 8;
            } else if ((GameCanvas.inputHistory[4] & 0x8002) != 0 && GameCanvas.scrollEnd < GameCanvas.pairCount) {
                GameCanvas.scrollEnd = ++GameCanvas.scrollStart + 8;
            }
        }

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(223, GameCanvas.labelY);
            ListScreen.drawScrollArrows(GameCanvas.pairCount, 168, 32, 198, 1);
            // At most 8 fixtures are drawn; with pairCount 5 the loop draws 5 rows.
            final int count = (GameCanvas.pairCount > 8) ? 8 : GameCanvas.pairCount;
            int y = 43;
            ListScreen.drawDivider(40);
            for (int i = 0; i < count; i++) {
                // pairData holds two team ids per fixture, so fixture id reads entries 2 * id and
                // 2 * id + 1. Fixture 3 uses entries 6 and 7.
                final int id = i + GameCanvas.scrollStart;
                final byte teamIdA = GameCanvas.pairData[id << 1];
                final byte teamIdB = GameCanvas.pairData[(id << 1) + 1];

                // Odd fixtures are dark grey, fixture 0 is blue, and the other even fixtures light
                // grey. Fixture 0 is even, so the id == 0 test is reached only after the odd check
                // fails.
                if ((id & 1) != 0) {
                    GameCanvas.graphics.setColor(0x777777);
                } else if (id == 0) {
                    GameCanvas.graphics.setColor(0x99ddee);
                } else {
                    GameCanvas.graphics.setColor(0xcccccc);
                }

                GameCanvas.graphics.fillRect(0, y, 176, 19);

                // The colour box takes entry teamId * 3 + 1 of teamEntries, the entry named in the
                // comment above loadTeamSlot.
                ListScreen.drawColorBox(23, y + 4, GameCanvas.teamEntries[teamIdA * 3 + 1], 0);
                GameCanvas.drawText(GameCanvas.teamNames[teamIdA], 44, y + 9, Graphics.VCENTER | Graphics.LEFT);

                ListScreen.drawColorBox(136, y + 4, GameCanvas.teamEntries[teamIdB * 3 + 1], 0);
                GameCanvas.drawText(GameCanvas.teamNames[teamIdB], 132, y + 9, Graphics.VCENTER | Graphics.RIGHT);

                GameCanvas.drawText("-", 88, y + 9, Graphics.VCENTER | Graphics.HCENTER);

                // Scores are shown only when the list was opened on its own, when roundIndex
                // equals roundLimit, or when the player is out.
                if (GameCanvas.stateStack == 0L || GameCanvas.roundIndex == GameCanvas.roundLimit || GameCanvas.eliminated) {
                    final int statA;
                    final int statB;
                    // teamStats uses 2 entries per team in the mode-7 knockout stage, and 8 per team
                    // otherwise. The last entry of each block holds the value shown.
                    if (GameCanvas.gameType == 7 && !GameCanvas.groupStage) {
                        // For team 5, the knockout stage of mode 7 reads teamStats[11], and every
                        // other case reads teamStats[47].
                        statA = (teamIdA << 1) + 1;
                        statB = (teamIdB << 1) + 1;
                    } else {
                        statA = (teamIdA << 3) + 7;
                        statB = (teamIdB << 3) + 7;
                    }

                    // The two scores sit on either side of the "-" at x 88: the left one is
                    // right-aligned at x 81 and the right one left-aligned at x 95.
                    GameCanvas.drawText(String.valueOf(GameCanvas.teamStats[statA]), 81, y + 9, Graphics.VCENTER | Graphics.RIGHT);
                    GameCanvas.drawText(String.valueOf(GameCanvas.teamStats[statB]), 95, y + 9, Graphics.VCENTER | Graphics.LEFT);
                }
                y += 19;
            }

            ListScreen.drawDivider(y);
        }

        GameCanvas.drawMessageOverlay();
    }

    /**
     * Practice settings list. A confirm goes to state 5, and any other input is passed to
     * runMenuStep(false).
     */
    public static final void drawPracticeSettings() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 0) {
            // Mode 3 resets drill index, attempt count and score total before entering state 5.
            if (GameCanvas.gameType == 3) {
                GameEngine.drillIndex = 0;
                GameEngine.attemptCount = 1;
                GameEngine.scoreSum = 0;
            }
            setNextState(5);
        } else {
            GameCanvas.runMenuStep(false);
        }

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(128, GameCanvas.labelY);
        }
        ListScreen.drawRows(null);
        GameCanvas.drawMessageOverlay();
    }

    /**
     * Options list reachable both from the menus and from a running game, and its background
     * changes to match.
     */
    public static final void drawOptionsScreen() {
        GameCanvas.handleMenuInput();
        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            // With gameType -1 the list sits on the menu gradient with label 241. With any other
            // value GameEngine.render draws the game picture first, and the header and list are
            // drawn over it.
            if (GameCanvas.gameType == -1) {
                ListScreen.drawGradientBackground(0x000000, 0x666688);
                ListScreen.drawLabelRow(241, GameCanvas.labelY);
                ListScreen.drawHeaderIfVisible();
            } else {
                GameEngine.render();
                ListScreen.drawHeaderRow(241);
                ListScreen.drawBackground();
            }
        }
        ListScreen.drawRows(null);
        GameCanvas.drawMessageOverlay();
    }

    /**
     * Help topic list whose label id is taken from selectionLimit, set by the screen that opened
     * this list.
     */
    public static final void drawHelpTopicList() {
        GameCanvas.handleMenuInput();
        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(GameCanvas.selectionLimit, GameCanvas.labelY);
            ListScreen.drawHeaderIfVisible();
        }

        ListScreen.drawRows(null);
        GameCanvas.drawMessageOverlay();
    }

    /**
     * Glossary with tabs. Left and right input switches topic and reloads the text area; other
     * input scrolls the current text.
     */
    public static final void drawGlossary() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 1) {
            setNextState(-1);
        } else if ((GameCanvas.inputHistory[4] & 0x280c) != 0) {
            if ((GameCanvas.inputHistory[4] & 0x2008) != 0) {
                // Next and previous tabs wrap in both directions, so menuSelection stays in
                // 0..menuCount - 1.
                GameCanvas.menuSelection = (GameCanvas.menuSelection + 1) % GameCanvas.menuCount;
            } else if (--GameCanvas.menuSelection < 0) {
                GameCanvas.menuSelection = GameCanvas.menuCount - 1;
            }

            // Each tab change reloads item 0 for the new topic. helpTextIds gives the text id, and
            // the area starts at y 56 with a height of 70, matching the fill drawn below.
            GameCanvas.setupMenuItem(0, GameCanvas.helpTextIds[GameCanvas.menuSelection], 56, 70, 0, false);
        } else {
            // With no tab change, updateScroll(0) handles the input for the current text.
            GameCanvas.updateScroll(0);
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawProgressBar(1, 0, 40, 156, 0, false);

            // The tab title is string 156 + menuSelection, so tab 2 shows string 158.
            GameCanvas.drawText(GameCanvas.stringTable[156 + GameCanvas.menuSelection], 88, 46, Graphics.VCENTER | Graphics.HCENTER);
            ListScreen.drawTab(GameCanvas.menuSelection, 16, 152, 43);
            ListScreen.drawRowBand(56, 126, (byte) 1);
        }

        // The area is cleared and drawMenuItems is called on every frame, not only on full redraws,
        // so its content can change without a full redraw.
        GameCanvas.graphics.setColor(0xcccccc);
        GameCanvas.graphics.fillRect(0, 56, 176, 70);

        GameCanvas.drawMenuItems();

        GameCanvas.drawMessageOverlay();
    }

    /**
     * Plain help menu list with the fixed label 139.
     */
    public static final void drawHelpMenu() {
        GameCanvas.handleMenuInput();
        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(139, GameCanvas.labelY);

            ListScreen.drawHeaderIfVisible();
        }

        ListScreen.drawRows(null);
        GameCanvas.drawMessageOverlay();
    }

    /**
     * Paged help with tabs. Each tab is either a list of text rows, some with icons, or a single
     * scrolling item drawn by drawMenuItems.
     */
    public static final void drawHelpPages() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 1) {
            setNextState(-1);
        } else if ((GameCanvas.inputHistory[4] & 0x280c) != 0) {
            if ((GameCanvas.inputHistory[4] & 0x2008) != 0) {
                GameCanvas.menuSelection = (GameCanvas.menuSelection + 1) % GameCanvas.menuCount;
            } else if (--GameCanvas.menuSelection < 0) {
                GameCanvas.menuSelection = GameCanvas.menuCount - 1;
            }

            // State 18 reads the info page table and other states the game mode page table. Each
            // table has 2 entries per tab: the item id, then its row count.
            if (GameCanvas.stateCurrent == 18) {
                GameCanvas.selectionLimit = GameCanvas.infoHelpPages[(GameCanvas.menuSelection << 1) + 1];
                GameCanvas.setupMenuItem(0, GameCanvas.infoHelpPages[GameCanvas.menuSelection << 1], 58, 130, GameCanvas.selectionLimit, true);
            } else {
                GameCanvas.selectionLimit = GameCanvas.modeHelpPages[(GameCanvas.menuSelection << 1) + 1];
                GameCanvas.setupMenuItem(0, GameCanvas.modeHelpPages[GameCanvas.menuSelection << 1], 58, 130, GameCanvas.selectionLimit, true);
            }
        } else {
            GameCanvas.updateScroll(0);
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawProgressBar(1, 0, 30, 156, 0, false);
            // messageId is the first title id of this help set, and tab n shows string messageId +
            // n.
            GameCanvas.drawText(GameCanvas.stringTable[GameCanvas.messageId + GameCanvas.menuSelection], 88, 36, Graphics.VCENTER | Graphics.HCENTER);
            ListScreen.drawTab(GameCanvas.menuSelection, 30, 138, 33);
        }

        GameCanvas.graphics.setColor(0xcccccc);
        // textBoxHeight is set elsewhere, so this box keeps its height from earlier screens until that
        // code updates it.
        GameCanvas.graphics.fillRect(0, 58, 176, GameCanvas.textBoxHeight);

        // A row count above 1 lists text rows starting at string menuItemPos[0]. Otherwise the bar
        // graphic is drawn instead.
        if (GameCanvas.selectionLimit > 1) {
            // menuItemPos was filled by setupMenuItem: entry 0 is the first string id, entry 1 the
            // x, entry 2 the starting y, entry 3 the anchor passed to drawWrappedText, and entries
            // 5 and 6 the top and height of the list clip.
            final int rowOffset = GameCanvas.menuItemPos[0];
            int rowPos = GameCanvas.menuItemPos[2];

            for (int i = 0; i < GameCanvas.selectionLimit; i++) {
                int rowPosX = GameCanvas.menuItemPos[1];
                // The cases key on the string id, while the icon frame follows the loop index i.
                // With i = 2 the sheet is drawn 10 px higher inside the 8x5 clip.
                switch (rowOffset + i) {
                    case 186:
                    case 187:
                    case 188:
                        GameCanvas.graphics.setClip(0, GameCanvas.menuItemPos[5], 176, GameCanvas.menuItemPos[6]);
                        // The list clip from menuItemPos[5..6] is narrowed further to the one icon
                        // frame.
                        GameCanvas.graphics.clipRect(rowPosX, rowPos, 8, 5);
                        GameCanvas.graphics.drawImage(GameEngine.spriteSheet, rowPosX, rowPos - i * 5, Graphics.TOP | Graphics.LEFT);
                        // rows with an icon start their text further right
                        rowPosX = 25;
                        break;
                    case 190:
                        GameCanvas.graphics.setClip(0, GameCanvas.menuItemPos[5], 176, GameCanvas.menuItemPos[6]);
                        GameEngine.drawBallMarker(rowPosX + 2, rowPos + 2);
                        rowPosX = 25;
                        break;
                    case 191:
                        GameCanvas.graphics.setClip(0, GameCanvas.menuItemPos[5], 176, GameCanvas.menuItemPos[6]);
                        GameEngine.drawRadarDot(rowPosX + 2, rowPos + 2, 0);
                        rowPosX = 25;
                        break;
                    default:
                        break;
                }

                // Each row moves down by its wrapped height plus 8 px, so strings that wrap to
                // several lines push the later rows down.
                GameCanvas.drawWrappedText(GameCanvas.stringTable[rowOffset + i], '|', rowPosX, rowPos, GameCanvas.menuItemPos[3], 0);
                rowPos += 8 + GameCanvas.textHeight(GameCanvas.stringTable[rowOffset + i]);
            }
        } else {
            GameCanvas.drawMenuItems();
        }

        // The band is drawn after the content, from y 58 down to 58 + textBoxHeight.
        ListScreen.drawRowBand(58, 58 + GameCanvas.textBoxHeight, (byte) 1);

        GameCanvas.drawMessageOverlay();
    }

    /**
     * About screen with three pages (entries, team list, closing text) that the left and right
     * input steps through.
     */
    public static final void drawAboutPages() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 1) {
            setNextState(-1);
        } else if ((GameCanvas.inputHistory[4] & 0x804) != 0) {
            // The list has three pages: pageIndex 0 is the entries, 1 is the paged team list and 2
            // is the closing text. Moving past either end of one page enters the next page,
            // wrapping around.
            switch (GameCanvas.pageIndex) {
                case 0:
                    if (GameCanvas.scrollStart == 0) {
                        GameCanvas.pageIndex = 2;
                        break;
                    }
                    // On page 0 a back step passes scrollStart to setVisibleEnd, and a forward
                    // step passes scrollEnd to setVisibleStart. At either end of the entries the
                    // step switches page instead.
                    ListScreen.setVisibleEnd(GameCanvas.scrollStart);
                    break;
                case 1:
                    if (GameCanvas.scrollStart == 0) {
                        GameCanvas.pageIndex = 0;
                        ListScreen.setVisibleEnd(GameCanvas.sequenceCount);
                        break;
                    }
                    // On page 1 scrollStart counts heading-and-name pairs and moves by 2. At 12
                    // the draw loop starts at entry 24 and shows the last two of the 14 pairs.
                    GameCanvas.scrollStart -= 2;
                    break;
                default:
                    // Going back from page 2 opens page 1 at its last position, scrollStart 12.
                    GameCanvas.pageIndex = 1;
                    GameCanvas.scrollStart = 13;
                    GameCanvas.scrollStart = 12;
                    break;
            }
        } else if ((GameCanvas.inputHistory[4] & 0x2008) != 0) {
            switch (GameCanvas.pageIndex) {
                case 0:
                    if (GameCanvas.scrollEnd >= GameCanvas.sequenceCount) {
                        GameCanvas.pageIndex = 1;
                        GameCanvas.scrollStart = 0;
                        break;
                    }
                    ListScreen.setVisibleStart(GameCanvas.scrollEnd);
                    break;
                case 1:
                    if (GameCanvas.scrollStart >= 12) {
                        GameCanvas.pageIndex = 2;
                        break;
                    }
                    GameCanvas.scrollStart += 2;
                    break;
                default:
                    // Going forward from page 2 wraps to page 0, showing the first window of
                    // entries.
                    GameCanvas.pageIndex = 0;
                    ListScreen.setVisibleStart(0);
                    break;
            }
        } else if (GameCanvas.inputMode == 1) {
            setNextState(-1);
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(0, GameCanvas.labelY);
            ListScreen.drawProgressBar(1, 0, 38, 151, 0, false);
            ListScreen.drawTab(0, 40, 128, 41);
            GameCanvas.graphics.setColor(0xcccccc);

            int y = 54;

            switch (GameCanvas.pageIndex) {
                case 0:
                    GameCanvas.drawText(GameCanvas.stringTable[195], 88, 44, Graphics.VCENTER | Graphics.HCENTER);

                    // Row 0 shows the application name from its properties. Other rows take ids
                    // from every second entry of sequenceData.
                    for (int i = GameCanvas.scrollStart; i < GameCanvas.scrollEnd; i++) {
                        String str = "";
                        String line;

                        if (i == 0) {
                            line = GameCanvas.midlet.getAppProperty("MIDlet-Name");
                        } else {
                            // Rows other than 0 take their string id from the even entries of
                            // sequenceData, so row 3 reads sequenceData[6].
                            final int id = GameCanvas.sequenceData[i << 1];

                            // Id 320 builds a version line: the string plus the MIDlet-Version
                            // attribute, then, when MIDlet-Build is present, a separator, string 7
                            // and the build value.
                            if (id == 320) {
                                line = str + GameCanvas.stringTable[id] + ' ' + GameCanvas.midlet.getAppProperty("MIDlet-Version");
                                String build = GameCanvas.midlet.getAppProperty("MIDlet-Build");

                                if (build != null) {
                                    line = line + " - " + GameCanvas.stringTable[7] + ' ' + build;
                                }
                            } else {
                                // Other ids index namePool directly instead of stringTable.
                                line = GameCanvas.namePool[id];
                            }
                        }

                        // Each row is as tall as its wrapped text plus 10 px. textBoxHeight is
                        // overwritten row by row.
                        GameCanvas.textBoxHeight = GameCanvas.textHeight(line) + 10;
                        GameCanvas.graphics.fillRect(0, y, 176, GameCanvas.textBoxHeight);
                        GameCanvas.drawWrappedText(line, '|', 8, y + (GameCanvas.textBoxHeight >> 1), Graphics.VCENTER | Graphics.LEFT, -1);
                        y += GameCanvas.textBoxHeight;
                    }
                    break;

                case 1: {
                    GameCanvas.drawText(GameCanvas.stringTable[77], 88, 44, Graphics.VCENTER | Graphics.HCENTER);

                    // titlesLeft limits the page to two headings, and the loop breaks when a third
                    // heading would start. Each page therefore shows two heading-and-name pairs.
                    int titlesLeft = 2;
                    for (int i = GameCanvas.scrollStart << 1; i < 28; i++) {
                        String str;

                        // odd entries are names, even entries are their headings
                        if ((i & 1) != 0) {
                            str = GameCanvas.nameCache[i >> 1];
                        } else {
                            if (titlesLeft-- <= 0) {
                                break;
                            }

                            // Headings come from string 326 plus the pair index, so pair 5 uses
                            // string 331.
                            str = GameCanvas.stringTable[326 + (i >> 1)];
                        }

                        GameCanvas.textBoxHeight = GameCanvas.textHeight(str) + 8;

                        if ((i & 1) != 0) {
                            // Name boxes are 8 px taller than heading boxes, making their total
                            // height the text height plus 16, with the text centred in the upper
                            // part.
                            GameCanvas.graphics.fillRect(0, y, 176, GameCanvas.textBoxHeight + 8);
                            GameCanvas.drawWrappedText(str, '|', 88, y + (GameCanvas.textBoxHeight >> 1), Graphics.VCENTER | Graphics.HCENTER, -1);
                            y += GameCanvas.textBoxHeight + 8;
                        } else {
                            GameCanvas.graphics.fillRect(0, y, 176, GameCanvas.textBoxHeight);
                            GameCanvas.drawWrappedText(str, '|', 8, y + (GameCanvas.textBoxHeight >> 1), Graphics.VCENTER | Graphics.LEFT, -1);
                            y += GameCanvas.textBoxHeight;
                        }
                    }

                    break;
                }

                default:
                    GameCanvas.drawText(GameCanvas.stringTable[77], 88, 44, Graphics.VCENTER | Graphics.HCENTER);
                    // The closing page shows string 87 in one box, 32 px taller than its text,
                    // starting at y 54.
                    GameCanvas.textBoxHeight = GameCanvas.textHeight(GameCanvas.stringTable[87]) + 32;
                    GameCanvas.graphics.fillRect(0, 54, 176, GameCanvas.textBoxHeight);

                    GameCanvas.drawWrappedText(GameCanvas.stringTable[87], '|', 88, 54 + (GameCanvas.textBoxHeight >> 1), Graphics.VCENTER | Graphics.HCENTER, -1);
                    y = 54 + GameCanvas.textBoxHeight;
                    break;
            }

            // Each page leaves y just below its last box, so the band fits the content drawn on
            // that page.
            ListScreen.drawRowBand(54, y, (byte) 1);
        }

        GameCanvas.drawMessageOverlay();
    }

    /**
     * Link screen. Confirm opens demoUrl when one is set; any other decision returns.
     */
    public static final void drawWebLinkScreen() {
        GameCanvas.handleMenuInput();

        // inputMode -1 means no decision this frame, so the text scrolls. Back, or a confirm with
        // no demoUrl, pops the stack.
        if (GameCanvas.inputMode == -1) {
            GameCanvas.updateScroll(0);
        } else if (GameCanvas.demoUrl != null && GameCanvas.inputMode == 0) {
            try {
                GameCanvas.midlet.platformRequest(GameCanvas.demoUrl);
            } catch (final Throwable t) {
            }

            setNextState(62);
        } else {
            setNextState(-1);
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);

            // State 22 shows label 132, and any other state using this method shows label 130.
            if (GameCanvas.stateCurrent == 22) {
                ListScreen.drawLabelRow(132, GameCanvas.labelY);
            } else {
                ListScreen.drawLabelRow(130, GameCanvas.labelY);
            }

            GameCanvas.graphics.setColor(0xcccccc);
            // The box height is whatever textBoxHeight holds on entry; the fill and the band below
            // both use it.
            GameCanvas.graphics.fillRect(0, 65, 176, GameCanvas.textBoxHeight);

            GameCanvas.drawMenuItems();

            ListScreen.drawRowBand(65, 65 + GameCanvas.textBoxHeight, (byte) 1);
        }

        GameCanvas.drawMessageOverlay();
    }

    /**
     * Confirmation dialog. Coming from state 59, the state runMatch enters on pause, it draws over
     * the rendered game frame with the title placed textBoxHeight + 8 px above menuTop. From other
     * states it uses the menu gradient with the title at y 68.
     */
    public static final void drawDialogScreen() {
        GameCanvas.handleMenuInput();
        GameCanvas.runMenuStep(true);
        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            if (GameCanvas.statePrevious != 59) {
                ListScreen.drawGradientBackground(0x000000, 0x666688);
                ListScreen.drawLabelRow(GameCanvas.messageId, GameCanvas.labelY);
                ListScreen.drawTitle(GameCanvas.statusMessage, 68);
            } else {
                GameEngine.render();
                ListScreen.drawHeaderRow(GameCanvas.messageId);
                ListScreen.drawTitle(GameCanvas.statusMessage, GameCanvas.menuTop - GameCanvas.textBoxHeight - 8);
                ListScreen.drawBackground();
            }
        }

        ListScreen.drawRows(null);

        GameCanvas.drawMessageOverlay();
    }

    public static final void initRegionSelect() {
        // Both branches use 3 columns. Modes above 5 show 5 regions (mask 62 hides region 0), and
        // the others show all 6.
        if (GameCanvas.gameType > 5) {
            GameCanvas.gridColumns = 3;
            GameCanvas.gridTileCount = 5;
            GameCanvas.gridTileMask = 62;
            GameCanvas.gridStartX = 33;
        } else {
            GameCanvas.gridColumns = 3;
            GameCanvas.gridTileCount = 6;
            GameCanvas.gridTileMask = 63;
            GameCanvas.gridStartX = 33;
        }

        // pageCount is a ceiling division of tiles by columns. 5 tiles in 3 columns give 1 plus 1
        // = 2 rows, and 6 tiles give exactly 2.
        GameCanvas.pageCount = GameCanvas.gridTileCount / GameCanvas.gridColumns;

        if ((GameCanvas.gridTileCount % GameCanvas.gridColumns) != 0) {
            ++GameCanvas.pageCount;
        }

        // The cursor and selectionLimit start at 0 before any restored position is applied below.
        GameCanvas.tooltipId = 1;
        GameCanvas.softKeyIndex = 0xEB;
        GameCanvas.selectionLimit = 0;
        GameCanvas.menuSelection = 0;

        // On a fresh entry (empty stack) both team slots and all picks are cleared. The stack is
        // seeded with the states to return to: state 4 at the bottom, then 24 for mode 1 or 65 for
        // modes 3 to 5.
        if (GameCanvas.stateStack == 0L) {
            GameCanvas.teamSlots[0] = null;
            GameCanvas.teamSlots[1] = null;

            GameCanvas.rightTeamList = -1;
            GameCanvas.leftTeamList = -1;
            GameCanvas.leftPick = -1;
            GameCanvas.rightPick = -1;

            GameCanvas.resetHoldCounter();

            pushState(4);

            if (GameCanvas.gameType == 1) {
                pushState(24);
            } else if (GameCanvas.gameType == 5 || GameCanvas.gameType == 4 || GameCanvas.gameType == 3) {
                pushState(65);
            }
        } else if (GameCanvas.leftTeamList != -1) {
            // pick the cursor position from the pending team list id
            int id;
            // A pending right list takes priority over the left one, and the left list is used
            // only while team slot 0 is empty. Each id is consumed by resetting its field to -1.
            if (GameCanvas.rightTeamList != -1) {
                id = GameCanvas.rightTeamList;
                GameCanvas.rightTeamList = -1;
            } else if (GameCanvas.teamSlots[0] == null) {
                id = GameCanvas.leftTeamList;
                GameCanvas.leftTeamList = -1;
            } else {
                id = -1;
            }

            // Demo mode skips restoring the cursor, so it stays on region 0.
            if (!GameCanvas.demoMode && id > -1) {
                // This walks the keyMap pairs until the stage id matches. For every shown stage
                // (bit set in gridTileMask) passed on the way, menuSelection moves one step. An id
                // missing from keyMap runs past the end of the array.
                for (int slot = 0; id != GameCanvas.keyMap[slot << 1]; slot++) {
                    if ((GameCanvas.gridTileMask & (1 << slot)) != 0) {
                        GameCanvas.selectionLimit = slot;
                        ++GameCanvas.menuSelection;
                    }
                }
            }
        }

        // The title depends on the left team list, then on mode 6.
        if (GameCanvas.leftTeamList != -1) {
            GameCanvas.messageId = 267;
        } else if (GameCanvas.gameType == 6) {
            GameCanvas.messageId = 266;
        } else {
            GameCanvas.messageId = 268;
        }
    }

    /**
     * Region grid. Only the regions whose bit is set in gridTileMask are drawn, and the cursor
     * counts shown tiles, not region numbers.
     */
    public static final void drawRegionSelect() {
        GameCanvas.handleMenuInput();
        if (GameCanvas.inputMode == 1) {
            setNextState(-1);
        } else if (GameCanvas.inputMode == 0) {
            setNextState(38);
        } else if (!GameCanvas.demoMode) {
            ListScreen.advanceCursor(GameCanvas.gridTileCount, GameCanvas.gridColumns, GameCanvas.pageCount, true);
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);

            ListScreen.drawLabelRow(GameCanvas.messageId, GameCanvas.labelY);

            // Once team slot 0 is filled, the chosen team's title bar and detail panel are shown
            // above the grid.
            if (GameCanvas.teamSlots[0] != null) {
                ListScreen.drawTitleBar(33, 17, 23);
                ListScreen.drawDetailPanel(0, 35, 4, false, false);
            }

            // Each row of region tiles is 42 px tall: a 32-px thumbnail plus spacing.
            final int panelHeight = GameCanvas.pageCount * 42;

            GameCanvas.graphics.setColor(0xcccccc);
            GameCanvas.graphics.fillRect(0, 80, 176, panelHeight);

            ListScreen.drawRowBand(80, panelHeight + 80, (byte) 3);

            int x = GameCanvas.gridStartX;
            int y = 85;
            int stage = 0;
            int shown = 0;

            // only stages whose bit is set in the mask are shown
            while (shown < GameCanvas.gridTileCount) {
                // stage counts through all mask bits, while shown counts only the tiles drawn. The
                // loop ends once gridTileCount tiles are out.
                if ((GameCanvas.gridTileMask & 1 << stage) != 0) {
                    if (GameCanvas.menuSelection == shown) {
                        // The tile under the cursor writes its region number to selectionLimit,
                        // which the title lookup after the loop reads. With mask 62, cursor 0
                        // gives region 1, because region 0 is skipped.
                        GameCanvas.selectionLimit = stage;
                        GameCanvas.graphics.setColor(0xeeeeee);
                        GameCanvas.graphics.drawRect(x - 3, y - 3, 35, 37);
                        GameCanvas.graphics.setColor(0xcc0011);
                        GameCanvas.graphics.drawRect(x - 2, y - 2, 33, 35);
                    }

                    GameCanvas.graphics.setColor(0x667766);
                    GameCanvas.graphics.drawRect(x - 1, y - 1, 31, 33);

                    GameCanvas.graphics.setClip(x, y, 30, 32);
                    // Thumbnails are 32 px apart in the strip, so region s is drawn from y - s *
                    // 32 inside a 30x32 clip.
                    GameCanvas.graphics.drawImage(GameCanvas.imageRegionThumbnails, x, y - (stage << 5), Graphics.TOP | Graphics.LEFT);

                    if (GameCanvas.demoMode && stage != 0) {
                        // In demo mode every region but region 0 is covered by the cursor image
                        // repeated every 10 px, at y, y + 10, y + 20 and y + 30.
                        int lockY = y;
                        do {
                            GameCanvas.graphics.drawImage(GameCanvas.imageCursor, x, lockY, Graphics.TOP | Graphics.LEFT);
                            lockY += 10;
                        } while (lockY < y + 32);
                    }

                    GameCanvas.graphics.setClip(0, 0, 176, 220);

                    shown++;

                    // A row holds gridColumns tiles 40 px apart. When fewer than a full row
                    // remain, the next row starts 20 px further right, so with 5 tiles the last
                    // two start at x 53 and stay centred under the three above.
                    if (shown % GameCanvas.gridColumns != 0) {
                        x += 40;
                    } else {
                        x = GameCanvas.gridStartX;

                        if (GameCanvas.gridTileCount - shown < GameCanvas.gridColumns) {
                            x += 20;
                        }

                        y += 42;
                    }
                }
                stage++;
            }

            ListScreen.drawProgressBar(1, 0, 64, 151, 0, false);
            ListScreen.drawTab(GameCanvas.menuSelection, 30, 138, 67);

            // keyMap holds 2 entries per region, and the odd one is the title string id.
            GameCanvas.drawText(GameCanvas.stringTable[GameCanvas.keyMap[(GameCanvas.selectionLimit << 1) + 1]], 88, 70, Graphics.VCENTER | Graphics.HCENTER);
        }

        GameCanvas.drawMessageOverlay();
    }

    /**
     * Team grid. The first confirm picks the player's team into slot 0, and later confirms pick
     * the opponent for slot 1, with the next state depending on the game mode.
     */
    public static final void drawTeamSelect() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 1) {
            setNextState(-1);
        } else {
            if (GameCanvas.inputMode == 0) {
                // With slot 0 still empty, the cursor picks the player's team and
                // loadOpponentTeam(0) builds flag A.
                if (GameCanvas.teamSlots[0] == null) {
                    GameCanvas.leftPick = GameCanvas.menuSelection;
                    GameCanvas.imageFlagA = GameCanvas.loadOpponentTeam(0, GameCanvas.leftPick);

                    if (GameCanvas.gameType > 5) {
                        setNextState(31);
                    } else if (GameCanvas.gameType == 2) {
                        // Mode 2 uses the same team on both sides and goes to state 10.
                        GameCanvas.rightPick = GameCanvas.leftPick;
                        GameCanvas.imageFlagB = GameCanvas.loadOpponentTeam(1, GameCanvas.rightPick);

                        setNextState(10);
                    } else if (GameCanvas.gameType != 3 && GameCanvas.gameType != 4) {
                        setNextState(37);
                    } else {
                        // Modes 3 and 4 load team list 7, take its entry 0 as the opponent and
                        // push state 38. State 66 follows in mode 3 and state 40 in mode 4.
                        GameCanvas.loadTeamList(7);

                        GameCanvas.rightPick = 0;
                        GameCanvas.imageFlagB = GameCanvas.loadOpponentTeam(1, GameCanvas.rightPick);
                        pushState(38);

                        if (GameCanvas.gameType == 3) {
                            setNextState(66);
                        } else {
                            setNextState(40);
                        }
                    }
                } else {
                    // With slot 0 filled, the cursor picks the opponent for slot 1 and the screen
                    // goes to state 39.
                    GameCanvas.rightPick = GameCanvas.menuSelection;
                    GameCanvas.imageFlagB = GameCanvas.loadOpponentTeam(1, GameCanvas.rightPick);

                    setNextState(39);
                }
                // teamData is dropped on every confirm, after the picks above have used it. The
                // return skips the drawing below, which reads teamData.
                GameCanvas.teamData = null;
                return;
            }

            // Demo mode limits the cursor to the first 8 entries, or 2 with demoTypeOne, on a
            // single page.
            if (!GameCanvas.demoMode) {
                ListScreen.advanceCursor(GameCanvas.rosterSize, 8, GameCanvas.pageCount, false);
            } else if (!GameCanvas.demoTypeOne) {
                ListScreen.advanceCursor(8, 8, 1, false);
            } else {
                ListScreen.advanceCursor(2, 8, 1, false);
            }
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(GameCanvas.messageId, GameCanvas.labelY);

            ListScreen.drawTitleBar(33, 17, 23);
            ListScreen.drawFrame(50, 53, 75, 48);
            ListScreen.drawRadarChart();

            if (GameCanvas.teamSlots[0] == null) {
                ListScreen.drawDetailPanel(0, 35, 4, true, true);
            } else {
                ListScreen.drawDetailPanel(0, 35, 4, false, true);
                ListScreen.drawDetailPanel(1, 35, 8, true, true);
            }

            ListScreen.drawProgressBar(1, 0, 107, 151, 0, false);

            // The name is read at twice the cursor index, so entry 3 shows teamNames[6].
            GameCanvas.drawText(GameCanvas.teamNames[GameCanvas.menuSelection << 1], 88, 113, Graphics.VCENTER | Graphics.HCENTER);
            ListScreen.drawTab(GameCanvas.menuSelection, 26, 142, 110);

            // The grid shows at most 4 rows of 17 px, 68 px in all; with pageCount 2 it is 34 px.
            final int gridHeight = (GameCanvas.pageCount > 4) ? 68 : 17 * GameCanvas.pageCount;

            ListScreen.drawRowBand(123, gridHeight + 123, (byte) 0);
            GameCanvas.graphics.setColor(0xcccccc);
            GameCanvas.graphics.fillRect(0, 123, 176, gridHeight);

            // The loop runs from scrollStart to whichever of rosterSize and scrollEnd is smaller,
            // 8 boxes per row. Boxes are 22 px apart from x 2 and 17 px apart from y 126, so i = 9
            // sits at x 24, y 143.
            for (int i = 0; i + GameCanvas.scrollStart < GameCanvas.rosterSize && i + GameCanvas.scrollStart < GameCanvas.scrollEnd; i++) {
                final int j = i + GameCanvas.scrollStart;
                final int x = 2 + 22 * (i % 8);
                final int y = 126 + 17 * (i / 8);

                // already chosen entry
                if (GameCanvas.leftPick == j && GameCanvas.leftTeamList == GameCanvas.rightTeamList) {
                    GameCanvas.graphics.setColor(0xeeeeee);
                    GameCanvas.graphics.drawRect(x - 3, y - 3, 22, 16);
                    GameCanvas.graphics.setColor(0xcc0011);
                    GameCanvas.graphics.drawRect(x - 2, y - 2, 20, 14);
                    GameCanvas.graphics.setColor(0x660000);
                    GameCanvas.graphics.drawRect(x - 1, y - 1, 18, 12);
                }

                // cursor
                if (GameCanvas.menuSelection == j) {
                    GameCanvas.graphics.setColor(0x666633);
                    GameCanvas.graphics.drawRect(x - 2, y - 2, 20, 14);
                }

                // teamData uses 5 entries per item, and offset 1 is the colour.
                ListScreen.drawColorBox(x, y, GameCanvas.teamData[j * 5 + 1], 0);

                // Demo mode covers the entries past the first 8, or past the first 2 with
                // demoTypeOne, with the cursor image clipped to the box interior.
                if (GameCanvas.demoMode && (!GameCanvas.demoTypeOne && i >= 8 || GameCanvas.demoTypeOne && i >= 2)) {
                    GameCanvas.graphics.setClip(x + 1, y + 1, 15, 9);
                    GameCanvas.graphics.drawImage(GameCanvas.imageCursor, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                    GameCanvas.graphics.setClip(0, 0, 176, 220);
                }
            }

            ListScreen.drawScrollArrows(GameCanvas.rosterSize, 166, 112, gridHeight + 123 + 3, 4);
        }

        GameCanvas.drawMessageOverlay();
    }

    /**
     * Kit selection for both sides. The two pickers change through a 2-bit counter, the kit
     * figures animate over 6 frames, and the animated part is drawn outside the dirty check on
     * every frame.
     */
    public static final void drawKitSelect() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 1) {
            // Back drops the kit images and players; modes above 5 also clear the opponent's slot,
            // flag and pick.
            GameCanvas.imageFrames = null;
            GameCanvas.imageFramesAlt = null;
            GameCanvas.players = null;

            GameCanvas.resetHoldCounter();

            if (GameCanvas.gameType > 5) {
                GameCanvas.teamSlots[1] = null;
                GameCanvas.imageFlagB = null;
                GameCanvas.rightPick = -1;
            }

            setNextState(-1);
            return;
        }

        if (GameCanvas.inputMode == 0) {
            // A confirm goes to state 10 in mode 5 and to state 40 in every other mode.
            if (GameCanvas.gameType == 5) {
                setNextState(10);
            } else {
                setNextState(40);
            }
        } else if ((GameCanvas.inputHistory[4] & 0x280c) != 0) {
            if ((GameCanvas.inputHistory[4] & 0x2008) != 0) {
                // The 0x2008 bits step selectorSlot down and the 0x804 bits step it up. Only its
                // low bits are used: -1 gives left (-1 >> 1) & 1 = 1 and right (0 >> 1) & 1 = 0,
                // the same as 3.
                GameCanvas.selectorSlot--;
            } else if ((GameCanvas.inputHistory[4] & 0x804) != 0) {
                GameCanvas.selectorSlot++;
            }

            // The two pickers take bit 1 of selectorSlot and of selectorSlot + 1. As selectorSlot counts
            // 0, 1, 2, 3 they show (0, 0), (0, 1), (1, 1), (1, 0), so one step changes only one side.
            GameCanvas.leftSlot = (GameCanvas.selectorSlot >> 1) & 1;
            GameCanvas.rightSlot = ((GameCanvas.selectorSlot + 1) >> 1) & 1;
        }

        if (GameCanvas.frameCounter % 2 == 0) {
            // selectionLimit serves here as an animation frame from 0 to 5, advanced on even
            // frameCounter values. Frame 4 draws each kit strip from 132 - 112.
            GameCanvas.selectionLimit = ++GameCanvas.selectionLimit % 6;
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(269, GameCanvas.labelY);

            ListScreen.drawTitleBar(33, 17, 23);
            ListScreen.drawFrame(50, 53, 75, 48);
            ListScreen.drawRadarChart();

            ListScreen.drawDetailPanel(0, 35, 4, false, true);
            ListScreen.drawDetailPanel(1, 35, 8, false, true);

            ListScreen.drawProgressBar(1, 0, 107, 151, 0, false);

            GameCanvas.drawText(GameCanvas.stringTable[319], 88, 113, Graphics.VCENTER | Graphics.HCENTER);
            ListScreen.drawTab(GameCanvas.menuSelection, 26, 142, 110);

            GameCanvas.graphics.setColor(0xcccccc);
            GameCanvas.graphics.fillRect(0, 123, 176, 46);
            ListScreen.drawRowBand(123, 169, (byte) 3);
        }

        // The picker labels, figures and kit strips are drawn on every frame, so they follow the
        // selection without a full redraw.
        GameCanvas.drawText(GameCanvas.stringTable[288 + GameCanvas.leftSlot], 32, 133, Graphics.TOP | Graphics.RIGHT);
        GameCanvas.drawText(GameCanvas.stringTable[288 + GameCanvas.rightSlot], 144, 133, Graphics.TOP | Graphics.LEFT);
        GameCanvas.graphics.drawImage(GameCanvas.imageFrames[2 + GameCanvas.leftSlot], 26, 143, Graphics.TOP | Graphics.HCENTER);
        // Transform 2 is Sprite.TRANS_MIRROR, so the right-side figure is the left-side frame
        // flipped horizontally.
        GameCanvas.graphics.drawRegion(GameCanvas.imageFramesAlt[2 + GameCanvas.rightSlot], 0, 0, 15, 22, 2, 150, 143, Graphics.TOP | Graphics.HCENTER);
        GameCanvas.graphics.setColor(0xAAAA77);
        GameCanvas.graphics.fillRect(43, 129, 29, 34);
        GameCanvas.graphics.fillRect(104, 129, 29, 34);
        GameCanvas.graphics.setColor(0x888855);
        GameCanvas.graphics.drawRect(43, 129, 29, 34);
        GameCanvas.graphics.drawRect(104, 129, 29, 34);

        // Each kit strip is clipped to one 18x28 frame inside its box, and the clip is reset to
        // the full screen afterwards.
        GameCanvas.graphics.setClip(48, 132, 18, 28);
        GameCanvas.graphics.drawImage(GameCanvas.imageFrames[GameCanvas.leftSlot], 48, 132 - GameCanvas.selectionLimit * 28, Graphics.TOP | Graphics.LEFT);
        GameCanvas.graphics.setClip(110, 132, 18, 28);
        GameCanvas.graphics.drawImage(GameCanvas.imageFramesAlt[GameCanvas.rightSlot], 110, 132 - GameCanvas.selectionLimit * 28, Graphics.TOP | Graphics.LEFT);
        GameCanvas.graphics.setClip(0, 0, 176, 220);

        GameCanvas.drawMessageOverlay();
    }

    public static final void initPreMatchMenu() {
        // On a fresh entry the stack is seeded in push order, and pops return in reverse: for
        // modes other than 4 the next pops give 39, 38, 37, 38, 37, then 24 and 4.
        if (GameCanvas.stateStack == 0L) {
            pushState(4);
            if (GameCanvas.gameType == 4) {
                pushState(65);
            } else {
                pushState(24);
            }

            pushState(37);
            pushState(38);

            if (GameCanvas.gameType != 4) {
                pushState(37);
                pushState(38);
                pushState(39);
            }
        }

        // Palettes are reloaded only when no players are loaded.
        if (GameCanvas.players == null) {
            GameCanvas.reloadPalettes();
        }

        if (!GameCanvas.demoMode && GameCanvas.firstRunFlag == 0 && GameCanvas.gameType != 4) {
            ListScreen.setLevel(18, 53);
        } else {
            ListScreen.setLevel(18, 5);
        }

        // currentMenuData refers to the same array as stateMenuData[8], so writing entry 0 below
        // also changes the stored menu.
        GameCanvas.currentMenuData = GameCanvas.stateMenuData[8];

        boolean squadReady;

        // Only modes above 5 check the squad. It walks the 11 pitch slots, so players must
        // hold at least 11 units here.
        if (GameCanvas.gameType > 5) {
            // the squad counts as complete with at least 7 players on duty
            int onDuty = 0;
            int slot = 11;

            // slot-- > 0 visits slots 10 down to 0, counting units whose inactive flag is clear.
            while (slot-- > 0) {
                if (!GameCanvas.players[slot].inactive) {
                    ++onDuty;
                }
            }

            squadReady = onDuty >= 7;
        } else {
            squadReady = true;
        }

        if (squadReady) {
            // With a complete squad entry 0 carries data 18, and otherwise data 65.
            GameCanvas.currentMenuData[0] = 18;
        } else {
            GameCanvas.currentMenuData[0] = 65;
        }

        ListScreen.initList(65);
        GameCanvas.tooltipId = 1;
    }

    public static final void drawPreMatchMenu() {
        GameCanvas.handleMenuInput();

        // In mode 4 the 0x40 bit leaves without a menu step. It clears players, both picks, both
        // team slots and both flags, so team selection starts fresh.
        if (GameCanvas.gameType == 4 && (GameCanvas.inputHistory[4] & 0x40) != 0) {
            GameCanvas.players = null;

            GameCanvas.leftPick = -1;
            GameCanvas.rightPick = -1;

            GameCanvas.teamSlots[1] = null;
            GameCanvas.teamSlots[0] = null;

            GameCanvas.imageFlagB = null;
            GameCanvas.imageFlagA = null;

            setNextState(-1);
            GameCanvas.resetHoldCounter();
            return;
        }

        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(225, GameCanvas.labelY);
            ListScreen.drawHeaderIfVisible();
        }

        ListScreen.drawRows(null);
        GameCanvas.drawMessageOverlay();
    }

    /**
     * Lineup editor. Two picks swap players within one side or link and unlink substitutions
     * between pitch and bench, and the formation preview highlights both picks.
     */
    public static final void drawLineup() {
        GameCanvas.handleMenuInput();

        // The 0x40 bit leaves at once, whatever pick is pending.
        if ((GameCanvas.inputHistory[4] & 0x40) != 0) {
            setNextState(-1);
        } else if ((GameCanvas.inputHistory[4] & 0x1010) != 0) {
            // The first pick stores the slot and tints the highlight. The second pick acts and
            // then resets pendingIndex to -1 and the highlight colour. Picking the same slot twice
            // only cancels the pick.
            if (GameCanvas.pendingIndex == -1) {
                GameCanvas.pendingIndex = GameCanvas.menuSelection;
                GameCanvas.highlightColor = 0x88BBCC;
            } else {
                if (GameCanvas.pendingIndex != GameCanvas.menuSelection) {
                    // the first 11 slots are on the pitch, the rest on the bench
                    if ((GameCanvas.pendingIndex < 11) ^ (GameCanvas.menuSelection >= 11)) {
                        GameCanvas.swapPlayers(GameCanvas.pendingIndex, GameCanvas.menuSelection);
                    } else {
                        UnitSprite pitchUnit;
                        UnitSprite benchUnit;
                        // pitchUnit is always the pitch unit and benchUnit the bench unit, whichever
                        // of the two was picked first.
                        if (GameCanvas.pendingIndex < 11) {
                            pitchUnit = GameCanvas.players[GameCanvas.pendingIndex];
                            benchUnit = GameCanvas.players[GameCanvas.menuSelection];
                        } else {
                            pitchUnit = GameCanvas.players[GameCanvas.menuSelection];
                            benchUnit = GameCanvas.players[GameCanvas.pendingIndex];
                        }

                        // A bench unit with role 2 refuses the pick. This return, like the other
                        // returns below, leaves pendingIndex and the highlight set.
                        if (benchUnit.substitutionRole == 2) {
                            return;
                        }

                        if (pitchUnit.inactive || benchUnit.inactive) {
                            return;
                        }

                        // With no unitSlots there is nothing to link, so a pitch/bench pick is a
                        // plain swap.
                        if (GameEngine.unitSlots == null) {
                            // With a null unitSlots the pitch and bench players simply swap
                            // places.
                            GameCanvas.swapPlayers(GameCanvas.pendingIndex, GameCanvas.menuSelection);
                        } else if (pitchUnit.substitutionPartner != null) {
                            // unlink only the pair that belongs together
                            if (benchUnit.substitutionPartner != pitchUnit) {
                                return;
                            }

                            // Unlinking clears both ends, so neither unit keeps a dangling partner.
                            pitchUnit.substitutionRole = 0;
                            pitchUnit.substitutionPartner = null;
                            benchUnit.substitutionRole = 0;
                            benchUnit.substitutionPartner = null;
                            --GameCanvas.substitutionCount;
                        } else {
                            // benchUnit must be free and at most 3 links may exist
                            if (benchUnit.substitutionPartner != null || GameCanvas.substitutionCount >= 3) {
                                return;
                            }

                            // The pitch side gets substitutionRole 2 and the bench side 1, each pointing
                            // at the other. substitutionCount counts pairs, not units.
                            pitchUnit.substitutionRole = 2;
                            pitchUnit.substitutionPartner = benchUnit;
                            benchUnit.substitutionRole = 1;
                            benchUnit.substitutionPartner = pitchUnit;
                            ++GameCanvas.substitutionCount;
                        }
                    }
                }
                GameCanvas.pendingIndex = -1;
                GameCanvas.highlightColor = 0xDD0011;
            }
        } else {
            ListScreen.advanceSelection();
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(47, GameCanvas.altY);
        }

        ListScreen.drawSquadPanel(true);
        // Highlights the cursor slot and the first pick together. While nothing is picked,
        // pendingIndex is -1, and in Java 1 << -1 is bit 31.
        ListScreen.drawFormation(GameCanvas.formationLayoutA, 40, 43, (1 << GameCanvas.menuSelection) | (1 << GameCanvas.pendingIndex), false);

        GameCanvas.drawMessageOverlay();
    }

    public static final void initFormationSelect() {
        // Word 2 of team slot 0 packs the formation state that is read below and rewritten by
        // drawFormationSelect.
        final int team = GameCanvas.teamSlots[0][2];
        int selectedFormation;

        // Bit 12 of the team word marks the team's default formation, row 0. Its id is in bits
        // 8..11, as loaded with the team. Otherwise the chosen formation id is in bits 2..5 and its
        // row is id + 1.
        if ((team & 0x1000) != 0) {
            // the team's default formation
            selectedFormation = (team >> 8) & 0xf;
            GameCanvas.menuSelection = 0;
        } else {
            // one of the ten listed formations
            selectedFormation = (team >> 2) & 0xf;
            GameCanvas.menuSelection = selectedFormation + 1;
        }

        // Eleven rows of 5 shorts each. Row 0 is the default formation (label 88), and rows 1..10
        // are the listed formations.
        GameCanvas.currentMenuData = new short[55];

        GameCanvas.currentMenuData[0] = 88;
        // Row 0 carries the default formation id from bits 8..11 and an option count of 1.
        GameCanvas.currentMenuData[1] = (short) ((team >> 8) & 0xf);
        GameCanvas.currentMenuData[2] = 1;
        // Bits 6..7 of the team word are row 0's current option.
        GameCanvas.currentMenuData[3] = (short) ((team >> 6) & 0x3);
        GameCanvas.currentMenuData[4] = 0;

        // five shorts per row: label, id, option count, current option, x offset
        for (int formation = 0; formation < 10; formation++) {
            // Row n of the menu starts at n * 5, so formation 0 is row 1 at index 5 and formation
            // 9 is row 10 at index 50.
            final int rowStart = (formation + 1) * 5;

            GameCanvas.currentMenuData[rowStart] = -1;
            GameCanvas.currentMenuData[rowStart + 1] = (short) formation;
            // The option count per formation comes from formationVariants. A count of 0 draws the row as
            // disabled.
            GameCanvas.currentMenuData[rowStart + 2] = GameCanvas.formationVariants[formation];

            if (GameCanvas.menuSelection == formation + 1) {
                // Only the selected formation row keeps its option (bits 0..1). The others start at
                // option A.
                GameCanvas.currentMenuData[rowStart + 3] = (short) (team & 0x3);
            } else {
                GameCanvas.currentMenuData[rowStart + 3] = 0;
            }

            GameCanvas.currentMenuData[rowStart + 4] = 0;
        }

        // 8 rows are visible, and the selection is kept on the last visible row or lower.
        // menuSelection 9 gives the window 2..10.
        GameCanvas.scrollEnd = (GameCanvas.scrollStart = MathUtil.max(0, GameCanvas.menuSelection - 7)) + 8;

        // menuItemPos describes the description box: string 103 plus the formation id, x 91, y 122
        // and anchor 20 (TOP | LEFT), then the text height and a clip from y 122 that is 76 px
        // tall. These match the frame at 90, 121 drawn by drawFormationSelect.
        GameCanvas.menuItemPos = new int[7];

        GameCanvas.menuItemPos[0] = selectedFormation + 103;
        GameCanvas.menuItemPos[1] = 91;
        GameCanvas.menuItemPos[2] = 122;
        GameCanvas.menuItemPos[3] = 20;
        GameCanvas.menuItemPos[4] = GameCanvas.textHeight(GameCanvas.stringTable[GameCanvas.menuItemPos[0]]);
        GameCanvas.menuItemPos[5] = 122;
        GameCanvas.menuItemPos[6] = 76;

        // menuOffset is set to 45 here and again on each row change in drawFormationSelect.
        GameCanvas.menuOffset = 45;

        GameCanvas.softKeyIndex = -1;
        GameCanvas.tooltipId = 1;
    }

    public static final void drawFormationSelect() {
        // selectedRowStart is taken before input is handled. The old row's option reset and the
        // option cycling below both act on the row that was selected when the frame began.
        final int selectedRowStart = 5 * GameCanvas.menuSelection;
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 1) {
            setNextState(-1);
        } else if ((GameCanvas.inputHistory[4] & 0x201) != 0 && GameCanvas.menuSelection > 0
                || (GameCanvas.inputHistory[4] & 0x8002) != 0 && GameCanvas.menuSelection < 10) {
            AppMain.playSound(1, false);
            GameCanvas.previousSelection = GameCanvas.menuSelection;

            if (GameCanvas.menuSelection != 0) {
                // Leaving a formation row resets its shown option to A, while row 0 keeps its
                // option.
                GameCanvas.currentMenuData[selectedRowStart + 3] = 0;
            }

            if ((GameCanvas.inputHistory[4] & 0x8002) != 0) {
                ++GameCanvas.menuSelection;
                // Moving down past the last visible row scrolls by one. From the window 0..7,
                // moving to row 8 gives scrollStart 1 and scrollEnd 9, which shows rows 1..8, and
                // bit 0x20 requests a repaint of the list.
                if (GameCanvas.scrollEnd < 11 && GameCanvas.menuSelection == GameCanvas.scrollEnd) {
                    GameCanvas.scrollEnd = ++GameCanvas.scrollStart + 8;
                    GameCanvas.dirtyFlags |= 0x20;
                }
            } else {
                --GameCanvas.menuSelection;
                // Moving up above the first visible row scrolls the window back by one, in the
                // same way.
                if (GameCanvas.scrollStart > 0 && GameCanvas.menuSelection < GameCanvas.scrollStart) {
                    GameCanvas.scrollEnd = --GameCanvas.scrollStart + 8;
                    GameCanvas.dirtyFlags |= 0x20;
                }
            }

            final short rowId = GameCanvas.currentMenuData[5 * GameCanvas.menuSelection + 1];

            // Keeps only bits 6..11 of the team word. This clears the default-formation flag, the id and
            // the option bits before the new selection is written.
            GameCanvas.teamSlots[0][2] &= 0x0FC0;

            if (GameCanvas.menuSelection == 0) {
                // Row 0 sets the default-formation flag, and the kept bits 6..11 still hold the
                // default's id and option.
                GameCanvas.teamSlots[0][2] |= 0x1000;
            } else {
                // Formation rows store their id in bits 2..5.
                GameCanvas.teamSlots[0][2] |= rowId << 2;
            }

            // The layout is rebuilt after every change to the team word, so the pitch preview
            // matches the new selection.
            GameCanvas.formationLayoutA = GameCanvas.buildFormationLayout(0);

            GameCanvas.menuItemPos[0] = rowId + 103;
            GameCanvas.menuItemPos[2] = 122;
            GameCanvas.menuItemPos[4] = GameCanvas.textHeight(GameCanvas.stringTable[GameCanvas.menuItemPos[0]]);

            GameCanvas.menuOffset = 45;
        } else if ((GameCanvas.inputHistory[4] & 0x280c) != 0 && GameCanvas.currentMenuData[selectedRowStart + 2] > 1) {
            // cycle through the options of the current row
            int option = GameCanvas.currentMenuData[selectedRowStart + 3];
            // Options wrap around: with 3 options, stepping back from 0 gives 2, and stepping
            // forward from 2 gives 0.
            if ((GameCanvas.inputHistory[4] & 0x804) != 0) {
                if (option > 0) {
                    option--;
                } else {
                    option = GameCanvas.currentMenuData[selectedRowStart + 2] - 1;
                }
            } else {
                option++;
                option %= GameCanvas.currentMenuData[selectedRowStart + 2];
            }

            // Only bits 0..1 are replaced, so option values 0..3 fit and the formation id in bits
            // 2..5 is kept.
            GameCanvas.teamSlots[0][2] = GameCanvas.teamSlots[0][2] & ~3 | option;

            GameCanvas.formationLayoutA = GameCanvas.buildFormationLayout(0);

            GameCanvas.currentMenuData[selectedRowStart + 3] = (short) option;
        } else {
            GameCanvas.updateScroll(0);
        }

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(46, GameCanvas.altY);

            ListScreen.drawTitleBar(20, 17, 23);
            ListScreen.drawDetailPanel(0, 22, 4, false, false);
            ListScreen.drawDetailPanel(1, 22, 8, false, false);

            GameCanvas.graphics.setColor(0xcccccc);
            GameCanvas.graphics.fillRect(0, 38, 176, 53);

            ListScreen.drawRowBand(38, 91, (byte) 0);
            ListScreen.drawProgressBar(1, 176, 105, 72, 6, true);

            GameCanvas.drawText(GameCanvas.stringTable[90], 126, 111, Graphics.VCENTER | Graphics.HCENTER);

            ListScreen.drawFrame(90, 121, 84, 78);
        }

        // Rows are 12 px tall from y 105, one for each index in the visible window.
        int y = 105;
        for (int i = GameCanvas.scrollStart; i < GameCanvas.scrollEnd; i++) {
            final int rowStart = i * 5;
            short offsetX = GameCanvas.currentMenuData[rowStart + 4];
            int style;

            // A row with no options is drawn disabled (style 2) with its stored offset, the
            // selected row is shifted 6 px right with style 1, and other rows use style 0.
            if (GameCanvas.currentMenuData[rowStart + 2] == 0) {
                style = 2;
            } else if (i == GameCanvas.menuSelection) {
                offsetX = 6;
                style = 1;
            } else {
                offsetX = 0;
                style = 0;
            }

            // On frames without a full repaint only the selected row and the previously selected
            // row are redrawn, each over a background fill.
            if ((GameCanvas.dirtyFlags & ~1) != 0 || i == GameCanvas.menuSelection || i == GameCanvas.previousSelection) {
                GameCanvas.graphics.setColor(GameCanvas.backgroundColor);
                GameCanvas.graphics.fillRect(0, y, 88, 12);
                ListScreen.drawProgressBar(style, 0, y, 72, offsetX, false);

                String rowText;
                if (GameCanvas.currentMenuData[rowStart] != -1) {
                    rowText = GameCanvas.stringTable[GameCanvas.currentMenuData[rowStart]];
                } else {
                    // A row with no label shows its version as three parts joined by '-'.
                    // formationLines holds 3 entries per row id.
                    final int part = GameCanvas.currentMenuData[rowStart + 1] * 3;
                    // For row id 2 the parts come from formationLines[6], [7] and [8].
                    rowText = String.valueOf(GameCanvas.formationLines[part]) + '-' + String.valueOf(GameCanvas.formationLines[part + 1])
                            + '-' + String.valueOf(GameCanvas.formationLines[part + 2]);
                }

                if (GameCanvas.currentMenuData[rowStart + 2] > 1) {
                    // The option letter is 65 + option, 'A' for 0 and 'B' for 1, and a tab marker
                    // frames rows that have more than one option.
                    final char letter = (char) (65 + GameCanvas.currentMenuData[rowStart + 3]);
                    rowText = rowText + ' ' + letter;

                    ListScreen.drawTab(i, offsetX + 16, offsetX + 64, y + 3);
                }

                GameCanvas.drawText(rowText, offsetX + 44, y + 6, Graphics.VCENTER | Graphics.HCENTER);
            }

            // The offset just used is written back to the row data on every pass, whether or not
            // the row was redrawn.
            GameCanvas.currentMenuData[rowStart + 4] = offsetX;
            y += 12;
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawFormation(GameCanvas.formationLayoutA, 44, 64, 0, false);
            ListScreen.drawFormation(GameCanvas.formationLayoutB, 132, 64, 0, true);

            ListScreen.drawScrollArrows(11, 88, 96, 202, 1);
        }

        // The description box is cleared on every frame before drawMenuItems, so its text can
        // change without a full repaint.
        GameCanvas.graphics.setColor(0x222222);
        GameCanvas.graphics.fillRect(90, 121, 84, 78);

        GameCanvas.drawMenuItems();

        GameCanvas.drawMessageOverlay();
    }

    public static final void drawTeamMenu() {
        GameCanvas.handleMenuInput();

        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(102, GameCanvas.labelY);
        }

        ListScreen.drawRows(null);
        GameCanvas.drawMessageOverlay();
    }

    /**
     * Break menu with a score header. Entry data 0 opens demoUrl when it is set, as in the main
     * menu; the label id comes from GameCanvas.scratch.
     */
    public static final void drawBreakMenu() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.demoUrl != null && GameCanvas.inputMode == 0
                && GameCanvas.currentMenuData[GameCanvas.menuSelection] == 0) {
            try {
                GameCanvas.midlet.platformRequest(GameCanvas.demoUrl);
            } catch (final Throwable t) {
            }

            setNextState(62);
        } else {
            GameCanvas.runMenuStep(true);
        }

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(GameCanvas.scratch, GameCanvas.labelY);

            ListScreen.drawScoreline();
            ListScreen.drawShootoutScore();
        }

        ListScreen.drawRows(null);

        GameCanvas.drawMessageOverlay();
    }

    /**
     * Match statistics. Confirm goes to state 48 and back pops; six rows show the two sides'
     * values around a label.
     */
    public static final void drawStatsScreen() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 0) {
            setNextState(48);
        } else if (GameCanvas.inputMode == 1) {
            setNextState(-1);
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(222, GameCanvas.labelY);
            ListScreen.drawScoreline();
            ListScreen.drawShootoutScore();
            ListScreen.drawDivider(63);

            int y = 66;

            // 6 rows of three values: left, right, label id
            for (int i = 0; i < 18; i += 3) {
                int left = GameEngine.counterTable[i];
                int right = GameEngine.counterTable[i + 1];
                String suffix;

                if (i != 0) {
                    suffix = "";
                } else {
                    // the first row is shown as percentages
                    if (left == 0 && right == 0) {
                        left = 50;
                        right = 50;
                    } else {
                        left = left * 100 / (left + right);
                        right = 100 - left;
                    }
                    suffix = " %";
                }

                // The parity test uses the table index, which steps by 3. Rows 0, 3, 6, 9, 12, 15
                // alternate even and odd, so the rows alternate light and dark.
                if ((i & 1) != 0) {
                    GameCanvas.graphics.setColor(0x777777);
                } else {
                    GameCanvas.graphics.setColor(0xcccccc);
                }

                GameCanvas.graphics.fillRect(0, y, 176, 17);
                // y moves 8 px to the row's centre before the text and 8 px after it, so each
                // 17-px row advances y by 16.
                y += 8;
                GameCanvas.drawText(GameCanvas.stringTable[GameEngine.counterTable[i + 2]], 88, y, Graphics.VCENTER | Graphics.HCENTER);

                GameCanvas.drawText(left + suffix, 28, y, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.drawText(right + suffix, 148, y, Graphics.VCENTER | Graphics.HCENTER);

                y += 8;
            }

            ListScreen.drawDivider(y);
        }

        GameCanvas.drawMessageOverlay();
    }

    /**
     * Goal list with an 8-row window over the goals of both sides, each row with a flag, a name
     * and a minute.
     */
    public static final void drawGoalList() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 1) {
            setNextState(-1);
            return;
        }

        if ((GameCanvas.inputHistory[4] & 0x201) != 0 && GameCanvas.scrollStart > 0) {
            GameCanvas.scrollEnd = --GameCanvas.scrollStart + 8;
        } else if ((GameCanvas.inputHistory[4] & 0x8002) != 0 && GameCanvas.scrollEnd < GameEngine.scoreBoard[0] + GameEngine.scoreBoard[1]) {
            GameCanvas.scrollEnd = ++GameCanvas.scrollStart + 8;
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(135, GameCanvas.labelY);
            ListScreen.drawScoreline();
            ListScreen.drawShootoutScore();

            int index = GameCanvas.scrollStart;
            // A null entry at the window start leaves the list area empty below the score header.
            if (GameEngine.goalScorers[index] != null) {
                ListScreen.drawDivider(66);
                int y = 69;

                while (true) {
                    // goalInfo has 2 bytes per goal: the minute, read unsigned, and the side,
                    // where 0 selects flag A.
                    final int time = GameEngine.goalInfo[index << 1] & 0xff;
                    final byte team = GameEngine.goalInfo[(index << 1) + 1];

                    GameCanvas.graphics.setColor(0xcccccc);
                    GameCanvas.graphics.fillRect(0, y, 130, 14);

                    GameCanvas.graphics.setColor(0x777777);
                    GameCanvas.graphics.fillRect(130, y, 46, 14);

                    if (team == 0) {
                        GameCanvas.graphics.drawImage(GameCanvas.imageFlagA, 15, y + 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        GameCanvas.graphics.drawImage(GameCanvas.imageFlagB, 15, y + 2, Graphics.TOP | Graphics.LEFT);
                    }

                    String scorerText = GameEngine.goalScorers[index].name;

                    // The extra label is added when the entry's team differs from the team stored
                    // in goalInfo.
                    if (team != GameEngine.goalScorers[index].side) {
                        scorerText = scorerText + " ( " + GameCanvas.stringTable[136] + " )";
                    }

                    GameCanvas.drawText(scorerText, 40, y + 7, Graphics.VCENTER | Graphics.LEFT);

                    // values of 128 and above are marked as extra time
                    String timeText;
                    if (time >= 128) {
                        // A stored 200 shows as "72 ' +".
                        timeText = (time - 128) + " ' +";
                    } else {
                        timeText = time + " '";
                    }

                    GameCanvas.drawText(timeText, 153, y + 7, Graphics.VCENTER | Graphics.HCENTER);

                    y += 14;

                    GameCanvas.graphics.setColor(0x222222);
                    GameCanvas.graphics.fillRect(0, y, 176, 1);
                    y++;
                    index++;

                    // The loop stops at the end of the array, at the first empty entry, or after 8
                    // rows, and the closing divider and scroll arrows are drawn once at that
                    // point.
                    if (index >= GameEngine.goalScorers.length || GameEngine.goalScorers[index] == null || index >= GameCanvas.scrollStart + 8) {
                        ListScreen.drawDivider(y - 1);
                        ListScreen.drawScrollArrows(GameEngine.scoreBoard[0] + GameEngine.scoreBoard[1], 172, 58, y - 1 + 3, 8);
                        break;
                    }
                }
            }
        }

        GameCanvas.drawMessageOverlay();
    }

    /**
     * Full-time menu with the score header. Entry data 0 opens demoUrl when it is set; other input
     * goes to runMenuStep.
     */
    public static final void drawFullTimeMenu() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.demoUrl != null && GameCanvas.inputMode == 0
                && GameCanvas.currentMenuData[GameCanvas.menuSelection] == 0) {
            try {
                GameCanvas.midlet.platformRequest(GameCanvas.demoUrl);
            } catch (final Throwable t) {
            }

            setNextState(62);
        } else {
            GameCanvas.runMenuStep(true);
        }

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(224, GameCanvas.labelY);
            ListScreen.drawScoreline();
            ListScreen.drawShootoutScore();
        }

        ListScreen.drawRows(null);
        GameCanvas.drawMessageOverlay();
    }

    /**
     * Season end screen in up to three phases: banner, result text, then an optional message page.
     */
    public static final void drawSeasonEnd() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 0) {
            // Each confirm moves one phase on. It first cuts the banner short, then moves to page
            // 1 when messageText exists, and only then returns. The first two clear inputMode to
            // -1.
            if (GameCanvas.bannerTimer > 0) {
                GameCanvas.bannerTimer = 0;
                GameCanvas.inputMode = -1;
            } else if (GameCanvas.messageText != null && GameCanvas.pageIndex == 0) {
                ++GameCanvas.pageIndex;
                GameCanvas.inputMode = -1;
            } else {
                setNextState(-1);
            }
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
        }

        GameCanvas.drawFrameBackground(0, 110, 6);

        if (GameCanvas.imageTrophy != null) {
            GameCanvas.graphics.drawImage(GameCanvas.imageTrophy, 88, 110, Graphics.VCENTER | Graphics.HCENTER);
        }

        if (GameCanvas.bannerTimer > 0) {
            GameCanvas.setFont(GameCanvas.fontSmall, GameCanvas.charMapB);
            GameCanvas.drawBanner(110, false);
            GameCanvas.setFont(GameCanvas.fontBig, GameCanvas.charMapA);
        } else if (GameCanvas.pageIndex == 0) {
            String text;
            // Without a division change the text joins string 72 and string messageId on two
            // lines. With a change, topDivision picks string 70 when set and string 71 when not.
            if (!GameCanvas.divisionChange) {
                text = GameCanvas.stringTable[72] + '|' + GameCanvas.stringTable[GameCanvas.messageId];
            } else if (!GameCanvas.topDivision) {
                text = GameCanvas.stringTable[71];
            } else {
                text = GameCanvas.stringTable[70];
            }

            GameCanvas.drawWrappedText(text, '|', 88, 110, Graphics.VCENTER | Graphics.HCENTER, -1);
        } else if (GameCanvas.messageText != null) {
            // The message page puts a small-font heading above the wrapped text and switches back
            // to the big font between the two.
            GameCanvas.setFont(GameCanvas.fontSmall, GameCanvas.charMapB);
            GameCanvas.drawText(GameCanvas.stringTable[3], 88, 100, Graphics.BOTTOM | Graphics.HCENTER);
            GameCanvas.setFont(GameCanvas.fontBig, GameCanvas.charMapA);
            GameCanvas.drawWrappedText(GameCanvas.messageText, '|', 88, 104, Graphics.TOP | Graphics.HCENTER, -1);
        }

        GameCanvas.drawMessageOverlay();
    }

    /**
     * Notice that leaves on a confirm and draws its text only when a dirty bit is set.
     */
    public static final void drawUnlockNotice() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 0) {
            setNextState(-1);
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);

            GameCanvas.drawFrameBackground(0, 110, 6);
            GameCanvas.setFont(GameCanvas.fontSmall, GameCanvas.charMapB);
            GameCanvas.drawText(GameCanvas.stringTable[3], 88, 100, Graphics.BOTTOM | Graphics.HCENTER);
            GameCanvas.setFont(GameCanvas.fontBig, GameCanvas.charMapA);
            GameCanvas.drawWrappedText(GameCanvas.messageText, '|', 88, 104, Graphics.TOP | Graphics.HCENTER, -1);
        }

        GameCanvas.drawMessageOverlay();
    }

    public static final void drawResultsMenu() {
        GameCanvas.handleMenuInput();

        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(GameCanvas.messageId, GameCanvas.labelY);
        }

        ListScreen.drawRows(null);

        GameCanvas.drawMessageOverlay();
    }

    public static final void initTrainingPrompt() {
        GameCanvas.currentMenuData = GameCanvas.stateMenuData[13];

        GameCanvas.textBoxHeight = GameCanvas.textHeight(GameCanvas.stringTable[317]) + 10;

        // The list starts below the prompt: 65 plus the text box height plus 8 px. A prompt 20 px
        // tall gives textBoxHeight 30 and a list start of 103.
        ListScreen.initList(65 + GameCanvas.textBoxHeight + 8);

        GameCanvas.tooltipId = 1;
        // gameType is copied to savedGameType when the prompt opens.
        GameCanvas.savedGameType = GameCanvas.gameType;
    }

    public static final void drawTrainingPrompt() {
        GameCanvas.handleMenuInput();

        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(299, GameCanvas.labelY);
            ListScreen.drawTitle(GameCanvas.stringTable[317], 68);
        }

        ListScreen.drawRows(null);

        GameCanvas.drawMessageOverlay();
    }

    public static final void drawSavingNotice() {
        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            GameCanvas.drawFrameBackground(0, 110, 6);
            GameCanvas.drawText(GameCanvas.stringTable[85], 88, 110, Graphics.VCENTER | Graphics.HCENTER);
        }

        // The wait lasts menuOffset frames, then the screen returns to the stacked state.
        if (GameCanvas.menuOffset != 0) {
            --GameCanvas.menuOffset;
            return;
        }
        setNextState(-1);
    }

    public static final void drawRecordsMenu() {
        GameCanvas.handleMenuInput();

        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(220, GameCanvas.labelY);
            ListScreen.drawHeaderIfVisible();
        }

        ListScreen.drawRows(null);

        GameCanvas.drawMessageOverlay();
    }

    /**
     * The trophy cabinet opens on preview 0 and loads its image straight away.
     */
    public static final void initTrophyCabinet() {
        GameCanvas.softKeyIndex = -1;
        GameCanvas.tooltipId = 1;
        GameCanvas.pageIndex = 0;
        GameCanvas.loadTrophyPageImage();
    }

    public static final void drawTrophyCabinet() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 1) {
            setNextState(-1);
            return;
        }

        // A page change reloads the preview image and returns before any drawing, so the new page
        // appears on a later frame.
        if ((GameCanvas.inputHistory[4] & 0x280c) != 0) {
            // cycle through the 8 previews
            if ((GameCanvas.inputHistory[4] & 0x2008) != 0) {
                if (++GameCanvas.pageIndex == 8) {
                    GameCanvas.pageIndex = 0;
                }
            } else if (--GameCanvas.pageIndex < 0) {
                GameCanvas.pageIndex = 7;
            }
            GameCanvas.loadTrophyPageImage();
            return;
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(116, GameCanvas.labelY);
            ListScreen.drawProgressBar(1, 0, 34, 156, 0, false);
            GameCanvas.drawText(GameCanvas.stringTable[GameCanvas.trophyNameIds[GameCanvas.pageIndex]], 88, 40, Graphics.VCENTER | Graphics.HCENTER);
            ListScreen.drawTab(GameCanvas.menuSelection, 16, 152, 37);
            GameCanvas.drawFrameBackground(88, 50, 17);
            GameCanvas.graphics.drawImage(GameCanvas.imageTrophy, 88, 104, Graphics.VCENTER | Graphics.HCENTER);

            GameCanvas.graphics.setColor(0xcccccc);
            GameCanvas.graphics.fillRect(0, 165, 176, 12);
            ListScreen.drawRowBand(165, 177, (byte) 0);

            // Eight 7-px markers 11 px apart, from x 45 up to x 122. A set bit in trophyFlags
            // marks a preview as seen.
            int x = 45;
            for (int i = 0; i < 8; i++) {
                int fillColor;
                // The current page takes one colour pair, a page whose bit is set in trophyFlags
                // another, and any other page a third. The current page's colours win even when
                // its bit is set.
                if (GameCanvas.pageIndex == i) {
                    GameCanvas.graphics.setColor(10031377);
                    fillColor = 15636753;
                } else if ((GameCanvas.trophyFlags & 1 << i) != 0) {
                    GameCanvas.graphics.setColor(4500189);
                    fillColor = 30651;
                } else {
                    GameCanvas.graphics.setColor(8952200);
                    fillColor = 7829367;
                }
                GameCanvas.graphics.drawRect(x, 167, 7, 7);
                GameCanvas.graphics.setColor(fillColor);
                GameCanvas.graphics.fillRect(x + 1, 168, 6, 6);
                x += 11;
            }
        }

        GameCanvas.drawMessageOverlay();
    }

    public static final void initResetPrompt() {
        GameCanvas.currentMenuData = GameCanvas.stateMenuData[12];
        ListScreen.setLevel(11, 57);
        // textBoxHeight is sized for string 259, which drawResetPrompt shows as the title.
        GameCanvas.textBoxHeight = GameCanvas.textHeight(GameCanvas.stringTable[259]) + 10;
        ListScreen.initList(-1);
        GameCanvas.tooltipId = 1;
    }

    public static final void drawResetPrompt() {
        GameCanvas.handleMenuInput();
        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(98, GameCanvas.labelY);
            ListScreen.drawTitle(GameCanvas.stringTable[259], 68);
        }

        ListScreen.drawRows(null);
        GameCanvas.drawMessageOverlay();
    }

    public static final void resetAllData() {
        GameCanvas.trophyFlags = 0;
        GameCanvas.saveFlags = 0;

        // A stored difficulty of 3 is lowered to 0, and other values stay.
        if (GameCanvas.flagsData[1] == 3) {
            GameCanvas.flagsData[1] = 0;
        }

        ListScreen.setLevel(13, 3);
        ListScreen.setLocked(74, true);
        ListScreen.setLocked(78, true);

        GameCanvas.resetRecords();

        // The records are reset and the save deleted before the stack entry is dropped below.
        GameCanvas.deleteSave(true);

        // menuOffset is used as a countdown again for the wait screens that follow.
        GameCanvas.menuOffset = 27;

        // popState is called directly and its result dropped, so one stacked state is discarded
        // without changing stateNext.
        popState();
    }

    /**
     * Notice shown after a reset. It counts down the menuOffset set by resetAllData, 27 frames,
     * and then pops.
     */
    public static final void drawResetNotice() {
        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            GameCanvas.drawFrameBackground(0, 110, 6);
            GameCanvas.drawWrappedText(GameCanvas.stringTable[84], '|', 88, 110, Graphics.VCENTER | Graphics.HCENTER, -1);
        }

        if (GameCanvas.menuOffset != 0) {
            --GameCanvas.menuOffset;
            return;
        }
        setNextState(-1);
    }

    public static final void initLanguageMenu() {
        GameCanvas.currentMenuData = GameCanvas.stateMenuData[0];

        ListScreen.initList(65);

        // The stored language index becomes both the cursor and selectionLimit.
        final int selection = GameCanvas.flagsData[9];
        GameCanvas.selectionLimit = selection;
        GameCanvas.menuSelection = selection;

        // keep the stored selection inside the visible window
        if (selection >= GameCanvas.scrollEnd) {
            // When the stored selection lies past the first window, the window is moved to end on
            // it. Ten rows are visible here, so selection 12 shows rows 3 to 12.
            GameCanvas.scrollStart = GameCanvas.menuSelection - 10 + 1;
            GameCanvas.scrollEnd = GameCanvas.menuSelection + 1;
        }

        GameCanvas.tooltipId = 1;
    }

    public static final void drawLanguageMenu() {
        GameCanvas.handleMenuInput();

        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(198, GameCanvas.labelY);
            ListScreen.drawHeaderIfVisible();
        }

        ListScreen.drawRows(null);

        GameCanvas.drawMessageOverlay();
    }

    public static final void initChallengesMenu() {
        GameCanvas.currentMenuData = GameCanvas.stateMenuData[37];

        // extraFlags 1, which drawPauseMenu sets after a progress save, selects level 25, and any
        // other value selects level 37.
        if (GameCanvas.extraFlags == 1) {
            ListScreen.setLevel(37, 25);
        } else {
            ListScreen.setLevel(37, 37);
        }

        ListScreen.initList(65);

        // Only rows below menuCount have a description; a selection past them leaves statusMessage
        // and textBoxHeight unchanged. Row 2 reads modeHelpPages[16].
        if (GameCanvas.menuSelection < GameCanvas.menuCount) {
            // modeHelpPages entries from 12 on, two per row, hold the description string shown
            // under the list.
            GameCanvas.textBoxHeight = GameCanvas.textHeight(GameCanvas.statusMessage = GameCanvas.stringTable[GameCanvas.modeHelpPages[12 + (GameCanvas.menuSelection << 1)]]) + 10;
        }

        GameCanvas.tooltipId = 1;
    }

    public static final void drawChallengesMenu() {
        GameCanvas.handleMenuInput();

        GameCanvas.runMenuStep(true);

        // After runMenuStep has moved the cursor, the 0x8203 bits refresh the description for the
        // new row, and bit 0x20 forces the box to repaint.
        if ((GameCanvas.inputHistory[4] & 0x8203) != 0 && GameCanvas.menuSelection < GameCanvas.menuCount) {
            GameCanvas.textBoxHeight = GameCanvas.textHeight(GameCanvas.statusMessage = GameCanvas.stringTable[GameCanvas.modeHelpPages[12 + (GameCanvas.menuSelection << 1)]]) + 10;

            GameCanvas.dirtyFlags |= 0x20;
        }

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(8, GameCanvas.labelY);
            ListScreen.drawHeaderIfVisible();

            if (GameCanvas.menuSelection < GameCanvas.menuCount) {
                GameCanvas.graphics.setColor(0xcccccc);
                // The description box starts at y 130 and is sized by the textBoxHeight computed
                // for the current row.
                GameCanvas.graphics.fillRect(0, 130, 176, GameCanvas.textBoxHeight);
                ListScreen.drawRowBand(130, 130 + GameCanvas.textBoxHeight, (byte) 0);
                GameCanvas.drawWrappedText(GameCanvas.statusMessage, '|', 88, 130 + (GameCanvas.textBoxHeight >> 1), Graphics.VCENTER | Graphics.HCENTER, -1);
            }
        }

        ListScreen.drawRows(null);

        GameCanvas.drawMessageOverlay();
    }

    public static final void initTakerSelect() {
        // When GameEngine.currentState is not -1 the cursor starts on the current taker and assets
        // are reloaded; otherwise it starts at slot 0 and only the palettes are reloaded.
        if (GameEngine.currentState != -1) {
            GameCanvas.menuSelection = GameEngine.freeKickTakerIndex;
            GameCanvas.reloadAssets(true);
        } else {
            GameCanvas.menuSelection = 0;
            GameCanvas.reloadPalettes();
        }
        GameCanvas.softKeyIndex = 235;
        GameCanvas.tooltipId = 1;
        GameCanvas.scrollStart = 0;
        // The window shows the 11 pitch slots first, and the highlight starts in its default
        // colour.
        GameCanvas.scrollEnd = 11;

        GameCanvas.highlightColor = 0xDD0011;
    }

    public static final void drawTakerSelect() {
        GameCanvas.handleMenuInput();

        // The 0x40 bit leaves. When currentState is -1 it also clears players, picks, slots and
        // flags, as drawPreMatchMenu does.
        if ((GameCanvas.inputHistory[4] & 0x40) != 0) {
            if (GameEngine.currentState == -1) {
                GameCanvas.players = null;

                GameCanvas.leftPick = -1;
                GameCanvas.rightPick = -1;

                GameCanvas.teamSlots[1] = null;
                GameCanvas.teamSlots[0] = null;

                GameCanvas.imageFlagB = null;
                GameCanvas.imageFlagA = null;

                GameCanvas.resetHoldCounter();
            }
            setNextState(-1);
            return;
        }

        // The 0x1030 bits choose the taker. With currentState -1, a bench pick is first swapped
        // into pitch slot 0 (bench slot 11) or slot 10 (any later bench slot), the taker index
        // points at that pitch slot, and state 10 follows.
        if ((GameCanvas.inputHistory[4] & 0x1030) != 0) {
            if (GameEngine.currentState == -1) {
                // bench slots swap with the first or last pitch slot
                if (GameCanvas.menuSelection >= 11) {
                    if (GameCanvas.menuSelection == 11) {
                        GameCanvas.pendingIndex = 0;
                    } else {
                        GameCanvas.pendingIndex = 10;
                    }

                    GameCanvas.swapPlayers(GameCanvas.pendingIndex, GameCanvas.menuSelection);
                    GameEngine.freeKickTakerIndex = GameCanvas.pendingIndex;
                } else {
                    GameEngine.freeKickTakerIndex = GameCanvas.menuSelection;
                }

                setNextState(10);
                return;
            }

            if (GameCanvas.menuSelection >= 11) {
                if (GameCanvas.menuSelection == 11) {
                    GameCanvas.pendingIndex = 0;
                } else {
                    GameCanvas.pendingIndex = 10;
                }

                // Otherwise the bench player replaces pitch slot 0 or 10 through substituteUnit,
                // with the bench unit set as the partner beforehand.
                UnitSprite p = GameCanvas.players[GameCanvas.pendingIndex];

                p.substitutionPartner = GameCanvas.players[GameCanvas.menuSelection];

                GameEngine.substituteUnit(p);

                GameEngine.freeKickTakerIndex = GameCanvas.pendingIndex;
            } else {
                GameEngine.freeKickTakerIndex = GameCanvas.menuSelection;
            }

            // The old taker is marked inactive before freeKickTaker is replaced by the unit at the
            // new index in unitSlots, which is then marked active. Swapping these steps would flag
            // the wrong unit.
            GameEngine.freeKickTaker.inactive = true;
            GameEngine.takerChanged = true;

            GameEngine.freeKickTaker = GameEngine.unitSlots[GameEngine.freeKickTakerIndex];
            GameEngine.freeKickTaker.inactive = false;

            setNextState(-1);
            return;
        }

        ListScreen.advanceSelection();

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(265, GameCanvas.altY);
        }

        ListScreen.drawSquadPanel(false);
        ListScreen.drawFormation(GameCanvas.formationLayoutA, 40, 43, 1 << GameCanvas.menuSelection, false);

        GameCanvas.drawMessageOverlay();
    }

    public static final void initFreeKickResult() {
        GameCanvas.reloadAssets(true);
        GameCanvas.softKeyIndex = 235;
        GameCanvas.tooltipId = -1;

        // The score is computed on entry, slotCount -1 clears any record highlight, and extraFlags
        // is reset before the configuration is saved.
        GameEngine.computeScore();
        GameCanvas.slotCount = -1;
        GameCanvas.extraFlags = 0;

        GameCanvas.saveConfig();
    }

    public static final void drawFreeKickResult() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 0) {
            // After the last drill, a score above the fifth record (recordTable[14]) stacks the
            // return state and state 54 before the record entry screen, state 69.
            if (GameEngine.drillIndex >= GameEngine.drillCount - 1) {
                GameCanvas.resetToMenu(true);

                GameCanvas.loadRecordData(false);

                // setNextState(71) pushes the current state. When the score qualifies, 71 and then
                // 54 are pushed on top and stateNext becomes 69, so popping from 69 leads to 54
                // and then to 71.
                setNextState(71);

                if (GameEngine.scoreSum > GameCanvas.recordTable[14]) {
                    pushState(GameCanvas.stateNext);
                    pushState(54);
                    GameCanvas.stateNext = 69;
                }

                GameCanvas.clearRecordData();
            } else {
                // When drills remain, a confirm pops back to the screen that started this drill.
                setNextState(-1);
            }
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);

            ListScreen.drawLabelRow(15, GameCanvas.labelY);

            // The stats block is 16 px plus three text lines tall, 46 px for a 10-px font.
            final int statsHeight = 16 + GameCanvas.fontLineHeight * 3;

            ListScreen.drawProgressBar(1, 0, 30, 151, 0, false);
            GameCanvas.drawText(GameCanvas.stringTable[125], 10, 36, Graphics.VCENTER | Graphics.LEFT);
            GameCanvas.drawText(Integer.toString(GameEngine.drillIndex + 1) + '/' + Integer.toString(GameEngine.drillCount), 125, 36, Graphics.VCENTER | Graphics.RIGHT);

            GameCanvas.graphics.setColor(0xcccccc);
            GameCanvas.graphics.fillRect(0, 50, 176, statsHeight);

            ListScreen.drawRowBand(50, statsHeight + 50, (byte) 0);

            GameCanvas.drawText(GameCanvas.stringTable[21], 10, 54, Graphics.TOP | Graphics.LEFT);
            // shotDistance holds 8 fractional bits, and >> 8 shows the whole part, so 2560 shows
            // 10.
            GameCanvas.drawText(Integer.toString(GameEngine.shotDistance >> 8) + GameCanvas.stringTable[23], 70, 54, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawText(Integer.toString(GameEngine.distancePoints), 150, 54, Graphics.TOP | Graphics.RIGHT);

            int y = 54 + GameCanvas.fontLineHeight + 4;
            GameCanvas.drawText(GameCanvas.stringTable[13], 10, y, Graphics.TOP | Graphics.LEFT);
            // shotAngle is scaled so that 64 is 90 degrees, and the shown angle counts down from
            // 90. For example, 32 shows 45°.
            GameCanvas.drawText(Integer.toString(90 - GameEngine.shotAngle * 90 / 64) + '\u00b0', 70, y, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawText(Integer.toString(GameEngine.anglePoints), 150, y, Graphics.TOP | Graphics.RIGHT);

            y += GameCanvas.fontLineHeight + 4;
            GameCanvas.drawText(GameCanvas.stringTable[44], 10, y, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawText(GameEngine.formatChallengeTime(), 70, y, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawText(Integer.toString(GameEngine.timePoints), 150, y, Graphics.TOP | Graphics.RIGHT);

            // The subtotal bar sits 8 px below the stats block, and the bonus block begins 20 px
            // below that bar.
            int bonusY = statsHeight + 58;
            ListScreen.drawProgressBar(0, 176, bonusY, 151, 0, true);
            GameCanvas.drawText(GameCanvas.stringTable[31], 40, bonusY + 6, Graphics.VCENTER | Graphics.LEFT);
            GameCanvas.drawText(Integer.toString(GameEngine.scoreTotal), 150, bonusY + 6, Graphics.VCENTER | Graphics.RIGHT);
            GameCanvas.drawText(' ' + GameCanvas.stringTable[25], 150, bonusY + 6, Graphics.VCENTER | Graphics.LEFT);

            bonusY += 20;
            final int bonusHeight = 20 + (GameCanvas.fontLineHeight << 2);
            GameCanvas.graphics.setColor(0xcccccc);
            GameCanvas.graphics.fillRect(0, bonusY, 176, bonusHeight);
            ListScreen.drawRowBand(bonusY, bonusY + bonusHeight, (byte) 0);

            bonusY += 4;
            GameCanvas.drawText(GameCanvas.stringTable[34], 10, bonusY, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawText('#' + Integer.toString(GameEngine.attemptCount), 70, bonusY, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawText("/ " + Integer.toString(GameEngine.attemptCount), 110, bonusY, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawText(Integer.toString(GameEngine.scoreShare), 150, bonusY, Graphics.TOP | Graphics.RIGHT);

            int rowY = bonusY + (4 + GameCanvas.fontLineHeight);

            // multiplier from the two drill flags
            int firstLabel;
            int secondLabel;
            String multiplier;
            // Drill flags 3 and 2 choose the multiplier shown: both set 1.0, only 3 set 0.7, only
            // 2 set 0.5, neither 0.3.
            if (GameEngine.drillConfigs[GameEngine.drillIndex][3] == 1 && GameEngine.drillConfigs[GameEngine.drillIndex][2] == 1) {
                firstLabel = 37;
                secondLabel = 37;
                multiplier = "x 1.0";
            } else if (GameEngine.drillConfigs[GameEngine.drillIndex][3] == 1 && GameEngine.drillConfigs[GameEngine.drillIndex][2] == 0) {
                firstLabel = 37;
                secondLabel = 38;
                multiplier = "x 0.7";
            } else if (GameEngine.drillConfigs[GameEngine.drillIndex][3] == 0 && GameEngine.drillConfigs[GameEngine.drillIndex][2] == 1) {
                firstLabel = 38;
                secondLabel = 37;
                multiplier = "x 0.5";
            } else {
                firstLabel = 38;
                secondLabel = 38;
                multiplier = "x 0.3";
            }

            GameCanvas.drawText(GameCanvas.stringTable[50], 10, rowY, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawText(GameCanvas.stringTable[firstLabel], 70, rowY, Graphics.TOP | Graphics.LEFT);

            rowY += (GameCanvas.fontLineHeight + 4) >> 1;
            GameCanvas.drawText(multiplier, 110, rowY, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawText(Integer.toString(GameEngine.scoreAdj), 150, rowY, Graphics.TOP | Graphics.RIGHT);

            rowY += (GameCanvas.fontLineHeight + 4) >> 1;
            GameCanvas.drawText(GameCanvas.stringTable[35], 10, rowY, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawText(GameCanvas.stringTable[secondLabel], 70, rowY, Graphics.TOP | Graphics.LEFT);

            rowY += 4 + GameCanvas.fontLineHeight;

            String difficulty;
            // Difficulties 0 to 2 show x 0.8, x 1.0 and x 1.2, and any other value x 1.4. The
            // label is string 17 plus the same value.
            switch (GameCanvas.flagsData[1]) {
                case 0:
                    difficulty = "x 0.8";
                    break;
                case 1:
                    difficulty = "x 1.0";
                    break;
                case 2:
                    difficulty = "x 1.2";
                    break;
                default:
                    difficulty = "x 1.4";
                    break;
            }

            GameCanvas.drawText(GameCanvas.stringTable[16], 10, rowY, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawText(GameCanvas.stringTable[17 + GameCanvas.flagsData[1]], 70, rowY, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawText(difficulty, 110, rowY, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawText(Integer.toString(GameEngine.scoreBonus), 150, rowY, Graphics.TOP | Graphics.RIGHT);

            // The two closing bars sit 17 px apart below the difficulty row, and each right-aligns
            // its number against a unit string at x 150.
            int totalY = rowY + (GameCanvas.fontLineHeight + 12);
            ListScreen.drawProgressBar(0, 176, totalY, 151, 0, true);
            GameCanvas.drawText(GameCanvas.stringTable[32], 40, totalY + 6, Graphics.VCENTER | Graphics.LEFT);
            GameCanvas.drawText(Integer.toString(GameEngine.scoreBonus), 150, totalY + 6, Graphics.VCENTER | Graphics.RIGHT);
            GameCanvas.drawText(' ' + GameCanvas.stringTable[25], 150, totalY + 6, Graphics.VCENTER | Graphics.LEFT);

            totalY += 17;
            ListScreen.drawProgressBar(1, 176, totalY, 151, 0, true);
            totalY += 6;
            GameCanvas.drawText(GameCanvas.stringTable[33], 40, totalY, Graphics.VCENTER | Graphics.LEFT);
            GameCanvas.drawText(Integer.toString(GameEngine.scoreSum), 150, totalY, Graphics.VCENTER | Graphics.RIGHT);
            GameCanvas.drawText(' ' + GameCanvas.stringTable[25], 150, totalY, Graphics.VCENTER | Graphics.LEFT);
        }

        GameCanvas.drawMessageOverlay();
    }

    public static final void initFastestGoalResult() {
        // The result screen resets to the menu on entry, hides the tooltip and clears the record
        // highlight.
        GameCanvas.resetToMenu(true);
        GameCanvas.softKeyIndex = 235;
        GameCanvas.tooltipId = -1;
        GameCanvas.slotCount = -1;
    }

    public static final void drawFastestGoalResult() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 0) {
            // scoreBoard[0] of 0 shows the failure text, and a confirm then goes to state 70
            // without any record check.
            if (GameEngine.scoreBoard[0] == 0) {
                setNextState(70);
            } else {
                // As in drawFreeKickResult, setNextState(72) pushes first, so a qualifying time
                // returns through 69 and 54 before reaching 72.
                setNextState(72);

                GameCanvas.loadRecordData(true);

                // Here a lower final score than the fifth record gets the record screen.
                // drawFreeKickResult compares the other way round.
                if (GameEngine.challengeTicks < GameCanvas.recordTable[14]) {
                    pushState(GameCanvas.stateNext);
                    pushState(54);
                    GameCanvas.stateNext = 69;
                }

                GameCanvas.clearRecordData();
            }
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            GameCanvas.drawFrameBackground(0, 110, 6);
            ListScreen.drawLabelRow(127, GameCanvas.labelY);

            // The failure text uses strings 11 and 9, and a success shows string 325 above the
            // formatted time, each heading in the small font.
            if (GameEngine.scoreBoard[0] == 0) {
                GameCanvas.setFont(GameCanvas.fontSmall, GameCanvas.charMapB);
                GameCanvas.drawText(GameCanvas.stringTable[11], 88, 105, Graphics.BOTTOM | Graphics.HCENTER);
                GameCanvas.setFont(GameCanvas.fontBig, GameCanvas.charMapA);
                GameCanvas.drawWrappedText(GameCanvas.stringTable[9], '|', 88, 109, Graphics.TOP | Graphics.HCENTER, -1);
            } else {
                GameCanvas.setFont(GameCanvas.fontSmall, GameCanvas.charMapB);
                GameCanvas.drawText(GameCanvas.stringTable[325], 88, 105, Graphics.BOTTOM | Graphics.HCENTER);
                GameCanvas.setFont(GameCanvas.fontBig, GameCanvas.charMapA);
                GameCanvas.drawText(GameEngine.formatChallengeTime(), 88, 109, Graphics.TOP | Graphics.HCENTER);
            }
        }

        GameCanvas.drawMessageOverlay();
    }

    public static final void saveRanking() {
        int newScore;

        if (GameCanvas.gameType == 4) {
            GameCanvas.loadRecordData(true);
            newScore = GameEngine.challengeTicks;
        } else {
            GameCanvas.loadRecordData(false);
            newScore = GameEngine.scoreSum;
        }

        // records are triples of (name, team, score); shift worse ones down
        int i;
        // Records are 5 triples (name id, team, score) in recordTable[0..14], best first. The
        // loop starts at the last triple (index 12 is i + 3 for i = 9) and moves every entry the
        // new score beats one slot down, dropping the old last entry.
        for (i = 9; i >= 0; i -= 3) {
            final int recordScore = GameCanvas.recordTable[i + 2];

            // A worked case: times 30, 40, 50, 60, 70 and a new 45. The entries 70, 60 and 50 are
            // overwritten or moved down, the loop breaks at 40 (i = 3), and the new entry lands in
            // triple 2 with slotCount 2.
            if (GameCanvas.gameType == 4 && newScore > recordScore || GameCanvas.gameType == 3 && newScore < recordScore) {
                break;
            }

            GameCanvas.recordTable[i + 3] = GameCanvas.recordTable[i];
            GameCanvas.recordTable[i + 3 + 1] = GameCanvas.recordTable[i + 1];
            // recordScore is the score just read from i + 2, so this equals copying recordTable[i
            // + 2].
            GameCanvas.recordTable[i + 3 + 2] = recordScore;
        }

        // Name id 5 is the marker that drawRecordsTable shows as the player's own entry, and the
        // team comes from slot 0.
        GameCanvas.recordTable[i + 3] = 5;
        GameCanvas.recordTable[i + 3 + 1] = GameCanvas.teamSlots[0][0];
        GameCanvas.recordTable[i + 3 + 2] = newScore;

        // slotCount is the 0-based row of the new entry, which drawRecordsTable compares with its
        // row index to highlight it.
        GameCanvas.slotCount = (i + 3) / 3;

        // The 15 values pack into 25 bytes, 5 per triple: the name id as one byte, then the team
        // and the score as 16-bit big-endian pairs. Each field keeps only its low 8 or 16 bits.
        final byte[] buff = new byte[25];

        int j = 0;
        int k = 0;
        while (k < 15) {
            buff[j] = (byte) GameCanvas.recordTable[k++];
            buff[j + 1] = (byte) (GameCanvas.recordTable[k] >> 8);
            buff[j + 2] = (byte) GameCanvas.recordTable[k++];
            buff[j + 3] = (byte) (GameCanvas.recordTable[k] >> 8);
            buff[j + 4] = (byte) GameCanvas.recordTable[k++];
            j += 5;
        }

        // Mode 4 records and the other records go to separate stores, and selectionLimit picks the
        // matching title string for the next screen.
        if (GameCanvas.gameType == 4) {
            GameCanvas.saveRecord("fgc", buff, 25);

            GameCanvas.selectionLimit = 127;
        } else {
            GameCanvas.saveRecord("fkc", buff, 25);

            GameCanvas.selectionLimit = 26;
        }

        GameCanvas.clearRecordData();

        GameCanvas.softKeyIndex = 235;
        GameCanvas.tooltipId = -1;
    }

    public static final void drawSaveMessage() {
        GameCanvas.handleMenuInput();

        if (GameCanvas.inputMode == 0) {
            setNextState(-1);
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            // The label id was set earlier in selectionLimit, as 127 or 26 by saveRanking.
            ListScreen.drawLabelRow(GameCanvas.selectionLimit, GameCanvas.labelY);
            GameCanvas.drawFrameBackground(0, 110, 6);
            GameCanvas.setFont(GameCanvas.fontSmall, GameCanvas.charMapB);
            GameCanvas.drawText(GameCanvas.stringTable[73], 88, 105, Graphics.BOTTOM | Graphics.HCENTER);
            GameCanvas.setFont(GameCanvas.fontBig, GameCanvas.charMapA);
            String text = GameCanvas.stringTable[24] + '|';

            // Mode 4 shows the formatted time, and other modes show scoreSum followed by the unit
            // string 25.
            if (GameCanvas.gameType == 4) {
                text = text + GameEngine.formatChallengeTime();
            } else {
                text = text + Integer.toString(GameEngine.scoreSum) + ' ' + GameCanvas.stringTable[25];
            }

            GameCanvas.drawWrappedText(text, '|', 88, 109, Graphics.TOP | Graphics.HCENTER, -1);
        }

        GameCanvas.drawMessageOverlay();
    }

    public static final void initChallengeEndMenu() {
        GameCanvas.currentMenuData = GameCanvas.stateMenuData[38];

        // Entry 2 of the shared stateMenuData[38] is rewritten for each mode: 77 in mode 3 and 78
        // otherwise. selectionLimit becomes the title id, 125 or 127, that drawChallengeEndMenu
        // reads.
        if (GameCanvas.gameType == 3) {
            ListScreen.setLevel(61, 10);

            GameCanvas.currentMenuData[2] = 77;

            GameCanvas.selectionLimit = 125;
        } else {
            ListScreen.setLevel(61, 40);

            GameCanvas.currentMenuData[2] = 78;

            GameCanvas.selectionLimit = 127;
        }
        ListScreen.initList(65);

        GameCanvas.tooltipId = -1;
    }

    public static final void drawChallengeEndMenu() {
        GameCanvas.handleMenuInput();

        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(GameCanvas.selectionLimit, GameCanvas.labelY);
        }

        ListScreen.drawRows(null);

        GameCanvas.drawMessageOverlay();
    }

    public static final void initRecordsTable() {
        // State 72 loads the mode-4 records with title 127, and any other state loads the other
        // records with title 29.
        if (GameCanvas.stateCurrent == 72) {
            GameCanvas.selectionLimit = 127;
            GameCanvas.loadRecordData(true);
        } else {
            GameCanvas.selectionLimit = 29;
            GameCanvas.loadRecordData(false);
        }

        // The flag sheet, resourceBuffer ("/o") and recordBuffer ("/p") are loaded one block at a
        // time, each closed before the next is opened.
        GameCanvas.openResource("/n");
        GameCanvas.imageFlagSheet = GameCanvas.loadImage(0, 3225);
        GameCanvas.releaseResources();

        GameCanvas.openResource("/o");
        GameCanvas.loadResource(0, 23010);

        GameCanvas.closeResource();

        GameCanvas.openResource("/p");
        GameCanvas.loadRecordBuffer(0, 27514);

        GameCanvas.closeResource();

        // Arriving from states 55 or 70 clears the highlight and shows the tooltip. From any other
        // state, the slotCount set earlier, for example by saveRanking, is kept.
        if (GameCanvas.statePrevious != 55 && GameCanvas.statePrevious != 70) {
            GameCanvas.softKeyIndex = 235;
            GameCanvas.tooltipId = -1;
            return;
        }

        GameCanvas.slotCount = -1;
        GameCanvas.softKeyIndex = -1;
        GameCanvas.tooltipId = 1;
    }

    public static final void drawRecordsTable() {
        GameCanvas.handleMenuInput();

        // A confirm goes to state 70, and back pops; both return before any drawing.
        if (GameCanvas.inputMode == 0) {
            setNextState(70);
            return;
        }
        if (GameCanvas.inputMode == 1) {
            setNextState(-1);
            return;
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(GameCanvas.selectionLimit, GameCanvas.labelY);

            int top = 65;

            ListScreen.drawDivider(62);

            for (int i = 0; i < 5; i++) {
                final int record = i * 3;
                final int nameId = GameCanvas.recordTable[record];
                String name;
                String value;

                // Name id 5 marks the player's own entry. In state 72 the names come from
                // fastestGoalNames, and otherwise from freeKickNames.
                if (nameId == 5) {
                    // A name id of 5 shows string 45 instead of a table name.
                    name = GameCanvas.stringTable[45];
                } else if (GameCanvas.stateCurrent == 72) {
                    name = GameCanvas.fastestGoalNames[nameId];
                } else {
                    name = GameCanvas.freeKickNames[nameId];
                }

                if (GameCanvas.stateCurrent == 72) {
                    value = GameEngine.formatChallengeTime(GameCanvas.recordTable[record + 2]);
                } else {
                    value = Integer.toString(GameCanvas.recordTable[record + 2]) + ' ' + GameCanvas.stringTable[25];
                }

                int nameColor;
                int valueColor;
                // The row matching slotCount gets its own pair of name and value colours.
                if (i == GameCanvas.slotCount) {
                    nameColor = 12312029;
                    valueColor = 6723993;
                } else {
                    nameColor = 0xcccccc;
                    valueColor = 0x777777;
                }

                // The team value stored in the record indexes resourceBuffer for the row's colour
                // byte, read unsigned.
                top = ListScreen.drawRowHeader(top, i + 1, GameCanvas.resourceBuffer[GameCanvas.recordTable[record + 1]] & 0xFF, name, value, nameColor, valueColor);
            }

            ListScreen.drawDivider(top - 1);
        }

        GameCanvas.drawMessageOverlay();
    }

    public static final void initRestartPrompt() {
        GameCanvas.currentMenuData = GameCanvas.stateMenuData[12];

        if (GameCanvas.gameType == 3) {
            ListScreen.setLevel(11, 10);
        } else {
            ListScreen.setLevel(11, 40);
        }

        GameCanvas.textBoxHeight = GameCanvas.textHeight(GameCanvas.stringTable[41]) + 10;
        ListScreen.initList(-1);

        // menuTop moves down by half of the prompt height plus 8, making room for the title that
        // drawRestartPrompt draws textBoxHeight + 8 px above menuTop. With textBoxHeight 30,
        // menuTop grows by 19.
        GameCanvas.menuTop += (GameCanvas.textBoxHeight + 8) >> 1;

        GameCanvas.tooltipId = 1;
    }

    public static final void drawRestartPrompt() {
        GameCanvas.handleMenuInput();

        GameCanvas.runMenuStep(true);

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            // The restart prompt draws over the rendered game picture instead of a gradient.
            GameEngine.render();

            ListScreen.drawHeaderRow(42);

            ListScreen.drawTitle(GameCanvas.stringTable[41], GameCanvas.menuTop - GameCanvas.textBoxHeight - 8);
        }

        ListScreen.drawRows(null);

        GameCanvas.drawMessageOverlay();
    }

    public static final void initPauseMenu() {
        // In mode 4, when entered from state 60, the frame counter is saved.
        if (GameCanvas.gameType == 4 && GameCanvas.statePrevious == 60) {
            GameCanvas.savedFrameCounter = GameCanvas.frameCounter;
        }
        GameCanvas.textBoxHeight = 0;
        // Modes other than 2 and 5 get menu 14, menu 17 (mode 3) or menu 18 (mode 4). Mode 2 gets
        // menu 16 when upsellFlag is set and menu 15 otherwise, and mode 5 gets menu 15.
        if (GameCanvas.gameType != 2 && GameCanvas.gameType != 5) {
            if (GameCanvas.gameType != 3 && GameCanvas.gameType != 4) {
                GameCanvas.currentMenuData = GameCanvas.stateMenuData[14];
            } else if (GameCanvas.gameType == 3) {
                GameCanvas.currentMenuData = GameCanvas.stateMenuData[17];
                // Entry 75 is locked when unlockLevel is above 2.
                ListScreen.setLocked(75, GameEngine.unlockLevel > 2);
            } else {
                GameCanvas.currentMenuData = GameCanvas.stateMenuData[18];
            }

            // Entry 52 is unlocked only when ringCount is positive and frameRing exists.
            if (GameEngine.ringCount > 0 && GameEngine.frameRing != null) {
                ListScreen.setLocked(52, false);
            } else {
                ListScreen.setLocked(52, true);
            }
        } else if (GameCanvas.gameType != 5 && GameCanvas.upsellFlag) {
            GameCanvas.currentMenuData = GameCanvas.stateMenuData[16];
        } else {
            GameCanvas.currentMenuData = GameCanvas.stateMenuData[15];
        }

        // Entry 51 shows string 261 in mode 2, string 43 in modes 3 to 5, and string 260
        // otherwise.
        if (GameCanvas.gameType != 3 && GameCanvas.gameType != 5 && GameCanvas.gameType != 4) {
            if (GameCanvas.gameType == 2) {
                ListScreen.setValue(51, 261);
            } else {
                ListScreen.setValue(51, 260);
            }
        } else {
            ListScreen.setValue(51, 43);
        }

        ListScreen.initList(-1);
        GameCanvas.tooltipId = 1;

        // Bits 0xd0 include bits other than bit 0, so the next frame repaints the full background
        // at 18 frames per second. menuOffset 0 lets drawPauseMenu read input at once.
        GameCanvas.targetFps = 18;
        GameCanvas.dirtyFlags |= 0xd0;
        GameCanvas.menuOffset = 0;
    }

    public static final void drawPauseMenu() {
        // Only mode 3 counts the banner down here. In other modes a nonzero menuOffset would keep
        // this screen from ever reading input.
        if (GameCanvas.gameType == 3) {
            if (GameCanvas.menuOffset > 0) {
                --GameCanvas.menuOffset;
            } else {
                GameCanvas.tooltipId = 1;
            }
        }

        if (GameCanvas.menuOffset == 0) {
            // Input is read only while no save banner is counting down.
            GameCanvas.handleMenuInput();

            if (GameCanvas.inputMode == 0 && GameCanvas.currentMenuData[GameCanvas.menuSelection] == 79) {
                // menuOffset 27 keeps the "please wait" banner up for 27 frames. While it counts
                // down, this block is skipped, so the save cannot fire twice.
                GameCanvas.menuOffset = 27;

                GameCanvas.inputMode = -1;
                GameCanvas.tooltipId = -1;
                GameCanvas.softKeyIndex = -1;

                final byte[] buf = new byte[9];

                // Progress record layout, 9 bytes: drill index, attempt count, score total (16-bit
                // big-endian), left team list, team slot id (16-bit big-endian), taker id and
                // difficulty. Single-byte fields keep only their low 8 bits.
                buf[0] = (byte) GameEngine.drillIndex;
                buf[1] = (byte) GameEngine.attemptCount;
                buf[2] = (byte) (GameEngine.scoreSum >> 8);
                buf[3] = (byte) GameEngine.scoreSum;
                buf[4] = (byte) GameCanvas.leftTeamList;
                buf[5] = (byte) (GameCanvas.teamSlots[0][0] >> 8);
                buf[6] = (byte) GameCanvas.teamSlots[0][0];
                buf[7] = (byte) GameEngine.freeKickTaker.id;
                buf[8] = (byte) GameCanvas.flagsData[1];

                // The record is stored as "fkcp". extraFlags 1, saved with the configuration,
                // later selects the other level in initChallengesMenu.
                GameCanvas.saveRecord("fkcp", buf, 9);

                GameCanvas.extraFlags = 1;

                GameCanvas.saveConfig();
            } else {
                // Entries other than 79 go through the normal menu step.
                GameCanvas.runMenuStep(true);
            }
        }

        if ((GameCanvas.dirtyFlags & ~1) != 0) {
            // The pause menu draws over the rendered game picture, with header 242.
            GameEngine.render();
            ListScreen.drawHeaderRow(242);

            ListScreen.drawBackground();
        }

        ListScreen.drawRows(null);

        // While the countdown runs, a 30-px box centred on y 110 shows string 85 over the rows.
        if (GameCanvas.menuOffset > 0) {
            GameCanvas.graphics.setColor(0xcccccc);
            GameCanvas.graphics.fillRect(0, 95, 176, 30);
            ListScreen.drawRowBand(95, 125, (byte) 0);
            GameCanvas.drawWrappedText(GameCanvas.stringTable[85], '|', 88, 110, Graphics.VCENTER | Graphics.HCENTER, -1);
        }

        GameCanvas.drawMessageOverlay();
    }

    public static final void resumeMatch() {
        // The stack is cleared on resume, so no menu state remains to return to.
        GameCanvas.stateStack = 0L;
        GameCanvas.targetFps = 18;
        GameEngine.paused = false;
        // The dirty bits 0xd0 ask for a full repaint at 18 frames per second on the first frame
        // back.
        GameCanvas.dirtyFlags |= 0xd0;

        if (GameCanvas.gameType != 2 && GameCanvas.gameType != 5) {
            // Except in modes 2 and 5, resuming in state 0 or 16 plays sound 9 with true as the
            // second argument. Otherwise the sound plays only when the next state is 3 and bit 2
            // or 3 of gameFlags is set.
            if (GameEngine.currentState != 0 && GameEngine.currentState != 16) {
                if (GameEngine.nextState == 3 && 0 != (GameEngine.gameFlags & 0xc)) {
                    AppMain.playSound(9, false);
                }
            } else {
                AppMain.playSound(9, true);
            }
        }

        // lastPaintMillis is set to the moment of resuming.
        GameCanvas.lastPaintMillis = System.currentTimeMillis();
    }

    public static final void runMatch() {
        // A running replay goes to state 61 and a pause request to state 59. The game still updates
        // and paints this frame.
        if (GameEngine.replayActive) {
            setNextState(61);
        } else if (GameEngine.paused) {
            setNextState(59);
        }
        GameEngine.update();
        GameEngine.render();
    }

    /**
     * The replay screen asks for a full repaint at 18 frames per second, as the pause menu does.
     */
    public static final void initReplayScreen() {
        GameCanvas.targetFps = 18;
        GameCanvas.dirtyFlags |= 0xd0;
    }

    /**
     * The replay screen renders while replayActive is set and pops on the first frame after it
     * clears.
     */
    public static final void drawReplay() {
        if (GameEngine.replayActive) {
            GameEngine.render();
            return;
        }
        setNextState(-1);
    }

    /**
     * Loads the big font from block "/0", then reads the optional "/disclaimer" text and breaks it
     * into lines with '|'. menuOffset sets how many frames it is shown.
     */
    public static final void loadDisclaimer() {
        GameCanvas.openResource("/0");
        GameCanvas.buildLookup(GameCanvas.charMapA, 669, 124);
        // The big font loads from block "/0" before it is flushed, like the small font in
        // drawIntroLogo.
        GameCanvas.fontBig = new ActionQueue(1, GameEngine.readBytes(793, 496), null);
        // The big font's reads run back to back, 669 + 124 = 793 up to 2315 + 444 = 2759, and end
        // where drawIntroLogo's small-font reads begin.
        GameCanvas.fontBig.setEntry(0, GameEngine.readShorts(1289, 1026));

        GameCanvas.fontBig.partData[0] = GameEngine.readBytes(2315, 444);
        GameCanvas.fontBig.load(0);

        // The big font becomes current here, and other screens switch back to it after using the
        // small font.
        GameCanvas.setFont(GameCanvas.fontBig, GameCanvas.charMapA);

        GameCanvas.releaseResources();

        GameCanvas.statusMessage = null;

        // When no stream is open after openResource, or the read throws, statusMessage stays null
        // and the method leaves for state 2.
        GameCanvas.openResource("/disclaimer");

        if (GameCanvas.resourceStream != null) {
            try {
                // The text is read in one call sized by available(), and new String(buffer)
                // decodes it with the platform's default encoding.
                final byte[] buffer = new byte[GameCanvas.resourceStream.available()];
                GameCanvas.resourceStream.read(buffer);
                GameCanvas.statusMessage = new String(buffer);
            } catch (IOException e) {
            }
        }
        GameCanvas.releaseResources();

        if (GameCanvas.statusMessage == null) {
            setNextState(2);
            return;
        }

        // turn line breaks into '|' and wrap lines that get too wide
        int wordEnd = 0;
        int lineStart = 0;
        int size = GameCanvas.statusMessage.length();

        for (int i = 0; i < size; i++) {
            // Each '\r' is removed and size re-read, so "\r\n" pairs turn into a single line
            // break.
            if (GameCanvas.statusMessage.indexOf('\r', i) == i) {
                GameCanvas.statusMessage = GameCanvas.statusMessage.substring(0, i) + GameCanvas.statusMessage.substring(i + 1, size);
                size = GameCanvas.statusMessage.length();
            }

            // Each line break becomes '|', the line separator used by drawWrappedText, and
            // starts a new line.
            if (GameCanvas.statusMessage.indexOf('\n', i) == i) {
                GameCanvas.statusMessage = GameCanvas.statusMessage.substring(0, i) + '|' + GameCanvas.statusMessage.substring(i + 1, size);
                size = GameCanvas.statusMessage.length();
                lineStart = i;
            } else if (GameCanvas.statusMessage.charAt(i) == ' ' || GameCanvas.statusMessage.charAt(i) == '|') {
                final int nextSpace = GameCanvas.statusMessage.indexOf(' ', wordEnd + 1);
                final String block = GameCanvas.statusMessage.substring(lineStart, nextSpace);

                if (GameCanvas.stringWidth(block) > 165) {
                    lineStart = wordEnd;
                    GameCanvas.statusMessage = GameCanvas.statusMessage.substring(0, lineStart) + '|' + GameCanvas.statusMessage.substring(lineStart + 1, size);
                }

                wordEnd = nextSpace;
                i = nextSpace;
            }
        }

        // A value of 54 shows the text for 55 frames, because drawDisclaimer leaves once the
        // decremented value drops below 0.
        GameCanvas.menuOffset = 54;
    }

    public static final void drawDisclaimer() {
        // Without disclaimer text the screen is cleared to white, and the move to state 2 was
        // already requested in loadDisclaimer.
        if (GameCanvas.statusMessage == null) {
            GameCanvas.graphics.setColor(0xffffff);
            GameCanvas.graphics.fillRect(0, 0, 176, 220);
            return;
        }

        if (GameCanvas.dirtyFlags != 0) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 176, 220);
            GameCanvas.drawWrappedText(GameCanvas.statusMessage, '|', 88, 110, Graphics.VCENTER | Graphics.HCENTER, -1);
        }

        // Starting from 54, the 55th call takes menuOffset to -1 and requests state 2.
        if (--GameCanvas.menuOffset < 0) {
            setNextState(2);
        }
    }

    public static final void drawVersionScreen() {
        GameCanvas.handleMenuInput();
        // setNextState(24) pushes this state and popState removes it again, so the stack is left
        // as it was before this screen and a confirm acts as a plain jump to state 24.
        if (GameCanvas.inputMode == 0) {
            setNextState(24);
            popState();
        } else if (GameCanvas.inputMode == 1) {
            setNextState(-1);
        }

        if (GameCanvas.dirtyFlags != 0) {
            ListScreen.drawGradientBackground(0x000000, 0x666688);
            ListScreen.drawLabelRow(115, GameCanvas.labelY);

            // The title is centred vertically around y 110 using textBoxHeight as it stands on
            // entry.
            ListScreen.drawTitle(GameCanvas.stringTable[89], 110 - (GameCanvas.textBoxHeight >> 1));
        }

        GameCanvas.drawMessageOverlay();
    }

    /**
     * For any state other than -1 the current state is pushed beneath the new target, so a later
     * setNextState(-1) on that screen returns here. From state 4, setNextState(20) leaves 4 on
     * top, and popping in state 20 gives 4 back. Some callers rewrite stateStack right after this
     * call.
     */
    public static final void setNextState(final int state) {
        if (state == -1) {
            // -1 pops without pushing, and on an empty stack it yields state 0.
            GameCanvas.stateNext = popState();
            return;
        }

        GameCanvas.stateNext = state;

        // push the current state
        pushState(GameCanvas.stateCurrent);
    }

    // states are stacked 7 bits each
    public static final void pushState(final int state) {
        // Pushes a state onto a stack packed into the long stateStack, 7 bits per entry, with the
        // newest entry in the low bits. Only states 0..127 fit: a larger value spills into the
        // entry below it. A long holds nine full entries, and a tenth push shifts the oldest bits
        // out. Many screens treat stateStack == 0 as "stack empty", so pushing state 0 onto an
        // empty stack cannot be told apart from an empty stack.
        GameCanvas.stateStack = (GameCanvas.stateStack << 7) | state;
    }

    private static int popState() {
        // Takes the newest 7-bit entry. On an empty stack this returns 0 and leaves stateStack at
        // 0, so an extra pop sends the caller to state 0.
        final int state = (int) (GameCanvas.stateStack & 0x7fL);

        // >>> shifts zeros in from the top, so the high bits stay clear as the stack drains and
        // the old top bits are not copied down.
        GameCanvas.stateStack >>>= 7;

        return state;
    }
}
