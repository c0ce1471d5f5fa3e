/*
 * Runs the game's screens as a state machine on a full-screen MIDP canvas. A static state byte,
 * changed mostly through changeState, decides what paint queues each frame and how keyPressed
 * reacts. paint first advances play or loading, then queues the current screen through Geometry,
 * and finally sorts the queued entries by depth and draws them. stepIndex is shared scratch space
 * that changeState resets: it serves as a frame counter, a menu cursor, the sound option or a page
 * index. Progress is saved as one byte, savedLevel, in a record store. The tutorial at stage 6 is
 * driven by tipIndex, tipShown and stageActive.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most state is static, so changeState and the static tutorial helpers can change it without an
 * instance.
 */
public final class GameScreen extends Canvas {
    /**
     * Set to a fixed 240 by 320 in the constructor rather than read from the device; every layout
     * position below derives from these two values.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;

    /**
     * The only font the screen keeps; s_Font and the glyph metrics come from it.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // 预先取得中号与大号系统字体
    static {
        // The medium and large fonts fetched here are discarded; nothing in this class uses them
        // afterwards.
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    /**
     * state is the current screen, one of the STATE_* values. p_state is the screen before the
     * last changeState, and the sound, help, about and exit screens use it to return to whichever
     * screen opened them.
     */
    public static byte state;
    public static byte p_state;
    /**
     * Reset to 0 by changeState. It is a frame counter on the title, loading and all-clear
     * screens, the cursor on menus, the map and the retry prompt, the chosen option on the sound
     * screen, and the page on paged text.
     */
    public static int stepIndex = 0;

    /**
     * The play session that paint updates and draws while in STATE_PLAYING, and that receives game
     * keys.
     */
    public static GameScreen2 game;

    /**
     * Width of one CJK glyph in the small font; the sound menu uses it as its per-character unit
     * to place its marker.
     */
    public static int charWidth;
    public static int charHeight;
    public static Font s_Font;

    /**
     * backColor fills the text screens behind their content; pointColor is the colour of menu text
     * and of the sound marker.
     */
    public int backColor = 0x322222;
    public int pointColor = 0xF8DC08;

    /**
     * Image id picked by showIntroImage on the first frame of updateIntro and reused on later
     * frames.
     */
    public byte introImage = 0;
    /**
     * Length of the loading screen: paint switches to play once stepIndex reaches STEP_NUM + 1,
     * which is 31 frames at the default value.
     */
    public byte STEP_NUM = 30;

    /**
     * Rewritten by drawPagedText on every frame that draws paged text; the key handlers clamp page
     * moves against it, so it always reflects the text drawn last.
     */
    public static int pageTotal;

    // 当前菜单的选项图标编号
    public byte[] menuItems = new byte[5];

    /**
     * On the level-select screen, false shows the map of markers and true shows the story pages of
     * savedStage.
     */
    public static boolean storyShown;
    /**
     * Map cursor chosen on the level map, 1 to 6. It indexes the story triples in drawStory().
     */
    public byte savedStage;

    public static String recordStoreName = "gameHell";
    /**
     * Progress byte. Markers up to savedLevel + 1 count as open, and the map cursor cannot move
     * past that index. saveRecord writes it and loadRecord reads it.
     */
    public static byte savedLevel;

    /**
     * When true during play, paint sets state to STATE_PAUSED directly instead of calling
     * changeState, so stepIndex and p_state are left as they are and the music is not stopped.
     */
    public boolean pendingExit = false;

    // 教学关卡的提示状态
    public static boolean tipShown;
    /**
     * Current tutorial tip, 0 to 6. It selects both the tip text and the completion check in
     * checkTutorialStep().
     */
    public static byte tipIndex;
    /**
     * True while a loaded stage is running. It is set on loading step 5 and when the tutorial
     * marker is chosen, and cleared on entering level select. The tutorial checks run only while
     * it is set.
     */
    public static boolean stageActive;

    // 挂起前的状态
    public byte previousState = 0;

    // 画面状态
    public final static byte
    STATE_LOGO = -3,
    STATE_STUDIO = -2,
    STATE_INIT_MENU = -1,
    STATE_TITLE = 0,
    STATE_MAIN_MENU = 2,
    STATE_GAME_MENU = 3,
    STATE_SOUNDSETTING = 4,
    STATE_HELP = 5,
    STATE_ABOUT = 6,
    STATE_PLAYING = 7,
    STATE_PAUSED = 9,
    STATE_LEVEL_SELECT = 10,
    STATE_LOADING = 11,
    STATE_ALL_CLEAR = 12,
    STATE_EXIT = 13,
    STATE_SUSPENDED = 99;

    // 按键码
    private final static int
    KEY_UP = -1,
    KEY_DOWN = -2,
    KEY_LEFT = -3,
    KEY_RIGHT = -4,
    KEY_FIRE = -5,
    KEY_SOFT_LEFT = -6,
    KEY_SOFT_RIGHT = -7;

    /**
     * Always starts at STATE_INIT_MENU, so the logo and studio states are not entered from here.
     */
    public GameScreen() {
        super();
        setFullScreenMode(true);
        SCREEN_WIDTH = 240;
        SCREEN_HEIGHT = 320;

        //此时使用小字体
        s_Font = smallFont;
        // One CJK glyph serves as the width unit, because every label on these screens is Chinese
        // text.
        charWidth = s_Font.stringWidth("宽");
        charHeight = s_Font.getHeight();

        game = new GameScreen2();
        // The instance is not kept; later code reaches sound only through SoundManager's static
        // members.
        new SoundManager();
        changeState(STATE_INIT_MENU);
    }

    /**
     * Records the outgoing state in p_state, even when the new state is the same one, and then
     * does per-state setup. Only the main menu, game menu, pause and all-clear cases break to the
     * SoundManager.stop() after the switch. Level select and loading stop the sound themselves,
     * playing starts a track, and every other state leaves the sound as it is.
     */
    public static void changeState(byte state) {
        stepIndex = 0;
        p_state = GameScreen.state;
        GameScreen.state = state;
        switch (state) {
            case STATE_MAIN_MENU:
                Geometry.clear();
                break;

            case STATE_GAME_MENU:
            case STATE_PAUSED:
            case STATE_ALL_CLEAR:
                break;

            case STATE_SOUNDSETTING:
                // The cursor starts on the current option, so the marker shows the active setting
                // when the screen opens.
                stepIndex = SoundManager.soundOption;
                return;

            case STATE_PLAYING:
                // Stages 0 to 5 map to tracks 0, 0, 1, 1, 2, 2, and the tutorial stage 6 uses
                // track 0.
                SoundManager.playTrack(GameScreen3.stage != 6 ? GameScreen3.stage / 2 : 0);
                return;

            case STATE_LEVEL_SELECT:
                SoundManager.stop();
                Geometry.clear();
                tipShown = false;
                stageActive = false;
                storyShown = false;
                tipIndex = 0;
                // Puts the cursor on the marker after the last stage. Map marker i stands for
                // stage i - 1, and marker 0 for the tutorial stage 6. For example, stage 2 gives
                // marker 3, and stage 6 gives (6 + 1) % 7 = 0.
                stepIndex = (GameScreen3.stage + 1) % 7;
                return;

            case STATE_LOADING:
                Geometry.clear();
                SoundManager.stop();
                return;

            default:
                return;
        }
        // Reached only from the four cases that break out of the switch.
        SoundManager.stop();
    }

    /**
     * Queues a filled rectangle the size of the screen in the given colour. The screens that use
     * it queue it before their content.
     */
    private static void fillBackground(int color) {
        //最后一个参数指示色彩
        Geometry.addSprite((byte) 1, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, color, 0);
    }

    /**
     * Advances one frame per call. The image is chosen on the first frame and drawn centred on
     * white for 25 frames. On the frame where stepIndex reaches 25 nothing is drawn and the chain
     * moves on: logo, studio, init menu, title, main menu. paint calls this only in STATE_TITLE,
     * so there it shows the title for 25 frames and then opens the main menu.
     */
    private void updateIntro() {
        if (stepIndex == 0) {
            introImage = showIntroImage(state);
        }

        if (stepIndex >= 25) {
            switch (state) {
                case STATE_LOGO:
                    changeState(STATE_STUDIO);
                    return;
                case STATE_STUDIO:
                    changeState(STATE_INIT_MENU);
                    return;
                case STATE_INIT_MENU:
                    changeState(STATE_TITLE);
                    return;
                case STATE_TITLE:
                    changeState(STATE_MAIN_MENU);
                    break;
            }
            return;
        }

        stepIndex++;

        fillBackground(0xFFFFFF);

        Geometry.addImage(introImage, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 3, (byte) 0, 0);

        // Blinks a white block over the studio image. stepIndex / 2 % 2 is 0 for steps 1, 4, 5, 8
        // and so on, so the block appears for two frames and is gone for the next two.
        if (state == STATE_STUDIO && stepIndex / 2 % 2 == 0) {
            Geometry.addSprite((byte) 1, (SCREEN_WIDTH >>> 1) - 16, SCREEN_HEIGHT >>> 1, 104, 104, true, 20, 0xffffff, 0);
        }
    }

    /**
     * Returns the image for an intro state and switches the layers, hiding the layer of the
     * previous intro state. Any other state returns 0 and changes no layer.
     */
    private static byte showIntroImage(int state) {
        int id = 0;

        switch (state) {
            case STATE_LOGO:
                id = 0;
                Geometry.showLayer(0);
                break;

            case STATE_STUDIO:
                id = 68;
                Geometry.hideLayer(0);
                Geometry.showLayer(68);
                break;

            case STATE_INIT_MENU:
                id = 13;
                Geometry.hideLayer(68);
                Geometry.showLayer(13);
                break;

            case STATE_TITLE:
                id = 29;
                Geometry.hideLayer(13);
                Geometry.showLayer(29);
                break;
        }

        return (byte) id;
    }

    /**
     * The add calls queue entries during a frame. This draws the queue in depth order and then
     * empties it by setting spriteCount to 0, so each frame must queue everything again.
     */
    private void renderSprites(Graphics g) {

        int i;

        sortDrawOrder();

        for (i = 0; i < Geometry.spriteCount; i++) {
            Geometry.drawSprite(g, Geometry.spriteOrder[i]);
        }
        Geometry.spriteCount = 0;

    }

    /**
     * An insertion sort of spriteOrder by ascending spriteDepth, so lower depths are drawn first
     * and end up underneath. The comparison is strict, so entries of equal depth keep their queue
     * order. For example, depths 20, 0, 20 for queue entries a, b, c give the order b, a, c.
     */
    private static void sortDrawOrder() {
        int i, cmpIndex, current;

        i = 1;
        while (i < Geometry.spriteCount) {
            if (Geometry.spriteDepth[Geometry.spriteOrder[i]] < Geometry.spriteDepth[Geometry.spriteOrder[i - 1]]) {
                current = Geometry.spriteOrder[i];
                cmpIndex = i - 1;
                do {
                    Geometry.spriteOrder[cmpIndex + 1] = Geometry.spriteOrder[cmpIndex];
                } while (--cmpIndex >= 0 && Geometry.spriteDepth[current] < Geometry.spriteDepth[Geometry.spriteOrder[cmpIndex]]);
                Geometry.spriteOrder[cmpIndex + 1] = current;
            }
            i++;
        }
    }

    /**
     * Compares the labels after trimming. An icon is drawn only for "确认" on the left and "返回" on
     * the right, cut from image 12 near the bottom corners; any other label, including an empty
     * one, draws nothing for that side.
     */
    private static void drawSoftKeys(String leftKey, String rightKey) {
        if (leftKey.trim().equals("确认")) {
            Geometry.addFrame(12, 7, SCREEN_HEIGHT - 2, 0, 0, 32, 16, 36, (byte) 0, 1000);
        }
        if (rightKey.trim().equals("返回")) {
            Geometry.addFrame(12, SCREEN_WIDTH - 7, SCREEN_HEIGHT - 2, 0, 17, 32, 16, 40, (byte) 0, 1000);
        }
    }

    /**
     * The transitions come before the switch, so a state changed here is drawn in this same frame.
     * A loading screen that reaches step 31 starts playing, which resets stepIndex and starts the
     * music, and the play branch below then runs at once.
     */
    public final void paint(Graphics g) {

        if (state == STATE_PLAYING) {
            game.advanceLevel();
        } else if (state == STATE_LOADING && stepIndex >= STEP_NUM + 1) {
            changeState(STATE_PLAYING);
        }

        switch (state) {
            case STATE_INIT_MENU:
                IntroScreen.draw(g);
                IntroScreen.update();
                // Step 3 ends the intro. keyPressed moves the step on from 1 when a soft key
                // answers the sound prompt.
                if (IntroScreen.step == 3) {
                    changeState(STATE_TITLE);
                    IntroScreen.finish();
                }
                break;

            case STATE_TITLE:
                updateIntro();
                break;

            case STATE_MAIN_MENU:
            case STATE_GAME_MENU:
                fillBackground(0);
                drawMainMenu();
                break;

            case STATE_SOUNDSETTING:
                fillBackground(backColor);
                drawSoundMenu();
                drawSoftKeys("确认", "");
                break;

            case STATE_HELP:
                fillBackground(backColor);
                showRules();
                drawSoftKeys("", "返回");
                break;

            case STATE_ABOUT:
                fillBackground(backColor);
                showAbout();
                drawSoftKeys("", "返回");
                break;

            case STATE_PLAYING:
                fillBackground(0);
                game.update();
                game.draw();

                // Tutorial progress is checked only while no tip is open; handleTipKey closes the
                // tip and lets the next check run.
                if (GameScreen3.stage == 6 && stageActive && !tipShown) {
                    checkTutorialStep();
                }
                // Shifts the Graphics origin by the camera before renderSprites, so the entries
                // queued for play are drawn relative to the camera.
                g.translate(-GameScreen3.cameraX, -GameScreen3.cameraY);
                if (pendingExit) state = STATE_PAUSED;
                break;

            case STATE_PAUSED:
                // Only the pause frame is queued here. pendingExit is cleared so that the redirect
                // from play happens once.
                Geometry.addFrame(12, SCREEN_WIDTH >>> 1, SCREEN_HEIGHT >>> 1, 0, 34, 32, 16, 3, (byte) 0, 0);
                pendingExit = false;
                break;

            case STATE_LEVEL_SELECT:
                showStory();
                drawSoftKeys("确认", "返回");
                break;

            case STATE_LOADING:
                fillBackground(0);
                playStageScript();
                break;

            case STATE_ALL_CLEAR:
                fillBackground(backColor);
                drawAllCleared();
                break;

            case STATE_EXIT:
                fillBackground(backColor);
                drawExitPrompt();
                drawSoftKeys("确认", "返回");
                break;

            case STATE_SUSPENDED:
                IntroScreen.drawPause(g);
                break;
        }

        // Runs in every state. For the suspended screen, IntroScreen.drawPause draws straight to
        // g, and any queued entries are drawn over it.
        renderSprites(g);
    }

    private void drawSoundMenu() {
        // Anchors 17 and 33 are the MIDP values TOP|HCENTER and BOTTOM|HCENTER. The "on" label
        // therefore ends 5 px above the centre line and the "off" label starts 5 px below it.
        Geometry.addText((byte) 4, "声音设置", SCREEN_WIDTH >>> 1, SCREEN_HEIGHT / 8, 17, pointColor, 1);
        Geometry.addText((byte) 4, "声音开", SCREEN_WIDTH / 2, (SCREEN_HEIGHT >>> 1) - 5, 33, pointColor, 2);
        Geometry.addText((byte) 4, "声音关", SCREEN_WIDTH / 2, (SCREEN_HEIGHT >>> 1) + 5, 17, pointColor, 3);

        // The marker top sits beside the upper label for option 0 and moves to the lower label for
        // option 1. With SCREEN_HEIGHT 320 this is 150 - charHeight / 2 versus 160 + charHeight / 2.
        int top = (SCREEN_HEIGHT >>> 1) - 5 - charHeight / 2 - 5;

        if (stepIndex == 1) {
            top = (SCREEN_HEIGHT >>> 1) + 5 + charHeight / 2 - 5;
        }

        // A 10 by 10 filled circle, placed three glyph widths plus 5 px left of centre, which is
        // just left of the three-character labels.
        Geometry.addArc((byte) 2, SCREEN_WIDTH / 2 - charWidth * 3 - 5, top, 10, 10, 0, 360, true, 20, pointColor, 4);
    }

    /**
     * Each loading frame draws the progress bar and then advances stepIndex, so the loading work
     * is spread over fixed frames: 5 resets the session and tutorial flags, 10 shows layers, 15
     * loads the map and its tiles, and 25 shows the decorations. Because the increment comes
     * first, the first frame handles step 1.
     */
    private void playStageScript() {
        //动画
        Animation.drawBar(stepIndex, STEP_NUM, SCREEN_WIDTH >>> 1, SCREEN_HEIGHT >>> 1);

        stepIndex++;

        switch (stepIndex) {

            case 5:
                tipShown = false;
                // Set for every stage, not only the tutorial; checkTutorialStep also needs stage
                // 6.
                stageActive = true;
                tipIndex = 0;
                game.reset();
                break;
            case 10:
                Geometry.showLayer(45);
                Geometry.showLayer(Level.PLAYER_IMAGE);
                Geometry.showLayer(65);
                break;

            case 15:
                game.stage.loadMap("mapLayer_0");
                Geometry.addTiles(game.stage.tileNames, 1);
                break;

            case 25:
                // The third column of each decoration row is the layer to show.
                for (int i = 0; i < Level.decorations.length; i++) {
                    Geometry.showLayer(Level.decorations[i][2]);
                }
                break;
        }
    }

    private void drawExitPrompt() {
        Geometry.addText((byte) 4, "退出游戏吗?", (SCREEN_WIDTH >>> 1), (SCREEN_HEIGHT >>> 1), 33, pointColor, 100);
    }

    /**
     * Twenty-eight lines at 10 rows a page give 3 pages; stepIndex selects the page. drawPagedText
     * trims the trailing spaces.
     */
    private static void showRules() {
        String[] ruleLines = {"游戏规则：           ",
                "在规定时间内完成        ",
                "所有的整人事件即        ",
                "可过关。时间为零        ",
                "或被伯伯抓住          ",
                "均为失败。           ",
                "操作说明：           ",
                "方向键左右/          ",
                "数字键4、6：         ",
                "向左/向右移动         ",
                "方向键上/数字         ",
                "键2：进门/到达        ",
                "特定地点,中键/         ",
                "数字键5：拾取         ",
                "道具/摆放道具,         ",
                "数字键1、3:移动",
                "道具,选择道具",
                "数字键7:切换行走",
                "动作，键*:镜头",
                "切换到邻居身上,",
                "左软键:确定/",
                "弹出菜单,右软",
                "键:返回/暂停.",
                "", "客服电话:",
                "000-00000000",
                "客服Email:",
                "help@support.example"};

        int color = 0xffff00;
        int arrowY = SCREEN_HEIGHT - 5;

        // Ten rows per page, 20 px apart from y 20, with the page arrows 5 px above the bottom
        // edge.
        pageTotal = drawPagedText(ruleLines, ruleLines.length, 20, SCREEN_WIDTH >>> 1, 20, (byte) 10, color, arrowY, 100, stepIndex);
    }

    // 分页绘制文本，返回总页数
    private static int drawPagedText(String[] lines, int lineCount, int lineSpacing, int startX, int startY,
            byte rowCount, int color, int arrowY, int layer, int page) {
        // Ceiling division: 28 lines at 10 rows gives 3 pages. With lineCount 0, (-1) / rowCount
        // truncates to 0, so pageTotal is still 1. This also writes the static pageTotal that the
        // key handlers clamp against.
        pageTotal = (lineCount - 1) / rowCount + 1;

        // Wraps a page index that is out of range. With 3 pages, page 3 becomes (3 + 3) % 3 = 0
        // and page -1 becomes 2.
        if (page >= pageTotal || page < 0) {
            page = (page + pageTotal) % pageTotal;
        }

        int firstLine = page * rowCount;
        for (int i = 0; i < rowCount && firstLine + i < lineCount; i++) {
            Geometry.addText((byte) 4, lines[firstLine + i].trim(), startX, startY + i * lineSpacing, 17, color, layer);
        }

        // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT. ">>" starts 1 px right of centre and
        // "<<" ends 1 px left of it, so together they sit as a pair around the centre. Each is
        // shown only when there is a page in its direction.
        if (page != pageTotal - 1) {
            Geometry.addText((byte) 4, ">>", startX + 1, arrowY, 36, color, layer);
        }
        if (page != 0) {
            Geometry.addText((byte) 4, "<<", startX - 1, arrowY, 40, color, layer);
        }
        return pageTotal;
    }

    private void showAbout() {
        String[] aboutLines = {"版本：V1.0",
                "中国大陆地区由",
                "蓝鲸互娱",
                "独家发行",
                "Power by SampleSoft",
                "开发:青木工作室"};

        int fontHeight;
        int top, j;
        fontHeight = charHeight + 1;
        // Centres the heading plus all lines vertically, with each line charHeight + 1 apart.
        top = (SCREEN_HEIGHT - (aboutLines.length + 1) * fontHeight) / 2 + 3;

        Geometry.addText((byte) 4, "关      于", SCREEN_WIDTH >>> 1, top, 17, pointColor, 1);
        // Line j sits j + 1 row heights below the heading.
        for (j = 0; j < aboutLines.length; j++) {
            Geometry.addText((byte) 4, aboutLines[j], SCREEN_WIDTH >>> 1, top + (j + 1) * fontHeight, 17, pointColor, 100);
        }
    }

    /**
     * menuItems holds the icon rows for the current menu: five on the main menu and four on the
     * game menu. It is reassigned every frame, and keyPressed wraps the cursor using its length.
     */
    private void drawMainMenu() {
        if (state == STATE_MAIN_MENU) {
            menuItems = new byte[]{0, 2, 3, 4, 5};
        } else if (state == STATE_GAME_MENU) {
            menuItems = new byte[]{1, 2, 3, 7};
        }

        Geometry.addImage(29, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 3, (byte) 0, 100);

        int x = SCREEN_WIDTH / 2 + 30;
        int y = SCREEN_HEIGHT - 19;
        Geometry.addImage(39, x, y, 3, (byte) 0, 100);
        // Cuts a 64 by 16 strip from image 40 at row 16 times the icon number. For example, cursor
        // 3 on the game menu is icon 7, which gives source y 112.
        Geometry.addFrame(40, x, y, 0, 16 * menuItems[stepIndex], 64, 16, 3, (byte) 0, 100);
    }

    /**
     * The map table lists x and y pairs for the tutorial marker and the six stage markers, and 56
     * is added to every y.
     */
    private void showStory() {

        short[] markerPositions = {
            66, 31,         // 教学关
            115, 56,        // 第一关
            45, 79,         // 第二关
            66, 125,        // 第三关
            134, 102,       // 第四关
            115, 150,       // 第五关
            45, 173         // 第六关
        };

        int col;
        int row;
        int i;

        Geometry.addImage(60, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 3, (byte) 0, 100);

        if (storyShown == false) {
            for (i = 0; i < markerPositions.length / 2; i++) {
                col = markerPositions[i * 2 + 0];
                row = 56 + markerPositions[i * 2 + 1];
                // Passing the cursor as selected hides the number badge on the marker under the
                // cursor.
                drawStageMarker(col, row, i, stepIndex);
            }

            col = markerPositions[stepIndex * 2 + 0];
            row = 56 + markerPositions[stepIndex * 2 + 1];

            // The cursor image is drawn on the marker at index stepIndex.
            Geometry.addImage(61, col, row, 3, (byte) 0, 100);
        } else {
            drawStory();
        }
    }

    /**
     * stories holds three entries per map marker: a heading, a name and the text. Marker 0, the
     * tutorial, has empty entries. savedStage picks the group.
     */
    private void drawStory() {
        String stories[] = {
            "", "", "",

            "第一关：",
            "第一次恶作剧",
            "邻居是一个非常讨厌的家伙 ，随着时间的推移 ，将越发明显 ，安安静静地坐在沙发上对他来说是很少有的 ，而我们则很了解能证明这条规则的例外 ，不过 ，假如他只是为了警惕周围的一切才假装如此安静呢 ？伍迪作为他的邻居 ，很讨厌他的行为 ，所以 ，伍迪决定拜访一下他的邻居",

            "第二关" + " ：",
            "午后电视",
            "就像每个周日的下午一样，我们可以发现邻居懒洋洋的坐在电视机前看那些无聊的肥皂剧。他来往于冰箱，喝着一瓶又一瓶的啤酒，伍迪怎么会想起来在他身上恶作剧的呢?随着时间的推移，我们很快就会知道答案了",

            "第三关" + " ：",
            "生日惊喜",
            "邻居的生日到了 ，而他和他的朋友一起庆祝这快乐的日子 ，其实----只有他自己而已 ，他吹灭蜡烛 ，并给自己许愿 ，偶尔也会去信箱中看看 ，看有没有邮寄给自己的生日卡 ，甚至是一个包裹 ，这样过生日实在太可怜了 ，所以伍迪决定 ，给自己的邻居过一次 “难忘 ”的生日",

            "第四关" + " ：",
            "苹果派",
            "多好吃的苹果派啊 ，邻居一边想着 ，一边吃着微波炉中的另一块派 ，不过 ，就算在吃美味的时候 ，如果天性召唤 ，你也不得不去 ，现在 ，到厕所去一趟的要求被发出了 。而伍迪则注意到这件事情 ，他将在没有任何打扰的情况下顺利地完成他想要完成的事情",

            "第五关" + " ：",
            "扫兴的老家伙",
            "邻居是一个足球迷 ，但 ，如果有孩子将足球踢入他的厨房的时候倒是个例外 ，他只想用弹钢琴的方式进行放松 ，唯一能让他紧张得到缓解的 ，就是苏珊 ，他最爱的花的香味 。而伍迪则又一次进入了邻居的房间",

            "第六关" + " ：",
            "沐浴时间",
            "清洁几乎是一种信仰 ，隔壁的那个老臭鬼正高兴的准备享受一次放松的沐浴 。在洗澡的同时 ，他一边翻着一本满是亲爱妈妈的旧相册 ，一边大口大口的吃着糖果和布丁 。不过伍迪则已经在他的袖子里 ，藏了更多的恶作剧",
        };

        byte[] layout = {
            40, 40,             // 关卡标记
            112, 32,            // 关卡标题
            112, 55,            // 关卡名称
            70,                 // story y pos
        };

        // Passing -1 as selected keeps the number badge on this marker.
        drawStageMarker(layout[0], 56 + layout[1], savedStage, -1);

        // The heading is drawn at (112, 88) and the name at (112, 111), both bottom-centre
        // anchored.
        for (int i = 0; i < 2; i++) {
            Geometry.addText((byte) 4, stories[savedStage * 3 + i], layout[2 * (i + 1) + 0], 56 + layout[2 * (i + 1) + 1], 33, pointColor, 100);
        }

        // 每5个字一行拆分故事文本
        int j = 0;
        String[] storyLines = new String[80];
        int end;

        // Splits the text into chunks of 5 characters, with the last chunk shorter. A 12-character
        // text gives chunks of 5, 5 and 2 characters and j = 3. The do-while always makes at least
        // one chunk, so an empty text gives one empty line.
        do {
            int start = j * 5;
            end = Math.min((j + 1) * 5, stories[savedStage * 3 + 2].length());
            storyLines[j] = stories[savedStage * 3 + 2].substring(start, end);
            j++;
        }
        while (end < stories[savedStage * 3 + 2].length());

        int color = 0xffff00;
        int arrowY = SCREEN_HEIGHT - 12 - 56;
        // Five chunks per page starting at y 126, with the arrows at y 252; stepIndex selects the
        // page.
        pageTotal = drawPagedText(storyLines, j, 20, SCREEN_WIDTH >>> 1, 56 + layout[6], (byte) 5, color, arrowY, 100, stepIndex);
    }

    /**
     * Draws the marker base, then column i of image 64. Row 0 is used for open markers, which are
     * the tutorial and every i up to savedLevel + 1, and row 34 otherwise. With savedLevel 2,
     * markers 0 to 3 are open and 4 to 6 use the closed row.
     */
    private static void drawStageMarker(int x, int y, int i, int selected) {
        Geometry.addImage(62, x, y, 3, (byte) 0, 100);  // base

        // 未开放的关卡使用第二行图块
        int srcY = i == 0 || i <= savedLevel + 1 ? 0 : 34;

        Geometry.addFrame(64, x, y, i * 34, srcY, 34, 34, 3, (byte) 0, 100);  // color marker

        if (selected != i) {
            // The number badge is column i of image 63, drawn up and to the left of the marker
            // centre.
            Geometry.addFrame(63, x - 4, y - 8, i * 14, 0, 14, 14, 40, (byte) 0, 100);  // number marker
        }
    }

    /**
     * The negative codes are the usual handset codes for the arrows and soft keys, and KEY_NUM*
     * are the Canvas digit constants. Each state reads only the keys it handles and ignores the
     * rest.
     */
    public final void keyPressed(int keyCode) {
        switch (state) {
            case STATE_INIT_MENU:
                // Step 1 is the sound question of the intro: the left soft key chooses option 0
                // and the right chooses 1. Both advance the step, and paint then finishes the
                // intro at step 3.
                if (IntroScreen.step == 1) {
                    if (keyCode == KEY_SOFT_LEFT) {
                        IntroScreen.step++;
                        SoundManager.soundOption = 0;
                    }
                    if (keyCode == KEY_SOFT_RIGHT) {
                        IntroScreen.step++;
                        SoundManager.soundOption = 1;
                        return;
                    }
                }
                break;

            case STATE_MAIN_MENU:
            case STATE_GAME_MENU:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5:
                        if (state == STATE_MAIN_MENU) {
                            // Main menu cursor positions: 0 level select, 1 sound, 2 help, 3
                            // about, 4 exit.
                            switch (stepIndex) {
                                case 0:
                                    changeState(STATE_LEVEL_SELECT);
                                    return;
                                case 1:
                                    changeState(STATE_SOUNDSETTING);
                                    return;
                                case 2:
                                    changeState(STATE_HELP);
                                    return;
                                case 3:
                                    changeState(STATE_ABOUT);
                                    return;
                                case 4:
                                    changeState(STATE_EXIT);
                                    break;
                            }
                            return;
                        }
                        if (state == STATE_GAME_MENU) {
                            // Game menu cursor positions: 0 resumes play after hiding the menu
                            // layers, 1 sound, 2 help, 3 main menu. The sound and help screens
                            // come back here through p_state, and the cursor returns to 0 because
                            // changeState resets it.
                            switch (stepIndex) {
                                case 0:
                                    Geometry.hideLayer(29);
                                    Geometry.hideLayer(39);
                                    Geometry.hideLayer(40);
                                    // Going through changeState restarts the stage's track.
                                    changeState(STATE_PLAYING);
                                    return;
                                case 1:
                                    changeState(STATE_SOUNDSETTING);
                                    return;
                                case 2:
                                    changeState(STATE_HELP);
                                    return;
                                case 3:
                                    changeState(STATE_MAIN_MENU);
                                    return;
                            }
                        }
                        break;

                    case KEY_RIGHT:
                    case KEY_NUM6:
                        stepIndex++;
                        // Wraps using the length of the menu drawn last: 5 on the main menu and 4
                        // on the game menu.
                        if (stepIndex == menuItems.length) stepIndex = 0;
                        break;

                    case KEY_LEFT:
                    case KEY_NUM4:
                        stepIndex--;
                        if (stepIndex == -1) stepIndex = menuItems.length - 1;
                        break;
                }
                break;

            case STATE_SOUNDSETTING:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5:
                        // Cursor 0 is the upper, "on" label.
                        if (stepIndex == 0)
                            SoundManager.soundOption = 0;
                        else
                            SoundManager.soundOption = 1;
                        changeState(p_state);
                        return;
                    case KEY_DOWN:
                    case KEY_NUM8:
                        ++stepIndex;
                        if (stepIndex == 2) stepIndex = 0;
                        break;
                    case KEY_UP:
                    case KEY_NUM2:
                        --stepIndex;
                        if (stepIndex == -1) stepIndex = 1;
                        break;
                }
                break;

            case STATE_HELP:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        changeState(p_state);
                        return;
                    case KEY_RIGHT:
                    case KEY_NUM6:
                        stepIndex++;
                        // The clamp keeps the page within the page count that the help text drew
                        // last.
                        if (stepIndex >= pageTotal) {
                            stepIndex = pageTotal - 1;
                            return;
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_NUM4:
                        stepIndex--;
                        if (stepIndex <= 0) {
                            stepIndex = 0;
                            return;
                        }
                        break;
                }
                break;

            case STATE_ABOUT:
                switch (keyCode) {
                    // The unnamed code -11 also closes the about screen, together with both soft
                    // keys and fire.
                    case -11:
                    case KEY_SOFT_RIGHT:
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                        changeState(p_state);
                        break;
                }
                break;

            case STATE_PLAYING:
                // Keys go to one of three places: an open tutorial tip, the retry prompt (cursor 0
                // reloads the stage, cursor 1 goes to the main menu), or the game itself. The
                // soft-key check below runs after each of them.
                if (GameScreen3.stage == 6 && stageActive && tipShown) {
                    handleTipKey(keyCode);
                } else if (game.retryShown) {
                    switch (keyCode) {
                        case KEY_SOFT_LEFT:
                        case KEY_FIRE:
                        case KEY_NUM5:
                            if (stepIndex == 0) {
                                changeState(STATE_LOADING);
                            } else if (stepIndex == 1) {
                                changeState(STATE_MAIN_MENU);
                            }
                            break;

                        case KEY_DOWN:
                        case KEY_NUM8:
                            stepIndex = 1;
                            break;
                        case KEY_UP:
                        case KEY_NUM2:
                            stepIndex = 0;
                            break;
                    }
                } else {
                    game.onPlayerAction(keyCode);
                }

                // After a loss or a win, and while the player walks (state 2), the soft keys do
                // not open the pause screen or the game menu.
                if (game.lost || game.won) return;
                if (game.player.state == 2) return;
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        changeState(STATE_PAUSED);
                        break;
                    case KEY_SOFT_LEFT:
                        changeState(STATE_GAME_MENU);
                        break;
                }
                break;

            case STATE_PAUSED:
                if (keyCode == KEY_SOFT_RIGHT) {
                    // Resumes without changeState, so stepIndex is untouched, and the track is
                    // restarted by hand with the same formula that changeState uses.
                    p_state = state;
                    state = STATE_PLAYING;
                    SoundManager.playTrack(GameScreen3.stage != 6 ? GameScreen3.stage / 2 : 0);
                }
                break;

            case STATE_LEVEL_SELECT:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        if (storyShown) {
                            storyShown = false;
                            // Leaves the story and puts the map cursor back on the same marker.
                            // Marker 3 had set stage 2, and (2 + 1) % 7 gives 3 again.
                            stepIndex = (GameScreen3.stage + 1) % 7;
                        } else {
                            changeState(STATE_MAIN_MENU);
                        }
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5:
                        if (storyShown) {
                            changeState(STATE_LOADING);
                            break;
                        } else if (storyShown) {
                            break;
                        } else {
                            if (stepIndex == 0) {
                                // 进入教学关卡
                                stageActive = true;
                                // The tutorial goes straight to loading, with no story screen.
                                GameScreen3.stage = 6;
                                changeState(STATE_LOADING);
                            } else {
                                savedStage = (byte) stepIndex;
                                // Converts marker i to stage i - 1 without going negative: marker
                                // 1 gives (1 + 6) % 7 = 0. stepIndex is reset to 0 so that it
                                // becomes the story page.
                                GameScreen3.stage = (byte) ((stepIndex + 7 - 1) % 7);
                                stepIndex = 0;
                                storyShown = true;
                            }
                        }
                        break;

                    case KEY_RIGHT:
                    case KEY_NUM6:
                        // Left and right turn story pages. Up and down move the map cursor, which
                        // is kept between 0 and savedLevel + 1.
                        if (!storyShown) return;
                        stepIndex++;
                        if (stepIndex >= pageTotal) {
                            stepIndex = pageTotal - 1;
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_NUM4:
                        if (storyShown && stepIndex > 0)
                            stepIndex--;
                        break;
                    case KEY_DOWN:
                    case KEY_NUM8:
                        if (!storyShown && stepIndex < savedLevel + 1) stepIndex++;
                        break;
                    case KEY_UP:
                    case KEY_NUM2:
                        if (!storyShown && stepIndex > 0) stepIndex--;
                        break;
                }
                break;

            case STATE_EXIT:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        changeState(p_state);
                        break;
                    case KEY_SOFT_LEFT:
                        GameMIDlet.exit();
                        return;
                }
                break;

            // Restores the screen saved by hideNotify. A restored play state becomes paused
            // through changeState, and the next test then sees STATE_PAUSED, so a suspended game
            // resumes in the game menu with pendingExit cleared.
            case STATE_SUSPENDED:
                if (keyCode == KEY_SOFT_LEFT) {
                    state = previousState;
                    previousState = 0;
                    if (state == STATE_PLAYING) {
                        changeState(STATE_PAUSED);
                    }
                    if (state == STATE_PAUSED) {
                        changeState(STATE_GAME_MENU);
                        pendingExit = false;
                    }
                    repaint();
                }
                break;
        }
    }

    /**
     * Releases matter only during play, where they go to the game.
     */
    public final void keyReleased(int keyCode) {
        switch (state) {
            case STATE_PLAYING:
                game.onPlayerRelease(keyCode);
                break;
        }
    }

    //保存存档
    public static void saveRecord() {
        RecordStore recordStore = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream writeStream = new DataOutputStream(byteArrayOutputStream);
            // 存档数据
            writeStream.writeByte(savedLevel);

            // 关闭存档流
            byte[] data = byteArrayOutputStream.toByteArray();
            // The bytes were already taken by toByteArray, so closing the streams here does not
            // affect data.
            byteArrayOutputStream.close();
            writeStream.close();
            // 建立RMS存档
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            System.out.println("record store write error ");
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("io error");
        } finally {
            // 关闭RMS存档, also after an error
            closeRecord(recordStore);
        }
    }

    //读取存档
    public static void loadRecord() {
        RecordStore recordStore = null;
        try {
            // 建立RMS存档
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            if (recordStore.getNumRecords() > 0) {
                // 读取存档信息
                ByteArrayInputStream decoderByteArray = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream reader = new DataInputStream(decoderByteArray);
                savedLevel = reader.readByte();

                GameScreen3.stage = savedLevel;
                // 关闭存档流
                decoderByteArray.close();
                reader.close();
            } else {
                GameScreen3.stage = 0;
                savedLevel = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("io read error ");
        } catch (RecordStoreException e) {
            e.printStackTrace();
            System.out.println("record store read error ");
        } finally {
            // 关闭RMS存档, also after an error
            closeRecord(recordStore);
        }
    }

    // Closes a store that saveRecord or loadRecord opened; null means it never opened.
    private static void closeRecord(RecordStore recordStore) {
        if (recordStore != null) {
            try {
                // A failure on closing is printed only; the callers carry on.
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts frames in stepIndex and returns to the main menu once it passes 20, which takes 21
     * frames.
     */
    private void drawAllCleared() {
        stepIndex++;
        Geometry.addText((byte) 4, "恭喜，全部通关", SCREEN_WIDTH >>> 1, SCREEN_HEIGHT >>> 1, 33, pointColor, 100);
        if (stepIndex > 20) {
            changeState(STATE_MAIN_MENU);
        }
    }

    /**
     * Nothing happens on showing again; a suspended screen waits for the left soft key in
     * STATE_SUSPENDED.
     */
    public final void showNotify() {

    }

    /**
     * Always stops the sound. Screens from the main menu upward are put aside in previousState and
     * replaced by STATE_SUSPENDED directly, so stepIndex and p_state are kept. The intro states
     * below 2 keep running. STATE_SUSPENDED itself is excluded so that previousState is not
     * overwritten with 99.
     */
    public final void hideNotify() {
        SoundManager.stop();

        if (state >= STATE_MAIN_MENU && state != STATE_SUSPENDED) {
            previousState = state;
            state = STATE_SUSPENDED;
            repaint();
        }
    }

    // 绘制教学关卡的提示框与提示文字
    public static void drawTutorialText(int x, int y) {
        String[] tips = {
            "欢迎来到教学关卡，在这里，你可以学到所有游戏最基本的操作。首先，请试着用左右方向键或数字键4/6控制伍迪向左/向右移动",
            "小心！你已经来到别人的房子里了。不要被那个粗鲁的伯伯发现你！被他逮住肯定不是一件愉快的事情。头顶上的小地图显示你和他两个人的位置，你可以观察左下角得知伯伯想要干什么。此外，按下*键可以进入观察模式，在该模式下你可以跟随伯伯当前的行动",
            "在这里有个门，你注意了吗？在门的下方按方向键上或数字键2可以开门上楼",
            "绿色箭头表示该位置有道具可以拿，走到箭头位置按方向键上或数字键2就可以拿到恶搞的道具啦",
            "红色箭头表示在该位置可以摆放道具。用数字键1或3选择需要摆放的道具。按数字键5摆放道具",
            "哈，伯伯被你恶搞了一次。在伯伯被恶搞时镜头会强制切换到观察模式，你可以按下任意键返回到正常模式中来",
            "在屏幕右上角你可以知道这一关需要恶搞的次数及你已经完成的恶搞次数。只有在规定时间内完成所有的恶搞才能通过这一关。我们的基础教学到此也全部结束了。但在游戏中还有很多技巧需要你自己去发掘哦！祝你恶搞成功"
        };

        byte[][] box = {{52, 13, 122, 20}};
        for (int i = 0; i < 3; i++) {
            // Stacks three copies of the box from image 34, each 16 px higher than the last, above
            // y.
            Geometry.addRegion(34, x + box[0][0], y - 2 - 16 * i, box[0], 36, (byte) 0, 100);
        }

        // Centres the text on the box: x plus the box offset plus half its width.
        int textX = x + box[0][0] + box[0][2] / 2;
        int textY = y - 50;

        // 每6个字一页拆分提示文本
        int count = 0;
        String[] lines = new String[20];
        int end;
        // Splits the tip into chunks of 6 characters, and rowCount 1 below shows one chunk per
        // page, so stepIndex selects the chunk. The arrows sit 5 px above y.
        do {
            int start = count * 6;
            end = Math.min((count + 1) * 6, tips[tipIndex].length());
            lines[count] = tips[tipIndex].substring(start, end);
            count++;
        } while (end < tips[tipIndex].length());

        pageTotal = drawPagedText(lines, count, 20, textX, textY, (byte) 1, 0xffff00, y - 5, 100, stepIndex);
    }

    // 检查教学关卡当前步骤是否完成
    private static void checkTutorialStep() {
        // Called only while the tutorial is active and no tip is shown. When a step's condition is
        // met, the tip is shown (tipShown), its page reset to 0, and the player given action
        // 10 with sprite 14. Step 5 leaves the player alone.
        switch (tipIndex) {
            case 0:
                // The first tip opens when game.tick is 1.
                if (game.tick == 1) {
                    tipShown = true;
                    stepIndex = 0;
                    game.player.spriteId = 14;
                    game.player.setState((byte) 10);
                    return;
                }
                break;
            case 1:
                // The second tip waits until the player is in room 3 and in player state 7.
                if (Level.roomAt(game.player.posX, game.player.posY) != 3) {
                    return;
                }
                if (game.player.state == 7) {
                    tipShown = true;
                    stepIndex = 0;
                    game.player.spriteId = 14;
                    game.player.setState((byte) 10);
                    return;
                }
                break;
            case 2:
                // On floor 1 the window is strictly between stairPoints[6] - 25 and stairPoints[6]
                // + 5; at 300 the player must be at x 276 to 304. This step also clears hasTarget.
                if (Level.floorAt(game.player.posY) == 1 && game.player.posX > game.stage.stairPoints[6] - 25 && game.player.posX < game.stage.stairPoints[6] + 5) {
                    tipShown = true;
                    stepIndex = 0;
                    game.player.spriteId = 14;
                    game.player.setState((byte) 10);
                    game.player.hasTarget = false;
                    return;
                }
                break;
            case 3:
                if (Level.roomAt(game.player.posX, game.player.posY) != 1) {
                    return;
                }
                // The player must be in room 1, walking (state 2), and between stairPoints[2] + 70
                // and + 100, both ends excluded.
                if (game.player.state == 2 && game.player.posX > game.stage.stairPoints[2] + 70 && game.player.posX < game.stage.stairPoints[2] + 100) {
                    tipShown = true;
                    stepIndex = 0;
                    game.player.spriteId = 14;
                    game.player.setState((byte) 10);
                    return;
                }
                break;
            case 4:
                // The window lies to the left of stairPoints[2]: from 100 px before it to 65 px
                // before it, both ends excluded.
                if (Level.roomAt(game.player.posX, game.player.posY) == 1 && game.player.posX > game.stage.stairPoints[2] - 100 && game.player.posX < game.stage.stairPoints[2] - 65) {
                    tipShown = true;
                    stepIndex = 0;
                    game.player.spriteId = 14;
                    game.player.setState((byte) 10);
                    return;
                }
                break;
            case 5:
                // The prank tip needs Prank.active and the neighbour in state 5.
                if (!Prank.active) {
                    return;
                }
                if (game.neighbour.state == 5) {
                    tipShown = true;
                    stepIndex = 0;
                    return;
                }
                break;
            case 6:
                // Waits more than 10 ticks after the win before showing the last tip.
                if (game.won && game.tick - game.endTick > 10) {
                    tipShown = true;
                    stepIndex = 0;
                    game.player.spriteId = 14;
                    game.player.setState((byte) 10);
                }
                break;
        }
    }

    // 教学提示显示时的按键处理
    private static void handleTipKey(int keyCode) {
        // Fire or 5 dismisses the tip and re-arms checkTutorialStep() for the next step. Left and
        // right page within the tip, clamped at both ends.
        switch (keyCode) {
            case KEY_FIRE:
            case KEY_NUM5:
                tipShown = false;
                tipIndex++;
                // Resets the player's idle start to the current tick when the tip closes.
                game.player.idleStart = game.tick;
                // After the seventh tip, with won set, the tutorial ends on the map at stage 0,
                // so the cursor lands on (0 + 1) % 7 = 1.
                if (game.won && tipIndex == 7) {
                    GameScreen3.stage = 0;
                    changeState(STATE_LEVEL_SELECT);
                }
                break;
            case KEY_RIGHT:
            case KEY_NUM6:
                stepIndex++;
                if (stepIndex >= pageTotal) {
                    stepIndex = pageTotal - 1;
                }
                break;
            case KEY_LEFT:
            case KEY_NUM4:
                stepIndex--;
                if (stepIndex <= 0) {
                    stepIndex = 0;
                }
                break;
        }
    }
}
