/*
 * Fetches the Firebase instance-id token and reports it, together with the device's country code,
 * to a push server over HTTP, keeping the last accepted token in default SharedPreferences.
 * onHandleIntent gets the token asynchronously and passes it to registerToken, which
 * MyFirebaseMessagingService also calls on refresh. registerToken looks up the country and calls
 * postToken. postToken sends an add or an update request depending on whether a token is already
 * stored. On an accepted reply it stores the new token and sets SENT_TOKEN_TO_SERVER.
 */
package com.veldenex.ludo.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.FriendsRepository;
import unnamed.LoadError;
import unnamed.Request;
import unnamed.RequestFactory;
import unnamed.RequestPriority;
import unnamed.ResponseListener;

public class RegistrationIntentService extends IntentService {


    private static final String[] TOPIC_GLOBAL = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * Sends the token to the server together with the device's country.
     *
     * @param token The new token.
     */
    public static void registerToken(final Context context, final String token) {
        System.out.println(token);
        final String countryCode = FriendsRepository.getCountryCode(context);
        postToken(context, token, countryCode);
    }

    @Override
    public void onHandleIntent(Intent intent) {

        // The token arrives in a callback; on failure only SENT_TOKEN_TO_SERVER is reset to false
        // and nothing is sent.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("RegIntentService", "getInstanceId failed", task.getException());
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", false).apply();
                            return;
                        }

                        String token = task.getResult().getToken();
                        registerToken(getApplicationContext(), token);
                    }
                });

    }

    /**
     * With no stored "token", the request is cmd=add with the new token. Otherwise it is
     * cmd=update with the stored token as token and the new one as newtoken. For example, stored
     * "A", new "B" and country "IN" give
     * ...cmd=update&pkg=<package>&token=A&newtoken=B&country=IN.
     */
    public static void postToken(final Context context, final String token, final String countryCode) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String speedToken = sharedPreferences.getString("token", null);
        String url = "https://gcm.notify-host.example/";
        if (speedToken == null) {
            url += "posttoken.php?cmd=add&pkg=" + encodeParam(context.getPackageName()) + "&token=" + encodeParam(token) + "&country=" + encodeParam(countryCode);
        } else {
            url += "posttoken.php?cmd=update&pkg=" + encodeParam(context.getPackageName()) + "&token=" + encodeParam(speedToken) + "&newtoken=" + encodeParam(token) + "&country=" + encodeParam(countryCode);
        }
        System.out.println(url);
        Request.RequestBuilder builder = RequestFactory.newRequest(url);
        builder.setPriority(RequestPriority.HIGH);
        builder.build().send(new ResponseListener(){
            @Override
            public void onResponse(String content) {
                // A reply of exactly "success", or one containing "Duplicate entry", counts as
                // accepted, so a token the server already knows is still saved and later calls use
                // update.
                if("success".equals(content) || content.contains("Duplicate entry")){
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("token",token);
                    editor.putBoolean("SENT_TOKEN_TO_SERVER", true);
                    editor.apply();
                }
                System.out.println(content);
            }
            @Override
            public void onError(LoadError error) {
            }
        });
    }

    /**
     * String.valueOf turns null into the text "null", which is then sent as is; if UTF-8 encoding
     * throws, the raw text is returned unencoded.
     */
    private static String encodeParam(String value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

}
