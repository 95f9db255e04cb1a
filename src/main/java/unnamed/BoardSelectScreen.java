/*
 * Builds a full-screen popup where players pick names and colors before a game starts. With one
 * player it shows a single board with a color row. Otherwise it builds three stacked full-screen
 * tables for two, three and four players, shows only the two-player one, and lets the count
 * buttons swap which table is visible. Color picks and typed names are written straight into
 * GameContext. Each table's start button hands the check of those choices to StartButtonListener
 * and ColorCheckRunnable, which read the box visibility set here to decide the player count.
 */
package unnamed;

import java.util.ArrayList;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;

public class BoardSelectScreen extends Popup {
    /**
     * Callback given the chosen number of players, from one to four, once the start check passes.
     */
    public static interface PlayerCountListener {
        public void onPlayerCountChosen(int playerCount);
    }

    public GameContext game;
    public PlayerCountListener listener;
    /**
     * Colors that get no button on any row; null offers all four of blue, red, green and orange.
     */
    public ArrayList<String> takenColors;
    /**
     * The two-, three- and four-player tables; all stay null in single-player mode, which lets
     * ColorCheckRunnable fall through to its one-player case.
     */
    public Table box1;
    public Table box2;
    public Table box3;

    /**
     * Offers every color, since takenColors is left null.
     */
    public BoardSelectScreen(GameContext game, int playerCount, PlayerCountListener listener) {
        this(game, playerCount, null, listener);
    }

    public BoardSelectScreen(GameContext game, int playerCount, ArrayList<String> takenColors, PlayerCountListener listener) {
        super(game.stage, Color.BLACK);

        this.game = game;
        this.listener = listener;
        this.takenColors = takenColors;

        // Single-player mode puts the board and its row directly on the popup, so no box tables
        // exist.
        if(playerCount == 1){
            Image center1 = new Image(game.assets.getDrawable("single-player--selection-board"));
            center1.setHeight(330);
            center1.setPosition(360, 640, 1);
            this.addActor(center1);
            addPlayerRow(this, 1, center1);
        } else {
            // Each box is a full 720 by 1280 layer holding its own board image, rows and buttons;
            // the board is 470, 580 and 680 pixels tall for two, three and four players, centred
            // at 360, 640.
            box1 = new Table();
            box1.setSize(720, 1280);
            Image center2 = new Image(game.assets.getDrawable("4-player-box"));
            center2.setHeight(470);
            center2.setPosition(360, 640, 1);
            box1.addActor(center2);
            this.addActor(box1);
            addPlayerRow(box1, 2 , center2);

            box2 = new Table();
            box2.setSize(720, 1280);
            Image center3 = new Image(game.assets.getDrawable("4-player-box"));
            center3.setHeight(580);
            center3.setPosition(360, 640, 1);
            box2.addActor(center3);
            this.addActor(box2);
            addPlayerRow(box2, 3 , center3);

            box3 = new Table();
            box3.setSize(720, 1280);
            Image center4 = new Image(game.assets.getDrawable("4-player-box"));
            center4.setHeight(680);
            center4.setPosition(360, 640, 1);
            box3.addActor(center4);
            this.addActor(box3);
            addPlayerRow(box3, 4 , center4);

            // Two players is the starting choice; the count buttons later make exactly one box
            // visible at a time.
            box1.setVisible(true);
            box2.setVisible(false);
            box3.setVisible(false);
        }
    }

    /**
     * These static getters let the anonymous listeners and ColorCheckRunnable reach the screen's
     * state.
     */
    public static GameContext getGame(BoardSelectScreen screen) {
        return screen.game;
    }

    public static Table getBox1(BoardSelectScreen screen) {
        return screen.box1;
    }

    public static Table getBox2(BoardSelectScreen screen) {
        return screen.box2;
    }

    public static Table getBox3(BoardSelectScreen screen) {
        return screen.box3;
    }

    public static PlayerCountListener getListener(BoardSelectScreen screen) {
        return screen.listener;
    }

    @Override
    public void onShow(Action transition) {
        // Ignores the passed transition and always fades out to alpha 0 over half a second.
        super.onShow(Actions.alpha(0, 0.5f));
    }

    @Override
    public boolean onBackPressed() {
        Sounds.playClick();
        close();
        // True marks the back press as handled after closing.
        return true;
    }

    @Override
    public Popup onEnter(Stage covered, Action transition) {
        // Alpha starts at 0 so the half-second fade to 1 handed to the superclass begins from
        // fully transparent.
        this.getColor().a = 0;
        super.onEnter(covered, Actions.alpha(1f, 0.5f));
        return this;
    }

    /**
     * Fills one box with a centred table holding one row per player, the count switch buttons in
     * multi-player mode, and a start button, placing the extras relative to the board image. Each
     * row has a name field, except in single-player mode, followed by a button for every color not
     * in takenColors.
     */
    public final void addPlayerRow(Table box, int playerCount, Image image) {
        Table root = new Table();
        // Align value 1 is libGDX's centre, so the table is centred on the 720 by 1280 layout.
        root.setPosition(360, 640, 1);
        box.addActor(root);

        root.align(1);

        Drawable selectColor = game.assets.getDrawable("select_color");
        Image selectColorText = new Image(selectColor);
        // The heading's centre sits 30 plus the heading's own height below the board's top edge.
        selectColorText.setPosition(360, (image.getY() + image.getHeight())-(30 + selectColorText.getHeight()), 1);
        box.addActor(selectColorText);

        BitmapFont font = game.font;
        Color fontColor = Color.BLACK;

        Drawable cursor = game.assets.getDrawable("cursor");
        Drawable name_box = game.assets.getDrawable("name-box");

        TextField.TextFieldStyle textFieldStyle = new TextField.TextFieldStyle(font, fontColor, cursor, null, name_box);
        // Pads the name box background 10 pixels on each side so text keeps off its border.
        textFieldStyle.background.setLeftWidth(10.0f);
        textFieldStyle.background.setRightWidth(10.0f);
        final Drawable mark = game.assets.getDrawable("select");
        for(int i = 0; i < playerCount; i++) {
            // Player numbers start at 1; this final copy is captured by the listeners and draw
            // overrides below.
            final int item  = i+1;
            // Only multi-player rows get a name field.
            if(playerCount != 1){
                String playerName = game.getPlayerName(item);
                TextField nameField = new TextField(playerName, textFieldStyle);
                nameField.setMaxLength(12);

                // Player 1's name is fixed; only later players can edit theirs.
                if(item != 1){
                    nameField.setTextFieldListener(new TextField.TextFieldListener() {
                        @Override
                        public void keyTyped(TextField textField, char c) {
                            // Each keystroke stores the trimmed text as the name, then redisplays
                            // it with two leading spaces and moves the cursor to the end, so new
                            // characters append after the padding.
                            getGame(BoardSelectScreen.this).setPlayerName(item, textField.getText().trim());
                            textField.setText("  " + getGame(BoardSelectScreen.this).getPlayerName(item));
                            textField.setCursorPosition(textField.getText().length());
                        }
                    });

                    nameField.addListener(new FocusListener(){
                        @Override
                        public void keyboardFocusChanged(FocusListener.FocusEvent event, Actor actor, boolean focused) {
                            // On losing focus a blank field falls back to a default; for example
                            // player 3 with only spaces becomes Player 3 in both the field and the
                            // game.
                            if(!focused){
                                TextField textField = (TextField) actor ;
                                if(textField.getText().toString().trim().length() == 0){
                                    textField.setText("Player "+item);
                                    getGame(BoardSelectScreen.this).setPlayerName(item, "Player "+item);
                                }
                            }
                        }
                    });
                }else {
                    nameField.setDisabled(true);
                }

                Cell cell_one = root.add(nameField);
                cell_one.width(230);

                cell_one.padBottom(40);
            }

            // A color button is skipped when that color is in takenColors; the four blocks differ
            // only in drawable and color string.
            if(takenColors == null || !takenColors.contains("blue")){

                Drawable blue = game.assets.getDrawable("blueB");
                Actor blueButton = new Image(blue){
                    @Override
                    public void draw (Batch canvas, float parentAlpha) {
                        // The mark is drawn before the button, so it sits behind it, reaching 10
                        // pixels below and 20 above, and only for the color this row's player
                        // currently has.
                        if(getGame(BoardSelectScreen.this).getPlayerColor(item).equals("blue")){
                            mark.draw(canvas, getX(), getY() - 10, getWidth(), getHeight() + 30);
                        }
                        super.draw(canvas, parentAlpha);
                    }
                };

                // User object encodes player and color, for example 2/blue, which the root click
                // handler splits to apply the pick.
                blueButton.setUserObject(item +"/blue");
                Cell cell2 = root.add(blueButton);

                cell2.width(70);
                cell2.height(72);
                cell2.padBottom(5);
            }
            if(takenColors == null || !takenColors.contains("red")){

                Drawable red = game.assets.getDrawable("redB");
                Actor redButton = new Image(red){
                    @Override
                    public void draw (Batch canvas, float parentAlpha) {
                        if(getGame(BoardSelectScreen.this).getPlayerColor(item).equals("red")){
                            mark.draw(canvas, getX(), getY() - 10, getWidth(), getHeight() + 30);
                        }
                        super.draw(canvas, parentAlpha);
                    }
                };
                redButton.setUserObject(item +"/red");
                Cell cell3 = root.add(redButton);

                cell3.width(70);
                cell3.height(72);
                cell3.padBottom(5);
            }
            if(takenColors == null || !takenColors.contains("green")){

                Drawable blue = game.assets.getDrawable("green-color");
                Actor greenButton = new Image(blue){
                    @Override
                    public void draw (Batch canvas, float parentAlpha) {
                        if(getGame(BoardSelectScreen.this).getPlayerColor(item).equals("green")){
                            mark.draw(canvas, getX(), getY() - 10, getWidth(), getHeight() + 30);
                        }
                        super.draw(canvas, parentAlpha);
                    }
                };
                greenButton.setUserObject(item +"/green");
                Cell cell4 = root.add(greenButton);

                cell4.width(70);
                cell4.height(72);
                cell4.padBottom(5);
            }
            if(takenColors == null || !takenColors.contains("orange")) {

                Drawable orange = game.assets.getDrawable("orangeB");
                Actor orangeButton = new Image(orange) {
                    @Override
                    public void draw(Batch canvas, float parentAlpha) {
                        if (getGame(BoardSelectScreen.this).getPlayerColor(item).equals("orange")) {
                            mark.draw(canvas, getX(), getY() - 10, getWidth(), getHeight() + 30);
                        }
                        super.draw(canvas, parentAlpha);
                    }
                };
                orangeButton.setUserObject(item +"/orange");
                Cell cell5 = root.add(orangeButton);

                cell5.width(70);
                cell5.height(72);
                cell5.padBottom(5);
            }
            // Ends this player's row; the second call returns the new row's defaults, giving the
            // next row a 40-pixel bottom pad.
            root.row();
            root.row().padBottom(40);
        }

        // One listener on the table handles every click inside it by target: a color image's user
        // object is parsed and stored, so 3/red sets player 3 to red, and an enabled name field is
        // cleared.
        root.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.stop();
                Sounds.playClick();
                getGame(BoardSelectScreen.this).pressButton(event.getTarget(), null);
                if(event.getTarget() instanceof Image){
                    String[] target = event.getTarget().getUserObject().toString().split("/");
                    getGame(BoardSelectScreen.this).setPlayerColor(Integer.parseInt(target[0]) , target[1]);
                } else if(event.getTarget() instanceof TextField){
                    // The disabled player 1 field is left untouched.
                    if(!((TextField)event.getTarget()).isDisabled()) {
                        TextField target = (TextField) event.getTarget();
                        target.setText("");
                    }
                }
            }
        });
        // Count switch buttons appear only in multi-player boxes, 30 pixels above the board at x
        // 160, 360 and 560.
        if(playerCount > 1) {
            int y = (int)(image.getTop() + 30);
            // The button matching this box's own count uses the drawable without the A suffix.
            Drawable two_player = game.assets.getDrawable(playerCount == 2? "2player" : "2playerA");
            Actor twoPlayer = new Image(two_player);
            twoPlayer.setPosition(160, y, 1);
            box.addActor(twoPlayer);
            twoPlayer.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    event.stop();
                    Sounds.playClick();
                    // The visibility switch is handed to pressButton as a Runnable; showing box1
                    // is what makes the start check treat the game as two players.
                    getGame(BoardSelectScreen.this).pressButton(event.getTarget(), new Runnable() {
                        @Override
                        public void run() {
                            getBox1(BoardSelectScreen.this).setVisible(true);
                            getBox2(BoardSelectScreen.this).setVisible(false);
                            getBox3(BoardSelectScreen.this).setVisible(false);
                        }
                    });
                }
            });

            Drawable three_player = game.assets.getDrawable(playerCount == 3? "3-player" : "3-playerA");
            Actor threePlayer = new Image(three_player);
            threePlayer.setPosition(360, y, 1);
            box.addActor(threePlayer);
            threePlayer.addListener(new ClickListener() {
                @Override
                public void clicked(final InputEvent event, float x, float y) {
                    event.stop();
                    Sounds.playClick();
                    getGame(BoardSelectScreen.this).pressButton(event.getTarget(), new Runnable() {
                        @Override
                        public void run() {
                            getBox1(BoardSelectScreen.this).setVisible(false);
                            getBox2(BoardSelectScreen.this).setVisible(true);
                            getBox3(BoardSelectScreen.this).setVisible(false);
                        }
                    });
                }
            });

            Drawable four_player = game.assets.getDrawable(playerCount == 4? "4player" : "4playerA");
            Actor fourPlayer = new Image(four_player);
            fourPlayer.setPosition(560, y, 1);
            box.addActor(fourPlayer);
            fourPlayer.addListener(new ClickListener() {
                @Override
                public void clicked(final InputEvent event, float x, float y) {
                    event.stop();
                    Sounds.playClick();
                    getGame(BoardSelectScreen.this).pressButton(event.getTarget(), new Runnable() {
                        @Override
                        public void run() {
                            getBox1(BoardSelectScreen.this).setVisible(false);
                            getBox2(BoardSelectScreen.this).setVisible(false);
                            getBox3(BoardSelectScreen.this).setVisible(true);
                        }
                    });
                }
            });
        }
        Drawable go = game.assets.getDrawable("letsGo");
        Actor startButton = new Image(go);
        // The start button sits just above the board's bottom edge, 40 pixels up when alone and 20
        // in multi-player boxes.
        startButton.setPosition(360, image.getY() + (playerCount == 1? 40 : 20), 1);
        box.addActor(startButton);

        // Each box gets its own StartButtonListener, yet the check it triggers reads which box is
        // visible, not which button was clicked.
        startButton.addListener(new StartButtonListener(this));
    }

}
