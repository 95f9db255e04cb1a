/*
 * Plain mutable record of one networked game: its creator, players, the four coloured trays, whose
 * turn it is, who last updated it and when, the move history, revision and turn counters, and
 * privacy and start flags. Status starts as WAITING, the constructor creates empty player and move
 * lists so callers can append at once, and toString prints a multi-line summary that leaves out
 * players, history and counters.
 */
package unnamed;

import java.util.ArrayList;

public class GameState {
    public NetToken creator;
    public String currentTurn;
    public String updatedBy;
    public String updateTime;
    public ArrayList<NetToken> players;
    public TrayData blueTray;
    public TrayData redTray;
    public TrayData greenTray;
    public TrayData orangeTray;
    public GameStatus status = GameStatus.WAITING;
    public ArrayList<Integer> moveHistory;
    public int revision;
    public int turnNumber;
    public boolean isPrivate;
    public boolean started;

    public GameState() {
        moveHistory = new ArrayList<>();
        players = new ArrayList<>();
    }

    public String toString(){
        return "Private : "+isPrivate+"\n"+
               "Updated by "+updatedBy+"\n"+
                "Update time : "+updateTime+"\n"+
                "Status : "+status+"\n"+
                "Current turn : "+currentTurn+"\n"+
                "Blue Tray : "+blueTray+"\n"+
                "Red Tray : "+redTray+"\n"+
                "Green Tray : "+greenTray+"\n"+
                "Orange Tray : "+orangeTray;
    }

}
