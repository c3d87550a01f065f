/*
 * Maps the build's country, read from the app_country string resource, to region values: another
 * app's package name, a locale identifier, a two-letter code, a currency code and formatted
 * prices. Each isXX predicate reloads that resource through the last application instance, so
 * every helper here needs the application to exist first. The mapping helpers test countries in a
 * fixed else-if order and fall back to US values when no code matches. isOverlayUrlValidDomain
 * separately checks a URL's host against a fixed list of base domains.
 */
package com.alnoro.freeprints;

import android.content.Context;
import android.text.TextUtils;

import com.alnoro.freeprints.tools.AndroidUtils;
import com.planetart.fpes.R;

import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class RegionConfig {

    /**
     * Locale has no constants for Spain or Ireland, so these two are built from language and
     * country codes.
     */
    static public Locale spanishLocale = new Locale("es","ES");
    static public Locale irishLocale = new Locale("en","IE");

    static public String getString(int resId)
    {
        return getCurrentContext().getString(resId);
    }

    static public String getFPPackageName()
    {
        return "com.planetart.fpes";
    }

    /**
     * An unmatched country falls back to the same name the US branch sets.
     */
    static public String getPBPackageName()
    {
        String pbPackageName = "com.alnoro.wrendaus";
        if(isUS())
            pbPackageName =  "com.alnoro.wrendaus";
        else if(isUK())
            pbPackageName =  "com.planetart.wrendauk";
        else if(isDE())
            pbPackageName =  "com.planetart.wrendade";
        else if(isFR())
            pbPackageName =  "com.planetart.wrendafr";
        else if(isIT())
            pbPackageName =  "com.planetart.wrendait";
        else if(isCA())
            pbPackageName =  "com.planetart.wrendaca";
        else if(isES())
            pbPackageName =  "com.planetart.wrendaes";
        else if(isIE())
            pbPackageName =  "com.planetart.wrendaie";
        return pbPackageName;
    }

    static public String LocalIdentifier()
    {
        String string = "en_US";
        if(isFR())
            string =  "fr_FR";
        else if(isUK())
            string =  "en_GB";
        else if(isDE())
            string =  "de_DE";
        else if(isIT())
            string =  "it_IT";
        else if(isCA())
            string =  "en_CA";
        else if(isES())
            string = "es_ES";
        else if(isIE())
            string = "en_IE";
        return string;
    }

    /**
     * Apart from "fr", "de", "it" and "es", these are country codes rather than language codes:
     * the UK returns "gb", and an unmatched country returns "us".
     */
    static public String getLanguageCode() {
        String code = "us";
        if(isFR())
            code = "fr";
        else if(isUK())
            code = "gb";
        else if(isDE())
            code = "de";
        else if(isIT())
            code = "it";
        else if(isCA())
            code = "ca";
        else if(isES())
            code = "es";
        else if(isIE())
            code = "ie";
        return code;
    }


    /**
     * The five euro countries share the first test; a country that matches nothing keeps USD.
     */
    static public String getCurrencyCode()
    {
        String code = "USD";
        if((isFR()) || (isDE()) || (isIT()) || (isES()) || (isIE()))
            code = "EUR";
        else if((isUS()))
            code = "USD";
        else if((isUK()))
            code = "GBP";
        else if((isCA()))
            code = "CAD";
        return code;
    }

    /**
     * Formats a whole amount with no decimals. When the build country and the device default
     * locale are both UK, or both Italy, the string is built by hand with '.' for grouping. Every
     * other case uses the region locale's currency format.
     */
    static public String getRegionPrice(int n)
    {
        Locale currentLocale = Locale.US;
        if(isFR())
            currentLocale = Locale.FRANCE;
        else if(isUK()) {
            currentLocale = Locale.UK;
            // Only when the device default is exactly Locale.UK is the hand-built format used.
            // Otherwise the UK falls through to the locale format below.
            Locale locale = Locale.getDefault();
            if(locale.equals(Locale.UK))
            {
                Currency currency = NumberFormat.getCurrencyInstance(currentLocale).getCurrency();
                String symbol = currency.getSymbol();
                DecimalFormat formatter = new DecimalFormat("#,##0");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(currentLocale);
                // The "#,##0" pattern has no fraction part, so only the '.' grouping separator
                // shows up, and 1234 becomes "£1.234".
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator('.');
                formatter.setDecimalFormatSymbols(symbols);
                return symbol+formatter.format(n);
            }
        }
        else if(isDE())
            currentLocale = Locale.GERMANY;
        else if(isIT())
        {
            currentLocale = Locale.ITALY;
            Locale locale = Locale.getDefault();
            if(locale.equals(Locale.ITALY))
            {
                currentLocale = Locale.ITALY;
                Currency currency = NumberFormat.getCurrencyInstance(currentLocale).getCurrency();
                String symbol = currency.getSymbol();
                DecimalFormat formatter = new DecimalFormat("#,##0");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(currentLocale);
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator('.');
                formatter.setDecimalFormatSymbols(symbols);
                String str = formatter.format(n);
                // Italy puts the symbol after the number with a space, so 1234 gives "1.234 €".
                String format = str+" "+symbol;
                return format;
            }
        }
        else if(isCA())
            currentLocale = Locale.CANADA;
        else if(isES())
            currentLocale = spanishLocale;
        else if(isIE())
            currentLocale = irishLocale;

        NumberFormat localizedCurrencyFormat = NumberFormat.getCurrencyInstance(currentLocale);
        // With no fraction digits allowed, a whole amount prints without ".00", so 5 in the US
        // case gives "$5".
        localizedCurrencyFormat.setMaximumFractionDigits(0);

        return localizedCurrencyFormat.format(n);
    }

    /**
     * Only Italy with an Italian device default gets the hand-built form, here with two decimals,
     * so 1234.5f gives "1.234,50 €". The UK has no special case here, unlike the int overload.
     * Other regions keep the locale's default fraction digits, so 4.99f for the US gives "$4.99".
     */
    static public String getRegionPrice(float price)
    {
        Locale currentLocale = Locale.US;
        if(isFR())
            currentLocale = Locale.FRANCE;
        else if(isUK())
            currentLocale = Locale.UK;
        else if(isDE())
            currentLocale = Locale.GERMANY;
        else if(isIT()) {
            currentLocale = Locale.ITALY;
            Locale locale = Locale.getDefault();
            if(locale.equals(Locale.ITALY))
            {
                Currency currency = NumberFormat.getCurrencyInstance(currentLocale).getCurrency();
                String symbol = currency.getSymbol();
                DecimalFormat formatter = new DecimalFormat("#,##0.00");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(currentLocale);
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator('.');
                formatter.setDecimalFormatSymbols(symbols);
                return formatter.format(price)+" "+symbol;
            }
        }
        else if(isCA())
            currentLocale = Locale.CANADA;
        else if(isES())
            currentLocale = spanishLocale;
        else if(isIE())
            currentLocale = irishLocale;

        NumberFormat localizedCurrencyFormat = NumberFormat.getCurrencyInstance(currentLocale);
        return localizedCurrencyFormat.format(price);
    }

    static public boolean isES()
    {
        // Each predicate compares the resource with equals, so case matters. The UK check expects
        // "UK", not "GB".
        return getCurrentContext().getString(R.string.app_country).equals("ES");
    }

    static public boolean isCA()
    {
        return getCurrentContext().getString(R.string.app_country).equals("CA");
    }

    static public boolean isIT()
    {
        return getCurrentContext().getString(R.string.app_country).equals("IT");
    }

    static public boolean isIE()
    {
        return getCurrentContext().getString(R.string.app_country).equals("IE");
    }

    static public boolean isDE()
    {
        return getCurrentContext().getString(R.string.app_country).equals("DE");
    }

    static public boolean isFR()
    {
        return getCurrentContext().getString(R.string.app_country).equals("FR");
    }

    static public boolean isUK()
    {
        return getCurrentContext().getString(R.string.app_country).equals("UK");
    }

    static public boolean isUS()
    {
        return getCurrentContext().getString(R.string.app_country).equals("US");
    }

    /**
     * Returns true only for a non-empty URL whose extracted host equals one of the listed bases or
     * is a subdomain of one. A URISyntaxException leaves domain null, which leads to false.
     */
    static public boolean isOverlayUrlValidDomain(String url) {
        if(!TextUtils.isEmpty(url)) {
            String domain = null;
            try {
                domain = AndroidUtils.getDomainName(url);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(domain)) {
                if (isDomainOrSubdomain(domain, "freeprintsapp.com")         ||
                        isDomainOrSubdomain(domain, "freeprintsapp.co.uk")   ||
                        isDomainOrSubdomain(domain, "freeprintsapp.fr")      ||
                        isDomainOrSubdomain(domain, "freeprintsapp.de")      ||
                        isDomainOrSubdomain(domain, "freeprintsapp.it")      ||
                        isDomainOrSubdomain(domain, "freeprintsapp.es")      ||
                        isDomainOrSubdomain(domain, "freeprintsapp.ca")      ||
                        isDomainOrSubdomain(domain, "freeprintsapp.ie")      ||
                        isDomainOrSubdomain(domain, "freeprintsapp.in"))
                    return true;
            }
        }
        return false;
    }

    static private boolean isDomainOrSubdomain(String domain, String base)
    {
        // The leading dot forces a label boundary: base "a.com" matches "a.com" and "m.a.com" but
        // not "ba.com".
        return domain.equals(base) || domain.endsWith("." + base);
    }

    /**
     * Returns the application object, so the resource lookups above work without an activity.
     */
    static private Context getCurrentContext()
    {
        PurpleRainApp app = PurpleRainApp.getLastInstance();
        return app;
    }

}
