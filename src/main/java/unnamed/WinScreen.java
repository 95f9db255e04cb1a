/*
 * End-of-game popup that shows the winner, the other players' ranks and buttons for what to do
 * next. The constructor adds actors in draw order: box, result banner, back crown with rotating
 * sun rays, winner picture and name, rank table, and then the front crown over the same spot. Both
 * buttons close the popup, wait 0.5 s through host.schedule, and then, depending on the game mode,
 * either return to the home screen or rebuild the board. The back key makes the same choice
 * without a delay, and onEnter starts fully transparent and fades in over 0.5 s.
 */
package unnamed;

import java.util.HashMap;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;

public class WinScreen extends Popup {
    public GameContext host;
    /**
     * playersMap is keyed by finishing place starting at 1. Key 1 is the winner, shown large, and
     * keys 2 up to the map's size go into the rank table. Key 1 must be present whenever the map
     * has two or more entries.
     */
    public WinScreen(GameContext callback, HashMap<Integer, PlayerSlot> playersMap) {
        super(callback.popupBackground, Color.WHITE);
        this.host = callback;

        Actor winBox = new Image(host.atlas.findRegion("win-box"));
        winBox.setPosition(360, 640, 1);
        addActor(winBox);

        Actor result = new Image(host.atlas.findRegion("result"));
        result.setPosition(360, winBox.getTop()-50-result.getHeight()/2, 1);
        addActor(result);

        // A single sprite is kept across frames, and rotate(1) adds a degree per draw call, so the
        // spin speed follows the frame rate. Its alpha is reset from parentAlpha each frame, so
        // the rays fade with the popup.
        Sprite sun = host.atlas.createSprite("sun-rays");
        sun.setOriginCenter();

        // the sun rays are drawn centred behind the crown
        Actor decorations2 = new Image(host.atlas.findRegion("crown-2")){
            @Override
            public void draw(Batch batch, float parentAlpha) {
                sun.setPosition(getX()+getWidth()/2-sun.getWidth()/2, getY()+getHeight()/2-sun.getHeight()/2);
                sun.rotate(1);
                sun.setAlpha(parentAlpha);
                sun.draw(batch);
                super.draw(batch, parentAlpha);
            }
        };
        decorations2.setPosition(360, winBox.getTop()-350, 1);
        addActor(decorations2);

        if(playersMap != null && playersMap.size()>=2){
            Table names = new Table();
            names.setSize(655, 420);
            names.align(2);

            PlayerSlot p1 = playersMap.get(1);
            Label.LabelStyle nameStyle = new Label.LabelStyle(host.nameFont, Color.WHITE);
            Actor p1NameLabel = new Label(p1.getBubbleText(), nameStyle);
            // Placed 10 px above the top of the back crown.
            p1NameLabel.setPosition(360, decorations2.getTop()+10+p1NameLabel.getHeight()/2, 1);

            Actor p1Picture = new Image(p1.getPicture());
            p1Picture.setSize(150,150);
            p1Picture.setPosition(360, winBox.getTop()-280, 1);
            addActor(p1Picture);

            // Added after the picture so the name draws over it.
            addActor(p1NameLabel);

            // i runs from 1 to size-1 and reads key i+1 with rank i+1, so four players give rows
            // for keys 2, 3 and 4. A missing slot or an unnamed player is skipped without
            // renumbering, so each later row keeps its own rank.
            for(int i = 1; i<playersMap.size(); i++){
                PlayerSlot slot = playersMap.get(i+1);
                if(slot == null || slot.getPlayerName() == null)
                    continue;
                Actor playerRankRow = new PlayerRankRow(host.atlas.findRegion("black-strip") ,
                        slot.getPicture(),
                        slot.getBubbleText(),
                        i+1);
                Cell cell = names.add(playerRankRow);
                cell.width(playerRankRow.getWidth());
                cell.height(playerRankRow.getHeight());
                cell.padBottom(10);
                names.row();
            }

            names.setPosition(360, 470, 1);
            addActor(names);
        }

        // Sits at the same position as crown-2 but is added after the picture and rank table. It
        // therefore draws in front of them, leaving the winner's picture between the two crown
        // layers.
        Actor decorations = new Image(host.atlas.findRegion("crown-1"));
        decorations.setPosition(360, winBox.getTop()-350, 1);
        addActor(decorations);

        // This mode, read once here, decides which buttons exist. The click handlers read the mode
        // again when they run.
        GameMode gameMode = host.getGameScreen().getMode();

        Actor replay = new Image(host.atlas.findRegion("home"));
        // At x 180 it shares the row with the restart button at x 360. Without restart it moves to
        // x 360.
        replay.setPosition(180, winBox.getY()+50+replay.getHeight()/2, 1);
        addActor(replay);

        replay.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.handle();

                Sounds.playClick();
                final Actor backBtn = event.getTarget();
                host.pressButton(backBtn, new Runnable() {
                    @Override
                    public void run() {
                        WinScreen.this.close();
                        // Logging and the screen change run 0.5 s after close().
                        host.schedule(0.5f, new TweenCallback() {
                            @Override
                            public void onEvent(int state, BaseTween<?> animation) {
                                GameScreen gameScreen = host.getGameScreen();
                                GameMode gameMode = gameScreen.getMode();
                                host.logEvent("GAME_CLOSED_WHILE_COMPLETE_IN_"+ gameMode +"_MODE_WITH_"+ gameScreen.getPlayerCount() +"_PLAYER", true);
                                host.session.close();
                                host.setScreen(host.getHomeScreen());
                                // Online-type modes also leave the online game. The session is
                                // closed in every mode.
                                if(gameMode == GameMode.ONLINE || gameMode == GameMode.FACEBOOK || gameMode == GameMode.ONLINE_SERVER){
                                    host.leaveOnlineGame();
                                }
                                host.onPopupClosed();
                            }
                        });

                    }
                });

            }
        });

        // Restart is offered only in ANDROID, NORMAL and ONLINE_SERVER modes. It uses replay's
        // height so both buttons share one baseline.
        if(gameMode == GameMode.ANDROID || gameMode == GameMode.NORMAL || gameMode == GameMode.ONLINE_SERVER){
            replay.hasParent();
            Actor restart = new Image(host.atlas.findRegion("restart"));
            restart.setPosition(360, winBox.getY()+50+replay.getHeight()/2, 1);
            addActor(restart);

            restart.addListener(new ClickListener(){
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    event.handle();
                    final Actor backBtn = event.getTarget();
                    host.pressButton(backBtn, new Runnable() {
                        @Override
                        public void run() {
                            WinScreen.this.close();
                            host.schedule(0.5f, new TweenCallback() {
                                @Override
                                public void onEvent(int state, BaseTween<?> animation) {
                                    GameScreen gameScreen = host.getGameScreen();
                                    GameMode gameMode = gameScreen.getMode();
                                    host.logEvent("GAME_RESTARTED_IN_"+ gameMode +"_MODE_WITH_"+ gameScreen.getPlayerCount() +"_PLAYER", true);
                                    // Rebuilds the board on the current game screen instead of
                                    // switching screens.
                                    gameScreen.createBoard();
                                    host.onPopupClosed();
                                }
                            });
                        }
                    });
                }
            });
        }else{
            replay.setPosition(360, winBox.getY()+50+replay.getHeight()/2, 1);
        }

    }

    @Override
    public void onShow(Action transit) {
        // The passed transition is ignored. super.onShow gets an alpha-to-0 action over 0.5 s
        // instead, and host.onPopupClosed is called at once.
        super.onShow(Actions.alpha(0, 0.5f));
        host.onPopupClosed();
    }

    @Override
    public boolean onBackPressed() {
        // Closes first, then acts only when the current screen is a GameScreen. Unlike the home
        // button, ONLINE_SERVER takes the restart branch here, because only FACEBOOK and ONLINE
        // leave the game. It always returns true, so the back press is consumed.
        close();
        if(host.getScreen() instanceof GameScreen){
            GameScreen gameScreen = host.getGameScreen();
            GameMode gameMode = gameScreen.getMode();

            if(gameMode == GameMode.FACEBOOK || gameMode == GameMode.ONLINE){
                host.logEvent("GAME_CLOSED_WHILE_COMPLETE_IN_"+gameMode+"_MODE_WITH_"+gameScreen.getPlayerCount()+"_PLAYER", true);

                host.session.close();
                host.setScreen(host.getHomeScreen());

                host.leaveOnlineGame();
            }else{
                host.logEvent("GAME_RESTARTED_IN_"+gameMode+"_MODE_WITH_"+gameScreen.getPlayerCount()+"_PLAYER", true);
                gameScreen.createBoard();
            }

            host.onPopupClosed();
        }
        return true;
    }

    @Override
    public Popup onEnter(Stage stage, Action transition) {
        // Alpha is set to 0 first so the 0.5 s fade to 1 starts from fully transparent.
        getColor().a = 0;
        super.onEnter(stage, Actions.alpha(1, 0.5f));
        return this;
    }

    /**
     * One row of the rank table, sized to its strip background. The picture is 90% of the row
     * height and is positioned at half the row height. The name starts 20 px right of the picture,
     * and the rank ends 20 px before the right edge, where getRight equals the row width because x
     * is still 0 during construction.
     */
    public class PlayerRankRow extends Table{
        public PlayerRankRow(AtlasRegion background, Sprite picture,
                String name, Integer rank) {
            Actor box = new Image(background);
            setSize(box.getWidth(), box.getHeight());
            addActor(box);

            Actor playerPicture = new Image(picture);
            playerPicture.setSize(getHeight()*0.9f, getHeight()*0.9f);
            playerPicture.setPosition(getHeight()/2, getHeight()/2, 1);
            addActor(playerPicture);

            Label.LabelStyle nameStyle = new Label.LabelStyle(host.nameFont, Color.WHITE);
            Actor nameLabel = new Label(name, nameStyle);
            nameLabel.setPosition(playerPicture.getRight()+20, (getHeight()-nameLabel.getHeight())/2);
            addActor(nameLabel);

            Label.LabelStyle rankStyle = new Label.LabelStyle(host.rankFont, Color.WHITE);
            Actor rankLabel = new Label(ordinalSuffix(rank), rankStyle);
            rankLabel.setPosition(getRight()-20-rankLabel.getWidth(), (getHeight()-rankLabel.getHeight())/2);
            addActor(rankLabel);
        }

        /**
         * Only 2, 3 and 4 get a suffix. Any other rank, such as 1 or 5, is shown as the bare
         * number.
         */
        public final String ordinalSuffix(Integer rank){
            String r;
            switch (rank){
                case 2: r = "2nd"; break;
                case 3: r = "3rd"; break;
                case 4: r = "4th"; break;
                default:    r = rank+"";
            }
            return r;
        }
    }
}
