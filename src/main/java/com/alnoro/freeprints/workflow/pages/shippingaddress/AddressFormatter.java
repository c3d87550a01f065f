/*
 * Formats, validates and bounds the length of phone numbers and postal codes using per-country
 * character patterns held in one map. Phone patterns are keyed by the country code and postal
 * patterns by the code plus "ZIP". Each public method looks up the pattern array for its key and
 * tries the patterns in order. The key must be present, because only format checks for a missing
 * entry before using the array. format strips the input to keepable characters, then fills a
 * pattern, inserting the literals the user need not type; checkValid instead expects those
 * literals to be present already, as in format's output.
 */
package com.alnoro.freeprints.workflow.pages.shippingaddress;

import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.ErrorReporter;

import java.util.HashMap;

public class AddressFormatter {
    /**
     * Pattern alphabet: '#' is one digit, '*' one letter A-Z and '?' one letter or digit. '@' is
     * any run of digits and the characters ( ) - space +, '&' is any free text and '$' accepts
     * whatever remains. Every other character is a literal.
     */
    protected String[] usPhonePatterns = {"(###) ###-####"};
    protected String[] genericPatterns = {"@"};

    protected String[] frPhonePatterns = {"## ## ## ## ##"};
    protected String[] dePatterns = {"&"};
    protected String[] itPatterns = {"&"};
    protected String[] esPatterns = {"&"};
    protected String[] intlPhonePatterns = {"+81 ############", "001 $", "(0#) #######", "(0#) #### ####"};

    /**
     * Where several postal patterns are given, the first one the input fits wins, so their order
     * matters when two could match the same input.
     */
    protected String[] usZipPatterns = {"#####", "#####-####"};
    protected String[] frZipPatterns = {"#####"};
    protected String[] gbZipPatterns = {"**#* #**", "*#* #**", "*# #**", "*## #**", "**# #**", "**## #**"};
    protected String[] deZipPatterns = {"#####"};
    protected String[] itZipPatterns = {"#####"};
    protected String[] esZipPatterns = {"#####"};
    protected String[] ieZipPatterns = {"*?? ????"};


    // add any new countries here
    protected HashMap<String, String[]> patternsByCountry = new HashMap<String, String[]>();

    public AddressFormatter()
    {
        // The gb and ie phone keys share the open "@" pattern, and de, it and es use "&", which
        // accepts any text.
        patternsByCountry.put("us", usPhonePatterns);
        patternsByCountry.put("fr", frPhonePatterns);
        patternsByCountry.put("gb", genericPatterns);
        patternsByCountry.put("de", dePatterns);
        patternsByCountry.put("it", itPatterns);
        patternsByCountry.put("es", esPatterns);
        patternsByCountry.put("ie", genericPatterns);

        patternsByCountry.put("usZIP", usZipPatterns);
        patternsByCountry.put("frZIP", frZipPatterns);
        patternsByCountry.put("gbZIP", gbZipPatterns);
        patternsByCountry.put("deZIP", deZipPatterns);
        patternsByCountry.put("itZIP", itZipPatterns);
        patternsByCountry.put("esZIP", esZipPatterns);
        patternsByCountry.put("ieZIP", ieZipPatterns);

    }

    /**
     * Decides which characters survive strip and, inside format, whether a pattern literal is one
     * the user must type (true) or one format inserts itself (false). For de and it every
     * character is kept. Otherwise digits, A-Z and the markers + * # are kept, while space, hyphen
     * and parentheses are dropped unless the exceptions below apply. Lowercase letters only get
     * through because strip uppercases first.
     */
    protected boolean canBeInputByPhonePad(char ch, String countryCode)
    {
        if (countryCode.equals("de"))
            return true;
        if (countryCode.equals("it"))
            return true;
        if ((countryCode.equals("uk") || countryCode.equals("ie")) && ch == ' ')
            return true;
        // This branch reads the app-wide region rather than countryCode, so the same key can strip
        // differently depending on RegionConfig.
        if (RegionConfig.isUK() || RegionConfig.isIE()) {
            if (ch == '-' || ch == '(' || ch == ')')
                return true;
            if(( ch == '+'))
                return true;
        }
        if (ch == '+' || ch == '*') //or any pattern char we need to keep
            return true;
        if (ch == '#')
            return true;
        if (ch >= '0' && ch <= '9')
            return true;
        if (ch >= 'A' && ch <= 'Z')
            return true;
        return false;
    }

    /**
     * True when the value's length fits any pattern for the key: at least 8 characters for "@", at
     * least 2 for "&", otherwise exactly the pattern's length, so usZIP accepts 5 or 10
     * characters.
     */
    public boolean checkLength(String value, String countryCode){
        String [] patterns = patternsByCountry.get(countryCode);
        for (int patternID = 0; patternID < patterns.length; ++patternID)
        {
            if(patterns[patternID].charAt(0) == '@'){
                if(value.length() >= 8 )
                    return true;
            }
            else if(patterns[patternID].charAt(0) == '&')
            {
                if(value.length() >= 2 )
                    return true;
            }
            else {
                if(patterns[patternID].length() == value.length())
                    return true;
            }
        }
        return false;
    }

    /**
     * Walks the uppercased value against each pattern of equal length, or against the open "@"
     * pattern, character by character, literals included. So "(555) 123-4567" passes for us while
     * the bare "5551234567" does not. A "&" pattern accepts anything, even an empty value.
     */
    public boolean checkValid(String value, String countryCode)
    {
        String [] patterns = patternsByCountry.get(countryCode);
        value = value.toUpperCase();

        for (int patternID = 0; patternID < patterns.length; ++patternID)
        {
            String pattern = patterns[patternID];
            if(pattern.equals("&"))
                return true;
            //validate all patterns
            if (pattern.equals("@") || pattern.length() == value.length())
            {
                boolean valid = true;
                int valueID = 0;
                int patternID2 = 0;

                while (valueID < value.length() && patternID2 < pattern.length())
                {
                    char patternChar = pattern.charAt(patternID2);
                    char valueChar = value.charAt(valueID);

                    //end of pattern with no fail
                    if (patternChar == '$')
                        return true;
                    else if (patternChar == '#')
                    {
                        if (valueChar < '0' || valueChar > '9')
                        {
                            valid = false;
                            break;
                        }
                    }
                    else if (patternChar == '*')
                    {
                        if (valueChar < 'A' || valueChar > 'Z')
                        {
                            valid = false;
                            break;
                        }
                    }
                    else if (patternChar == '?')
                    {
                        boolean isNumber = valueChar >= '0' && valueChar <= '9';
                        boolean isLetter = valueChar >= 'A' && valueChar <= 'Z';
                        if (!isNumber && !isLetter)
                        {
                            valid = false;
                            break;
                        }
                    }
                    else if(patternChar == '@') {
                        if (valueChar >= '0' && valueChar <= '9' || valueChar == '(' || valueChar == ')' || valueChar == '-' || valueChar == ' ' || valueChar == '+')
                            patternID2--;
                        else {
                            valid = false;
                            break;
                        }
                    }
                    else if (valueChar != patternChar)
                    {
                        valid = false;
                        break;
                    }
                    patternID2++;
                    valueID++;
                }
                if (valid)
                    return true;
            }
        }
        return false;
    }

    /**
     * Reformats typed input for display. With key us and input "5551234567", strip keeps the ten
     * digits and '(' is inserted without consuming input. The digits then fill the '#' slots while
     * ") " and "-" are inserted, giving "(555) 123-4567". The loop stops when the input runs out,
     * so "555" becomes "(555". If no pattern consumes all the stripped input, the stripped text is
     * returned; an unknown key or an exception returns the input untouched.
     */
    public String format(String unformattedText, String countryCode)
    {
        try{
            String [] patterns = patternsByCountry.get(countryCode);
            if (patterns == null)
                return unformattedText;
            String stripped = strip(unformattedText, countryCode);
            for (int patternID = 0; patternID < patterns.length; ++patternID)
            {
                String pattern = patterns[patternID];
                if(pattern.equals("&"))
                    return unformattedText;
                String formatted = "";
                int valueID = 0;

                int charID = 0;  //the character position within the pattern
                while (valueID < stripped.length() && charID < pattern.length())
                {
                    char patternChar = pattern.charAt(charID);
                    // True means the pattern character is one the user types, so the input must
                    // match it. False means format supplies it itself.
                    boolean isImposible = canBeInputByPhonePad(patternChar, countryCode);
                    char valueChar = stripped.charAt(valueID);

                    //end of pattern with no fail, pass
                    if (patternChar == '$')
                    {
                        formatted += valueChar;
                        valueID ++;
                        // Undoing the later increment keeps '$' current, so every remaining input
                        // character is copied as is.
                        charID--;
                    }
                    else if (patternChar == '#')
                    {
                        if (valueChar >= '0' && valueChar <= '9')
                        {
                            formatted += valueChar;
                            valueID ++;
                        }
                        else
                        {
                            // The bad character is consumed before breaking, so if it was the last
                            // one the pattern still counts as fitted: "1234A" against "#####"
                            // returns "1234".
                            valueID ++;
                            break; //not a number, invalid this pattern
                        }
                    }
                    else if (patternChar == '*')
                    {
                        if (valueChar >= 'A' && valueChar <= 'Z')
                        {
                            formatted += valueChar;
                            valueID ++;
                        }
                        else
                            break; //not a letter, invalid this pattern
                    }
                    else if (patternChar == '?')
                    {
                        boolean isNumber = valueChar >= '0' && valueChar <= '9';
                        boolean isLetter = valueChar >= 'A' && valueChar <= 'Z';
                        if (isNumber || isLetter)
                        {
                            formatted += valueChar;
                            valueID ++;
                        }
                        else if(!isNumber)
                        {
                            valueID ++;
                            break; //not a number, invalid this pattern
                        }
                        else if(!isLetter)
                            break; //not a letter, invalid this pattern
                    }
                    else if(patternChar == '@')
                    {
                        if ((valueChar >= '0' && valueChar <= '9') || valueChar == '(' || valueChar == ')' || valueChar == '-' || valueChar == ' ' || valueChar == '+') {
                            formatted += valueChar;
                            charID--;
                            valueID ++;
                        }
                        else
                            break; //not a phone character, invalid this pattern
                    }
                    else if (isImposible)
                    {
                        //if the user entered a char that belongs to this, validate it.
                        if (valueChar == patternChar)
                        {
                            formatted += valueChar;
                            valueID ++;
                        }
                        else
                            break; //break out of validation for this pattern, invalid
                    }
                    else
                    {
                        //this is a char we can't type on the pad, add it to preview output
                        formatted += patternChar;

                        // The literal is emitted either way but consumes input only when the user
                        // typed it too. With key gbZIP, "SW1A1AA" fits "**#* #**" and comes out as
                        // "SW1A 1AA".
                        if (valueChar == patternChar)
                            valueID ++;
                    }

                    charID++;
                }

                //we have exhausted the entire string and have a valid pattern
                //did input fit into this pattern?
                if (valueID == stripped.length())
                    return formatted;
            }

            // Best effort: only the keepable characters, with no inserted literals.
            return stripped; //no matches return best effort
        }
        catch(Exception ex)
        {
            // The failure is reported, then execution falls through to return the raw input.
            ErrorReporter.sendExceptionToGA(ex);
        }
        return unformattedText;
    }

    //return max length for this country
    public int maxLength(String countryCode)
    {
        // Returns the largest length any pattern for the key allows, counting "@" as 30 and "&" as
        // 50. So us gives 14 and gbZIP gives 8.
        int max = 0;
        String [] patterns = patternsByCountry.get(countryCode);
        for (int i = 0; i < patterns.length; i++)
        {
            if (patterns[i].equals("@")){
                if (30 > max)
                    max = 30;
            }
            else if (patterns[i].equals("&")){
                if(50 > max)
                    max = 50;
            }
            else if (patterns[i].length() > max)
                max = patterns[i].length();
        }
        return max;
    }

    /**
     * Uppercases the text, then keeps only the characters canBeInputByPhonePad accepts for the
     * key. So for us, "(555) 123-4567" becomes "5551234567", unless the UK or IE region branch
     * also keeps the hyphen and parentheses.
     */
    protected String strip(String unformattedText, String countryCode)
    {
        unformattedText = unformattedText.toUpperCase();
        String s="";
        for(int i=0;i< unformattedText.length();i++){
            char ch = unformattedText.charAt(i);
            if(canBeInputByPhonePad(ch, countryCode))
                s=s+ch;
        }
        return s;
    }
}
