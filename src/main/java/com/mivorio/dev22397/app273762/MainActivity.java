/*
 * The list shows the titles array, and a tapped position indexes the class-name array. Both arrays
 * must therefore list the sections in the same order, with a class for every title.
 */
package com.mivorio.dev22397.app273762;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the sections of R.array.activity_000_classes by title and opens the one tapped.
 */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Read from resources on each call, onItemClick's included.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
            getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setClassName with this context starts the named class within this app; for example,
        // position 2 opens the third entry of the array.
        startActivity(new Intent().setClassName(this, getParentClassNamesArray()[position]));
    }
}
