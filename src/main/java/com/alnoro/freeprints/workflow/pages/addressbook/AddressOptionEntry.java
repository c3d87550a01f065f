/*
 * Holds one address option value paired with two integers, primary and secondary. All three fields
 * are public and the constructor sets them as given, with no checks.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import com.alnoro.freeprints.helper.SmartyStreetsAPIHelper;

public class AddressOptionEntry {
  public SmartyStreetsAPIHelper.AddressOptionEnum addressOption;
  public int primaryValue;
  public int secondaryValue;

  public AddressOptionEntry(SmartyStreetsAPIHelper.AddressOptionEnum addressOption, int primaryValue, int secondaryValue) {
    this.addressOption = addressOption;
    this.primaryValue = primaryValue;
    this.secondaryValue = secondaryValue;
  }
}
