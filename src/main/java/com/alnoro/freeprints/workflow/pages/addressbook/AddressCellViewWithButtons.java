/*
 * Address row that adds ship-to, edit and delete buttons, which are visible only while the row is
 * checked. It inflates its own layout through initLayout and repeats the parent's view lookups in
 * initUI. That layout must therefore carry the parent's three view ids as well as the three button
 * ids.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.planetart.fpes.R;

public class AddressCellViewWithButtons extends AddressCellView {

    /**
     * Assigned inside initUI, which runs from the superclass constructor. These fields must keep
     * no initializer, because an explicit one would run afterwards and overwrite the looked-up
     * buttons.
     */
    private Button shipToAddressButton;
    private Button editButton;
    private Button deleteButton;

    public AddressCellViewWithButtons(Context context) {
        super(context);
    }

    public AddressCellViewWithButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddressCellViewWithButtons(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.address_cell_view_with_buttons, this);
    }

    @Override
    protected void initUI(Context context) {
        try {
            initLayout(context);
            nameText = (TextView) findViewById(R.id.txtUserName);
            addressLinesText = (TextView) findViewById(R.id.txtAddressLines);
            checkButton = (ImageView) findViewById(R.id.checkButton);
            checkButton.setFocusable(false);
            checkButton.setImageResource(R.drawable.checkshoppingcartoff);

            shipToAddressButton = (Button) findViewById(R.id.btn_ship_to_address);
            editButton = (Button) findViewById(R.id.btn_edit);
            deleteButton = (Button) findViewById(R.id.btn_delete);

            shipToAddressButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setChecked(boolean checkd) {
        try {
            super.setChecked(checkd);

            shipToAddressButton.setVisibility(checkd ? View.VISIBLE : View.GONE);
            editButton.setVisibility(checkd ? View.VISIBLE : View.GONE);
            deleteButton.setVisibility(checkd ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
