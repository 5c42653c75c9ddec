package com.clearent.idtech.android.family.reader;

import android.os.Handler;
import android.os.Looper;

import com.clearent.idtech.android.PublicOnReceiverListener;
import com.clearent.idtech.android.domain.ClearentPaymentRequest;
import com.clearent.idtech.android.token.domain.TransactionToken;
import com.evvitor.posmobile.clearent.AppContext;
import com.idtechproducts.device.ErrorCodeInfo;
import com.idtechproducts.device.ReaderInfo;
import com.idtechproducts.device.bluetooth.BluetoothLEController;

import java.util.UUID;

/**
 * Stand-in for the Clearent VP3300 card reader (a device), with the type and listener given by
 * the AppContext. Connecting (a Bluetooth reader once a scan has found it) calls deviceConnected;
 * applying the configuration calls isReady. A transaction shows its prompt and waits, up to its
 * timeout, for a card that a caller presents, which gives a token and the card's last four digits.
 */
public class VP3300 {
    private final PublicOnReceiverListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::timedOut;
    private ReaderInfo.DEVICE_TYPE deviceType;
    private boolean connected;
    private ClearentPaymentRequest pending;

    public VP3300(AppContext appContext) {
        listener = appContext.getPublicOnReceiverListener();
        deviceType = appContext.getDeviceType();
    }

    public void log_setVerboseLoggingEnable(boolean enable) {
    }

    public ReaderInfo.DEVICE_TYPE device_getDeviceType() {
        return deviceType;
    }

    public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE type) {
        deviceType = type;
        return true;
    }

    public void registerListen() {
        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || BluetoothLEController.getBluetoothDevice() != null) {
            connect();
        }
    }

    public void device_configurePeripheralAndConnect() {
        connect();
    }

    private void connect() {
        if (!connected) {
            connected = true;
            listener.deviceConnected();
        }
    }

    public void applyClearentConfiguration() {
        if (connected) listener.isReady();
    }

    public int device_startTransaction(ClearentPaymentRequest request) {
        if (!connected) return ErrorCodeInfo.NOT_CONNECTED;
        if (pending != null) return ErrorCodeInfo.BUSY;
        pending = request;
        handler.postDelayed(timeout, request.timeout * 1000L);
        listener.lcdDisplay(0, new String[] {String.format("%.2f", request.amount + request.amtOther), "INSERT, SWIPE OR TAP"}, request.timeout);
        return ErrorCodeInfo.SUCCESS;
    }

    public String device_getResponseCodeString(int code) {
        return ErrorCodeInfo.getErrorCodeDescription(code);
    }

    public int device_pingDevice() {
        return connected ? ErrorCodeInfo.SUCCESS : ErrorCodeInfo.NOT_CONNECTED;
    }

    public int device_cancelTransaction() {
        handler.removeCallbacks(timeout);
        pending = null;
        return ErrorCodeInfo.SUCCESS;
    }

    /** A card is presented: a waiting transaction gets its token. */
    public void presentCard(String cardNumber) {
        if (pending == null) return;
        String token = UUID.nameUUIDFromBytes((cardNumber + pending.amount).getBytes()).toString();
        device_cancelTransaction();
        listener.successfulTransactionToken(new TransactionToken(token, cardNumber.substring(cardNumber.length() - 4)));
    }

    /** The reader goes away. */
    public void disconnect() {
        device_cancelTransaction();
        connected = false;
        listener.deviceDisconnected();
    }

    private void timedOut() {
        pending = null;
        listener.timeout(ErrorCodeInfo.TRANSACTION_TIMEOUT);
    }
}
