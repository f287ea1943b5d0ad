// Stand-in for the NativeX SDK's NativeXAdPlacement (no registry serves it); the placement the app uses.
package com.nativex.monetization.enums;

public enum NativeXAdPlacement { Player_Generated_Event }
