package unnamed;

import java.util.HashMap;

/**
 * Popup shown when a game ends. playersMap is keyed by finishing position starting at 1. Key 1 is
 * the winner, shown large under the crown. Keys 2 upward become ranked rows.
 */
public class WinScreen extends Popup {
    public ApiRequest host;
    public WinScreen(ApiRequest callback, HashMap<Integer, PlayerSlot> playersMap) {
        super(callback.popupBackground, fk.e);
        this.host = callback;

        po winBox = new kp(host.atlas.a("win-box"));
        winBox.a(360, 640, 1);
        b(winBox);

        po result = new kp(host.atlas.a("result"));
        result.a(360, winBox.y()-50-result.o()/2, 1);
        b(result);

        fl sun = host.atlas.e("sun-rays");
        sun.x();

        // the sun rays are drawn centred behind the crown
        po decorations2 = new kp(host.atlas.a("crown-2")){
            @Override
            public void a(wk batch, float parentAlpha) {
                sun.b(C()+B()/2-sun.u()/2, D()+o()/2-sun.n()/2);
                sun.a(1);
                sun.b(parentAlpha);
                sun.a(batch);
                super.a(batch, parentAlpha);
            }
        };
        decorations2.a(360, winBox.y()-350, 1);
        b(decorations2);

        if(playersMap != null && playersMap.size()>=2){
            vp names = new vp();
            names.d(655, 420);
            names.c(2);

            // When the map holds two or more entries, key 1 must be present, because p1 is used
            // without a null check.
            PlayerSlot p1 = playersMap.get(1);
            np.a nameStyle = new np.a(host.nameFont, fk.e);
            po p1NameLabel = new np(p1.getBubbleText(), nameStyle);
            p1NameLabel.a(360, decorations2.y()+10+p1NameLabel.o()/2, 1);

            po p1Picture = new kp(p1.getPicture());
            p1Picture.d(150,150);
            p1Picture.a(360, winBox.y()-280, 1);
            b(p1Picture);

            b(p1NameLabel);

            // i runs from 1 to size-1 and reads key i+1. A map of size 4 reads keys 2, 3 and 4 and
            // labels them 2nd, 3rd and 4th. Keys above size are never read. Absent slots and slots
            // with no player name are skipped, so there may be fewer rows.
            for(int i = 1; i<playersMap.size(); i++){
                PlayerSlot slot = playersMap.get(i+1);
                if(slot == null || slot.getPlayerName() == null)
                    continue;
                po playerRankRow = new PlayerRankRow(host.atlas.a("black-strip") ,
                        slot.getPicture(),
                        slot.getBubbleText(),
                        i+1);
                ip cell = names.d(playerRankRow);
                cell.i(playerRankRow.B());
                cell.a(playerRankRow.o());
                cell.b(10);
                names.d0();
            }

            names.a(360, 470, 1);
            b(names);
        }

        po decorations = new kp(host.atlas.a("crown-1"));
        decorations.a(360, winBox.y()-350, 1);
        b(decorations);

        // Mode is read once here to decide which buttons exist. The click handlers read it again
        // when they run.
        GameMode gameMode = host.getGameScreen().getMode();

        po replay = new kp(host.atlas.a("home"));
        replay.a(180, winBox.D()+50+replay.o()/2, 1);
        b(replay);

        replay.b(new iq(){
            @Override
            public void b(to event, float x, float y) {
                event.f();

                ActionLogger.log();
                final po backBtn = event.e();
                host.animateClick(backBtn, new Runnable() {
                    @Override
                    public void run() {
                        WinScreen.this.h0();
                        // The 0.5 delay matches the 0.5 duration given to this popup's opening and
                        // closing transitions.
                        host.runAfter(0.5f, new he() {
                            @Override
                            public void a(int state, ce<?> animation) {
                                GameScreen gameScreen = host.getGameScreen();
                                GameMode gameMode = gameScreen.getMode();
                                host.logEvent("GAME_CLOSED_WHILE_COMPLETE_IN_"+ gameMode +"_MODE_WITH_"+ gameScreen.getPlayerCount() +"_PLAYER", true);
                                // The home button closes the session in every mode, but only the
                                // online modes below also leave the online game.
                                host.session.close();
                                host.a(host.getHomeScreen());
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

        // Restart is offered only in these three modes. With it, home sits at x 180 and restart at
        // 360. Without it, home is centred at 360.
        if(gameMode == GameMode.ANDROID || gameMode == GameMode.NORMAL || gameMode == GameMode.ONLINE_SERVER){
            replay.H();
            po restart = new kp(host.atlas.a("restart"));
            restart.a(360, winBox.D()+50+replay.o()/2, 1);
            b(restart);

            restart.b(new iq(){
                @Override
                public void b(to event, float x, float y) {
                    event.f();
                    final po backBtn = event.e();
                    host.animateClick(backBtn, new Runnable() {
                        @Override
                        public void run() {
                            WinScreen.this.h0();
                            host.runAfter(0.5f, new he() {
                                @Override
                                public void a(int state, ce<?> animation) {
                                    GameScreen gameScreen = host.getGameScreen();
                                    GameMode gameMode = gameScreen.getMode();
                                    host.logEvent("GAME_RESTARTED_IN_"+ gameMode +"_MODE_WITH_"+ gameScreen.getPlayerCount() +"_PLAYER", true);
                                    gameScreen.createBoard();
                                    host.onPopupClosed();
                                }
                            });
                        }
                    });
                }
            });
        }else{
            replay.a(360, winBox.D()+50+replay.o()/2, 1);
        }

    }

    /**
     * Any transition passed in is replaced by a fixed 0.5 one, and the host is told the popup
     * closed.
     */
    @Override
    public void b(oo transit) {
        super.b(xo.a(0, 0.5f));
        host.onPopupClosed();
    }

    /**
     * Back acts as home only for FACEBOOK and ONLINE, and as restart for every other mode
     * including ONLINE_SERVER, with no delay. Nothing beyond h0() happens unless the current
     * screen is a GameScreen.
     */
    @Override
    public void onBackPressed() {
        h0();
        if(host.d() instanceof GameScreen){
            GameScreen gameScreen = host.getGameScreen();
            GameMode gameMode = gameScreen.getMode();

            if(gameMode == GameMode.FACEBOOK || gameMode == GameMode.ONLINE){
                host.logEvent("GAME_CLOSED_WHILE_COMPLETE_IN_"+gameMode+"_MODE_WITH_"+gameScreen.getPlayerCount()+"_PLAYER", true);

                host.session.close();
                host.a(host.getHomeScreen());

                host.leaveOnlineGame();
            }else{
                host.logEvent("GAME_RESTARTED_IN_"+gameMode+"_MODE_WITH_"+gameScreen.getPlayerCount()+"_PLAYER", true);
                gameScreen.createBoard();
            }

            host.onPopupClosed();
        }
    }

    /**
     * The transition argument is ignored in favour of a fixed 0.5 one.
     */
    @Override
    public Popup a(vo stage, oo transition) {
        m().d = 0;
        super.a(stage, xo.a(1, 0.5f));
        return this;
    }

    public class PlayerRankRow extends vp{
        public PlayerRankRow(lq background, fl picture,
                String name, Integer rank) {
            po box = new kp(background);
            d(box.B(), box.o());
            b(box);

            po playerPicture = new kp(picture);
            playerPicture.d(o()*0.9f, o()*0.9f);
            playerPicture.a(o()/2, o()/2, 1);
            b(playerPicture);

            np.a nameStyle = new np.a(host.nameFont, fk.e);
            po nameLabel = new np(name, nameStyle);
            nameLabel.b(playerPicture.t()+20, (o()-nameLabel.o())/2);
            b(nameLabel);

            np.a rankStyle = new np.a(host.rankFont, fk.e);
            po rankLabel = new np(ordinalSuffix(rank), rankStyle);
            rankLabel.b(t()-20-rankLabel.B(), (o()-rankLabel.o())/2);
            b(rankLabel);
        }

        /**
         * Only ranks 2 to 4 get suffixes. Any other rank is returned as the bare number, so 5
         * gives "5". A null rank throws when the switch unboxes it.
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
