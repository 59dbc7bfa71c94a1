/*
 * Integer codes for the two push kinds, SOS and pairing.
 */
package com.galreria.allsafeF.network.push;

public class Push {

    public static final int SOS = 0x64;
    public static final int PAIRING = 0x65;
}
