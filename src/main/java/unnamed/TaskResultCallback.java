/*
 * Reacts to the count chosen on the screen opened by TaskRunnable. It shows progress and asks the
 * repository to assign a slot in the parent's game, using the first player's colour.
 */
package unnamed;

public class TaskResultCallback implements BoardSelectScreen.PlayerCountListener {

    public final TaskRunnable parent;

    public TaskResultCallback(TaskRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onPlayerCountChosen(int count) {
        this.parent.repository.showProgress();

        String color = this.parent.context.getPlayerColor(1);

        this.parent.repository.assignSlot(
                this.parent.gameId,
                this.parent.gameState,
                this.parent.reference,
                color
        );
    }
}
