/*
 * Builds the referral-source choices from RemoteConfig's referral array, where each entry is a
 * number, "=>" and then display text. The choices are kept in a static list that the two lookup
 * methods read. knownFroms must run first, since both lookups use the list without a null check.
 * Each call replaces the list and appends the caller's default text under id 999.
 */
package com.alnoro.freeprints.workflow.pages.shippingaddress;

import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.tools.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class KnownFrom {
    public int id;
    public String text;

    private static ArrayList<KnownFrom> knownList = null;

    private KnownFrom(int id, String text){
        this.id = id;
        this.text = text;
    }

    /**
     * Returns the raw referral array as JSON text, or null when RemoteConfig has none.
     */
    public static String getDescriptionString() {
        JSONArray referals = RemoteConfig.getRadiaReferals();
        if (referals != null) {
            return referals.toString();
        }
        return null;
    }

    /**
     * Matches case-insensitively on the text as given or with each '+' turned into a space, so
     * "Web+search" finds "Web search". The first match wins, and -1 means none.
     */
    public static int knowFromsHint(String text) {
        String temp = text.replace("+", " ");
        for(int i = 0; i< knownList.size(); i++)
        {
            String item = knownList.get(i).text;
            if((item.compareToIgnoreCase(text) == 0) || (item.compareToIgnoreCase(temp) == 0))
                return knownList.get(i).id;
        }
        return -1;
    }

    /**
     * Returns the text of the first entry with this id, or an empty string when there is none.
     */
    public static String knowFromsID(int id) {
        for(int i = 0; i< knownList.size(); i++)
        {
            if(knownList.get(i).id == id) {
                return knownList.get(i).text;
            }
        }
        return "";
    }

    public static List<KnownFrom> knownFroms(String defaultText) {

        knownList = new ArrayList<KnownFrom>();
        JSONArray referals = RemoteConfig.getRadiaReferals();
        if (referals != null) {
            for (int i = 0; i < referals.length(); i++) {
                try {
                    String codeText = referals.getString(i);
                    // An entry "3=>Friend" gives id 3 and text "Friend". Entries without the
                    // separator are skipped quietly, while a non-numeric prefix makes parseInt
                    // throw, which is reported and skips only that entry.
                    int index = codeText.indexOf("=>");
                    if (index != -1 && codeText != null) {
                        String displayText = codeText.substring(index + 2, codeText.length());
                        String referalNumber = codeText.substring(0, index);
                        if (referalNumber != null && displayText != null) {
                            knownList.add(new KnownFrom(Integer.parseInt(referalNumber), displayText));
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.sendExceptionToGA(e);
                }
            }
        }
        // KnownFromsAdapter treats id 999 as a placeholder shown as a hint; it always sits last.
        knownList.add(new KnownFrom(999, defaultText));
        return knownList;
    }
}
