package com.google.crypto.tink.shaded.protobuf;

public final class t_2 {

    /** The text followed by the number: "TYPE" and 99 give "TYPE99". */
    public static String i(String text, int number) {
        return text + number;
    }
}
