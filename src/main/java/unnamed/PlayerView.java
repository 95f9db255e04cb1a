package unnamed;

/**
 * What GameView.showPlayer is given; nothing shows one yet.
 */
public class PlayerView {
}
