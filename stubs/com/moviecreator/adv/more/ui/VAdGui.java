// Stand-in for com.moviecreator.adv.more.ui.VAdGui: the "more apps" screen, a list of AdData.apps
// built in code.
package com.moviecreator.adv.more.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class VAdGui extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, AdData.apps));
        setContentView(list);
    }
}
