// Stand-in for the obfuscated interaction-type enum of a third-party viewability measurement library.
package com.a.a.a.a.a.a;

public enum a_2 {
    CLICK,
    INVITATION_ACCEPT
}
