/*
 * Declares the Retrofit HTTP endpoints the app calls on its backend. Each is a suspend function,
 * so it must be called from a coroutine, and Retrofit builds the request from the annotations.
 * Most are form-encoded POSTs whose @Field values become the body, and paths group them as
 * Dashboard_1_1, Dashboard_1_2, Dashboard_2_1 and Dashboard_4_1. Many calls share id, user_id and
 * location fields, and several reuse the same reply types such as ScanQRResponse and
 * DMDispatchHeaderResponse.
 */
package store.transferit.core.data

import com.google.gson.JsonObject
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    /**
     * The default slug lets callers omit it, and it is still sent as the query string
     * ?slug=transferit-wh.
     */
    @GET("dashboard/get_app_update")
    suspend fun getUpdateInfo(@Query("slug") slug: String = "transferit-wh"): UpdateInfo

    @FormUrlEncoded
    @POST("dashboard/validate_pin")
    suspend fun validatePin(
        @Field("user_id") userId: Int,
        @Field("pin") pin: String
    ): ValidatePinResponse

    /**
     * pageId is put into the path, so pageId 3 requests Dashboard_3, and the reply is left as a
     * raw Gson JsonObject for the caller to read.
     */
    @GET("Dashboard_{pageId}")
    suspend fun getDB(@Path("pageId") pageId: Int): JsonObject

    @FormUrlEncoded
    @POST("Dashboard_1_1/getpd")
    suspend fun getPD(@Field("searchTerm") searchTerm: String): List<SearchResult>
    /**
     * The location here is sent under the key loc, unlike the location key used by the scan and
     * list calls.
     */
    @FormUrlEncoded
    @POST("Dashboard_1_1/getpddetails")
    suspend fun getPDDetails(@Field("id") id: Int, @Field("user_id") userId: Int, @Field("loc") location: Int): ParcelDispatchDetails
    /**
     * This has the same fields as scanQR but posts to the Dashboard_1_2 group.
     */
    @FormUrlEncoded
    @POST("Dashboard_1_2/getqr")
    suspend fun scanInventoryItem(@Field("id") id: Int, @Field("qr") qr: String, @Field("user_id") userId: Int, @Field("location") location: Int): ScanQRResponse
    /**
     * sw is passed through as an integer the server reads, and the shape matches
     * finalizeTransaction under Dashboard_2_1.
     */
    @FormUrlEncoded
    @POST("Dashboard_1_2/fin")
    suspend fun finalizeInventory(@Field("id") id: Int, @Field("sw") sw: Int, @Field("user_id") userId: Int): ScanQRResponse

    @FormUrlEncoded
    @POST("Dashboard_1_1/getloc")
    suspend fun getLocations(
        @Field("searchTerm") searchTerm: String
    ): List<SearchResult>
    @FormUrlEncoded
    @POST("Dashboard_1_1/get_parcel_info")
    suspend fun getParcel(
        @Field("code") code: String
    ): ParcelSimpleInfo

    /**
     * Annotation order does not matter here: id fills the path segment and receiver_id goes in the
     * form body.
     */
    @POST("Dashboard_1_1/receive_parcel/{id}")
    @FormUrlEncoded
    suspend fun receiveParcel(
        @Path("id") id: Int,
        @Field("receiver_id") receiverId: Int
    ): JsonObject

    /**
     * The reply carries only the new record's id, the same as addDMRecord.
     */
    @FormUrlEncoded
    @POST("Dashboard_1_2/addrec")
    suspend fun addInventoryRecord(
        @Field("user_id") userId: Int,
        @Field("location") location: Int
    ): AddRecordResponse

    /**
     * Retrofit sends one datas[] pair per list element in order, so ["a","b"] becomes
     * datas[]=a&datas[]=b, and an empty list sends no field.
     */
    @FormUrlEncoded
    @POST("Dashboard_1_2/saveh")
    suspend fun saveInventoryHeader(
        @Field("datas[]") datas: List<String>
    ): ScanQRResponse

    /**
     * qid is URL-encoded as a single path segment, so a slash in it is escaped rather than adding
     * a segment.
     */
    @GET("dashboard/search_user/{qid}")
    suspend fun searchUser(
        @Path("qid") qid: String
    ): SearchUserResponse
    /**
     * The inventory header reuses the DM header type, so both groups must return the same JSON
     * shape.
     */
    @FormUrlEncoded
    @POST("Dashboard_1_2/get_header")
    suspend fun getInventoryHeader(
        @Field("id") id: Int
    ): DMDispatchHeaderResponse
    @FormUrlEncoded
    @POST("Dashboard_1_2/get_details")
    suspend fun getInventoryDetailsList(
        @Field("id") id: Int
    ): List<DMDetailItem>

    /**
     * Unlike getPD and getLocations, this search also sends user_id.
     */
    @FormUrlEncoded
    @POST("Dashboard_1_1/getupl")
    suspend fun getUPL(
        @Field("searchTerm") searchTerm: String,
        @Field("user_id") userId: Int
    ): List<SearchResult>

    @FormUrlEncoded
    @POST("Dashboard_1_1/getupldetails")
    suspend fun getUPLDetails(
        @Field("id") id: Int
    ): ParcelDispatchDetails

    /**
     * The created record comes back as a ParcelDispatchDetails, the same type as getUPLDetails.
     */
    @FormUrlEncoded
    @POST("Dashboard_1_1/create_upl")
    suspend fun createUPL(
        @Field("branch_id") branchId: Int,
        @Field("item_type_id") itemTypeId: Int,
        @Field("details") details: String,
        @Field("user_id") userId: Int
    ): ParcelDispatchDetails

    @FormUrlEncoded
    @POST("Dashboard_2_1/courier")
    suspend fun searchCouriers(
        @Field("searchTerm") searchTerm: String
    ): List<SearchResult>

    @FormUrlEncoded
    @POST("Dashboard_2_1/get_header")
    suspend fun getDMHeader(
        @Field("id") id: Int
    ): DMDispatchHeaderResponse

    @FormUrlEncoded
    @POST("Dashboard_2_1/getqr")
    suspend fun scanQR(
        @Field("id") id: Int,
        @Field("qr") qr: String,
        @Field("user_id") userId: Int,
        @Field("location") location: Int
    ): ScanQRResponse

    @FormUrlEncoded
    @POST("Dashboard_2_1/fin")
    suspend fun finalizeTransaction(
        @Field("id") id: Int,
        @Field("sw") sw: Int,
        @Field("user_id") userId: Int
    ): ScanQRResponse
    @FormUrlEncoded
    @POST("Dashboard_2_1/fsave")
    suspend fun saveRemarks(
        @Field("datas[]") datas: List<String>
    ): ScanQRResponse

    /**
     * warehouseId goes into the path and is not a form field, so this is a plain GET.
     */
    @GET("dashboard/delivery_monitoring/{wh}")
    suspend fun getMonitoringData(
        @Path("wh") warehouseId: Int
    ): MonitoringResponse

    @FormUrlEncoded
    @POST("Dashboard_2_1/addrec")
    suspend fun addDMRecord(
        @Field("user_id") userId: Int,
        @Field("location") location: Int
    ): AddRecordResponse
    /**
     * This list call mirrors getInventoryList and takes the same datas[], user_id and location
     * fields.
     */
    @FormUrlEncoded
    @POST("Dashboard_2_1/list")
    suspend fun getDMDispatchList(
        @Field("datas[]") datas: List<String>,
        @Field("user_id") userId: Int,
        @Field("location") location: Int
    ): List<DMDispatchRecord>

    @FormUrlEncoded
    @POST("Dashboard_2_1/get_details")
    suspend fun getDMDetailsList(
        @Field("id") id: Int
    ): List<DMDetailItem>

    /**
     * Both this call and getSourcing post to Dashboard_4_1/list. Here the default empty string is
     * still sent, as searchTerm=, rather than omitted.
     */
    @FormUrlEncoded
    @POST("Dashboard_4_1/list")
    suspend fun getAllSourcing(
        @Field("searchTerm") searchTerm: String = ""
    ): List<SearchResult>

    @FormUrlEncoded
    @POST("Dashboard_4_1/list")
    suspend fun getSourcing(
        @Field("searchTerm") searchTerm: String
    ): List<SearchResult>

    /**
     * The id selects one sourcing entry, and the reply is a SourcingResponse rather than a list.
     */
    @FormUrlEncoded
    @POST("Dashboard_4_1/print_small")
    suspend fun getSourcingDetails(
        @Field("id") id: Int
    ): SourcingResponse
    @FormUrlEncoded
    @POST("Dashboard_1_2/list")
    suspend fun getInventoryList(
        @Field("datas[]") datas: List<String>,
        @Field("user_id") userId : Int,
        @Field("location") location : Int
    ): List<DMDispatchRecord>

    @FormUrlEncoded
    @POST("Dashboard_1_2/addshelf")
    suspend fun addShelf(
        @Field("id") id: Int,
        @Field("shelf") shelf: String
    ): ScanQRResponse
    /**
     * shelfSeq is sent under the key seq, together with the record id.
     */
    @FormUrlEncoded
    @POST("Dashboard_1_2/get_shelf_items")
    suspend fun getShelfItems(
        @Field("id") id: Int,
        @Field("seq") shelfSeq: Int
    ): List<PIDetailItem>

    @FormUrlEncoded
    @POST("Dashboard_1_2/dsave")
    suspend fun saveItemToShelf(
        @Field("datas[]") datas: List<String>
    ): ScanQRResponse
    /**
     * Every parameter is non-null, so all seven fields are always present in the body, with empty
     * strings sent as empty values.
     */
    @FormUrlEncoded
    @POST("Logs/error")
    suspend fun logError(
        @Field("sn") serialNumber: String,
        @Field("user_id") userId: Int,
        @Field("level") logLevel: String,
        @Field("page") page: String,
        @Field("error") errorMessage: String,
        @Field("stack_trace") stackTrace: String,
        @Field("device_info") deviceInfo: String
    ): LogResponse
    @FormUrlEncoded
    @POST("Dashboard_1_2/validate_item")
    suspend fun validateItem(@Field("code") code: String): ScanQRResponse

    /**
     * Both delete calls take the datas[] list and reply with ScanQRResponse.
     */
    @FormUrlEncoded
    @POST("Dashboard_1_2/ddel")
    suspend fun deleteItemFromShelf(@Field("datas[]") datas: List<String>): ScanQRResponse

    @FormUrlEncoded
    @POST("Dashboard_1_2/dshelfdel")
    suspend fun deleteShelf(@Field("datas[]") datas: List<String>): ScanQRResponse
}
