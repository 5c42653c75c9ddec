package com.clearent.idtech.android;

import com.clearent.idtech.android.domain.CardProcessingResponse;
import com.clearent.idtech.android.token.domain.TransactionToken;
import com.idtechproducts.device.StructConfigParameters;

/** Stand-in for the Clearent SDK's reader listener: the reader's events. */
public interface PublicOnReceiverListener {
    void isReady();

    void successfulTransactionToken(TransactionToken transactionToken);

    void handleCardProcessingResponse(CardProcessingResponse response);

    void handleConfigurationErrors(String message);

    void lcdDisplay(int mode, String[] lines, int timeout);

    void lcdDisplay(int mode, String[] lines, int timeout, byte[] languageCode, byte messageId);

    void deviceConnected();

    void deviceConfigured();

    void deviceDisconnected();

    void timeout(int errorCode);

    void msgBatteryLow();

    void msgToConnectDevice();

    void LoadXMLConfigFailureInfo(int index, String message);

    void autoConfigProgress(int progress);

    void autoConfigCompleted(StructConfigParameters profile);

    void msgAudioVolumeAdjustFailed();

    void dataInOutMonitor(byte[] data, boolean isIncoming);

    void ICCNotifyInfo(byte[] data, String message);
}
