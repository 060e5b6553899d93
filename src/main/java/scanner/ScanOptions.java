package scanner;

import com.google.zxing.BarcodeFormat;

import java.io.Serializable;
import java.util.Collection;

/**
 * What the barcode scanner screen (BarcodeScannerActivity) shows and does: its title and subtitle,
 * the hint line with its icon, the help sheet's layout, the beep, the torch button, the frame shape
 * and the formats to decode (null decodes all). Sent to the screen as an intent extra.
 */
public class ScanOptions implements Serializable {

    private String title;
    private String subtitle;
    private String helpTitle;
    private String hintText;
    private int hintIcon;
    private int helpLayoutRes;
    private boolean beepEnabled = true;
    private boolean orientationLocked = true;
    private boolean torchEnabled = true;
    private boolean squareFrame;
    private boolean cameraEnabled = true;
    private boolean manualEntryEnabled = true;
    private Collection<BarcodeFormat> barcodeFormats;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPrompt(String prompt) {
        this.subtitle = prompt;
    }

    public void setHelpTitle(String helpTitle) {
        this.helpTitle = helpTitle;
    }

    /**
     * The hint line (icon and text) and the layout of the help sheet it opens.
     */
    public void setHelp(int hintIcon, String hintText, int helpLayoutRes) {
        this.hintIcon = hintIcon;
        this.hintText = hintText;
        this.helpLayoutRes = helpLayoutRes;
    }

    public void setHelpOverlay(int hintIcon, String hintText, int helpLayoutRes) {
        setHelp(hintIcon, hintText, helpLayoutRes);
    }

    public void setHelpContent(int hintIcon, String hintText, int helpLayoutRes) {
        setHelp(hintIcon, hintText, helpLayoutRes);
    }

    public void setBeepEnabled(boolean beepEnabled) {
        this.beepEnabled = beepEnabled;
    }

    public void setOrientationLocked(boolean orientationLocked) {
        this.orientationLocked = orientationLocked;
    }

    public void setCameraEnabled(boolean cameraEnabled) {
        this.cameraEnabled = cameraEnabled;
    }

    public void setManualEntryEnabled(boolean manualEntryEnabled) {
        this.manualEntryEnabled = manualEntryEnabled;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getHelpTitle() {
        return helpTitle;
    }

    public String getHintText() {
        return hintText;
    }

    public int getHintIcon() {
        return hintIcon;
    }

    public int getHelpLayoutRes() {
        return helpLayoutRes;
    }

    public boolean isBeepEnabled() {
        return beepEnabled;
    }

    public boolean isOrientationLocked() {
        return orientationLocked;
    }

    public boolean isTorchEnabled() {
        return torchEnabled;
    }

    public boolean isSquareFrame() {
        return squareFrame;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public boolean isManualEntryEnabled() {
        return manualEntryEnabled;
    }

    public Collection<BarcodeFormat> getBarcodeFormats() {
        return barcodeFormats;
    }
}
