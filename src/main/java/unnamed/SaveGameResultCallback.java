/*
 * Runs when the player picks a count on the board select screen. It shows progress, puts the first
 * player's colour into a slot of the stored game state, and stamps the state as updated by the
 * server at the current time. It then writes the state under gameId, and SaveCompletionListener
 * finishes the flow.
 */
package unnamed;

import java.util.Date;

public class SaveGameResultCallback implements BoardSelectScreen.PlayerCountListener {
    public final SaveGameRunnable runnable;
    public final GameContext context;

    public SaveGameResultCallback(SaveGameRunnable runnable, GameContext context) {
        this.runnable = runnable;
        this.context = context;
    }

    @Override
    public void onPlayerCountChosen(int count) {
        this.runnable.repository.showProgress();

        String color = this.context.getPlayerColor(1);

        this.runnable.repository.joinGameSlot(
                this.runnable.gameState,
                color
        );

        // These fields are set after joinGameSlot and before setValue, so the written record
        // carries the slot change and the stamp together.
        this.runnable.gameState.updatedBy = "server";
        this.runnable.gameState.updateTime = this.runnable.repository.dateFormat.format(
                new Date()
        );

        this.runnable.reference
                .child(this.runnable.gameId)
                .setValue(this.runnable.gameState, new SaveCompletionListener(
                        this
                ));
    }
}
