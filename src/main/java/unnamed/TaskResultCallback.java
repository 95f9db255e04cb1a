package unnamed;

public class TaskResultCallback implements BoardSelectScreen.PlayerCountListener {

    public final TaskRunnable parent;

    public TaskResultCallback(TaskRunnable parent) {
        this.parent = parent;
    }

    /**
     * The chosen count is ignored. The color always comes from player slot 1.
     */
    @Override
    public void onPlayerCountChosen(int count) {
        FriendsRepository.showProgressDialog(this.parent.repository);

        String color = this.parent.context.getPlayerColor(1);

        FriendsRepository.assignPlayerColorOf(
                this.parent.repository,
                this.parent.shortId,
                this.parent.gameState,
                this.parent.reference,
                color
        );
    }
}
