/*
 * Holds one dispatch record from the server, with every field a nullable String defaulting to
 * null, so any subset of fields can be set or parsed. Numeric-looking values such as parcel_cnt
 * and the dates stay as text.
 */
package store.transferit.core.data

/**
 * Field names are used as written because the Gson instance in RetrofitClient sets no naming
 * policy, so each name is taken as its JSON key.
 */
data class ParcelDispatchDetails(
    val id: String? = null,
    val code: String? = null,
    val date_: String? = null,
    val prep_by: String? = null,
    val location: String? = null,
    val send_to: String? = null,
    val attention: String? = null,
    val via: String? = null,
    val details: String? = null,
    val parcel_cnt: String? = null,
    val rcv_by: String? = null,
    val rcv_date: String? = null,
    val photo: String? = null,
    val fin: String? = null,
    val created_by: String? = null,
    val rec_type: String? = null,
    val shuttle: String? = null,
    val sorigin: String? = null,
    val sampm: String? = null,
    val sdate: String? = null,
    val did: String? = null,
    val app_by: String? = null,
    val qrcode: String? = null
)
