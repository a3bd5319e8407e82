// Stand-in for a hidden-keys library: the keys are not here, so it returns no value.
package com.u.securekeys;

public class SecureEnvironment {
    public static String a(String key) {
        return null;
    }
}
