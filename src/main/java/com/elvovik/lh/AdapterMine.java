/*
 * Binds each list_cell of a shared list to a row with three text views for a ListView. When no
 * recycled row is given, getView inflates one and caches its text views in a MyViewholder stored
 * as the row's tag. Recycled rows reuse that holder instead of searching the layout again. Cells
 * whose GET_TYPE is true are logged and blanked, so a recycled row never keeps text from an
 * earlier cell.
 */
package com.elvovik.lh;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class AdapterMine extends ArrayAdapter<list_cell> {


    /**
     * This is the same list object handed to the superclass, so rows added through the adapter's
     * add are found here by position.
     */
    private ArrayList<list_cell> item;
    LayoutInflater layinf;

    public AdapterMine(Context context, int textViewResourceId, ArrayList<list_cell> items) {
        super(context, textViewResourceId, items);
        layinf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        item = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MyViewholder viewHolder = null;
        if (convertView == null) {
            convertView = layinf.inflate(R.layout.row, null);
            viewHolder = new MyViewholder();
            viewHolder.text1 = convertView.findViewById(R.id.textView1);
            viewHolder.text2 = convertView.findViewById(R.id.textView2);
            viewHolder.text3 = convertView.findViewById(R.id.textView3);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (MyViewholder) convertView.getTag();
        }
        list_cell it = item.get(position);
        if (!it.GET_TYPE()) {
            // Example: STR1 "A" and STR4 "B" show as "[A] B"; STR3 goes to the second view and
            // STR2 to the third.
            viewHolder.text1.setText("[" + it.GET_STR1() + "] " + it.GET_STR4());
            viewHolder.text2.setText(it.GET_STR3());
            viewHolder.text3.setText(it.GET_STR2());
        } else {
            Log.e("ads","ad");
            viewHolder.text1.setText("");
            viewHolder.text2.setText("");
            viewHolder.text3.setText("");
        }


        return convertView;
    }


}
