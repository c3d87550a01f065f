/*
 * Builds, caches and hands out one static list of shipping states or provinces for an address
 * form. The first call to statesUSA, or any call while the cache is empty, runs loadStates, which
 * reads remote JSON, sorts each state's cities and then the states, and puts a prompt entry coded
 * "STATE" with a localized label at index 0. If that leaves nothing, statesUSA fills the cache
 * with a hard-coded US or Italian list, chosen through RegionConfig, which also starts with the
 * prompt entry. renewStateList puts the prompt back at the front if it is gone. Every caller gets
 * the same mutable list object.
 */
package com.alnoro.freeprints.workflow.pages.shippingaddress;

import android.util.Log;

import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.RemoteConfig;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance pairs a short code with a display name and a list of allowed city names. Only this
 * class creates instances, and the only one built with a null city list is the "STATE" prompt
 * entry.
 */
public class ShippingState {
    public String stateCode = null;
    public String stateName = null;
    /**
     * Null only on the prompt entry. Remote entries always get a list, possibly empty, and the
     * hard-coded fallbacks share one list between many entries, so changing one entry's list
     * changes the others too.
     */
    public ArrayList<String> cities = null;
    
    /**
     * Shared cache for the whole process. It stays null until statesUSA first runs, and loadStates
     * replaces it with a new list before it parses anything.
     */
    private static ArrayList<ShippingState> states = null;
    
    /**
     * Stores the given city list itself rather than a copy, which is how the fallback entries come
     * to share one list.
     */
    private ShippingState(String code, String name, ArrayList<String> aCities) {
        stateName = name;
        stateCode = code;
        cities = aCities;
    }

    /**
     * Rebuilds the cache from RemoteConfig.getStates(). When parsing finishes normally the cache
     * holds the prompt at index 0, then the states with no cities, then the states with cities,
     * each group ordered by name with case ignored.
     */
    private static void loadStates() {
        // Assigned before the null check, so even on failure the cache is an empty list, not null,
        // and statesUSA can test its size.
        ShippingState.states = new ArrayList<ShippingState>();
        
        JSONObject json = RemoteConfig.getStates();
        // A null configuration leaves the cache empty, and statesUSA then moves to its hard-coded
        // fallback.
        if (json == null) {
            Log.e("StateEntry", "parseStates--->json=null!");
            return;
        }
        Iterator<String> stateNames = json.keys();
        while (stateNames.hasNext()) {
            // Each top-level key of the JSON object is used as the state code, and its value must
            // be an object that holds "name" and "cities".
            String stateCode = stateNames.next().toString();
            JSONObject stateEntry = null;
            try {
                stateEntry = json.getJSONObject(stateCode);
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            }
            // A missing "name" leaves an empty string. Such a state sorts first within its group,
            // since "" compares lower than any non-empty name.
            String stateName = "";
            try {
                stateName = stateEntry.getString("name");
            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayList<String> cities = new ArrayList<String>();
            // A missing "cities" array leaves the list null, and the loop guard then skips it, so
            // the state keeps an empty list and sorts with the city-less states.
            JSONArray cityList = null;
            try {
                cityList = stateEntry.getJSONArray("cities");
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int j = 0; cityList != null && j < cityList.length(); j++) {
                try {
                    // An item that cannot be read as a string is skipped, and the rest of the
                    // array is still read.
                    cities.add(cityList.getString(j));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            // Sorts alphabetically with case ignored, so "apo" comes before "DPO".
            Collections.sort(cities, new CityNameComparator());

            Log.d("StateEntry", "parseStates--->" + stateCode + ", " + stateName);
            ShippingState.states.add(new ShippingState(stateCode, stateName, cities));
        }
        
        // Example: with A = {name "Texas", cities []}, B = {name "Alaska", cities ["Anchorage"]}
        // and C = {name "Ohio", cities []}, the result is Ohio, Texas, Alaska, because the
        // city-less entries come first and each group is ordered by name.
        Collections.sort(ShippingState.states, new StateOrderComparator());
        // Inserted after sorting so the prompt stays at index 0 whatever its label says. Even a
        // remote object with no keys leaves a list of size 1, so statesUSA does not fall back in
        // that case.
        ShippingState.states.add(0, new ShippingState("STATE", RegionConfig.getString(R.string.shippingaddress_state), null));
    }
    
    /**
     * Puts the prompt entry back at index 0 when the cache has entries but the first one's code is
     * not "STATE". It does nothing when the cache is null or empty, and it looks only at index 0,
     * so the list [Alabama, STATE] would get a second prompt in front.
     */
    public static void renewStateList()
    {
        // Reads stateCode of the first entry, which is non-null for every entry whose code came
        // from a JSON key or a literal.
        if (ShippingState.states != null && ShippingState.states.size() > 0 && !ShippingState.states.get(0).stateCode.equals("STATE"))
            ShippingState.states.add(0, new ShippingState("STATE", RegionConfig.getString(R.string.shippingaddress_state), null));
    }
    
    /**
     * Returns whatever list the cache holds. Despite the name, that can be remote data for any
     * region or the hard-coded Italian provinces.
     */
    public static List<ShippingState>statesUSA() {

        // Loads again whenever the cache is empty, so a failed remote read is retried on the next
        // call.
        if (ShippingState.states == null || ShippingState.states.size() <= 0) {
            ShippingState.loadStates();
        }
        // This is reached only when loadStates produced nothing at all, for example when the
        // remote configuration is null.
        if (ShippingState.states == null || ShippingState.states.size() <= 0) {
            if (RegionConfig.isUS()) {
                // One empty list shared by every US entry. None of these states restricts its city
                // names.
                ArrayList<String> noCityList = new ArrayList<String>();
                // Replaces the empty list from loadStates. The fallback entries are added in this
                // fixed order and are not sorted, unlike the remote path.
                ShippingState.states = new ArrayList<ShippingState>();
                
                // The prompt goes first by hand here, because the remote path's insert at index 0
                // does not run for the fallback.
                ShippingState.states.add(new ShippingState("STATE", RegionConfig.getString(R.string.shippingaddress_state), null));
                ShippingState.states.add(new ShippingState("AL", "Alabama",noCityList));
                ShippingState.states.add(new ShippingState("AK", "Alaska",noCityList));
                ShippingState.states.add(new ShippingState("AZ", "Arizona",noCityList));
                ShippingState.states.add(new ShippingState("AR", "Arkansas",noCityList));
                ShippingState.states.add(new ShippingState("CA", "California",noCityList));
                ShippingState.states.add(new ShippingState("CO", "Colorado",noCityList));
                ShippingState.states.add(new ShippingState("CT", "Connecticut",noCityList));
                ShippingState.states.add(new ShippingState("DE", "Delaware",noCityList));
                ShippingState.states.add(new ShippingState("DC", "District of Columbia",noCityList));
                ShippingState.states.add(new ShippingState("FL", "Florida",noCityList));
                ShippingState.states.add(new ShippingState("GA", "Georgia",noCityList));
                ShippingState.states.add(new ShippingState("HI", "Hawaii",noCityList));
                ShippingState.states.add(new ShippingState("ID", "Idaho",noCityList));
                ShippingState.states.add(new ShippingState("IL", "Illinois",noCityList));
                ShippingState.states.add(new ShippingState("IN", "Indiana",noCityList));
                ShippingState.states.add(new ShippingState("IA", "Iowa",noCityList));
                ShippingState.states.add(new ShippingState("KS", "Kansas",noCityList));
                ShippingState.states.add(new ShippingState("KY", "Kentucky",noCityList));
                ShippingState.states.add(new ShippingState("LA", "Louisiana",noCityList));
                ShippingState.states.add(new ShippingState("ME", "Maine",noCityList));
                ShippingState.states.add(new ShippingState("MD", "Maryland",noCityList));
                ShippingState.states.add(new ShippingState("MA", "Massachusetts",noCityList));
                ShippingState.states.add(new ShippingState("MI", "Michigan",noCityList));
                ShippingState.states.add(new ShippingState("MN", "Minnesota",noCityList));
                ShippingState.states.add(new ShippingState("MS", "Mississippi",noCityList));
                ShippingState.states.add(new ShippingState("MO", "Missouri",noCityList));
                ShippingState.states.add(new ShippingState("MT", "Montana",noCityList));
                ShippingState.states.add(new ShippingState("NE", "Nebraska",noCityList));
                ShippingState.states.add(new ShippingState("NV", "Nevada",noCityList));
                ShippingState.states.add(new ShippingState("NH", "New Hampshire",noCityList));
                ShippingState.states.add(new ShippingState("NJ", "New Jersey",noCityList));
                ShippingState.states.add(new ShippingState("NM", "New Mexico",noCityList));
                ShippingState.states.add(new ShippingState("NY", "New York",noCityList));
                ShippingState.states.add(new ShippingState("NC", "North Carolina",noCityList));
                ShippingState.states.add(new ShippingState("ND", "North Dakota",noCityList));
                ShippingState.states.add(new ShippingState("OH", "Ohio",noCityList));
                ShippingState.states.add(new ShippingState("OK", "Oklahoma",noCityList));
                ShippingState.states.add(new ShippingState("OR", "Oregon",noCityList));
                ShippingState.states.add(new ShippingState("PA", "Pennsylvania",noCityList));
                ShippingState.states.add(new ShippingState("RI", "Rhode Island",noCityList));
                ShippingState.states.add(new ShippingState("SC", "South Carolina",noCityList));
                ShippingState.states.add(new ShippingState("SD", "South Dakota",noCityList));
                ShippingState.states.add(new ShippingState("TN", "Tennessee",noCityList));
                ShippingState.states.add(new ShippingState("TX", "Texas", noCityList));
                ShippingState.states.add(new ShippingState("UT", "Utah", noCityList));
                ShippingState.states.add(new ShippingState("VT", "Vermont", noCityList));
                ShippingState.states.add(new ShippingState("VA", "Virginia", noCityList));
                ShippingState.states.add(new ShippingState("WA", "Washington", noCityList));
                ShippingState.states.add(new ShippingState("WV", "West Virginia", noCityList));
                ShippingState.states.add(new ShippingState("WI", "Wisconsin", noCityList));
                ShippingState.states.add(new ShippingState("WY", "Wyoming", noCityList));
                
                // The AA, AE and AP entries each get their own list of the three city names APO,
                // DPO and FPO, already in alphabetical order. They are placed after all the
                // states.
                ArrayList<String> AACities = new ArrayList<String>();
                AACities.add("APO");
                AACities.add("DPO");
                AACities.add("FPO");
                ShippingState.states.add(new ShippingState("AA", "Armed Forces Americas", AACities));
                
                ArrayList<String> AECities = new ArrayList<String>();
                AECities.add("APO");
                AECities.add("DPO");
                AECities.add("FPO");
                ShippingState.states.add(new ShippingState("AE", "Armed Forces Europe", AECities));
                
                ArrayList<String> APCities = new ArrayList<String>();
                APCities.add("APO");
                APCities.add("DPO");
                APCities.add("FPO");
                ShippingState.states.add(new ShippingState("AP", "Armed Forces Pacific", APCities));
            }
            else if(RegionConfig.isIT()) {
          // A single empty list shared by every Italian province, so none of them restricts city
          // names.
          ArrayList<String> stateRegionIt = new ArrayList<String>();
           ShippingState.states = new ArrayList<ShippingState>();
          
           // The same prompt entry at index 0 as in the US fallback, followed by the provinces in
           // a fixed order.
           ShippingState.states.add(new ShippingState("STATE", RegionConfig.getString(R.string.shippingaddress_state), null));
           ShippingState.states.add(new ShippingState("AG", "Agrigento", stateRegionIt));
           ShippingState.states.add(new ShippingState("AL", "Alessandria", stateRegionIt));
           ShippingState.states.add(new ShippingState("AN", "Ancona", stateRegionIt));
           ShippingState.states.add(new ShippingState("AO", "Aosta", stateRegionIt));
           ShippingState.states.add(new ShippingState("AR", "Arezzo", stateRegionIt));
           ShippingState.states.add(new ShippingState("AP", "Ascoli Piceno", stateRegionIt));
           ShippingState.states.add(new ShippingState("AT", "Asti", stateRegionIt));
           ShippingState.states.add(new ShippingState("AV", "Avellino", stateRegionIt));
           ShippingState.states.add(new ShippingState("BA", "Bari", stateRegionIt));
           ShippingState.states.add(new ShippingState("BT", "Barletta-Andria-Trani", stateRegionIt));
           ShippingState.states.add(new ShippingState("BL", "Belluno", stateRegionIt));
           ShippingState.states.add(new ShippingState("BN", "Benevento", stateRegionIt));
           ShippingState.states.add(new ShippingState("BG", "Bergamo", stateRegionIt));
           ShippingState.states.add(new ShippingState("BI", "Biella", stateRegionIt));
           ShippingState.states.add(new ShippingState("BO", "Bologna", stateRegionIt));
           ShippingState.states.add(new ShippingState("BZ", "South Tyrol", stateRegionIt));
           ShippingState.states.add(new ShippingState("BS", "Brescia", stateRegionIt));
           ShippingState.states.add(new ShippingState("BR", "Brindisi", stateRegionIt));
           ShippingState.states.add(new ShippingState("CA", "Cagliari", stateRegionIt));
           ShippingState.states.add(new ShippingState("CL", "Caltanissetta", stateRegionIt));
           ShippingState.states.add(new ShippingState("CB", "Campobasso", stateRegionIt));
           ShippingState.states.add(new ShippingState("CI", "Carbonia-Iglesias", stateRegionIt));
           ShippingState.states.add(new ShippingState("CE", "Caserta", stateRegionIt));
           ShippingState.states.add(new ShippingState("CT", "Catania", stateRegionIt));
           ShippingState.states.add(new ShippingState("CZ", "Catanzaro", stateRegionIt));
           ShippingState.states.add(new ShippingState("CH", "Chieti", stateRegionIt));
           ShippingState.states.add(new ShippingState("CO", "Como", stateRegionIt));
           ShippingState.states.add(new ShippingState("CS", "Cosenza", stateRegionIt));
           ShippingState.states.add(new ShippingState("CR", "Cremona", stateRegionIt));
           ShippingState.states.add(new ShippingState("KR", "Crotone", stateRegionIt));
           ShippingState.states.add(new ShippingState("CN", "Cuneo", stateRegionIt));
           ShippingState.states.add(new ShippingState("EN", "Enna", stateRegionIt));
           ShippingState.states.add(new ShippingState("FM", "Fermo", stateRegionIt));
           ShippingState.states.add(new ShippingState("FE", "Ferrara", stateRegionIt));
           ShippingState.states.add(new ShippingState("FI", "Florence", stateRegionIt));
           ShippingState.states.add(new ShippingState("FG", "Foggia", stateRegionIt));
           ShippingState.states.add(new ShippingState("FC", "Forl\u00ec-Cesena", stateRegionIt));
           ShippingState.states.add(new ShippingState("FR", "Frosinone", stateRegionIt));
           ShippingState.states.add(new ShippingState("GE", "Genoa", stateRegionIt));
           ShippingState.states.add(new ShippingState("GO", "Gorizia", stateRegionIt));
           ShippingState.states.add(new ShippingState("GR", "Grosseto", stateRegionIt));
           ShippingState.states.add(new ShippingState("IM", "Imperia", stateRegionIt));
           ShippingState.states.add(new ShippingState("IS", "Isernia", stateRegionIt));
           ShippingState.states.add(new ShippingState("SP", "La Spezia", stateRegionIt));
           ShippingState.states.add(new ShippingState("AQ", "L'Aquila", stateRegionIt));
           ShippingState.states.add(new ShippingState("LT", "Latina", stateRegionIt));
           ShippingState.states.add(new ShippingState("LE", "Lecce", stateRegionIt));
           ShippingState.states.add(new ShippingState("LC", "Lecco", stateRegionIt));
           ShippingState.states.add(new ShippingState("LI", "Livorno", stateRegionIt));
           ShippingState.states.add(new ShippingState("LO", "Lodi", stateRegionIt));
           ShippingState.states.add(new ShippingState("LU", "Lucca", stateRegionIt));
           ShippingState.states.add(new ShippingState("MC", "Macerata", stateRegionIt));
           ShippingState.states.add(new ShippingState("MN", "Mantua", stateRegionIt));
           ShippingState.states.add(new ShippingState("MS", "Massa and Carrara", stateRegionIt));
           ShippingState.states.add(new ShippingState("MT", "Matera", stateRegionIt));
           ShippingState.states.add(new ShippingState("VS", "Medio Campidano", stateRegionIt));
           ShippingState.states.add(new ShippingState("ME", "Messina", stateRegionIt));
           ShippingState.states.add(new ShippingState("MI", "Milan", stateRegionIt));
           ShippingState.states.add(new ShippingState("MO", "Modena", stateRegionIt));
           ShippingState.states.add(new ShippingState("MB", "Monza and Brianza", stateRegionIt));
           ShippingState.states.add(new ShippingState("NA", "Naples", stateRegionIt));
           ShippingState.states.add(new ShippingState("NO", "Novara", stateRegionIt));
           ShippingState.states.add(new ShippingState("NU", "Nuoro", stateRegionIt));
           ShippingState.states.add(new ShippingState("OG", "Ogliastra", stateRegionIt));
           ShippingState.states.add(new ShippingState("OT", "Olbia-Tempio", stateRegionIt));
           ShippingState.states.add(new ShippingState("OR", "Oristano", stateRegionIt));
           ShippingState.states.add(new ShippingState("PD", "Padua", stateRegionIt));
           ShippingState.states.add(new ShippingState("PA", "Palermo", stateRegionIt));
           ShippingState.states.add(new ShippingState("PR", "Parma", stateRegionIt));
           ShippingState.states.add(new ShippingState("PV", "Pavia", stateRegionIt));
           ShippingState.states.add(new ShippingState("PG", "Perugia", stateRegionIt));
           ShippingState.states.add(new ShippingState("PU", "Pesaro and Urbino", stateRegionIt));
           ShippingState.states.add(new ShippingState("PE", "Pescara", stateRegionIt));
           ShippingState.states.add(new ShippingState("PC", "Piacenza", stateRegionIt));
           ShippingState.states.add(new ShippingState("PI", "Pisa", stateRegionIt));
           ShippingState.states.add(new ShippingState("PT", "Pistoia", stateRegionIt));
           ShippingState.states.add(new ShippingState("PN", "Pordenone", stateRegionIt));
           ShippingState.states.add(new ShippingState("PZ", "Potenza", stateRegionIt));
           ShippingState.states.add(new ShippingState("PO", "Prato", stateRegionIt));
           ShippingState.states.add(new ShippingState("RG", "Ragusa", stateRegionIt));
           ShippingState.states.add(new ShippingState("RA", "Ravenna", stateRegionIt));
           ShippingState.states.add(new ShippingState("RC", "Reggio Calabria", stateRegionIt));
           ShippingState.states.add(new ShippingState("RE", "Reggio Emilia", stateRegionIt));
           ShippingState.states.add(new ShippingState("RI", "Rieti", stateRegionIt));
           ShippingState.states.add(new ShippingState("RN", "Rimini", stateRegionIt));
           ShippingState.states.add(new ShippingState("RM", "Rome", stateRegionIt));
           ShippingState.states.add(new ShippingState("RO", "Rovigo", stateRegionIt));
           ShippingState.states.add(new ShippingState("SA", "Salerno", stateRegionIt));
           ShippingState.states.add(new ShippingState("SS", "Sassari", stateRegionIt));
           ShippingState.states.add(new ShippingState("SV", "Savona", stateRegionIt));
           ShippingState.states.add(new ShippingState("SI", "Siena", stateRegionIt));
           ShippingState.states.add(new ShippingState("SO", "Sondrio", stateRegionIt));
           ShippingState.states.add(new ShippingState("SR", "Syracuse", stateRegionIt));
           ShippingState.states.add(new ShippingState("TA", "Taranto", stateRegionIt));
           ShippingState.states.add(new ShippingState("TE", "Teramo", stateRegionIt));
           ShippingState.states.add(new ShippingState("TR", "Terni", stateRegionIt));
           ShippingState.states.add(new ShippingState("TP", "Trapani", stateRegionIt));
           ShippingState.states.add(new ShippingState("TN", "Trentino", stateRegionIt));
           ShippingState.states.add(new ShippingState("TV", "Treviso", stateRegionIt));
           ShippingState.states.add(new ShippingState("TS", "Trieste", stateRegionIt));
           ShippingState.states.add(new ShippingState("TO", "Turin", stateRegionIt));
           ShippingState.states.add(new ShippingState("UD", "Udine", stateRegionIt));
           ShippingState.states.add(new ShippingState("VA", "Varese", stateRegionIt));
           ShippingState.states.add(new ShippingState("VE", "Venice", stateRegionIt));
           ShippingState.states.add(new ShippingState("VB", "Verbano-Cusio-Ossola", stateRegionIt));
           ShippingState.states.add(new ShippingState("VC", "Vercelli", stateRegionIt));
           ShippingState.states.add(new ShippingState("VR", "Verona", stateRegionIt));
           ShippingState.states.add(new ShippingState("VV", "Vibo Valentia", stateRegionIt));
           ShippingState.states.add(new ShippingState("VI", "Vicenza", stateRegionIt));
           ShippingState.states.add(new ShippingState("VT", "Viterbo", stateRegionIt));
            }
        }

        // Returns the cache itself, not a copy. Changes a caller makes, such as removing the
        // prompt, show up in later calls, and renewStateList is the way to restore the prompt.
        return ShippingState.states;
    }

    // States without cities come first, then by name ignoring case.
    static class StateOrderComparator implements Comparator<ShippingState> {
        /**
         * Example: comparing {Ohio, cities []} with {Alaska, cities ["Anchorage"]} matches the
         * first condition, which returns 1, so Ohio is placed first. Two entries in the same group
         * fall through to a name comparison that ignores case, so "alaska" and "Alaska" compare as
         * equal.
         */
        public int compare(ShippingState s1, ShippingState s2) {
            // A null city list counts the same as an empty one, so the prompt entry with null
            // cities falls in the city-less group if it is ever sorted.
            if (s1.cities != null && s1.cities.size() > 0 && (s2.cities == null || s2.cities.size() == 0)) return 1;
            else if (s2.cities != null && s2.cities.size() > 0 && (s1.cities == null || s1.cities.size() == 0)) return -1;
            else if (s1.cities != null && s1.cities.size() > 0 && s2.cities != null && s2.cities.size() > 0) return s1.stateName.compareToIgnoreCase(s2.stateName);
            // Reached when neither entry has cities. The name comparison throws if either
            // stateName is null, but remote entries default their name to "".
            return s1.stateName.compareToIgnoreCase(s2.stateName);
        }
    }

    /**
     * Orders city names alphabetically with case ignored. It is used only on each state's city
     * list while loadStates runs.
     */
    static class CityNameComparator implements Comparator<String> {
        public int compare(String s1, String s2) {
            // Relies on String.compareToIgnoreCase, so "fpo" and "FPO" compare as equal and their
            // order is left to the stable sort as read from the JSON.
            return s1.compareToIgnoreCase(s2);
        }
    }
}
