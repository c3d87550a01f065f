/*
 * Holds one ordered item's quantity, amounts, price, design and description, filled in place by
 * HolidayCardSummary's payment parser.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.model;

import java.io.Serializable;

public class HolidayCardSummaryItem implements Serializable {
    private static final long serialVersionUID = 878945921223343191L;

    public int item_qty = 0;
    public float item_amount;
    public float item_price;
    public float item_retail_price;
    public String item_design;
    public String item_description;
}
