package unnamed;

public class FitScaledBox extends ScaledBox {

    public Scaler scaler;

    public FitScaledBox(Scaler scaler, float width, float height, Layer layer) {
        this.scaler = scaler;
        setSize(width, height);
        setLayer(layer);
    }

    @Override
    public void layout(int screenWidth, int screenHeight, boolean autoFit) {
        Dimensions result = scaler.fit(getWidth(), getHeight(), screenWidth, screenHeight);
        int width = Math.round(result.width);
        int height = Math.round(result.height);
        // Centers the fitted size on screen; an odd leftover pixel goes to the far side through
        // integer division.
        setBounds((screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
        setAutoFit(autoFit);
    }
}
