package com.idtechproducts.device;

/** Stand-in for the IDTech SDK's audio-jack configuration; the stand-in reader needs none. */
public class StructConfigParameters {
}
