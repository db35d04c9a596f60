/*
 * Keeps per-store fuel prices parsed from a downloaded CSV file and formats them for display.
 * Every lookup goes through pricesDict(). That method first tries a refresh, at most once a
 * minute, and then returns the cached map of store id to grade name to price text, or re-parses
 * prices.csv when a download has cleared the cache. On the main thread the download runs in an
 * AsyncTask; on other threads it runs inline. The static fields pricesDict, lastDownloaded and
 * isLoadingPrices are shared between the thread doing the lookup and the download thread.
 * Formatting adds the store's adjustFuelPrice, plus fuelDiscount for the reduced price, then keeps
 * three decimals.
 */
package com.beldevik.appframework.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import com.beldevik.appframework.R;
import com.beldevik.appframework.events.EventQueueHelper;
import com.beldevik.appframework.events.PricesLoadedEvent;
import com.beldevik.appframework.stores.StoreData;
import com.beldevik.appframework.stores.StoresHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;

@SuppressWarnings("deprecation")
public class PricesHelper {
    /**
     * Returned by both price formatters when any part of the lookup is missing; hasPrice checks
     * against this exact text.
     */
    private static final String NOT_AVAILABLE = "n/a";


    public static final boolean loadPrices = true;
    /**
     * Null means the next lookup must parse prices.csv. doDownload sets it back to null after
     * writing a new file.
     */
    private static Map<String, Map<String, String>> pricesDict;
    /**
     * Starting at -1 makes the first lookup always try a download.
     */
    private static long lastDownloaded = -1;
    /**
     * Volatile because the AsyncTask's background thread clears it while the main thread polls it
     * in the wait loop.
     */
    private static volatile boolean isLoadingPrices = false;


    @SuppressWarnings("UnusedDeclaration")
    public static boolean hasPrice(String storeId, String fuelGrade, Context context) {
        return !regularPriceAsString(storeId, fuelGrade, context).equals(NOT_AVAILABLE);
    }

    /**
     * With a stored price of "3.459" and no adjustFuelPrice, the result is "$3.45⁹".
     */
    public static String regularPriceAsString(String storeId, String fuelGrade, Context context) {
        BigDecimal priceNumber = priceAsDecimalNumber(storeId, fuelGrade, context);
        if (priceNumber==null) {
            return NOT_AVAILABLE;
        }

        String formattedPriceString = "$" + decimalToString(priceNumber);
        return formattedPriceString;
    }

    /**
     * A blank grade falls back to the favourite grade, then to the first fuel_grades entry. If
     * that lookup throws, the blank value is kept, and a null is later replaced by the default
     * grade in priceAsDecimalNumber.
     */
    public static String reducedPriceAsString(String storeId, String fuelGradeParam, Context context) {
        String fuelGrade = fuelGradeParam;
        if (fuelGrade == null || fuelGrade.length() == 0) {
            try {
                fuelGrade = FavoriteManager.favoriteFuelType(context);
                if (fuelGrade == null || fuelGrade.length() == 0) {
                    fuelGrade = context.getResources().getStringArray(R.array.fuel_grades)[0];
                }
            }
            catch (Exception ignored) {}
        }

        BigDecimal priceNumber = priceAsDecimalNumber(storeId, fuelGrade, context);
        if (priceNumber==null) {
            return NOT_AVAILABLE;
        }

        final StoreData storeData = StoresHelper.storeDataforId(storeId);
        if (storeData == null) {
            return NOT_AVAILABLE;
        }
        // A store without fuelDiscount gets "n/a" here even if it has a regular price.
        Number fuelDiscount = storeData.getData().getNumber("fuelDiscount");
        if (fuelDiscount == null) {
            return NOT_AVAILABLE;
        }

        // The discount is added exactly as stored, so its sign sets the direction: 3.459 + (−0.10)
        // = 3.359, which gives "$3.35⁹".
        BigDecimal reducedPriceNumber = priceNumber.add(numberToDecimal(fuelDiscount));

        String formattedPriceString = "$" + decimalToString(reducedPriceNumber);
        return formattedPriceString;
    }

    @SuppressLint("ObsoleteSdkInt")
    private static String decimalToString(BigDecimal priceNumber) {
        String priceString = priceNumber.toPlainString();
        int decimalIndex = priceString.indexOf(".");
        if (priceString.length() > decimalIndex + 3) {
            priceString = priceString.substring(0, decimalIndex + 3+1);

            // The superscript is used only above API level 10. After truncation the length check
            // always holds, because three decimals remain.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && (priceString.length() - decimalIndex > 2)) {
                if (priceString.endsWith("9")) {
                    priceString = priceString.substring(0, priceString.length()-1) + "\u2079";
                }
            }
        }
        return priceString;
    }

    private static BigDecimal numberToDecimal(Number number) {
        if (number == null) return null;
        return stringToDecimal(number.toString());
    }

    /**
     * Uses the US locale so "." is parsed as the decimal separator on every device, matching
     * Number.toString. Returns null when the text cannot be parsed.
     */
    private static BigDecimal stringToDecimal(String decimal) {
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        df.setParseBigDecimal(true);
        try {
            BigDecimal result = (BigDecimal)df.parse(decimal);
            return result;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String defaultFuelGrade(Context context) {
    if (context != null) {
            String[] fuelGrades = context.getResources().getStringArray(R.array.fuel_grades);
            return fuelGrades[0];
        }
        return null;
    }




    /**
     * Returns null when the prices, the store, the grade or the store record is missing, or when
     * the price text is not a valid number. A null grade means the first fuel_grades entry. The
     * grade is looked up by name, so it must match a name produced during parsing, such as
     * "Regular".
     */
    private static BigDecimal priceAsDecimalNumber(String storeId, String fuelGrade, Context context) {
        Map<String, Map<String, String>> pricesDict = pricesDict(context);
        if (pricesDict == null) {
            return null;
        }

        Map<String, String> gradeDict = pricesDict.get(storeId);
        if (gradeDict == null) {
            return null;
        }

        String grade = fuelGrade==null ? defaultFuelGrade(context):fuelGrade;
        String priceString = gradeDict.get(grade);
        if (priceString == null) {
            return null;
        }

        //adjust the price as needed
        try {
            final StoreData storeData = StoresHelper.storeDataforId(storeId);
            if (storeData == null) {
                return null;
            }

            Number fuelAdjust = storeData.getData().getNumber("adjustFuelPrice");

            // new BigDecimal keeps the CSV text's exact digits, so "3.459" stays 3.459 with no
            // binary rounding before the adjustment is added.
            BigDecimal price = new BigDecimal(priceString);

            if (fuelAdjust != null) {
                price = price.add(numberToDecimal(fuelAdjust));

            }

            return price;

        } catch (Exception e) {
            Log.e(null, "Error parsing price: " + priceString, e);
        }
        return null;
    }

    private static Map<String, Map<String, String>> pricesDict(Context context) {
        try {
            downloadPricesIfNeeded(context);
        } catch (IOException e) {
            Log.e(null, "unable to download prices", e);
        }

        //noinspection ConstantConditions
        if (true) {
            if (pricesDict != null) {
                return pricesDict;
            }

            // Maps the grade codes in the CSV to the grade names used as lookup keys; rows with
            // any other code are skipped.
            Map<String, String> fuelGradeMap = new HashMap<>();
            fuelGradeMap.put("UNL", "Regular");
            fuelGradeMap.put("MID", "Midgrade");
            fuelGradeMap.put("PRE", "Premium");
            fuelGradeMap.put("DSL", "Diesel");

            Map<String, Map<String, String>> result = new HashMap<>();

            boolean parsed = false;
            CSVReader reader = null;
            try {
                // Set before reading and reset in the catch, so only a read with no exception
                // replaces the cache. A missing prices.csv makes openFileInput throw, which leaves
                // the cache null.
                parsed = true;
                Collection<String> grades = fuelGradeMap.keySet();
                InputStreamReader inputStreamReader = new InputStreamReader(context.openFileInput("prices.csv"));
                reader = new CSVReader(inputStreamReader);
                while (true) {
                    String[] price = reader.readNext();
                    if (price == null) {
                        break;
                    }
                    if (price.length < 3) {
                        continue;
                    }

                    // The third column is the store id. Its entry is created before the row's
                    // length is checked further, so a store whose rows are too short for a price
                    // still appears, with an empty grade map.
                    String gasStationId = price[2].trim();

                    Map<String, String> gasStationPrices = result.get(gasStationId);
                    if (gasStationPrices == null) {
                        gasStationPrices = new HashMap<>();
                        result.put(gasStationId, gasStationPrices);
                    }

                    if (price.length < 9) {
                        continue;
                    }
                    String fuelGrade = price[8].trim();

                    if (!grades.contains(fuelGrade)) {
                        continue;
                    }

                    if (price.length < 10) {
                        continue;
                    }
                    String nationalPrice = price[9].trim();
                    // A row whose twelfth column is exactly "True" is skipped. A later row for the
                    // same store and grade overwrites an earlier one.
                    if (price.length > 11 && "True".equals(price[11])) {
                        continue;
                    }
                    gasStationPrices.put(fuelGradeMap.get(fuelGrade), nationalPrice);
                }
            } catch (Exception e) {
                Log.e(null, "unable to parse prices", e);
                parsed = false;
            } finally {
                IOUtils.closeQuietly(reader);
            }

            if (parsed) {
                PricesHelper.pricesDict = result;
            }
        }


        return pricesDict;
    }

    /**
     * Downloads run at most once per Cache.ONE_MINUTE. When there is no active network, the method
     * shows a dialog and starts the same wait before the next attempt.
     */
    private static void downloadPricesIfNeeded(final Context context) throws IOException {
        long now = System.currentTimeMillis();

        if (lastDownloaded > now - Cache.ONE_MINUTE) {
            return; //not updating often. we have in memory cache anyway
        }

        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm==null) {
            return; //no way to get a network. no point in calling download
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        if (!isConnected) {
            lastDownloaded = now; // tell the user once, not on every lookup
            LayoutUtils.showDialog(context, "Unable to download prices data. Prices will not be available or up to date.");
            return;
        }

        Log.i(null, "Downloading new prices data");

        // Set before the download starts, so a failed download is also not retried for a minute,
        // and lookups made while it runs return at once.
        lastDownloaded = now;


        // On the main thread the download runs in an AsyncTask. Only while no prices are parsed
        // yet does this thread busy-wait until it ends; otherwise callers read the prices on hand
        // until PricesLoadedEvent.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            isLoadingPrices = true;
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    doDownload(context);
                    return null;
                }
            }.execute((Object[]) null);

            // Polls every 15 ms only while no prices are parsed, which blocks the main thread
            // until doDownload clears isLoadingPrices. When prices were already cached, the loop
            // is skipped.
            while (isLoadingPrices && pricesDict == null){
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {/*ignore*/}
            }
        }
        else {
            doDownload(context);
        }
    }




    /**
     * Writes the response body at prices_url to the private file prices.csv. On success it clears
     * the cached map and posts PricesLoadedEvent, so listeners that look prices up again get the
     * new data.
     */
    private static void doDownload(final Context context) {
        URL resourceUrl;
        FileOutputStream outputStream = null;
        InputStream resourceAsStream = null;
        try {
            resourceUrl = new URL(context.getString(R.string.prices_url));

            outputStream = context.openFileOutput("prices.csv", Context.MODE_PRIVATE);
            resourceAsStream = resourceUrl.openStream();

            IOUtils.copy(resourceAsStream, outputStream);
            pricesDict = null;
            EventQueueHelper.post(new PricesLoadedEvent());
        } catch (IOException e) {
            Log.e(null, "Unable to copy prices file.", e);
        }
        finally {
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(resourceAsStream);
        }

        // Cleared outside the try so a failed download also releases the main-thread wait loop.
        isLoadingPrices = false;
    }
}
