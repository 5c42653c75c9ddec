package com.zebra.scannercontrol;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Zebra scanner SDK's handler and the scanner (a device) behind it. The handler
 * keeps its delegate and the events subscribed; a caller makes a scanner appear or disappear, scan
 * a barcode or carry a weight, and the subscribed events reach the delegate. The read-weight
 * command answers XML with the weight on the scanner named in its input.
 */
public class SDKHandler {
    private IDcsSdkApiDelegate delegate;
    private int subscribed;
    private DCSScannerInfo scanner;
    private boolean session;
    private String weight = "0.00";
    private String weightMode = "English";

    public SDKHandler(Context context) {
    }

    public void dcssdkSetDelegate(IDcsSdkApiDelegate delegate) {
        this.delegate = delegate;
    }

    public void dcssdkEnableAvailableScannersDetection(boolean enable) {
    }

    public void dcssdkSubsribeForEvents(int mask) {
        subscribed |= mask;
    }

    public void dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE mode) {
    }

    public void dcssdkEnableAutomaticSessionReestablishment(boolean enable, int scannerID) {
    }

    public void dcssdkEstablishCommunicationSession(int scannerID) {
        if (scanner != null && scanner.getScannerID() == scannerID) {
            session = true;
            if (on(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT)) {
                delegate.dcssdkEventCommunicationSessionEstablished(scanner);
            }
        }
    }

    public String dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opcode, String inXML) {
        Matcher id = Pattern.compile("<scannerID>(\\d+)</scannerID>").matcher(inXML);
        if (!id.find() || scanner == null || !session || Integer.parseInt(id.group(1)) != scanner.getScannerID()) {
            return "<outArgs><status>failure</status></outArgs>";
        }
        return "<outArgs><scannerID>" + scanner.getScannerID() + "</scannerID><arg-xml><response><opcode>"
                + opcode.name() + "</opcode><weight>" + weight + "</weight><weight_mode>" + weightMode
                + "</weight_mode></response></arg-xml></outArgs>";
    }

    /** The scanner is attached. */
    public void scannerAppeared(int scannerID, String name) {
        scanner = new DCSScannerInfo(scannerID, name);
        session = false;
        if (on(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE)) delegate.dcssdkEventScannerAppeared(scanner);
    }

    /** The scanner is detached. */
    public void scannerDisappeared() {
        if (scanner == null) return;
        int scannerID = scanner.getScannerID();
        scanner = null;
        if (session && on(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION)) {
            delegate.dcssdkEventCommunicationSessionTerminated(scannerID);
        }
        session = false;
        if (on(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE)) delegate.dcssdkEventScannerDisappeared(scannerID);
    }

    /** The scanner reads a barcode; it reaches the delegate once a session is open. */
    public void barcodeScanned(String data) {
        if (scanner != null && session && on(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE)) {
            delegate.dcssdkEventBarcode(data.getBytes(java.nio.charset.StandardCharsets.UTF_8), 0, scanner.getScannerID());
        }
    }

    /** The weight on the scanner's scale. */
    public void setWeight(String weight, String weightMode) {
        this.weight = weight;
        this.weightMode = weightMode;
    }

    private boolean on(DCSSDKDefs.DCSSDK_EVENT event) {
        return delegate != null && (subscribed & event.value) != 0;
    }
}
