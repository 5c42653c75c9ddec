package com.idtechproducts.device.audiojack.tools;

/** Stand-in for the IDTech SDK's firmware update callbacks; the stand-in reader updates nothing. */
public interface FirmwareUpdateToolMsg {
    void onReceiveMsgUpdateFirmwareProgress(int percent);

    void onReceiveMsgUpdateFirmwareResult(int result);

    void onReceiveMsgChallengeResult(int result, byte[] response);
}
