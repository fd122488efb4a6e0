/*
 * Fetches a remote client configuration when the process starts, pulls one identifier out of its
 * JSON, uses it to set up the MoEngage SDK, and then creates a high-importance notification
 * channel. onCreate starts an OkHttp request, then polls the volatile configLoaded flag until the
 * response or failure callback sets it. Only after that does initMoEngage run. parseConfigResponse
 * turns the HTTP response into the identifier or null, and the callback stores a non-null result
 * in remoteConfig. The value "NA" in remoteConfig means no identifier is available, in which case
 * initMoEngage does nothing.
 */
package com.brisaria.ccrm.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.moengage.core.MoEngage
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class App : Application()
{

    /**
     * Holds the identifier passed to MoEngage.Builder; "NA" marks it as unset, and both onCreate
     * and initMoEngage branch on that value.
     */
    var remoteConfig = "NA";

    private val jsonMapper : ObjectMapper = ObjectMapper();

    @Volatile var configLoaded = false;

    /**
     * Builds and applies the MoEngage configuration from remoteConfig; if the fetch failed or
     * returned nothing usable, remoteConfig is still "NA" and no SDK setup happens.
     */
    fun initMoEngage()
    {

        if (remoteConfig != "NA") {
            val moeConfig = MoEngage.Builder(
                this, remoteConfig,
                ta.a_2.DATA_CENTER_4
            )
                .b(
                    va.l_2(
                        R.drawable.ic_launcher,
                        R.drawable.ic_launcher,
                        -1,
                        true,
                        true,
                        true
                    )
                )

            gd.c_2.a_5.b(this,moeConfig,true)
            id.a_2.b.a().f()

        }

    }

    override fun onCreate()
    {
        super.onCreate()

        // On a fresh instance remoteConfig still holds its initial "NA", so the config is fetched
        // before MoEngage is set up.
        if(remoteConfig == "NA")
        {

            // The 3-second connect timeout bounds how long the polling loop below waits when the
            // host cannot be reached; read and write timeouts stay at OkHttp's defaults.
            val client = OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();

            // The app.config.url system property, when set, replaces the built-in default URL.
            val request = Request.Builder().addHeader("lob","simamy").url(System.getProperty("app.config.url", "https://prod.config.example/metadata/clientconfig?name=app_configuration")).build();

            FirebasePerfOkHttpClient.enqueue(
                client.newCall(request),
                object : Callback {
                    override fun onResponse(call: Call, response: Response) {

                        response.use {

                            val config = parseConfigResponse(it)

                            // A null result, from a bad status, missing fields or a parse error,
                            // leaves remoteConfig at "NA".
                            if (config != null) {
                                remoteConfig = config;
                            }
                            // Set whether or not parsing produced a value, so the wait loop in
                            // onCreate is released in both cases.
                            configLoaded = true

                        }
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        println("Failed");

                        // A network failure also releases the wait loop, leaving remoteConfig at
                        // "NA" so initMoEngage skips setup.
                        configLoaded = true
                    }

                }
            )
            // Block until the config request has either succeeded or failed
            while (!configLoaded) {
                // OkHttp runs exactly one of onResponse or onFailure for an enqueued call, so this
                // 200 ms poll ends once that callback has set the flag.
                TimeUnit.MILLISECONDS.sleep(200);
            }
            //Pass your MoEngage AppID from config.

            initMoEngage();

        }
        else
        {
            initMoEngage();
        }

        // Notification channels exist only from API 26, so older versions skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createSoundChannel("sound")

        }
    }

    /**
     * Registers a channel whose id and visible name are both channelId, with high importance and
     * the raw auth_sound resource played with alarm usage. Android keeps the sound of a channel
     * that already exists, so repeated calls do not change it.
     */
    private fun createSoundChannel(channelId: String)
    {
        val channel = NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH)
        // An android.resource URI made of the package name and a numeric resource id addresses
        // that raw resource.
        val soundUri: Uri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.auth_sound);
        
        if (soundUri != null) {
            channel.setSound(soundUri,
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build()
            )
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Walks features[0].domainValues to the element named "extendedAttribute" and returns its
     * value.pb string with encLen characters cut from each end. A non-2xx status, a missing node
     * or any thrown exception yields null.
     */
    fun parseConfigResponse(response:Response):String?
    {

            try {
                if (response.isSuccessful) {
                    // A null body throws here and falls through to the catch, which ends in null.
                    val responseBody = response.body!!;

                    val responseStr: String = responseBody.string();

                    val responseJson: JsonNode = jsonMapper.readTree(responseStr);

                    if (responseJson.has("features")) {
                        val features = responseJson.get("features");
                        if (features.size() > 0 && features.get(0).has("domainValues")) {

                            val domainValues = features.get(0).get("domainValues");

                            // Jackson's get returns null for an element without a "name" field, so
                            // the chained call throws and the catch returns null.
                            if (domainValues.any({ it.get("name").asText() == "extendedAttribute" })) {
                                val extendedAttribute: JsonNode? =
                                    domainValues.find({ it.get("name").asText() == "extendedAttribute" });

                                if (extendedAttribute != null) {
                                    val extendedAttributeValues: JsonNode =
                                        extendedAttribute.get("value");

                                    // This local shadows the class field; only the return value
                                    // reaches the field, through the callback in onCreate.
                                    var remoteConfig = "";
                                    val encryptionLength = 25;
                                    if (extendedAttributeValues.has("pb")) {
                                        remoteConfig =
                                            extendedAttributeValues.get("pb").textValue()
                                                ?: "";
                                    }

                                    // A missing or non-text "pb" gives an empty string, because
                                    // textValue is null for non-text nodes, and that is treated as
                                    // no result.
                                    if(remoteConfig == ""){
                                        return null
                                    }
                                    // An "encryptionLength" in the payload overrides the default
                                    // 25. For example, a 60-character pb with encLen 25 becomes
                                    // substring(25, 35), the middle 10 characters. A pb shorter
                                    // than twice encLen makes substring throw, and the catch
                                    // returns null.
                                    val encLen =
                                        if (extendedAttributeValues.has("encryptionLength")) extendedAttributeValues.get(
                                            "encryptionLength"
                                        ).asInt() else encryptionLength
                                    // Strip encLen padding characters from both ends
                                    remoteConfig = remoteConfig.substring(
                                        encLen,
                                        remoteConfig.length - encLen
                                    );

                                    return remoteConfig;
                                }
                            }
                        }
                    }

                }
            }
            catch (e:Exception)
            {

            }

        return null;
    }

}
