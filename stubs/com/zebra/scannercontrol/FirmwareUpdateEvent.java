package com.zebra.scannercontrol;

/** Stand-in for the Zebra scanner SDK's firmware update event; the stand-in scanner raises none. */
public class FirmwareUpdateEvent {
}
