// Stand-in for the AppLovin SDK: its postback service (URLs it is given, kept in order).
package com.applovin.impl;

import java.util.ArrayList;
import java.util.List;

public final class d5 {
    public final List<String> postbacks = new ArrayList<>();
}
