/*
 * Wraps a rewards web service whose methods are called by POSTing small JSON bodies over OkHttp.
 * logIn exchanges a username and password for a token, which is cached in shared preferences for
 * ten minutes together with the credentials. The data calls go through callApiMethod, which gets
 * that token via getAuthToken and logIn and retries once when the server reports no token. A fair
 * one-permit semaphore is held from logIn's cache check until its HTTP reply is handled, so
 * overlapping log-ins can reuse one fresh token. Results of the data calls, checkCardNumber and
 * signUp are posted to the main thread through a Handler, while logIn answers on whichever thread
 * finishes its work.
 */
package com.beldevik.appframework.midwest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.parse.ParseInstallation;
import com.beldevik.appframework.helpers.LayoutUtils;
import com.beldevik.appframework.helpers.SharedPrefsHelper;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FastBackRewardsHelper {

    /**
     * Server root: the JVM system property rewards.base_url overrides the built-in default, and
     * every request URL is this value plus a method path.
     */
    private static final String BASE_URL = System.getProperty("rewards.base_url", "https://api.fastbackrewards.com/WebService.svc");
    /**
     * Shared-preference keys: the first holds the token string from LoginUser, the second the
     * System.currentTimeMillis() value captured when that log-in began, which logIn compares
     * against a 600000 ms (ten minute) window.
     */
    private static final String kAUTH_TOKEN = "kAUTH_TOKEN";
    private static final String kAUTH_TOKEN_OBTAINED = "kAUTH_TOKEN_OBTAINED";
    /**
     * Volley queue, created lazily by volley() with the first Context passed in and then reused by
     * later calls.
     */
    private static RequestQueue requestQueue;
    /**
     * Number of extra attempts callApiMethod makes after a "No token for user" reply; with 1, a
     * method is tried at most twice.
     */
    private static final int MAX_TOKEN_RETRIES = 1;

    /**
     * One permit with fair ordering: logIn takes it before reading the cached token and releases
     * it only after the cache hit or the LoginUser reply is handled. Waiting callers are therefore
     * served in arrival order and see any token stored by the caller ahead of them.
     */
    private static final Semaphore tokenLock = new Semaphore(1, true);
    // log-ins started on the UI thread wait for tokenLock here instead
    private static final Executor tokenWaiter = Executors.newSingleThreadExecutor();

    //===============================================================================================
    //
    // PUBLIC API
    //
    //===============================================================================================

    public interface CallbackA {
        /**
         * Receives results that are JSON arrays; failure gets a message meant for display plus an
         * optional underlying exception.
         */
        void success(@NonNull JSONArray response);
        void failure(@NonNull String friendlyMessage, @Nullable Exception reason);
    }

    public interface CallbackO {
        void success(@NonNull JSONObject response);
        void failure(@NonNull String friendlyMessage, @Nullable Exception reason);
    }

    public interface CallbackS {
        /**
         * Receives string results, such as a token or user id; checkCardNumber and signUp pass an
         * empty string on success.
         */
        void success(@NonNull String response);
        void failure(@NonNull String friendlyMessage, @Nullable Exception reason);
    }

    /**
     * Returns the user id cached on the Parse installation under fastBackUserID without any
     * network call, calling back synchronously on the caller's thread; otherwise asks
     * GetCustFromToken and caches the answer.
     */
    public static void userId(Context context, final CallbackS callback) {
        String userid = ParseInstallation.getCurrentInstallation().getString("fastBackUserID");
        if (userid != null) {
            callback.success(userid);
            return;
        }
        callApiMethod(context, "GetCustFromToken", new CallbackO() {
            @Override
            public void success(@NonNull JSONObject response) {
                // optString yields an empty string when the result key is absent, and that case is
                // treated as an unparseable reply.
                String userid = response.optString("GetCustFromTokenResult");
                if (userid.isEmpty()) {
                    callback.failure("Unable to parse API response", null);
                }
                else {
                    // Cached on the installation so later calls skip the request; saveEventually
                    // persists it in the background, and logOut clears it again.
                    ParseInstallation.getCurrentInstallation().put("fastBackUserID", userid);
                    ParseInstallation.getCurrentInstallation().saveEventually();
                    callback.success(userid);
                }
            }

            @Override
            public void failure(@NonNull String friendlyMessage, @Nullable Exception reason) {
                callback.failure(friendlyMessage, reason);
            }
        });
    }

    public static void clubs(Context context, final CallbackA callback) {
        callApiMethod(context, "GetClubInfo", new CallbackO() {
            @Override
            public void success(@NonNull JSONObject response) {
                // Passes the GetClubInfoResult array on as is; like every callApiMethod caller,
                // both outcomes arrive on the main thread.
                callback.success(response.optJSONArray("GetClubInfoResult"));
            }

            @Override
            public void failure(@NonNull String friendlyMessage, @Nullable Exception reason) {
                callback.failure(friendlyMessage, reason);
            }
        });
    }

    public static void cardInfo(Context context, final CallbackA callback) {
        callApiMethod(context, "GetCardInfo", new CallbackO() {
            @Override
            public void success(@NonNull JSONObject response) {
                // Same pattern as clubs, reading GetCardInfoResult.
                callback.success(response.optJSONArray("GetCardInfoResult"));
            }

            @Override
            public void failure(@NonNull String friendlyMessage, @Nullable Exception reason) {
                callback.failure(friendlyMessage, reason);
            }
        });
    }

    public static void customerSavings(Context context, final CallbackO callback) {
        callApiMethod(context, "GetCustomerSavings", new CallbackO() {
            @Override
            public void success(@NonNull JSONObject response) {
                // A missing or non-object result becomes a failure here instead of being passed
                // on.
                JSONObject result = response.optJSONObject("GetCustomerSavingsResult");
                if (result != null)
                    callback.success(result);
                else
                    callback.failure("Unable to parse API response", null);
            }

            @Override
            public void failure(@NonNull String friendlyMessage, @Nullable Exception reason) {
                callback.failure(friendlyMessage, reason);
            }
        });
    }

    public static void earnedRewards(Context context, final CallbackA callback) {
        callApiMethod(context, "GetEarnedRewardInfo", new CallbackO() {
            @Override
            public void success(@NonNull JSONObject response) {
                callback.success(response.optJSONArray("GetEarnedRewardInfoResult"));
            }

            @Override
            public void failure(@NonNull String friendlyMessage, @Nullable Exception reason) {
                callback.failure(friendlyMessage, reason);
            }
        });
    }

    public static void pointsBalance(Context context, final CallbackA callback) {
        callApiMethod(context, "GetPointsBalanceInfo", new CallbackO() {
            @Override
            public void success(@NonNull JSONObject response) {
                // Checked for null like customerSavings, so only a real array reaches success.
                JSONArray result = response.optJSONArray("GetPointsBalanceInfoResult");
                if (result != null)
                    callback.success(result);
                else
                    callback.failure("Unable to parse API response", null);
            }

            @Override
            public void failure(@NonNull String friendlyMessage, @Nullable Exception reason) {
                callback.failure(friendlyMessage, reason);
            }
        });
    }

    public static boolean isLoggedIn(Context context){
        // Only checks that a token is stored; it may be older than the ten-minute window, in which
        // case the next call logs in again with the stored credentials.
        return SharedPrefsHelper.get(kAUTH_TOKEN,context)!=null;
    }

    public static void logOut(Context context){
        // Clears the token, its timestamp and the stored credentials, so getAuthToken then fails
        // with "Please log in first!"; the Parse user fields are dropped so userId must ask the
        // server again.
        SharedPrefsHelper.remove(kAUTH_TOKEN,context);
        SharedPrefsHelper.remove(kAUTH_TOKEN_OBTAINED,context);
        SharedPrefsHelper.remove("FBusername",context);
        SharedPrefsHelper.remove("FBpassword",context);
        ParseInstallation.getCurrentInstallation().remove("fastBackUsername");
        ParseInstallation.getCurrentInstallation().remove("fastBackUserID");
        ParseInstallation.getCurrentInstallation().saveEventually();
    }

    //===============================================================================================
    //
    // PUBLIC STATIC METHODS
    //
    //===============================================================================================

    public static Date dateFromMicrosoftJSONString(String s){
        // Null, empty, or the literal text "null" in any case means no date.
        if (s==null) return null;
        if (s.length()==0) return null;
        if (s.toLowerCase().equals("null")) return null;

        // example string: /Date(1422806400000-0700)/
        String t = s.substring(6, s.length() - 2);
        // For the example, removing the six-character prefix and the two-character suffix leaves
        // "1422806400000-0700", and the split gives ["1422806400000", "0700"]. Only the first part
        // is used, so the offset is ignored and the number is taken as epoch milliseconds; for
        // "/Date(-5000)/" the leading minus stays and the result is -5000 ms.
        String[] x = t.split("(?!^)[+-]"); // the offset's sign, not a leading minus
        try {
            long milliseconds = Long.parseLong(x[0]);
            return new Date(milliseconds);
        }
        catch (Exception e){
            // An unparseable number is reported to Crashlytics together with the original string
            // and yields null rather than throwing.
            Crashlytics.logException(new Exception("unable to convert " + s,e));
            return null;
        }
    }

    /**
     * Asks ValidateClubCard whether a card number is accepted; no token is needed. A blank number
     * fails synchronously on the caller's thread, and every network outcome is posted to the main
     * thread through h.
     */
    public static void checkCardNumber(String cardNumber,Context context,
                                       final CallbackS callback){

        // Bound to the Context's main looper so results from OkHttp's background callbacks reach
        // the caller on the UI thread.
        final Handler h = new Handler(context.getMainLooper());
        if (cardNumber==null || cardNumber.length()<1){
            callback.failure("Please supply a valid card number", null);
            return;
        }

        MediaType JSON = MediaType.parse("application/json");
        // JSONObject.quote escapes the number into a JSON string literal, so quotes or backslashes
        // in the input cannot break the body.
        String content = "{  \"CardNum\" : " + JSONObject.quote(cardNumber) + "  }";
        RequestBody body = RequestBody.create(JSON,content);
        String url = BASE_URL + "/ValidateClubCard";
        Request request = new Request.Builder().url(url).post(body).addHeader("Content-Type","application/json").build();

        new OkHttpClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.failure("We're sorry, the connection to the rewards system failed. Please try again later.", e);
                            }
                        });
                        Crashlytics.logException(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            JSONObject json = new JSONObject(response.body().string());

                            // A non-blank Message means rejection, and the server's text is passed
                            // on as the failure message. If ValidateClubCardResult is missing,
                            // this line throws and the catch below reports the generic message.
                            // The HTTP status is not checked; a parseable body is judged by
                            // Message alone.
                            String message = json.optJSONObject("ValidateClubCardResult").optString("Message");

                            if (!nullOrEmpty(message)){
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.failure(message, null);
                                    }
                                });
                                return;
                            }

                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty string signals an accepted card; there is no
                                    // payload.
                                    callback.success("");
                                }
                            });
                        }
                        catch (final Exception e){
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.failure("We're sorry, the connection to the rewards system failed. Please try again later.", e);
                                }
                            });
                            Crashlytics.logException(e);
                        }
                    }
                });
    }

    /**
     * Exchanges credentials for a token, or returns the cached one if it was obtained less than
     * ten minutes ago. Blank input fails synchronously before any thread switch; other results
     * come on the thread that finishes the work (the calling worker on a cache hit, an OkHttp
     * thread otherwise), never through a Handler.
     */
    public static void logIn(final Context context, final String username, final String password, final CallbackS callback){
        //get a token

        if (username==null || username.length()==0){
            callback.failure("Please enter your username!", null);
            return;
        }
        if (password==null || password.length()==0){
            callback.failure("Please enter your password!", null);
            return;
        }

        // Acquiring tokenLock can block for a whole network round trip, so a call from the main
        // thread is re-run on tokenWaiter and this call returns at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            tokenWaiter.execute(new Runnable() {
                @Override
                public void run() {
                    logIn(context, username, password, callback);
                }
            });
            return;
        }

        try {
            tokenLock(); // lock and hold on to token until we are done with reading shared prefs, et al
        } catch (InterruptedException e) {
            // An interrupt while waiting ends the attempt without holding the permit, so nothing
            // is released here.
            callback.failure("Unable to get a response from the rewards server. Please try again later!", null);
            return;
        }

        final long now = System.currentTimeMillis();
        String token = SharedPrefsHelper.get(kAUTH_TOKEN,context);
        long then = SharedPrefsHelper.getLong(kAUTH_TOKEN_OBTAINED,context,0);
        // The token is reused while then + 600000 > now: obtained at 1,000,000 ms and checked at
        // 1,500,000 ms gives 1,600,000 > 1,500,000, a hit, while at 1,700,000 ms it is stale. A
        // stored time of 0 misses, which callApiMethod uses to force a new log-in.
        if (token!=null && then+600000 > now){
            // The success callback runs while the permit is still held; the permit is released
            // after it returns.
            callback.success(token);
            tokenUnLock();
            return;
        }

        // Credentials are quoted into the composite wrapper that LoginUser expects.
        String content = "{\"composite\":{\"Password\":" + JSONObject.quote(password) + ",\"UserName\":" + JSONObject.quote(username) + "}}";
        String url = urlWithPath("/LoginUser");

        MediaType JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSON, content);
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .build();

        new OkHttpClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        tokenUnLock();
                        callback.failure("Unable to connect to the rewards server", e);
                        Crashlytics.logException(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // 401 still carries an error detail in the body
                        if ((response.code() > 299 || response.code() < 200) && response.code() != 401) {
                            // Other non-2xx codes are rejected without reading the body, and
                            // closing the response frees its connection. Each exit path below
                            // releases the permit before calling back.
                            response.close();
                            tokenUnLock();
                            callback.failure("Unable to process response from rewards server", null);
                            return;
                        }
                        if (response.body() == null) {
                            // we got a response but there's no content
                            tokenUnLock();
                            callback.failure("Unable to process response from rewards server", null);
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(response.body().string());
                            Log.d("FastBack API", "TOKEN result received");
                            // A present ErrorDetail means the server refused the log-in (this is
                            // how 401 replies arrive), and its text goes to the user unchanged.
                            String errorMessage = json.optString("ErrorDetail", null);
                            if (errorMessage != null) {
                                tokenUnLock();
                                callback.failure(errorMessage, null);
                                return;
                            }

                            // getJSONObject throws JSONException when LoginUserResult is absent,
                            // handled below; a missing UserID gives null and the generic failure.
                            String token = json.getJSONObject("LoginUserResult").optString("UserID", null);
                            if (token != null) {
                                // The token is stored with the start time now, so the ten-minute
                                // window counts from before the request. The credentials are kept
                                // so getAuthToken can log in again silently once the window has
                                // passed.
                                SharedPrefsHelper.put(kAUTH_TOKEN,token,context);
                                SharedPrefsHelper.put(kAUTH_TOKEN_OBTAINED,now,context);
                                SharedPrefsHelper.put("FBusername", username, context);
                                SharedPrefsHelper.put("FBpassword", password, context);
                                // The installation is re-saved only when the username changed,
                                // avoiding a background save on every token refresh.
                                if (!username.equals(ParseInstallation.getCurrentInstallation().getString("fastBackUsername"))){
                                    ParseInstallation.getCurrentInstallation().put("fastBackUsername", username);
                                    ParseInstallation.getCurrentInstallation().saveEventually();
                                }
                                tokenUnLock();
                                callback.success(token);
                            } else {
                                tokenUnLock();
                                callback.failure("Unable to process response from rewards server", null);
                            }
                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                            tokenUnLock();
                            callback.failure("Unable to process response from rewards server", e);
                        }
                    }
                });
    }

    private static boolean nullOrEmpty(String value){
        // Blank means null or whitespace only, so "  " counts as empty.
        return value==null || value.trim().length() == 0;
    }

    /**
     * Registers a new account via RegisterUser. Validation failures and errors while building the
     * body are reported synchronously on the caller's thread; server outcomes are posted to the
     * main thread.
     */
    public static void signUp(String firstName, String lastName, String phoneNumber,
                              String emailAddress, String password,
                              String addressLine1, String addressLine2, String city, String state, String zip, String homePhone,
                              Date dob,
                              String creditCardCode,
                              boolean emailAllowed, boolean SMSAllowed,
                              final Context context, final CallbackS callback){

        final Handler h = new Handler(context.getMainLooper());

        // Either contact route is enough; only when both are blank is the request refused.
        if (nullOrEmpty(emailAddress) && nullOrEmpty(phoneNumber)){
            callback.failure("An email address OR mobile phone number is required!", null);
            return;
        }
        if (nullOrEmpty(firstName) || nullOrEmpty(lastName) || nullOrEmpty(password)){
            callback.failure("Please fill in all required fields!", null);
            return;
        }

        try {
            JSONObject json = new JSONObject();

            JSONObject name = new JSONObject();
            name.put("First", firstName);
            name.put("Last", lastName);
            json.put("Name", name);

            json.put("Password",password);

            JSONObject address = new JSONObject();
            // The mobile number goes inside the Address object, not at the top level, so it is
            // sent only if Address is attached further down.
            if (!nullOrEmpty(phoneNumber)) address.put("MobilePhone",phoneNumber);

            if (!nullOrEmpty(emailAddress))
                json.put("EmailAddress",emailAddress);
            if (!nullOrEmpty(creditCardCode))
                json.put("CardNumber",creditCardCode);
            json.put("EmailAllowed",emailAllowed);
            json.put("SMSAllowed",SMSAllowed);

            if (dob != null) {
                long unixMillis = dob.getTime();
                // Sent in the /Date(millis)/ form that dateFromMicrosoftJSONString reads, without
                // an offset; a Date at 1422806400000 ms becomes "/Date(1422806400000)/".
                String bd = "/Date(" + unixMillis + ")/";
                json.put("Birthdate", bd);
            }

            if (!nullOrEmpty(addressLine1)) address.put("Line1",addressLine1);
            if (!nullOrEmpty(addressLine2)) address.put("Line2",addressLine2);

            if (!nullOrEmpty(city)) address.put("City",city);
            if (!nullOrEmpty(zip)) address.put("ZIP",zip);
            if (!nullOrEmpty(state)) address.put("State",state);
            if (!nullOrEmpty(homePhone)) address.put("Phone",homePhone);
            // Address is attached only if at least one of its fields was set, so an all-blank
            // address is left out of the body.
            if (address.length()>0) json.put("Address",address);

            JSONObject composite = new JSONObject(); // parent object
            // The server expects all fields nested under a single "composite" key, the same
            // wrapper LoginUser uses.
            composite.put("composite", json);

            String content = composite.toString();
            String url = BASE_URL + "/RegisterUser";

            MediaType JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(JSON, content);
            Request request = new Request.Builder().url(url).post(body).addHeader("Content-Type","application/json").build();

            new OkHttpClient()
                    .newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.failure("We're sorry, the connection to the rewards system failed. Please try again later.", e);
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                JSONObject json = new JSONObject(response.body().string());

                                // Without a fallback, optString gives "" when ErrorDetail is
                                // absent, so a reply with no error detail counts as success.
                                String errors = json.optString("ErrorDetail");

                                if (!nullOrEmpty(errors)){
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.failure(errors, null);
                                        }
                                    });
                                    return;
                                }

                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.success("");
                                    }
                                });
                            }
                            catch (final Exception e){
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.failure("We're sorry, the connection to the rewards system failed. Please try again later.", e);
                                    }
                                });
                                Crashlytics.logException(e);
                            }
                        }
                    });
        }
        catch (JSONException e){
            // Reached only if building the body fails; no request has been sent at this point.
            Crashlytics.logException(e);
            callback.failure("We're sorry, something went wrong connecting to the rewards system. Please try again later.",e);
        }
    }

    //===============================================================================================
    //
    // PRIVATE STATIC METHODS
    //
    //===============================================================================================

    private static void volley(Context context, com.android.volley.Request request){
        // The queue is built on first use with the supplied Context and kept in the static field
        // for later calls.
        if (requestQueue==null) {
            requestQueue = Volley.newRequestQueue(context);
            requestQueue.start();
        }
        requestQueue.add(request);
    }

    private static void tokenLock() throws InterruptedException {
        // Blocks until the single permit is free; only logIn takes it.
        tokenLock.acquire();
        Log.d ("FastBack API","token LOCK");
    }

    private static void tokenUnLock(){
        // A release without a matching acquire would add a second permit, so each logIn path must
        // call this exactly once after a successful tokenLock.
        tokenLock.release();
        Log.d ("FastBack API","token UN LOCK");
    }

    /**
     * Supplies a token for callApiMethod by running logIn with the credentials logIn stored;
     * inside the ten-minute window that is a cache hit with no network call.
     */
    private static void getAuthToken(Context context, final CallbackS callback){
        // log in again with the stored credentials
        String username = SharedPrefsHelper.get("FBusername",context);
        String password = SharedPrefsHelper.get("FBpassword",context);

        // Missing credentials mean nobody has logged in since the last logOut, or not at all.
        if (username==null||username.length()<1||password==null||password.length()<1){
            callback.failure("Please log in first!", new NullPointerException());
            return;
        }

        logIn(context, username, password, callback);
    }

    private static String urlWithPath(String path){
        //make sure the URL path begins with "/"
        if (!path.startsWith("/")) path = "/" + path;
        // For example, "GetClubInfo" becomes BASE_URL + "/GetClubInfo", while "/LoginUser" is used
        // as given.
        return BASE_URL + path;
    }

    private static void callApiMethod(final Context context, final String methodname, final CallbackO callback){
        // Entry point for the data methods; starts with no token retries used.
        callApiMethod(context, methodname, callback, 0);
    }

    /**
     * Gets a token, POSTs {"UserID": token} to the named method and posts the parsed reply or a
     * failure to the main thread. On "No token for user" it zeroes the token time and calls itself
     * once more with a raised counter, so a second identical reply is reported as an error.
     */
    private static void callApiMethod(final Context context, final String methodname, final CallbackO callback, final int tokenRetryCounter){

        // Created here on the caller's thread, because the callbacks below run on OkHttp or
        // tokenWaiter threads.
        final Handler h = new Handler(context.getMainLooper());

        FastBackRewardsHelper.getAuthToken(context, new CallbackS() {
            @Override
            public void failure(@NonNull final String friendlyMessage, @Nullable final Exception reason) {
                Crashlytics.logException(reason);

                h.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.failure(friendlyMessage, reason);
                    }
                });
            }

            @Override
            public void success(@NonNull String token) {
                String url = urlWithPath(methodname);

                // The token is sent as UserID in the body; every method gets this same body shape.
                String content = "{\"UserID\":" + JSONObject.quote(token) + "}";
                MediaType JSON = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(JSON, content);
                Request request = new Request.Builder().url(url).post(body).addHeader("Content-Type", "application/json").build();

                new OkHttpClient()
                        .newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, final IOException e) {
                                Crashlytics.logException(e);
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.failure("We're sorry, connection to the rewards system failed. Please try again later.",e);
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                try {
                                    JSONObject json = new JSONObject(response.body().string());
                                    Log.d ("FastBack API",methodname + " result: " + json);

                                    // Any ErrorDetail means failure, even when the HTTP status was
                                    // a success.
                                    String errorMessage = json.optString("ErrorDetail", null);
                                    if (errorMessage != null) {
                                        // special case where user is logged in but we don't have a current valid token...
                                        // refresh our token and retry this..
                                        if (errorMessage.equals("No token for user")) {
                                            if (tokenRetryCounter < MAX_TOKEN_RETRIES) {
                                                // throw away what we have...
                                                // we know it's invalid
                                                SharedPrefsHelper.put(kAUTH_TOKEN_OBTAINED,0,context);
                                                // A stored time of 0 fails logIn's freshness test,
                                                // so the retry logs in again with the stored
                                                // credentials and gets a new token. Once the counter
                                                // reaches MAX_TOKEN_RETRIES, the reply falls through
                                                // to the error path below.
                                                callApiMethod(context, methodname, callback, tokenRetryCounter + 1);
                                                return;
                                            }
                                        }

                                        // The server's message is shown in a dialog and is also
                                        // handed to the caller as the failure text.
                                        LayoutUtils.showDialog(context, errorMessage);
                                        h.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.failure(errorMessage, null);
                                            }
                                        });
                                        return;
                                    }

                                    // The whole reply object is passed on; each public method
                                    // picks out its own Result key.
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.success(json);
                                        }
                                    });
                                } catch (Exception e) {
                                    // Unreadable or non-JSON bodies are logged and reported with
                                    // the generic connection message.
                                    Crashlytics.logException(e);
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.failure("We're sorry, connection to the rewards system failed. Please try again later.",e);
                                        }
                                    });
                                    e.printStackTrace();
                                }
                            }
                        });

            }
        });
    }
}
