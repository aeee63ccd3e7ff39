/*
 * Standard Base64 alphabet in value order, plus its '=' padding character.
 */
package com.dordarel.vwetr.g.sdk.transfer;

final class Base64Constants {

    static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    static char padding = '=';
}
