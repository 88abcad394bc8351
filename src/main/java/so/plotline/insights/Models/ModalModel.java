package so.plotline.insights.Models;

/**
 * An image popup: overlay colour, centred image (width in dp) and the time after which it closes.
 */
public class ModalModel {
    public String backgroundColor = "#99000000";
    public String imageUrl = "";
    public float imageWidth = 0;
    public int dismissDelay = 3000;
}
