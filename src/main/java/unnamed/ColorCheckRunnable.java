/*
 * Checks the color choices when the start button fires and, if they pass, closes the board select
 * screen and reports the player count. The count comes from which box table is visible, tested
 * box1, box2, box3 in order, and the single-player case is reached when none is visible or all are
 * null. Colors are collected into the listener's selectedColors list, starting with player 1's.
 * Each later player's color is added only if not already present, so the list reaches the player
 * count only when all colors differ.
 */
package unnamed;

public class ColorCheckRunnable implements Runnable {
    public final StartButtonListener listener;

    public ColorCheckRunnable(StartButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        // Clearing first drops colors left from an earlier failed press, since the list lives as
        // long as the listener.
        listener.selectedColors.clear();

        listener.selectedColors.add(BoardSelectScreen.getGame(listener.screen).getPlayerColor(1));
        if(BoardSelectScreen.getBox1(listener.screen) != null && BoardSelectScreen.getBox1(listener.screen).isVisible()) {
            // A duplicate shows a message and is not added, leaving the list short of the count.
            if(listener.selectedColors.contains(BoardSelectScreen.getGame(listener.screen).getPlayerColor(2))) {
                BoardSelectScreen.getGame(listener.screen).showMessage("Two or more player can't have same color.");
            } else {
                listener.selectedColors.add(BoardSelectScreen.getGame(listener.screen).getPlayerColor(2));
            }

            if(listener.selectedColors.size() == 2){
                // The screen closes before the callback, and the callback is skipped when no
                // listener was given.
                listener.screen.close();
                if(BoardSelectScreen.getListener(listener.screen) != null) BoardSelectScreen.getListener(listener.screen).onPlayerCountChosen(2);
            }
        } else if(BoardSelectScreen.getBox2(listener.screen) != null && BoardSelectScreen.getBox2(listener.screen).isVisible()) {
            if(listener.selectedColors.contains(BoardSelectScreen.getGame(listener.screen).getPlayerColor(2))) {
                BoardSelectScreen.getGame(listener.screen).showMessage("Two or more player can't have same color.");
            } else {
                listener.selectedColors.add(BoardSelectScreen.getGame(listener.screen).getPlayerColor(2));
            }

            // Each player is checked against every color accepted so far; for example blue, red,
            // blue adds two entries and shows the message once, so size 2 fails the check for 3
            // and the screen stays open.
            if(listener.selectedColors.contains(BoardSelectScreen.getGame(listener.screen).getPlayerColor(3))) {
                BoardSelectScreen.getGame(listener.screen).showMessage("Two or more player can't have same color.");
            } else {
                listener.selectedColors.add(BoardSelectScreen.getGame(listener.screen).getPlayerColor(3));
            }

            if(listener.selectedColors.size() == 3){
                listener.screen.close();
                if(BoardSelectScreen.getListener(listener.screen) != null) BoardSelectScreen.getListener(listener.screen).onPlayerCountChosen(3);
            }
        } else if(BoardSelectScreen.getBox3(listener.screen) != null && BoardSelectScreen.getBox3(listener.screen).isVisible()){
            if(listener.selectedColors.contains(BoardSelectScreen.getGame(listener.screen).getPlayerColor(2))) {
                BoardSelectScreen.getGame(listener.screen).showMessage("Two or more player can't have same color.");
            } else {
                listener.selectedColors.add(BoardSelectScreen.getGame(listener.screen).getPlayerColor(2));
            }

            if(listener.selectedColors.contains(BoardSelectScreen.getGame(listener.screen).getPlayerColor(3))){
                BoardSelectScreen.getGame(listener.screen).showMessage("Two or more player can't have same color.");
            }else{
                listener.selectedColors.add(BoardSelectScreen.getGame(listener.screen).getPlayerColor(3));
            }

            if(listener.selectedColors.contains(BoardSelectScreen.getGame(listener.screen).getPlayerColor(4))) {
                BoardSelectScreen.getGame(listener.screen).showMessage("Two or more player can't have same color.");
            } else {
                listener.selectedColors.add(BoardSelectScreen.getGame(listener.screen).getPlayerColor(4));
            }

            if(listener.selectedColors.size() == 4){
                listener.screen.close();
                if(BoardSelectScreen.getListener(listener.screen) != null) BoardSelectScreen.getListener(listener.screen).onPlayerCountChosen(4);
            }

        } else {
            // No visible box means single-player mode, which is accepted without any color check.
            listener.screen.close();
            if(BoardSelectScreen.getListener(listener.screen) != null) BoardSelectScreen.getListener(listener.screen).onPlayerCountChosen(1);
        }
    }
}
