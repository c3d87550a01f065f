/*
 * Holds the bank details for an ELV payment as public strings and validates them, returning a
 * string resource id that describes the first problem found.
 */
package com.alnoro.freeprints.workflow.pages.payment;

import com.planetart.fpes.R;

import java.io.Serializable;

public class ELVInformation implements Serializable {
    private static final long serialVersionUID = 1503254531465767980L;
    
    public String _accountholdername = "";
    public String _bankAccountNumber = "";
    /**
     * Only required to be non-empty, and only when the payment is not an anticipation payment; it
     * is never compared with _bankAccountNumber.
     */
    public String _bankAccountNumber2 = "";
    public String _bankname = "";
    public String _bankLocationId = "";
    public String _bankLocation = "";
    public String _elvRechareAgreementId = "";
    
    /**
     * Checks the fields in a fixed order and returns the resource of the first failure, or 0 when
     * all pass, treating null and empty alike. For an anticipation payment the repeated account
     * number and the 8-character location id length are not required. Example: all fields set but
     * _bankLocationId "1234" yields DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR, while with
     * isAnticipationPayment true it returns 0.
     */
    public int isValid(boolean isAnticipationPayment) {
        int resourceId = 0;
        
        if (_accountholdername == null || _accountholdername.isEmpty()) {
            resourceId = R.string.elv_accountHolderName_invalid;
        }
        else if (_bankAccountNumber == null || _bankAccountNumber.isEmpty()) {
            resourceId = R.string.elv_bankAccountNumber_invalid;
        }
        else if (!isAnticipationPayment && (_bankAccountNumber2 == null || _bankAccountNumber2.isEmpty())) {
            resourceId = R.string.DLG_TEXT_Bank_Account_Number_RE_INVALID;
        }
        else if (_bankname == null || _bankname.isEmpty()) {
            resourceId = R.string.elv_bankName_invalid;
        }
        else if (_bankLocationId == null || _bankLocationId.isEmpty()) {
            resourceId = R.string.elv_bankLocationId_invalid;
        }
        else if (!isAnticipationPayment && (_bankLocationId.length() != 8)) {
            resourceId = R.string.DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR;
        }
        else if (_bankLocation == null || _bankLocation.isEmpty()) {
            resourceId = R.string.elv_bankLocation_invalid;
        }
        
        return resourceId;
    }   
}
