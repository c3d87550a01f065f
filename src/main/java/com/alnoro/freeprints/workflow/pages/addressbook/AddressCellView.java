/*
 * Renders one address-book row: a name line, an address block and a check image, inflated from a
 * layout into this RelativeLayout. Every constructor runs initUI, which inflates through the
 * overridable initLayout and then looks up the child views by id. A subclass can therefore swap
 * the layout as long as it keeps the same view ids. Callers then fill the row with setAddress,
 * pick its look with setCellMode and toggle the check image with setChecked, and all three rely on
 * the views found in initUI.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.planetart.fpes.R;

public class AddressCellView extends RelativeLayout {

    protected TextView nameText;
    protected TextView addressLinesText;
    protected ImageView checkButton;
    /**
     * setAddress only displays the address it is given and does not assign this field, so it holds
     * whatever a caller stores here directly.
     */
    public Address address;
    /**
     * Stays null until setCellMode is first called, so getCellMode returns null before that.
     */
    private CellMode cellMode;

    /**
     * CELL_NORMAL has no branch of its own in setCellMode; it falls into the final case, which
     * shows the check image.
     */
    public enum CellMode {
        CELL_NOTOUCH, CELL_NORMAL, CELL_SELFSERVICE, CELL_REPRINT
    }

    public interface AddressActionListener {
    }

    public AddressActionListener addressActionListener;

    public CellMode getCellMode() {
        return cellMode;
    }

    public AddressCellView(Context context) {
        super(context);
        initUI(context);
    }

    public AddressCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public AddressCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context);
    }

    protected void initLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.address_cell_view, this);
    }

    /**
     * Runs from the View constructors, so in a subclass it executes before the subclass
     * constructor body and before any subclass field initializers. Any exception, such as a layout
     * without one of these ids, is printed and leaves the later view fields null. The check image
     * always starts in its off state.
     */
    protected void initUI(Context context) {
        try {
            initLayout(context);
            nameText = (TextView) findViewById(R.id.txtUserName);
            addressLinesText = (TextView) findViewById(R.id.txtAddressLines);
            checkButton = (ImageView) findViewById(R.id.checkButton);
            checkButton.setFocusable(false);
            checkButton.setImageResource(R.drawable.checkshoppingcartoff);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a null address after blanking both texts, and true otherwise. The name is
     * first and last name joined by one space, so "Ana" and "Ruiz" give "Ana Ruiz". A null part
     * appears as the text "null" under Java string concatenation.
     */
    public boolean setAddress(Address address) {
        if (address == null) {
            try {
                nameText.setText("");
                addressLinesText.setText("");
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            nameText.setText(address.firstName + " " + address.lastName);
            addressLinesText.setText(address.toAddressString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void setAddressActionListener(AddressActionListener listener) {
        addressActionListener = listener;
    }

    /**
     * Modes only add styling. The self-service text appearance and colour and the reprint white
     * background are not undone when a later call switches mode, because the other branches change
     * only the check image visibility.
     */
    public void setCellMode(CellMode mode) {
        cellMode = mode;
        if (cellMode == CellMode.CELL_NOTOUCH) {
            checkButton.setVisibility(View.GONE);
        } else if (cellMode == CellMode.CELL_SELFSERVICE) {
            checkButton.setVisibility(View.GONE);
            nameText.setTypeface(null, Typeface.NORMAL);
            // The one-argument setTextAppearance exists only from API 23 (M). Older releases need
            // the Context overload, which here takes the application context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                nameText.setTextAppearance(android.R.style.TextAppearance_Holo_Small);
            } else {
                nameText.setTextAppearance(PurpleRainApp.getLastInstance().getApplicationContext(), android.R.style.TextAppearance_Holo_Small);
            }
            nameText.setTextColor(PurpleRainApp.getLastInstance().getResources()
                    .getColor(R.color.mybook_nocount_color));
            addressLinesText.setTypeface(null, Typeface.NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                addressLinesText.setTextAppearance(android.R.style.TextAppearance_Holo_Small);
            } else {
                addressLinesText.setTextAppearance(PurpleRainApp.getLastInstance().getApplicationContext(), android.R.style.TextAppearance_Holo_Small);
            }
            addressLinesText.setTextColor(PurpleRainApp.getLastInstance().getResources()
                    .getColor(R.color.mybook_nocount_color));
        } else if (cellMode == CellMode.CELL_REPRINT) {
            checkButton.setVisibility(View.GONE);
            setBackgroundColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrWhite));
        } else {
            checkButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only swaps the drawable between the on and off images; the subclass with buttons extends
     * this to show or hide its buttons.
     */
    public void setChecked(boolean checkd) {
        try {
            checkButton.setImageResource(checkd ? R.drawable.checkshoppingcarton : R.drawable.checkshoppingcartoff);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
