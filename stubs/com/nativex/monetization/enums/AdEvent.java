// Stand-in for the NativeX SDK's AdEvent (no registry serves it); the values the app switches on.
package com.nativex.monetization.enums;

public enum AdEvent { FETCHED, DISMISSED, ERROR, NONE }
