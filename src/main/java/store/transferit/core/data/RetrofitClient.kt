/*
 * Builds one shared ApiService on an OkHttp client whose interceptors run in the order they were
 * added. The error interceptor wraps the cleaning interceptor, which wraps logging. Logging
 * therefore sees the raw server body, while callers see the trimmed JSON that the lenient Gson
 * converter parses.
 */
package store.transferit.core.data

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import store.transferit.core.data.utils.RemoteLogger

object RetrofitClient {

    /**
     * Read on first use; the system property transferit.api.url points the app at another server
     * (the stand-in in stubs/ for runs and tests).
     */
    private val BASE_URL = System.getProperty("transferit.api.url") ?: "https://app.example/china_scanner/"

    private val logging: HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
    }

    private val globalErrorInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val response: Response
            try {
                response = chain.proceed(request)
            } catch (e: Exception) {
                val url = request.url.toString()
                // URLs containing Logs/error are skipped here and at the HTTP check, so those
                // calls never lead to a RemoteLogger call from this interceptor.
                if (!url.contains("Logs/error")) {
                    RemoteLogger.log("API_NETWORK", e)
                }
                // The exception is rethrown after logging, so the caller still receives the
                // original failure.
                throw e
            }

            // If response is NOT successful (e.g. 401, 404, 500)
            if (!response.isSuccessful) {
                val url = request.url.toString()
                if (!url.contains("Logs/error")) {
                    RemoteLogger.log("API_HTTP_${response.code}", "HTTP ${response.code} at $url", "ERROR")
                }
            }
            // Failed responses still pass on unchanged; the only effect is a log entry.
            return response
        }
    }

    private val cleanJsonInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val response = chain.proceed(chain.request())

            val body = response.body ?: return response
            // Unsuccessful replies and bodies declared empty pass through untouched, but an
            // unknown length of -1 still goes on to cleaning.
            if (!response.isSuccessful || body.contentLength() == 0L) return response

            val contentType = body.contentType()
            // string() consumes the body, so every later path must return a new body built from
            // content.
            val content = body.string()

            if (content.isBlank())
                return response.newBuilder()
                    .body(content.toResponseBody(contentType))
                    .build()

            // Strip any text around the outermost JSON object or array
            val startIndices = listOf(content.indexOf('{'), content.indexOf('[')).filter { it != -1 }
            // The start is the earliest { or [ and the end is the latest } or ]. For xx[1]yy they
            // are 2 and 4, giving [1].
            val endIndices = listOf(content.lastIndexOf('}'), content.lastIndexOf(']')).filter { it != -1 }

            if (startIndices.isNotEmpty() && endIndices.isNotEmpty()) {
                val jsonStart = startIndices.minOrNull()!!
                val jsonEnd = endIndices.maxOrNull()!!
                // If the last closing mark comes before the first opening one, as in }{, the text
                // is returned uncut.
                if (jsonEnd > jsonStart) {
                    val cleanJson = content.substring(jsonStart, jsonEnd + 1)
                    return response.newBuilder()
                        .body(cleanJson.toResponseBody(contentType))
                        .build()
                }
            }

            // Still return valid body if cleaning fails
            return response.newBuilder()
                .body(content.toResponseBody(contentType))
                .build()
        }
    }

    /**
     * Connect, read and write each wait up to 60 seconds, and failed connections are retried.
     */
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(globalErrorInterceptor)
        .addInterceptor(cleanJsonInterceptor)
        .addInterceptor(logging)
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Lenient mode lets Gson accept slightly malformed JSON that the cleaning leaves behind.
     */
    private val gson = GsonBuilder()
        .setLenient()
        .create()

    /**
     * Built on first access; Retrofit requires BASE_URL to end in '/'.
     */
    val instance: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
    }
}
