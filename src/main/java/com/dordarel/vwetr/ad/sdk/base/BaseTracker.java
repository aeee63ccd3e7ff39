/*
 * Empty base type that TrackReporter extends; it declares no fields or methods.
 */
package com.dordarel.vwetr.ad.sdk.base;

public class BaseTracker {
}
