/*
 * Callbacks a payment flow can invoke on its observer at each stage of a payment attempt, passing
 * order data as JSONObject, plus two boolean queries.
 */
package com.alnoro.freeprints.workflow.pages.payment;

import org.json.JSONObject;

public interface IPayMethodObserver {
	
	public boolean getZeroBalanceMode();
	public void processSucceededResult(JSONObject orderInfo);
	public void processFailedResult(JSONObject orderInfo);
	public void processCancelPay3DSecureSucceededResult(JSONObject orderInfo);
	public void processCancelPay3DSecureFailedResult(JSONObject orderInfo);
	public void processNullResult();
	public void processPreExecute();
	public boolean isRememberPayInformation();
}
