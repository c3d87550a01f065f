/*
 * Validates a shipping address against the SmartyStreets street-address endpoint and turns the
 * reply into a screen mode for VerifyAddressActivity and an address2 status. Remote configuration
 * fills two lookup tables first: footnote codes mapped to correction rules, and DPV match codes
 * mapped to loop, pass or judge rules. getMultipleAddresses posts the address and stores it as the
 * original. APICallBack.handleSuccess then clones it, overwrites the clone with the returned
 * candidate, and groups the footnote rules into notice and error field lists. The resulting mode,
 * footnotes and addresses are kept on the singleton, logged to Cart, and read later by
 * loopValidateAddress to decide whether to request again or continue.
 */
package com.alnoro.freeprints.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.network.interceptor.AppContextInterceptor;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.DeepLinkManager;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.PromoCodeManager;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.workflow.pages.addressbook.VerifyAddressActivity;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.planetart.fpes.R;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * A single eagerly created instance holds the state of the latest validation, so each new request
 * overwrites what the previous one left for getters and for loopValidateAddress.
 */
public class SmartyStreetsAPIHelper {
    private static final String TAG = "SmartyStreetsAPIHelper";
    /**
     * Upper bound on the total number of 4x6 prints across the cart that checkConditions still
     * accepts.
     */
    private static final int MAX_4_6_PRINTS_COUNT = 10;

    /**
     * Possible A/B allocation results; within this class only ADDRESS_VALIDATION_DEFAULT is
     * assigned, when checkConditions fails.
     */
    public static final String ADDRESS_VALIDATION_A = "A";
    public static final String ADDRESS_VALIDATION_B = "B";
    public static final String ADDRESS_VALIDATION_DEFAULT = "default";

    /**
     * Integer codes stored on Cart through setCrrectionsMode; handleCorrectionsMode derives them
     * from the final AddressMode, and getMultipleAddresses presets CORRECTIONS_MODE_CORRECT before
     * the request is sent.
     */
    private static final int CORRECTIONS_MODE_CORRECT = 0;
    private static final int CORRECTIONS_MODE_SILENTLY_AND_IGNORE = 1;
    private static final int CORRECTIONS_MODE_VERIFY = 2;
    private static final int CORRECTIONS_MODE_UPDATE = 3;

    /**
     * Correction rule attached to a footnote; the integer is the "action" value found in the
     * remote configuration read by updateAddressValidationMap.
     */
    public enum AddressCorrectionActionEnum {
        CORRECT_SILENTLY(1), CORRECT_AND_NOTICE(2), CORRECT_ERROR_MESSAGE(3), CORRECT_IGNORE(4);

        private int action;

        private AddressCorrectionActionEnum(int _action) {
            action = _action;
        }

        /**
         * Scans all constants for a matching code. Any unmatched value, such as 0 (which optInt
         * returns when "action" is missing), yields null.
         */
        public static AddressCorrectionActionEnum getAction(int _action) {

            AddressCorrectionActionEnum[] actions = AddressCorrectionActionEnum.values();

            for (AddressCorrectionActionEnum candidate : actions) {

                if (_action == candidate.action) {
                    return candidate;
                }
            }
            return null;
        }
    }

    /**
     * Rule attached to a DPV match code or to a footnote combination; getValidationType maps it to
     * a ValidationTypeEnum.
     */
    public enum DpvMatchCodeActionEnum {
        ACTION_INDEX_PASS(0), ACTION_INDEX_LOOP(1), ACTION_INDEX_JUDGE(2);

        private int index;

        private DpvMatchCodeActionEnum(int _index) {
            index = _index;
        }

        /**
         * Same linear lookup as above. Here 0 maps to ACTION_INDEX_PASS, so an entry whose
         * "action" key is missing is read as pass.
         */
        public static DpvMatchCodeActionEnum getAction(int _index) {

            DpvMatchCodeActionEnum[] actions = DpvMatchCodeActionEnum.values();

            for (DpvMatchCodeActionEnum candidate : actions) {

                if (_index == candidate.index) {
                    return candidate;
                }
            }
            return null;
        }
    }

    /**
     * Form field touched by a footnote rule; the integers are the entries of a rule's "opt_idx"
     * array. The two ADDRESS2 variants are folded into OPTION_INDEX_ADDRESS2 by handleOptions.
     */
    public enum AddressOptionEnum {
        OPTION_INDEX_NAN(0), OPTION_INDEX_ADDRESS1(1), OPTION_INDEX_ADDRESS2(2), OPTION_INDEX_CITY(3),
        OPTION_INDEX_STATE(4), OPTION_INDEX_ZIPCODE(5), OPTION_INDEX_ADDRESS2_EXISTING(6), OPTION_INDEX_ADDRESS2_REQUIRED(7);

        private int index;

        private AddressOptionEnum(int _index) {
            index = _index;
        }

        /**
         * Returns null for indexes outside 0..7, and updateAddressValidationMap adds that null to
         * the option list unchanged.
         */
        public static AddressOptionEnum getOption(int _index) {

            AddressOptionEnum[] options = AddressOptionEnum.values();

            for (AddressOptionEnum option : options) {

                if (_index == option.index) {
                    return option;
                }
            }
            return null;
        }
    }

    /**
     * When the reply's dpv_match_code equals this, handleSuccess picks CORRECT_ADDRESS or
     * VERIFY_ADDRESS based only on the notice list and ignores error-message rules.
     */
    public static final String DPV_MATCH_CODE_Y = "Y";
    /**
     * Seconds used for the connect, read and write timeouts; a timeout reaches the caller through
     * onFailure and handleError.
     */
    private static final int DEFAULT_TIMEOUT = 3;

    /**
     * Campaign id passed to the A/B allocation call in attachAllocateAB.
     */
    private static final String ALLOCATE_AB_CAMPAIGN_ID = "77";

    /**
     * Sent as the auth-id and auth-token query parameters of each request, through getQueryMap.
     */
    private static final String AUTH_ID = "YOUR_SMARTYSTREETS_AUTH_ID";
    private static final String AUTH_TOKEN = "YOUR_SMARTYSTREETS_AUTH_TOKEN";
    /**
     * Sent as "candidates" in the request body; handleSuccess still iterates over every element
     * the reply contains.
     */
    private static final int CANDIDATES = 1;

    /**
     * Relative path resolved against the Retrofit base URL for the POST.
     */
    private static final String PATH_STREET_ADDRESS = "street-address";

    /**
     * Appears only in the progress log of loopValidateAddress.
     */
    private static int LOOP_TOTAL = Integer.MAX_VALUE;
    /**
     * Created at class load, which runs the constructor and builds the HTTP client at that point.
     */
    private static SmartyStreetsAPIHelper sInstance = new SmartyStreetsAPIHelper();

    /**
     * Footnote key, such as a two-character DPV footnote or a "#"-terminated footnote, mapped to
     * its correction rule; rebuilt by updateAddressValidationMap and read per candidate in
     * handleSuccess.
     */
    private HashMap<String, AddressProcess> addressValidationMap = new HashMap<>();
    /**
     * DPV match code, or "[blank]" for an empty one, mapped to its rule; rebuilt by
     * updateAddressValidationDpvMap and read by getValidationType.
     */
    private HashMap<String, DpvProcess> addressValidationDpvMap = new HashMap<>();

    /**
     * Address as the user entered it; set by getMultipleAddresses, and set to null when that
     * method gets a null address.
     */
    private Address orgAddress = new Address();
    /**
     * Corrected address; handleSuccess replaces it with a clone of orgAddress and then overwrites
     * the street, city, state and zip fields from the reply.
     */
    private Address validationAddress = new Address();

    /**
     * Raw analysis strings of the last processed candidate, used for the debug message and the
     * Cart log.
     */
    private String dpvMatchCode, dpvFootnotes;
    private String footNotes;
    /**
     * Holds the CORRECT_AND_NOTICE and CORRECT_ERROR_MESSAGE field lists; handleSuccess puts fresh
     * lists into this same map for each candidate, so callers should read it after onSuccess
     * fires.
     */
    private HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>> optionMap = new HashMap<>();

    /**
     * Debug text after a success, or the error message after a failure; showDebugDialog displays
     * it once and then clears it.
     */
    private String returnMessage = "";

    /**
     * Set on every getMultipleAddresses call and read again in handleSuccess, so it controls the
     * Cart writes on both the request side and the reply side.
     */
    private boolean needReportCartLog = true;

    /*
        Result of the A/B allocation for address validation.
     */
    @Deprecated
    private String addressValidationStr = "";
    /**
     * Retrofit service built once in the constructor from the timeout-limited client.
     */
    private ISmartyStreetsService mSmartyStreetsService;
    /**
     * Counts successful re-validation requests in loopValidateAddress; leaveLoopValidation resets
     * it to 0.
     */
    private int loopCount = 0;

    /**
     * One judge condition: if every footnote key in fields was seen in the reply, action decides
     * the validation type.
     */
    public class DpvField {
        public ArrayList<String> fields = new ArrayList<>();
        public DpvMatchCodeActionEnum action;

        public DpvField(ArrayList<String> _fields, DpvMatchCodeActionEnum _action) {
            fields = _fields;
            action = _action;
        }
    }

    /**
     * Rule for one DPV match code; options are checked in order only when action is
     * ACTION_INDEX_JUDGE.
     */
    public class DpvProcess {
        public DpvMatchCodeActionEnum action;
        public ArrayList<DpvField> options = new ArrayList<>();

        public DpvProcess(DpvMatchCodeActionEnum _action, ArrayList<DpvField> _options) {
            action = _action;
            options = _options;
        }
    }

    /**
     * Correction rule for one footnote key: which form fields it affects and how the correction is
     * presented.
     */
    public class AddressProcess {
        public AddressCorrectionActionEnum action;
        public ArrayList<AddressOptionEnum> options = new ArrayList<>();

        public AddressProcess(AddressCorrectionActionEnum _action, ArrayList<AddressOptionEnum> _options) {
            action = _action;
            options = _options;
        }
    }

    /**
     * Every footnote key of the current candidate, with DPV pairs first and "#" footnotes after;
     * getValidationType reads it, so it must be filled before that call.
     */
    private ArrayList<String> allFootNotesList = new ArrayList<>();

    /**
     * Progress dialog shown while a loop re-validation request is in flight; updateDialogProgress
     * dismisses it.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Builds the client: the User-Agent interceptor runs first, then the app-context interceptor,
     * with every timeout set to DEFAULT_TIMEOUT seconds and TLS 1.2 enabled by FreePrintsAPI's
     * helper.
     */
    private SmartyStreetsAPIHelper() {
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Rebuilds each outgoing request with a User-Agent header carrying the app version
                // name.
                Request newRequest = chain.request()
                        .newBuilder().addHeader("User-Agent", "FREEPRINT Android/" + HttpHelper.getVersionName()).build();
                return chain.proceed(newRequest);
            }
        };

        mSmartyStreetsService = getSmartyStreetsService(FreePrintsAPI.enableTls12OnPreLollipop(new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(new AppContextInterceptor(PurpleRainApp.getLastInstance()))
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS))
                .build());
    }

    /**
     * Returns the map itself, so a caller's changes affect the lookups done in handleSuccess.
     */
    public HashMap<String, AddressProcess> getAddressValidationMap() {
        return addressValidationMap;
    }

    private String getDpvFootnotes() {
        return dpvFootnotes;
    }

    private String getFootNotes() {
        return footNotes;
    }

    public String getDpvMatchCode() {
        return dpvMatchCode;
    }

    /**
     * Returns the live map, whose lists handleSuccess replaces for each candidate.
     */
    public HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>> getOptionMap() {
        return optionMap;
    }

    public Address getOrgAddress() {
        return orgAddress;
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    /**
     * Before any successful reply this is the empty Address created at field initialisation.
     */
    public Address getValidationAddress() {
        return validationAddress;
    }

    @Deprecated
    public String getAddressValidationStr() {
        return addressValidationStr;
    }

    /**
     * Builds a new map on each call; Retrofit sends it as URL query parameters, not as HTTP
     * headers.
     */
    private HashMap<String, String> getQueryMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("auth-id", AUTH_ID);
        map.put("auth-token", AUTH_TOKEN);

        return map;
    }

    /**
     * Accessor for the eager singleton.
     */
    public static SmartyStreetsAPIHelper getsInstance() {
        return sInstance;
    }

    private void setDpvMatchCode(String _dpvMatchCode) {
        dpvMatchCode = _dpvMatchCode;
    }

    private void setDpvFootnotes(String _dpvFootnotes) {
        dpvFootnotes = _dpvFootnotes;
    }

    private void setFootNotes(String _footNotes) {
        footNotes = _footNotes;
    }

    private void setReturnMessage(String _returnMessage) {
        returnMessage = _returnMessage;
    }

    private void setValidationAddress(Address _validationAddress) {
        validationAddress = _validationAddress;
    }

    private void setOrgAddress(Address _orgAddress) {
        orgAddress = _orgAddress;
    }

    private void setOptionMap(HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>> _optionMap) {
        optionMap = _optionMap;
    }


    /**
     * Returns true only for a user who is not returning, has no more than one 4x6 print per item,
     * no more than MAX_4_6_PRINTS_COUNT 4x6 prints in total, no other size with a positive
     * quantity, and has a promo overlay pending.
     */
    @Deprecated
    private boolean checkConditions() {

        // Returning users fail the check.
        if (Account.isReturningUser()) {
            Logger2.logDebug(TAG, "Check fail - Not first order");
            return false;
        }

        Cart cart = Cart.getInstance();
        List<Cart.CartItem> cartItems = cart.getItems();
        // Running total of 4x6 prints across all items, compared to the cap after each addition.
        int count4x6 = 0;

        for (Cart.CartItem cartItem : cartItems) {
            List<String> sizes = cartItem.getSizeList();

            for (String sz : sizes) {

                if (TextUtils.equals("4x6", sz)) {

                    // A quantity above 1 for a single item fails at once, before anything is added
                    // to the total.
                    if (cartItem.getQuantity(sz) > 1) {

                        Logger2.logDebug(TAG, "Check fail - Not only one 4x6 print for every item");
                        return false;

                    } else {
                        count4x6 += cartItem.getQuantity(sz);

                        // Example: eleven items with one 4x6 print each reach a total of 11 on the
                        // last item, 11 > 10, so the check fails.
                        if (count4x6 > MAX_4_6_PRINTS_COUNT) {
                            Logger2.logDebug(TAG, "Check fail - " + count4x6 + "/" + MAX_4_6_PRINTS_COUNT);
                            return false;
                        }
                    }
                } else {

                    // Sizes other than 4x6 fail only with a positive quantity; entries with
                    // quantity 0 are ignored.
                    if (cartItem.getQuantity(sz) > 0) {
                        Logger2.logDebug(TAG, "Check fail - Not only 4x6 prints");
                        return false;
                    }
                }
            }
        }

        // A first-launch promo overlay must be pending.
        if (!isShowPromoOverlay()) {
            Logger2.logDebug(TAG, "Check fail - No first-launch PO promo code pending in client");
            return false;
        }

        return true;
    }

    @Deprecated
    public void attachAllocateAB() {

        // Reset first so readers see an empty result until the asynchronous allocation answers; a
        // failed allocation leaves it empty.
        addressValidationStr = "";

        if (checkConditions()) {

            // The request is asynchronous, so addressValidationStr is set later, inside the
            // callback.
            FreePrintsAPI.getsInstance().getAllocteAB(ALLOCATE_AB_CAMPAIGN_ID, new FreePrintsAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject res) {

                    // optString yields "" when the reply has no "ab" key.
                    addressValidationStr = res.optString("ab");

                    Logger2.logDebug(TAG, "ADDRESS VALIDATION: " + addressValidationStr);
                }

                @Override
                public void onFailed(JSONObject res) {
                    Logger2.logDebug(TAG + " - " + "getAllocteAB()", res.optString("message"));
                }
            });

        } else {
            addressValidationStr = ADDRESS_VALIDATION_DEFAULT;
        }
    }

    /**
     * Retrofit callback that turns the raw reply into either onSuccess with a screen mode and
     * address2 status, or onFailed with an error JSON. It reads and writes the singleton's state.
     */
    public static abstract class APICallBack implements Callback<JSONArray> {

        /**
         * Called once per candidate in the reply, after the singleton's addresses, footnotes and
         * optionMap have been updated.
         */
        public abstract void onSuccess(VerifyAddressActivity.AddressMode action, VerifyAddressActivity.Address2Status address2);

        /**
         * Receives a JSON object with the result flag, message and fail reason built by
         * handleError.
         */
        public abstract void onFailed(JSONObject res);

        /**
         * Builds the failure JSON, stores its message as returnMessage and calls onFailed. Without
         * network, the localized network error text replaces errorMsg.
         */
        private void handleError(String errorMsg) {
            JSONObject data = new JSONObject();
            try {
                if (!AndroidUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                    JSONObject result = new JSONObject();
                    result.put(HttpHelper.kResponseResult, false);
                    result.put(HttpHelper.kRepNetworkUnavailable, true);

                    String message = RegionConfig.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                    result.put(HttpHelper.kResponseMessage, message);
                    result.put(HttpHelper.kFailReason, message);
                    data = result;
                } else {
                    JSONObject result = new JSONObject();
                    result.put(HttpHelper.kResponseResult, false);
                    result.put(HttpHelper.kRepNetworkUnavailable, true);
                    result.put(HttpHelper.kResponseMessage, errorMsg);
                    result.put(HttpHelper.kFailReason, errorMsg);
                    data = result;
                }
            } catch (Exception ee) {
                ThrowableExtension.printStackTrace(ee);
            }

            getsInstance().setReturnMessage(data.optString(HttpHelper.kResponseMessage));

            onFailed(data);
        }

        @Override
        public void onFailure(Call<JSONArray> call, Throwable t) {
            handleError(t.getMessage());
        }

        /**
         * Converts option enums to the form field names logged on Cart. All three address2
         * variants become "address2", and OPTION_INDEX_NAN or null-free unknowns are skipped.
         */
        private JSONArray handleErrorFields(ArrayList<AddressOptionEnum> options) {
            JSONArray errorFields = new JSONArray();

            for (AddressOptionEnum option : options) {
                String field = "";
                switch (option) {
                    case OPTION_INDEX_ADDRESS1:
                        field = "address1";
                        break;
                    case OPTION_INDEX_ADDRESS2:
                    case OPTION_INDEX_ADDRESS2_EXISTING:
                    case OPTION_INDEX_ADDRESS2_REQUIRED:
                        field = "address2";
                        break;
                    case OPTION_INDEX_CITY:
                        field = "city";
                        break;
                    case OPTION_INDEX_STATE:
                        field = "state";
                        break;
                    case OPTION_INDEX_ZIPCODE:
                        field = "zipCode";
                        break;
                    // continue moves to the next option, so nothing is added for OPTION_INDEX_NAN.
                    default:
                        continue;
                }

                errorFields.put(field);
            }
            return errorFields;
        }

        /**
         * Maps the final mode to a corrections code: CORRECT_ADDRESS gives CORRECT only when no
         * silent or ignored corrections were collected, otherwise SILENTLY_AND_IGNORE; any mode
         * not listed gives -1.
         */
        private int handleCorrectionsMode(VerifyAddressActivity.AddressMode action, ArrayList<AddressOptionEnum> options_CORRECT_SILENTLY, ArrayList<AddressOptionEnum> options_CORRECT_IGNORE) {
            switch (action) {
                case CORRECT_ADDRESS:
                    if (options_CORRECT_SILENTLY.size() == 0 && options_CORRECT_IGNORE.size() == 0) {
                        return CORRECTIONS_MODE_CORRECT;
                    } else {
                        return CORRECTIONS_MODE_SILENTLY_AND_IGNORE;
                    }

                case VERIFY_ADDRESS:
                    return CORRECTIONS_MODE_VERIFY;

                case UPDATE_ADDRESS:
                case UPDATE_ADDRESS_MISSING:
                    return CORRECTIONS_MODE_UPDATE;

                default:
                    return -1;
            }
        }

        /**
         * Adds each option to target once, folding the address2 variants into
         * OPTION_INDEX_ADDRESS2 and skipping OPTION_INDEX_NAN. Returns NEED_ADDRESS2 if an
         * ADDRESS2_REQUIRED option was present, otherwise NORMAL_ADDRESS2.
         */
        private VerifyAddressActivity.Address2Status handleOptions(ArrayList<AddressOptionEnum> target, ArrayList<AddressOptionEnum> options) {

            VerifyAddressActivity.Address2Status isNeedAddress2 = VerifyAddressActivity.Address2Status.NORMAL_ADDRESS2;

            for (AddressOptionEnum option : options) {

                switch (option) {
                    // Falls through on purpose: REQUIRED sets the flag, then shares the EXISTING
                    // case that renames the option to ADDRESS2, then reaches default, which adds
                    // it if absent.
                    case OPTION_INDEX_ADDRESS2_REQUIRED:
                        isNeedAddress2 = VerifyAddressActivity.Address2Status.NEED_ADDRESS2;
                    case OPTION_INDEX_ADDRESS2_EXISTING:
                        option = AddressOptionEnum.OPTION_INDEX_ADDRESS2;
                    default:
                        if (!target.contains(option)) {
                            target.add(option);
                        }
                        break;

                    // OPTION_INDEX_NAN is listed after default, so it breaks here without being
                    // added.
                    case OPTION_INDEX_NAN:
                        break;
                }
            }

            // The status reflects only this call's options; in handleSuccess each
            // CORRECT_ERROR_MESSAGE rule overwrites the previous status.
            return isNeedAddress2;
        }

        /**
         * For each candidate, copies the corrected fields into a clone of the original, collects
         * footnote rules, sorts their fields into four lists, derives the screen mode, logs to
         * Cart and calls onSuccess.
         */
        private void handleSuccess(JSONArray addressArray) {

            Address orgAddress = getsInstance().getOrgAddress();
            // Decided from the user's input, not the reply; it controls whether "address2
            // existing" rules apply. address2 must be non-null here.
            boolean hasAddress2 = !orgAddress.address2.isEmpty();
            // Cloned so the original stays untouched for the Cart log and for comparison on the
            // verify screen.
            getsInstance().setValidationAddress(orgAddress.clone());

            Address validationAddress = getsInstance().getValidationAddress();

            //Upload original response from SmartyStreets (include org address) to server
            writeLogToServer(addressArray, orgAddress);

            // With CANDIDATES set to 1 the reply normally holds one element, but each element
            // would repeat the whole pass and call onSuccess again.
            for (int i = 0; i < addressArray.length(); i++) {
                JSONObject jsonObject = addressArray.optJSONObject(i);

                // A missing "components" or "analysis" object throws a NullPointerException here;
                // onResponse catches it and reports it through handleError.
                JSONObject components = jsonObject.optJSONObject("components");

                validationAddress.address1 = jsonObject.optString("delivery_line_1");
                validationAddress.address2 = jsonObject.optString("delivery_line_2");
                validationAddress.state = components.optString("state_abbreviation");
                validationAddress.city = components.optString("city_name");
                String zipcode = components.optString("zipcode");
                String plus4_code = components.optString("plus4_code");
                // Example: zipcode "12345" with plus4_code "6789" gives "12345-6789"; an empty
                // plus4_code leaves "12345".
                validationAddress.zip = zipcode + (plus4_code.isEmpty() ? "" : ("-" + plus4_code));

                HashMap<String, AddressProcess> addressProcessMap = getsInstance().getAddressValidationMap();
                // Cleared per candidate so getValidationType sees only this candidate's footnotes.
                getsInstance().allFootNotesList = new ArrayList<>();

                ArrayList<AddressProcess> addressProcessArrayList = new ArrayList<>();

                JSONObject analysis = jsonObject.optJSONObject("analysis");

                // Collect DPV footnotes (two characters each) and their processes
                String dpvFootnotes = analysis.optString("dpv_footnotes");
                getsInstance().setDpvFootnotes(dpvFootnotes);

                try {
                    // Keys are consecutive character pairs taken at each odd index: "AABB" yields
                    // "AA" at index 1 and "BB" at index 3. A trailing unpaired character is
                    // dropped.
                    for (int index = 0; index < dpvFootnotes.length(); index++) {

                        if (index % 2 == 1) {
                            String key = dpvFootnotes.substring(index - 1, index + 1);

                            getsInstance().allFootNotesList.add(key);

                            AddressProcess addressProcess = addressProcessMap.get(key);

                            if (addressProcess != null) {
                                addressProcessArrayList.add(addressProcess);
                            }
                        }
                    }

                } catch (Exception ee) {
                    ThrowableExtension.printStackTrace(ee);
                }

                // Collect footnotes ("#"-terminated) and their processes
                String footnotes = analysis.optString("footnotes");
                getsInstance().setFootNotes(footnotes);

                try {
                    // Each piece gets its "#" back to form the key, so "A#B#" yields "A#" and
                    // "B#". An empty string still yields one key, "#".
                    String[] originalFootNotes = footnotes.split("#");

                    for (String footNote : originalFootNotes) {

                        String key = footNote + "#";

                        getsInstance().allFootNotesList.add(key);

                        AddressProcess addressProcess = addressProcessMap.get(key);

                        if (addressProcess != null) {
                            addressProcessArrayList.add(addressProcess);
                        }
                    }
                } catch (Exception ee) {
                    ThrowableExtension.printStackTrace(ee);
                }

                // Read DPV match code
                String dpvMatchCode = analysis.optString("dpv_match_code");
                getsInstance().setDpvMatchCode(dpvMatchCode);

                // Generate CORRECT_AND_NOTICE & CORRECT_ERROR_MESSAGE options map
                VerifyAddressActivity.AddressMode action = VerifyAddressActivity.AddressMode.CORRECT_ADDRESS;
                VerifyAddressActivity.Address2Status isNeedAddress2 = VerifyAddressActivity.Address2Status.NORMAL_ADDRESS2;
                // This is the singleton's map itself, so the lists put below are visible to
                // getOptionMap right away.
                HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>> optionMap = getsInstance().optionMap;

                ArrayList<AddressOptionEnum> options_CORRECT_SILENTLY = new ArrayList<>();
                ArrayList<AddressOptionEnum> options_CORRECT_IGNORE = new ArrayList<>();
                ArrayList<AddressOptionEnum> options_CORRECT_AND_NOTICE = new ArrayList<>();
                ArrayList<AddressOptionEnum> options_CORRECT_ERROR_MESSAGE = new ArrayList<>();

                // Fresh lists replace the previous candidate's; the silent and ignore lists are
                // local and only feed handleCorrectionsMode.
                optionMap.put(AddressCorrectionActionEnum.CORRECT_AND_NOTICE, options_CORRECT_AND_NOTICE);
                optionMap.put(AddressCorrectionActionEnum.CORRECT_ERROR_MESSAGE, options_CORRECT_ERROR_MESSAGE);

                for (AddressProcess e : addressProcessArrayList) {

                    // If the user entered no address2, the "address2 existing" option is dropped;
                    // a process holding only that option is skipped.
                    if (!hasAddress2 && e.options.contains(AddressOptionEnum.OPTION_INDEX_ADDRESS2_EXISTING)) {

                        // A rule whose only field is "address2 existing" is skipped entirely when
                        // the user typed no address2.
                        if (e.options.size() == 1) {
                            continue;
                        } else {
                            // Works on a copy so removing the option does not change the shared
                            // rule in addressValidationMap.
                            e = getsInstance().new AddressProcess(e.action, new ArrayList<AddressOptionEnum>(e.options));
                            e.options.remove(AddressOptionEnum.OPTION_INDEX_ADDRESS2_EXISTING);
                        }
                    }

                    switch (e.action) {
                        case CORRECT_SILENTLY:
                            handleOptions(options_CORRECT_SILENTLY, e.options);
                            break;
                        case CORRECT_IGNORE:
                            handleOptions(options_CORRECT_IGNORE, e.options);
                            break;
                        case CORRECT_AND_NOTICE:
                            handleOptions(options_CORRECT_AND_NOTICE, e.options);
                            break;
                        case CORRECT_ERROR_MESSAGE:
                            // Any error-message rule switches the mode to UPDATE_ADDRESS; this is
                            // the only place the mode changes inside the loop.
                            action = VerifyAddressActivity.AddressMode.UPDATE_ADDRESS;
                            isNeedAddress2 = handleOptions(options_CORRECT_ERROR_MESSAGE, e.options);
                            break;
                    }
                }

                // Fields already listed for notice are removed from the error list; this is the
                // same list object held in optionMap.
                options_CORRECT_ERROR_MESSAGE.removeAll(options_CORRECT_AND_NOTICE);

                // With a full DPV match only the notice list counts: an empty one gives
                // CORRECT_ADDRESS, otherwise VERIFY_ADDRESS, even if error rules matched.
                if (DPV_MATCH_CODE_Y.equals(dpvMatchCode)) {

                    if (optionMap.get(AddressCorrectionActionEnum.CORRECT_AND_NOTICE).size() <= 0) {
                        action = VerifyAddressActivity.AddressMode.CORRECT_ADDRESS;
                    } else {
                        action = VerifyAddressActivity.AddressMode.VERIFY_ADDRESS;
                    }

                } else {
                    switch (action) {
                        case CORRECT_ADDRESS:

                            // Notice fields without error fields move the mode from correct to
                            // verify.
                            if (optionMap.get(AddressCorrectionActionEnum.CORRECT_ERROR_MESSAGE).size() == 0) {
                                if (optionMap.get(AddressCorrectionActionEnum.CORRECT_AND_NOTICE).size() > 0) {
                                    action = VerifyAddressActivity.AddressMode.VERIFY_ADDRESS;
                                }
                            }

                            break;

                        case UPDATE_ADDRESS:
                            // Error rules plus notice fields give UPDATE_ADDRESS_MISSING instead
                            // of UPDATE_ADDRESS.
                            if (optionMap.get(AddressCorrectionActionEnum.CORRECT_AND_NOTICE).size() > 0) {
                                action = VerifyAddressActivity.AddressMode.UPDATE_ADDRESS_MISSING;
                            }

                            if (isNeedAddress2 == VerifyAddressActivity.Address2Status.NEED_ADDRESS2) {

                                // Example: an error list holding only ADDRESS2 (size 1) means the
                                // missing address2 is the sole problem, so the status becomes
                                // NEED_ADDRESS2_NO_OTHER_ERROR.
                                if (optionMap.get(AddressCorrectionActionEnum.CORRECT_ERROR_MESSAGE).size() == 1) {
                                    isNeedAddress2 = VerifyAddressActivity.Address2Status.NEED_ADDRESS2_NO_OTHER_ERROR;
                                }
                            }
                            break;

                        case VERIFY_ADDRESS:

                    }
                }

                // Must run after allFootNotesList is filled; a DPV rule resolving to pass
                // overrides every decision above with CORRECT_ADDRESS.
                switch (getsInstance().getValidationType(dpvMatchCode)) {
                    case TYPE_DPV_PASS:
                        action = VerifyAddressActivity.AddressMode.CORRECT_ADDRESS;
                        break;
                    default:
                        break;
                }

                getsInstance().setOptionMap(optionMap);

                // Debug summary of the match code, both footnote strings and the corrected
                // address, shown later by showDebugDialog.
                String message = "dpv_match_code : " + getsInstance().getDpvMatchCode() + "\ndpv_foot_notes : " + getsInstance().getDpvFootnotes() + "\nfoot_notes : " + getsInstance().getFootNotes() + "\n\n" + getsInstance().getValidationAddress().toAddressString();
                getsInstance().setReturnMessage(message);

                // Records the error field names, both addresses, footnotes, match code and
                // corrections mode on Cart for the order log.
                if (getsInstance().needReportCartLog) {
                    Cart.getInstance().setErrorFields(handleErrorFields(options_CORRECT_ERROR_MESSAGE));
                    Cart.getInstance().setOrignalAddress(getsInstance().getOrgAddress());
                    Cart.getInstance().setCorrectedAddress(getsInstance().getValidationAddress());
                    Cart.getInstance().setFootNotes(getsInstance().getFootNotes());
                    Cart.getInstance().setDpvFootNotes(getsInstance().getDpvFootnotes());
                    Cart.getInstance().setDevMatchMode(getsInstance().getDpvMatchCode());
                    Cart.getInstance().setCrrectionsMode(handleCorrectionsMode(action, options_CORRECT_SILENTLY, options_CORRECT_IGNORE));
                }

                onSuccess(action, isNeedAddress2);
            }
        }

        @Override
        public void onResponse(Call<JSONArray> call, retrofit2.Response<JSONArray> response) {
            String errorMsg = "";
            if (response.isSuccessful()) {
                try {
                    JSONArray addressArray = response.body();
                    // A body that failed JSON parsing also arrives as null from JsonConvertFactory
                    // and is reported as "Invalid Address".
                    if (addressArray == null || 0 == addressArray.length()) {
                        errorMsg = "Invalid Address";
                        handleError(errorMsg);
                        return;
                    }

                    handleSuccess(addressArray);
                } catch (Exception e) {
                    // Exceptions thrown while handleSuccess runs, such as a missing JSON object,
                    // become the failure message.
                    errorMsg = e.getMessage();
                    handleError(errorMsg);
                    return;
                }
            } else {
                // Non-2xx replies carry an empty message, so onFailed gets the network text only
                // when the device is offline.
                errorMsg = "";
                handleError(errorMsg);
            }
        }
    }

    /**
     * Uploads the user's address and the raw reply only when remote config allows it; the outcome
     * is only logged.
     */
    private static void writeLogToServer(JSONArray ssResponse, Address userAddress) {
        if (!RemoteConfig.shouldWriteSmartystreetsLog()) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();

        JSONObject userAccount = userAddress.jsonExportForLog();
        // Falls back to the address's toString when jsonExportForLog gives null.
        params.put("user_address", userAccount == null ? userAddress.toString() : userAccount.toString());
        params.put("ss_response", ssResponse.toString());

        FreePrintsAPI.getsInstance().writeSmartystreetsLog(params, new FreePrintsAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject res) {
                        Logger2.logDebug("writeSmartystreetsLog", "onSuccess: " + (res == null ? "" : res.toString()));
                    }

                    @Override
                    public void onFailed(JSONObject res) {
                        Logger2.logDebug("writeSmartystreetsLog", "onFailed: " + (res == null ? "" : res.toString()));
                    }
                }
        );
    }

    /**
     * Posts one address for validation and stores it as the original. The result reaches callBack
     * asynchronously, and callBack is never called when address is null or building the call
     * throws.
     */
    public void getMultipleAddresses(Address address, boolean needReportCartLog, final APICallBack callBack) {
        if (null == address) {
            TrackerHelper.sendEvent(
                    PurpleRainApp.getLastInstance(),
                    "SmartyStreetsAPI",
                    "addressData==null",
                    ServerUrls.getInstallID(),
                    1L);
            // Clears the original so no later step keeps the previous request's address.
            setOrgAddress(null);
            return;
        }

        setOrgAddress(address);
        this.needReportCartLog = needReportCartLog;

        HashMap<String, String> headers = getQueryMap();
        JSONArray addressArray = new JSONArray();
        JSONObject addressJson = new JSONObject();
        try {
            String match = "invalid";

            // Freeform mode sends every field as one comma-joined "street" string with match
            // "strict"; the structured mode sends separate fields with match "invalid".
            if (RemoteConfig.smartystreetsFreeformEnable()) {
                addressJson.put("street", address.address1 + "," + address.address2 + "," + address.state + "," + address.city + "," + address.zip);

                match = "strict";
            } else {
                addressJson.put("street", address.address1);
                addressJson.put("street2", address.address2);
                addressJson.put("city", address.city);
                addressJson.put("state", address.state);
                addressJson.put("zipcode", address.zip);
            }

            addressJson.put("match", match);
            addressJson.put("candidates", CANDIDATES);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        // The endpoint takes a JSON array of inputs; this request always holds exactly one.
        addressArray.put(addressJson);

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, new String(addressArray.toString()));

        try {
            // Logs the original address and presets the correct mode before sending, so Cart has
            // values even if no reply arrives.
            if (this.needReportCartLog) {
                Cart.getInstance().setOrignalAddress(getsInstance().getOrgAddress());
                Cart.getInstance().setCrrectionsMode(CORRECTIONS_MODE_CORRECT);
            }

            Call<JSONArray> call = mSmartyStreetsService.postRequest(PATH_STREET_ADDRESS, headers, body);

            // Only a non-null call is enqueued; enqueue delivers the reply to callBack on
            // Retrofit's callback executor.
            if (null != call) {
                call.enqueue(callBack);
            }
        } catch (Exception e) {
            // Exceptions are tracked with the install id and message; the callback gets no failure
            // notice.
            TrackerHelper.sendEvent(
                    PurpleRainApp.getLastInstance(),
                    "SmartyStreetsAPI",
                    "Exception",
                    ServerUrls.getInstallID() + "-" + e.getMessage(),
                    1L);
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Sends the chosen A/B values and action to the backend; both callbacks are empty, so the
     * result is ignored.
     */
    public void trackAddressVerificationAB(String addressVerificationA, String addressVerificationB, String action) {
        FreePrintsAPI.getsInstance().trackAddressVerificationAB(addressVerificationA, addressVerificationB, action, new FreePrintsAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject res) {

            }

            @Override
            public void onFailed(JSONObject res) {

            }
        });
    }

    /**
     * Retrofit service bound to the street-address host, using the custom JSON converter and the
     * supplied client.
     */
    private ISmartyStreetsService getSmartyStreetsService(OkHttpClient client) {
        return new Retrofit.Builder()
                .addConverterFactory(new JsonConvertFactory())
                .client(client)
                .baseUrl("https://us-street.api.smartystreets.com/")
                .build().create(ISmartyStreetsService.class);
    }

    /**
     * postRequest resolves the path against the base URL and appends the map as query parameters;
     * the body is sent as given.
     */
    private interface ISmartyStreetsService {
        @Headers({"Content-Type: application/json", "Accept: application/json"})
        @POST("{path}")
        Call<JSONArray> postRequest(@Path("path") String path, @QueryMap HashMap<String, String> headers, @Body RequestBody formBody);

        @GET("{path}")
        Call<JSONArray> getRequest(@Path("path") String path, @QueryMap HashMap<String, String> headers);
    }

    /**
     * Converts every response body to org.json's JSONArray regardless of the declared type.
     */
    private static final class JsonConvertFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, JSONArray> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            return new Converter<ResponseBody, JSONArray>() {
                @Override
                public JSONArray convert(ResponseBody value) throws IOException {
                    try {
                        // Reads the whole body as one string before parsing.
                        return new JSONArray(value.string());
                    } catch (JSONException e) {
                        ErrorReporter.error(e.getLocalizedMessage());
                        // A parse error is reported and becomes a null body, which onResponse
                        // treats as an invalid address.
                        return null;
                    }
                }
            };
        }
    }

    /**
     * Rebuilds the DPV table from JSON shaped as {code: {"action": n, "opt_idx": [{"action": n,
     * "field": [footnote keys]}]}}. Clearing comes first, so a bad entry leaves only the entries
     * parsed before it.
     */
    public void updateAddressValidationDpvMap(JSONObject res) {

        if (addressValidationDpvMap == null) {
            addressValidationDpvMap = new HashMap<>();
        } else {
            addressValidationDpvMap.clear();
        }

        try {

            // Keys that are not JSON objects are skipped without error.
            for (Iterator<String> it = res.keys(); it.hasNext(); ) {

                String key = it.next();
                JSONObject entry = res.optJSONObject(key);

                if (entry != null) {

                    // Top-level action; ACTION_INDEX_JUDGE makes getValidationType test the
                    // opt_idx conditions in array order.
                    int i = entry.optInt("action");
                    DpvMatchCodeActionEnum action = DpvMatchCodeActionEnum.getAction(i);
                    JSONArray optIdx = entry.optJSONArray("opt_idx");
                    ArrayList<DpvField> aField = new ArrayList<>();

                    for (int index = 0; index < optIdx.length(); index++) {

                        JSONObject object = optIdx.optJSONObject(index);

                        int ii = object.optInt("action");
                        DpvMatchCodeActionEnum fieldAction = DpvMatchCodeActionEnum.getAction(ii);
                        ArrayList<String> aFieldKey = new ArrayList<>();
                        // Footnote keys that must all be present in the reply for this condition's
                        // action to apply.
                        JSONArray jArray = object.optJSONArray("field");

                        for (int j = 0; j < jArray.length(); j++) {

                            String s = jArray.optString(j);
                            aFieldKey.add(s);
                        }

                        DpvField field = new DpvField(aFieldKey, fieldAction);
                        aField.add(field);
                    }

                    DpvProcess process = new DpvProcess(action, aField);
                    addressValidationDpvMap.put(key, process);
                }
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Rebuilds the footnote table from JSON shaped as {footnote: {"action": n, "opt_idx": [option
     * indexes]}}. Any exception stops the loop, leaving the entries parsed so far.
     */
    public void updateAddressValidationMap(JSONObject res) {

        if (addressValidationMap == null) {
            addressValidationMap = new HashMap<>();
        } else {
            addressValidationMap.clear();
        }

        try {

            for (Iterator<String> it = res.keys(); it.hasNext(); ) {

                String key = it.next();
                JSONObject entry = res.optJSONObject(key);

                if (entry != null) {

                    int i = entry.optInt("action");
                    AddressCorrectionActionEnum action = AddressCorrectionActionEnum.getAction(i);
                    JSONArray optIdx = entry.optJSONArray("opt_idx");
                    ArrayList<AddressOptionEnum> aOptions = new ArrayList<>();

                    for (int index = 0; index < optIdx.length(); index++) {
                        // optInt yields 0 for a non-numeric entry, which maps to OPTION_INDEX_NAN
                        // and is later ignored.
                        int ii = optIdx.optInt(index);
                        AddressOptionEnum op = AddressOptionEnum.getOption(ii);
                        aOptions.add(op);
                    }

                    AddressProcess addressProcess = new AddressProcess(action, aOptions);
                    addressValidationMap.put(key, addressProcess);
                }
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Shows returnMessage in a dialog only when the debug preference is on, an activity is given
     * and the message is not empty.
     */
    public void showDebugDialog(Activity activity) {

        if (!AppPreferences.instance().getBoolean("ShowAddressDebugDialog", false)) {
            return;
        }
        if (activity == null) {
            return;
        }

        if (getReturnMessage().isEmpty()) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle("Address Debug Value")
                .setMessage(getReturnMessage())
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .create()
                .show();

        // Cleared after showing so the same result is not displayed twice.
        setReturnMessage("");
    }

    @Deprecated
    public boolean isShowPromoOverlay() {

        // conditions of showing overlay
        // 1. DeepLinkManager not override new user with a launched, unexpired overlay

        if (DeepLinkManager.sharedController().isOverrideNewUser()) {
            boolean hasLaunchedOverlay = DeepLinkManager.sharedController().hasLaunchedOverlay();

            if (!(DeepLinkManager.sharedController().isOverlayUrlExpired()) && hasLaunchedOverlay) {
                return false;
            }
        }

        // 2. no active promo code or promo code from push PO

        if ((DeepLinkManager.sharedController().hasActivePromoCode() || PromoCodeManager.sharedController().hasActivePromoCode()) && !DeepLinkManager.sharedController().isPromoCodeFromPushPO()) {
            return false;
        }

        // 3. PO active for apply
        // 4. Current PO not applied
        // 5. PO not applied on current launch

        return PromoOverlayController.getInstance().isActiveForApply() && !PromoOverlayController.getInstance().hasAppliedCurrentPromoOverlay() && !PromoOverlayController.getInstance().hasAppliedPromoOverlayOnCurrentLaunch();

    }

    /**
     * Classifies a DPV match code: without a table or without a rule for the code it returns
     * TYPE_FOOT_NOTE, so the footnote-driven result stands; otherwise it returns the rule's loop
     * or pass outcome.
     */
    public ValidationTypeEnum getValidationType(String __dpvMatchCode) {

        if (addressValidationDpvMap == null || addressValidationDpvMap.isEmpty()) {
            return ValidationTypeEnum.TYPE_FOOT_NOTE;
        }

        // An empty or null code is looked up under the literal key "[blank]".
        String _dpvMatchCode = TextUtils.isEmpty(__dpvMatchCode) ? "[blank]" : __dpvMatchCode;
        DpvProcess dpvProcess = addressValidationDpvMap.get(_dpvMatchCode);

        if (dpvProcess == null) {
            return ValidationTypeEnum.TYPE_FOOT_NOTE;
        }

        DpvMatchCodeActionEnum action = dpvProcess.action;
        ArrayList<DpvField> dpvFields = dpvProcess.options;

        switch (action) {

            case ACTION_INDEX_LOOP:
                return ValidationTypeEnum.TYPE_DPV_LOOP;

            case ACTION_INDEX_PASS:
                return ValidationTypeEnum.TYPE_DPV_PASS;

            // Judge checks conditions in order; the first condition whose keys are all in
            // allFootNotesList and whose action is loop or pass decides.
            case ACTION_INDEX_JUDGE:

                try {

                    for (DpvField field : dpvFields) {

                        // An empty field list is contained in any list, so such a condition always
                        // matches.
                        if (allFootNotesList.containsAll(field.fields)) {

                            switch (field.action) {

                                case ACTION_INDEX_LOOP:
                                    return ValidationTypeEnum.TYPE_DPV_LOOP;

                                case ACTION_INDEX_PASS:
                                    return ValidationTypeEnum.TYPE_DPV_PASS;
                            }
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                // When no condition decides, the result is pass. Example: fields ["AA","BB"] with
                // loop, and only "AA" seen, gives TYPE_DPV_PASS.
                return ValidationTypeEnum.TYPE_DPV_PASS;
        }

        return ValidationTypeEnum.TYPE_DPV_PASS;
    }

    /**
     * Outcome of getValidationType: pass forces the correct mode, loop asks for another request,
     * and footnote defers to the footnote rules.
     */
    public enum ValidationTypeEnum {
        TYPE_DPV_PASS, TYPE_DPV_LOOP, TYPE_FOOT_NOTE
    }

    /**
     * Uses the match code of the latest reply. For a loop result it validates fBYShippingAddress
     * again and then either accepts the correction or opens the verify screen; for any other
     * result it continues at once through operation.
     */
    public void loopValidateAddress(final Activity activity, final IAfterValidationOperation operation, Address fBYShippingAddress) {

        if (activity == null || operation == null || fBYShippingAddress == null) {
            Logger2.logDebug(TAG, "Activity: " + activity);
            Logger2.logDebug(TAG, "IAfterValidationOperation: " + operation);
            Logger2.logDebug(TAG, "FBYShippingAddress: " + fBYShippingAddress);
            return;
        }

        // Reads state left by the previous handleSuccess, so that call must have completed first.
        ValidationTypeEnum type = getValidationType(getDpvMatchCode());

        switch (type) {
            case TYPE_DPV_LOOP:
                try {
                    // Non-cancelable so the user waits for the reply; errors showing it are only
                    // printed.
                    mProgressDialog = new ProgressDialog(activity);
                    mProgressDialog.setMessage(RegionConfig.getString(R.string.TXT_PAYMENT_PROCESSING));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                } catch (Exception ee) {
                    ThrowableExtension.printStackTrace(ee);
                }

                // Re-validates with Cart logging on; this overwrites the singleton's addresses,
                // footnotes and option map.
                getsInstance().getMultipleAddresses(fBYShippingAddress, true, new SmartyStreetsAPIHelper.APICallBack() {

                    @Override
                    public void onSuccess(VerifyAddressActivity.AddressMode action, VerifyAddressActivity.Address2Status address2) {

                        updateDialogProgress();

                        // A correct result stores the corrected address in preferences and Cart
                        // and marks it accepted; VerifyAddressActivity then moves on with
                        // gotoNext.
                        if (action == VerifyAddressActivity.AddressMode.CORRECT_ADDRESS) {
                            refreshAddress(getValidationAddress());
                            Cart.getInstance().putShippingAddress(getValidationAddress());
                            Cart.getInstance().setCorrectedAccepted(true);

                            if (activity instanceof VerifyAddressActivity) {
                                ((VerifyAddressActivity) activity).gotoNext();
                            }
                        } else {

                            // Any other mode opens VerifyAddressActivity with the mode and
                            // address2 status, carrying over a "jumpParam" bundle if the current
                            // intent has one.
                            Intent intent = new Intent();
                            Bundle bundle = activity.getIntent().getBundleExtra("jumpParam");

                            if (bundle != null) {
                                intent.putExtra("jumpParam", bundle);
                            }

                            intent.setClass(activity, VerifyAddressActivity.class);
                            intent.putExtra("VerifyAddressMode", action);
                            intent.putExtra("Address2Mode", address2);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Request code 111 lets the calling activity recognise the verify
                            // screen's result.
                            activity.startActivityForResult(intent, 111);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        }

                        // Counted after each successful reply; handleContinueOperation is not
                        // called on this path.
                        loopCount++;
                        Logger2.logDebug(TAG, "Loops: " + loopCount + "/" + LOOP_TOTAL);
                    }

                    @Override
                    public void onFailed(JSONObject res) {

                        // On failure the dialog is closed, a log entry is added to Cart, and the
                        // flow continues as if validation had passed.
                        updateDialogProgress();
                        Cart.getInstance().addAdditionaAddressLog("normalGoNext-onFailed");
                        leaveLoopValidation(operation);
                    }
                });

                break;
            // Pass and footnote results need no further request, so the caller continues
            // immediately.
            case TYPE_DPV_PASS:
            case TYPE_FOOT_NOTE:
            default:
                Logger2.logDebug(TAG, "DPV_MATCH_CODE: " + getDpvMatchCode());

                leaveLoopValidation(operation);
                break;
        }
    }

    /**
     * Dismisses the progress dialog only if it is showing; exceptions, for example from a finished
     * activity's window, are printed.
     */
    private void updateDialogProgress() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Supplied by the caller to resume its flow once loop validation is finished.
     */
    public interface IAfterValidationOperation {
        void handleContinueOperation();
    }

    /**
     * Saves the address to preferences field by field; empty fields are skipped, so a blank value
     * keeps whatever was stored before.
     */
    private void refreshAddress(Address addressData) {

        if ((addressData == null)) {
            return;
        }

        try {
            if (!TextUtils.isEmpty(addressData.firstName)) {
                AppPreferences.instance().putString("shippingaddress_first_name", addressData.firstName);
            }
            if (!TextUtils.isEmpty(addressData.lastName)) {
                AppPreferences.instance().putString("shippingaddress_last_name", addressData.lastName);
            }
            if (!TextUtils.isEmpty(addressData.address1)) {
                AppPreferences.instance().putString("shippingaddress_address_line1", addressData.address1);
            }
            if (!TextUtils.isEmpty(addressData.address2)) {
                AppPreferences.instance().putString("shippingaddress_address_line2", addressData.address2);
            }
            if (!TextUtils.isEmpty(addressData.city)) {
                AppPreferences.instance().putString("shippingaddress_city", addressData.city);
            }
            if (!TextUtils.isEmpty(addressData.county)) {
                AppPreferences.instance().putString("shippingaddress_county", addressData.county);
            }
            if (!TextUtils.isEmpty(addressData.state)) {
                AppPreferences.instance().putString("shippingaddress_state", addressData.state);
            }
            if (!TextUtils.isEmpty(addressData.zip)) {
                AppPreferences.instance().putString("shippingaddress_zipcode", addressData.zip);
            }
            if (!TextUtils.isEmpty(addressData.phone)) {
                AppPreferences.instance().putString("shippingaddress_phone", addressData.phone);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * Runs the caller's continuation, then resets loopCount so the next validation starts counting
     * from zero.
     */
    private void leaveLoopValidation(IAfterValidationOperation operation) {

        if (operation != null) {
            operation.handleContinueOperation();
        }

        loopCount = 0;
        Logger2.logDebug(TAG, "leave loop validation");
    }
}
