// Stand-in for com.moviecreator.adv.more.ui.AdData: the "more apps" entries, filled by
// NetUtils.loadMoreApps and listed by VAdGui.
package com.moviecreator.adv.more.ui;

import java.util.ArrayList;
import java.util.List;

public class AdData {
    public static List<String> apps = new ArrayList<String>();
}
