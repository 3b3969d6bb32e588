/*
 * Does the app's network work over one shared OkHttp client: downloading files to disk, fetching
 * the picture list, and posting a signed request for the app config. Each public fetch wraps a
 * one-shot enqueue in Observable.create, subscribes on the io scheduler and delivers on the
 * Android main thread. Parsed results go to PictureConfigManager and AppConfigManager, which cache
 * them and persist them to PolySharedPreference. downloadFile and the OkHttp callbacks share
 * pendingUrls, so a URL already being downloaded is not requested again.
 */
package com.telnolor.puzzle.config

import com.blankj.utilcode.util.FileUtils
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.drag.HashUtils
import com.telnolor.puzzle.model.DataAppConfig
import com.telnolor.puzzle.model.DataAppConfigParams
import com.telnolor.puzzle.model.PolygonSvgUtils
import com.telnolor.puzzle.setPicturesConfig
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.Random
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object ConfigRepository {
    val configUrl =
        onServer("https://api.config.example/config?accesskey=")
    private val fallbackConfigUrl =
        onServer("http://backup.config.example:8010/config?accesskey=")
    val picResourceUrl =
        onServer("https://cdn.example/resources/TelnoLor/picResource.json")
    private const val clientName = "Android_AnTelnoLor"
    private const val categories = "ui_params_config,video_config,iap_config"
    private const val clientVersion = "1.0"

    // The setting "telnolor.server" (a system property such as http://127.0.0.1:8090) replaces the
    // scheme and host of the URLs above, so the app talks to the stand-in server in stubs/.
    private fun onServer(url: String): String =
        System.getProperty("telnolor.server")?.let { url.replaceFirst(Regex("^https?://[^/]+"), it) } ?: url

    /**
     * Synchronized because entries are added on the caller's thread and removed on OkHttp callback
     * threads.
     */
    val pendingUrls = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * OkHttp's own retries on connection failure are off, so the only retries are the ones
     * downloadFile adds in its Rx chain. Each request waits up to a minute to connect, read or
     * write.
     */
    val httpClient = OkHttpClient.Builder()
        .writeTimeout(1, TimeUnit.MINUTES)
        .readTimeout(1, TimeUnit.MINUTES)
        .connectTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    fun downloadFile(
        url: String?,
        fileUrl: String
    ): Observable<String>? {
        // Returns null rather than an Observable when the URL is already being downloaded, so
        // callers must handle null. A null url throws at url!! below.
        if (pendingUrls.contains(url)) {
            return null
        }
        pendingUrls.add(url!!)
        return Observable.create<String>(
            FileDownloadEmitter(url, fileUrl)
        )
            // retry up to three times, each after a random delay of 0-2 seconds; the fourth
            // failure reaches the subscriber
            .retryWhen { errors ->
                 errors.zipWith(Observable.range(1, 4),
                    BiFunction<Throwable, Int, Int> { e, i -> if (i > 3) throw e else 1 })
                     .flatMap {
                         // nextInt(3) yields 0, 1 or 2, so each wait is a whole number of seconds,
                         // at most 2.
                         Observable.timer(Random().nextInt(3).toLong(), TimeUnit.SECONDS)
                     }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Sends one GET per subscription and writes the body to fileUrl. On success it emits the
     * source url, not the file path.
     */
    private class FileDownloadEmitter(
        private val url: String?,
        private val fileUrl: String
    ) :
        ObservableOnSubscribe<String> {
        override fun subscribe(emitter: ObservableEmitter<String>) {
            val request = Request.Builder().url(url).build()
            // tryOnError: an attempt may fail after the subscriber has gone, and a plain onError
            // would then throw on OkHttp's thread.
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException?) {
                    emitter.tryOnError(RuntimeException())
                    Crashlytics.log(e?.localizedMessage)
                    pendingUrls.remove(url)
                }

                override fun onResponse(call: Call, response: Response?) {
                    // The URL leaves pendingUrls before saving starts, whatever the outcome of the
                    // save.
                    pendingUrls.remove(url)
                    response?.let {
                        try {
                            saveToFile(response, fileUrl)
                            emitter.onNext(url!!)
                        } catch (e: Exception) {
                            // Any save failure, including an HTTP error status raised by
                            // saveToFile, becomes an error that the retryWhen above counts as a
                            // failed attempt.
                            emitter.tryOnError(IllegalArgumentException())
                        }
                    } ?: run {
                        emitter.tryOnError(RuntimeException())
                    }
                }

            })
        }

    }

    fun fetchPictureConfig(): Observable<Boolean> {
        return Observable.create<Boolean>(
            PictureConfigFetchEmitter
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * One object serves every subscription, since it holds no per-request state.
     */
    private object PictureConfigFetchEmitter : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            val request = Request.Builder().url(picResourceUrl).build()
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException?) {
                    emitter.onError(RuntimeException())
                    Crashlytics.log(e?.localizedMessage)
                }

                override fun onResponse(call: Call, response: Response?) {
                    val json = response?.body()?.string()
                    // Parsing replaces PictureConfigManager's in-memory list even when it fails,
                    // and in that case the list falls back to the bundled default. The subscriber
                    // gets true for any response.
                    val ret = PictureConfigManager.parsePictureConfigs(json)
                    // only store the downloaded config when it could be parsed
                    if (json != null && ret) {
                        setPicturesConfig(PolySharedPreference, json)
                    }
                    emitter.onNext(true)
                }

            })
        }
    }

    /**
     * The timestamp is the current time in milliseconds, so each call carries a fresh timestamp
     * and therefore a different access key.
     */
    fun fetchAppConfig(): Observable<Boolean> {
        val params = DataAppConfigParams()
        params.category = categories
        params.client_name = clientName
        params.client_version = clientVersion
        params.timestamp = System.currentTimeMillis()
        return Observable.create<Boolean>(
            ConfigFetchEmitter(
                params
            )
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private class ConfigFetchEmitter(private val params: DataAppConfigParams) :
        ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            val formBody = FormBody.Builder()
                .add("client_name", params.client_name)
                .add("client_version", params.client_version)
                .add("timestamp", params.timestamp.toString())
                .add("category", params.category)
                .build()

            // configUrl ends with "accesskey=", so the signature from signParams becomes that
            // query value. The same four values also go in the form body.
            val request = Request.Builder()
                .header("Content-Type", "application/json")
                .header("Client-Name", params.client_name)
                .header("Client-Version", params.client_version)
                .url(configUrl + signParams(params))
                .post(formBody)
                .build()
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException?) {
                    // A network failure ends in onError, while an unreadable body is reported as
                    // false.
                    emitter.onError(RuntimeException())
                    Crashlytics.log(e?.localizedMessage)
                }

                override fun onResponse(call: Call, response: Response?) {
                    try {
                        val body = response?.body()?.string()
                        var gson = Gson()
                        val type = object : TypeToken<DataAppConfig?>() {}.type
                        // A null or empty body parses to null, which leaves the stored config
                        // untouched but still emits true. Malformed JSON throws and emits false.
                        val config = gson.fromJson<DataAppConfig>(body, type)
                        config?.let {
                            AppConfigManager.setConfig(config)
                        }
                        emitter.onNext(true)
                    } catch (e: Exception) {
                        emitter.onNext(false)
                        Crashlytics.log(e.message)
                    }
                }
            })

        }

    }

    // access key: MD5 of the JSON-encoded params followed by the MD5 of the salt
    fun signParams(parmas: DataAppConfigParams): String {
        // mutableMapOf keeps insertion order and Gson writes the keys in that order, so the signed
        // JSON runs client_name, client_version, timestamp, category. Reordering these lines
        // changes every signature.
        val signInputMap = mutableMapOf<String, String?>()
        signInputMap["client_name"] = parmas.client_name
        signInputMap["client_version"] = parmas.client_version
        signInputMap["timestamp"] = parmas.timestamp.toString()
        signInputMap["category"] = parmas.category
        val json = Gson().toJson(signInputMap) + HashUtils.md5("YOUR_SIGN_SALT")
        return HashUtils.md5(json)
    }

    @Throws(IOException::class)
    fun saveToFile(
        response: Response,
        fileUrl: String
    ) {
        // The whole body is loaded into memory. A missing body makes write throw
        // NullPointerException, and an error status is a failure with nothing written.
        val content = response.body()?.bytes()
        if (!response.isSuccessful) throw IOException("HTTP " + response.code())
        FileUtils.createOrExistsFile(fileUrl)
        FileOutputStream(fileUrl).use { fos -> fos.write(content) }
        // A body of zero bytes leaves an empty file, which this check turns into a failure.
        if (!FileUtils.isFileExists(fileUrl) ||
            File(fileUrl).length() <= 0) {
            throw RuntimeException("file creates fail")
        }
        val fis = FileInputStream(fileUrl)
        val name = FileUtils.getFileName(fileUrl)
        // After a verified write, the file is reopened and its stream is passed, with its name, to
        // PolygonSvgUtils.writeGrayscaleSvg. use closes the stream even if that call throws.
        fis.use { PolygonSvgUtils.writeGrayscaleSvg(it, name) }

    }

}
