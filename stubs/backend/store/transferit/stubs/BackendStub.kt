// Stand-in for the app's backend server: the HTTP API behind RetrofitClient's base URL, i.e. every
// path of store.transferit.core.data.ApiService that the app calls (login, pages 1.1, 1.2, 2.1, 4.1,
// delivery monitoring, app update with its APK file, Logs/error). The real server can't be had, so
// this small in-memory server (the JDK's HttpServer on 127.0.0.1) answers from data seeded from
// backend-data.json. Tests start it with store.transferit.testing.TestBackend; standalone:
// main(port).
package store.transferit.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import store.transferit.core.data.AddRecordResponse
import store.transferit.core.data.DMDetailItem
import store.transferit.core.data.DMDispatchHeaderResponse
import store.transferit.core.data.DMDispatchRecord
import store.transferit.core.data.LogResponse
import store.transferit.core.data.MonitoringItem
import store.transferit.core.data.MonitoringResponse
import store.transferit.core.data.MonitoringSummary
import store.transferit.core.data.PIDetailItem
import store.transferit.core.data.ParcelDispatchDetails
import store.transferit.core.data.ParcelSimpleInfo
import store.transferit.core.data.ScanQRResponse
import store.transferit.core.data.SearchResult
import store.transferit.core.data.SearchUserResponse
import store.transferit.core.data.SourcingItem
import store.transferit.core.data.SourcingResponse
import store.transferit.core.data.UpdateInfo
import store.transferit.core.data.UserSession
import store.transferit.core.data.ValidatePinResponse

class BackendStub(private val seedJson: String = defaultSeed()) {

    // Seeded and kept data; every class has defaults so that Gson fills absent keys through the
    // no-argument constructor.
    class Named(val id: Int = 0, val name: String = "")
    class User(
        val id: Int = 0, val code: String = "", val name: String = "", val username: String = "",
        val pin: String = "", val location: Int = 0, val warehouse: Int = 0, val is_admin: Boolean = false,
        val company: Boolean = false, val user_rights: Int = 0
    )
    class Parcel(
        val id: Int = 0, val code: String = "", val courier: String = "", val customer: String? = null,
        val careof: Int? = null, var received_by: Int? = null, var received_at: String? = null
    )
    class Item(val code: String = "", val description: String = "")
    class DmLine(val seq: Int = 0, val code: String = "", val time_out: String = "")
    class ShelfItem(val seq: Int = 0, var code: String = "", var qty: Int = 0)
    class Shelf(val seq: Int = 0, val code: String = "", val time_added: String = "", val items: MutableList<ShelfItem> = mutableListOf())
    class Record(
        val id: Int = 0, val code: String = "", val days_ago: Int = 0, var date_: String? = null,
        val created_by: String = "", var fin: String = "0", var remarks: String? = null, val location: Int = 0,
        val lines: MutableList<DmLine> = mutableListOf(), val shelves: MutableList<Shelf> = mutableListOf()
    ) {
        fun header() = DMDispatchRecord(id, code, date_ ?: "", created_by, fin)
    }
    class Sourcing(val id: Int = 0, val text: String = "", val rows: List<SourcingItem> = emptyList())
    class AppUpdate(
        val slug: String = "", val versionCode: Int = 0, val versionName: String = "",
        val releaseNotes: String? = null, val file: String = "", val content: String = ""
    )
    class LogEntry(
        val log_id: Int, val sn: String?, val user_id: Int?, val level: String?, val page: String?,
        val error: String?, val stack_trace: String?, val device_info: String?
    )
    class Data(
        val warehouses: List<Named> = emptyList(),
        val users: List<User> = emptyList(),
        val branches: List<Named> = emptyList(),
        val item_types: List<Named> = emptyList(),
        val parcels: List<Parcel> = emptyList(),
        val parcel_dispatches: List<ParcelDispatchDetails> = emptyList(),
        val upls: MutableList<ParcelDispatchDetails> = mutableListOf(),
        val items: List<Item> = emptyList(),
        val dm_records: MutableList<Record> = mutableListOf(),
        val pi_records: MutableList<Record> = mutableListOf(),
        val sourcing: List<Sourcing> = emptyList(),
        val schedules: Map<String, List<MonitoringItem>> = emptyMap(),
        val updates: List<AppUpdate> = emptyList(),
        val logs: MutableList<LogEntry> = mutableListOf()
    )

    private class HttpError(val code: Int, message: String) : Exception(message)
    private class Form(val fields: Map<String, List<String>>) {
        fun str(name: String) = fields[name]?.firstOrNull() ?: throw HttpError(400, "Missing field $name")
        fun int(name: String) = str(name).toIntOrNull() ?: throw HttpError(400, "Field $name is not a number")
        fun list(name: String) = fields[name] ?: emptyList()
    }

    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private var server: HttpServer? = null

    /** The data as it is now; tests read it for their assertions. */
    @Volatile lateinit var data: Data
        private set
    /** Paths of the requests received since the last reset, in order (e.g. "Logs/error"). */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** Requests whose path starts with one of these answer HTTP 500 (tests of error paths). */
    val failPaths: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())
    /** When set, every JSON answer is sent with this text before and after it, as a noisy server would. */
    @Volatile var noise: String? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${server!!.address.port}/"

    init {
        reset()
    }

    fun start(port: Int = 0): BackendStub {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Back to the seed data, with no recorded requests, failing paths or noise. */
    @Synchronized
    fun reset() {
        val seeded = gson.fromJson(seedJson, Data::class.java)
        val today = LocalDate.now()
        (seeded.dm_records + seeded.pi_records).forEach { it.date_ = it.date_ ?: today.minusDays(it.days_ago.toLong()).toString() }
        data = seeded
        requests.clear()
        failPaths.clear()
        noise = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val segments = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
            val path = segments.joinToString("/")
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            requests += path
            if (failPaths.any { path.startsWith(it) }) throw HttpError(500, "Failure requested for $path")
            if (path.startsWith("files/")) {
                val update = data.updates.firstOrNull { it.file == segments.last() } ?: throw HttpError(404, "No file $path")
                return send(ex, 200, update.content.toByteArray(), "application/vnd.android.package-archive")
            }
            val form = Form(parseForm(body) + parseForm(ex.requestURI.rawQuery ?: ""))
            val answer = synchronized(this) { route(path, segments, form) }
            send(ex, 200, ((noise ?: "") + gson.toJson(answer) + (noise ?: "")).toByteArray(), "application/json; charset=utf-8")
        } catch (e: HttpError) {
            send(ex, e.code, gson.toJson(mapOf("error" to e.message)).toByteArray(), "application/json; charset=utf-8")
        } catch (e: Exception) {
            send(ex, 500, gson.toJson(mapOf("error" to e.toString())).toByteArray(), "application/json; charset=utf-8")
        }
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(text: String): Map<String, List<String>> =
        text.split('&').filter { it.isNotEmpty() }.map { pair ->
            val parts = pair.split('=', limit = 2)
            URLDecoder.decode(parts[0], Charsets.UTF_8) to URLDecoder.decode(parts.getOrElse(1) { "" }, Charsets.UTF_8)
        }.groupBy({ it.first }, { it.second })

    private fun route(path: String, segments: List<String>, f: Form): Any = when {
        path == "dashboard/get_app_update" -> appUpdate(f.str("slug"))
        path == "dashboard/validate_pin" -> validatePin(f.int("user_id"), f.str("pin"))
        path.startsWith("dashboard/search_user/") -> searchUser(segments[2])
        path.startsWith("dashboard/delivery_monitoring/") -> monitoring(segments[2].toIntOrNull() ?: 0)
        path == "Logs/error" -> logError(f)
        // page 1.1
        path == "Dashboard_1_1/getpd" -> search(data.parcel_dispatches, f.str("searchTerm"))
        path == "Dashboard_1_1/getpddetails" -> data.parcel_dispatches.firstOrNull { it.id == f.str("id") } ?: throw HttpError(404, "Dispatch not found")
        path == "Dashboard_1_1/getupl" -> search(data.upls, f.str("searchTerm"))
        path == "Dashboard_1_1/getupldetails" -> data.upls.firstOrNull { it.id == f.str("id") } ?: throw HttpError(404, "UPL not found")
        path == "Dashboard_1_1/getloc" -> data.branches.filter { it.name.contains(f.str("searchTerm"), ignoreCase = true) }.map { SearchResult(it.id, it.name) }
        path == "Dashboard_1_1/create_upl" -> createUpl(f.int("branch_id"), f.int("item_type_id"), f.str("details"), f.int("user_id"))
        path == "Dashboard_1_1/get_parcel_info" -> parcelInfo(f.str("code"))
        path.startsWith("Dashboard_1_1/receive_parcel/") -> receiveParcel(segments[2].toIntOrNull() ?: 0, f.int("receiver_id"))
        // page 1.2
        path == "Dashboard_1_2/list" -> list(data.pi_records, f.list("datas[]"))
        path == "Dashboard_1_2/addrec" -> addRecord(data.pi_records, "PI", f.int("user_id"), f.int("location"))
        path == "Dashboard_1_2/get_header" -> record(data.pi_records, f.int("id")).let { DMDispatchHeaderResponse(it.header(), it.remarks) }
        path == "Dashboard_1_2/saveh" -> saveInventoryHeader(f.list("datas[]"))
        path == "Dashboard_1_2/get_details" -> record(data.pi_records, f.int("id")).shelves.map { shelf ->
            DMDetailItem(shelf.seq, shelf.items.sumOf { it.qty }.toString(), shelf.code, null, shelf.time_added)
        }
        path == "Dashboard_1_2/addshelf" -> addShelf(f.int("id"), f.str("shelf"))
        path == "Dashboard_1_2/get_shelf_items" -> shelf(record(data.pi_records, f.int("id")), f.int("seq")).items.map {
            PIDetailItem(it.seq, it.code, item(it.code)?.description, it.qty.toString())
        }
        path == "Dashboard_1_2/validate_item" -> item(f.str("code"))?.let { ScanQRResponse(1, it.description) } ?: ScanQRResponse(0, "Item not found")
        path == "Dashboard_1_2/dsave" -> saveShelfItem(f.list("datas[]"))
        path == "Dashboard_1_2/ddel" -> deleteShelfItem(f.list("datas[]"))
        path == "Dashboard_1_2/dshelfdel" -> deleteShelf(f.list("datas[]"))
        path == "Dashboard_1_2/fin" -> finalize(record(data.pi_records, f.int("id")))
        // page 2.1
        path == "Dashboard_2_1/list" -> list(data.dm_records, f.list("datas[]"))
        path == "Dashboard_2_1/addrec" -> addRecord(data.dm_records, "DM", f.int("user_id"), f.int("location"))
        path == "Dashboard_2_1/get_header" -> record(data.dm_records, f.int("id")).let { DMDispatchHeaderResponse(it.header(), it.remarks) }
        path == "Dashboard_2_1/get_details" -> record(data.dm_records, f.int("id")).lines.map { line ->
            val parcel = data.parcels.first { it.code == line.code }
            DMDetailItem(line.seq, parcel.courier, parcel.code, parcel.customer, line.time_out)
        }
        path == "Dashboard_2_1/getqr" -> dispatchParcel(record(data.dm_records, f.int("id")), f.str("qr").trim())
        path == "Dashboard_2_1/fin" -> finalize(record(data.dm_records, f.int("id")))
        path == "Dashboard_2_1/fsave" -> saveField(f.list("datas[]"))
        // page 4.1
        path == "Dashboard_4_1/list" -> f.str("searchTerm").let { term ->
            data.sourcing.filter { s -> s.text.contains(term, ignoreCase = true) || s.rows.any { it.code.contains(term, ignoreCase = true) || it.description.contains(term, ignoreCase = true) } }
                .sortedByDescending { it.id }.map { SearchResult(it.id, it.text) }
        }
        path == "Dashboard_4_1/print_small" -> data.sourcing.firstOrNull { it.id == f.int("id") }
            ?.let { SourcingResponse(true, it.rows) } ?: SourcingResponse(false, emptyList())
        else -> throw HttpError(404, "No endpoint $path")
    }

    private fun now(pattern: String) = LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern))
    private fun user(id: Int) = data.users.firstOrNull { it.id == id }
    private fun item(code: String) = data.items.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) }
    private fun record(records: List<Record>, id: Int) = records.firstOrNull { it.id == id } ?: throw HttpError(404, "Record $id not found")
    private fun shelf(record: Record, seq: Int) = record.shelves.firstOrNull { it.seq == seq } ?: throw HttpError(404, "Shelf $seq not found")

    private fun searchUser(qid: String): SearchUserResponse {
        val found = data.users.filter { it.code == qid || it.name.contains(qid, ignoreCase = true) }
        return SearchUserResponse(found.isNotEmpty(), found.map { SearchResult(it.id, it.name) })
    }

    private fun validatePin(userId: Int, pin: String): ValidatePinResponse {
        val u = user(userId)?.takeIf { it.pin == pin } ?: return ValidatePinResponse(false, "Invalid PIN")
        return ValidatePinResponse(
            true, "Welcome ${u.name}",
            UserSession(u.id, u.location, u.username, u.name, true, u.is_admin, u.company, u.user_rights, u.warehouse)
        )
    }

    private fun appUpdate(slug: String): UpdateInfo {
        val u = data.updates.filter { it.slug == slug }.maxByOrNull { it.versionCode } ?: throw HttpError(404, "No app $slug")
        return UpdateInfo(u.versionCode, u.versionName, u.releaseNotes, baseUrl + "files/" + u.file)
    }

    private fun monitoring(warehouse: Int): MonitoringResponse {
        val items = data.schedules[warehouse.toString()].orEmpty()
        fun count(status: String) = items.count { it.status.equals(status, ignoreCase = true) }
        val summary = MonitoringSummary(
            count("Departed"), count("Boarding"), count("Delayed"), count("On Time"), count("Pending"),
            items.size, items.sumOf { it.parcels }, items.sumOf { it.sod }, items.sumOf { it.srd }
        )
        val name = data.warehouses.firstOrNull { it.id == warehouse }?.name
        return MonitoringResponse(name != null, name ?: "", summary, items)
    }

    private fun logError(f: Form): LogResponse {
        val entry = LogEntry(
            (data.logs.maxOfOrNull { it.log_id } ?: 0) + 1, f.fields["sn"]?.firstOrNull(), f.fields["user_id"]?.firstOrNull()?.toIntOrNull(),
            f.fields["level"]?.firstOrNull(), f.fields["page"]?.firstOrNull(), f.fields["error"]?.firstOrNull(),
            f.fields["stack_trace"]?.firstOrNull(), f.fields["device_info"]?.firstOrNull()
        )
        data.logs += entry
        return LogResponse(1, entry.log_id, "Logged")
    }

    private fun search(list: List<ParcelDispatchDetails>, term: String) =
        list.filter { it.code.orEmpty().contains(term.trim(), ignoreCase = true) }.map { SearchResult(it.id!!.toInt(), it.code!!) }

    private fun createUpl(branchId: Int, itemTypeId: Int, details: String, userId: Int): ParcelDispatchDetails {
        val branch = data.branches.firstOrNull { it.id == branchId } ?: throw HttpError(400, "Unknown branch $branchId")
        val type = data.item_types.firstOrNull { it.id == itemTypeId } ?: throw HttpError(400, "Unknown item type $itemTypeId")
        val u = user(userId)
        val id = (data.upls.maxOfOrNull { it.id!!.toInt() } ?: 0) + 1
        val code = "UPL-%04d".format(id)
        val upl = ParcelDispatchDetails(
            id = id.toString(), code = code, date_ = LocalDate.now().toString(), prep_by = u?.name,
            location = data.warehouses.firstOrNull { it.id == u?.location }?.name, send_to = branch.name,
            via = type.name, details = details, parcel_cnt = "1", fin = "0", created_by = u?.name, qrcode = code
        )
        data.upls += upl
        return upl
    }

    private fun parcelInfo(code: String): ParcelSimpleInfo {
        val p = data.parcels.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) } ?: return ParcelSimpleInfo(error = "Parcel not found")
        return ParcelSimpleInfo(p.id, p.code, p.careof, p.careof?.let { user(it)?.name })
    }

    private fun receiveParcel(id: Int, receiverId: Int): Map<String, Any> {
        val p = data.parcels.firstOrNull { it.id == id } ?: return mapOf("success" to false, "message" to "Parcel not found")
        val receiver = user(receiverId) ?: return mapOf("success" to false, "message" to "Employee not found")
        p.received_by = receiver.id
        p.received_at = now("yyyy-MM-dd HH:mm:ss")
        return mapOf("success" to true, "message" to "Parcel ${p.code} received by ${receiver.name}")
    }

    /** datas[] = [qs, ds, de]: a search text filters by code, otherwise the date range (inclusive). */
    private fun list(records: List<Record>, datas: List<String>): List<DMDispatchRecord> {
        val qs = datas.getOrElse(0) { "" }.trim()
        val ds = datas.getOrElse(1) { "" }
        val de = datas.getOrElse(2) { "" }
        return records.filter {
            val date = it.date_ ?: ""
            if (qs.isNotEmpty()) it.code.contains(qs, ignoreCase = true)
            else (ds.isEmpty() || date >= ds) && (de.isEmpty() || date <= de)
        }.sortedByDescending { it.id }.map { it.header() }
    }

    private fun addRecord(records: MutableList<Record>, prefix: String, userId: Int, location: Int): AddRecordResponse {
        val id = (records.maxOfOrNull { it.id } ?: 0) + 1
        records += Record(id, "%s-%04d".format(prefix, id), 0, LocalDate.now().toString(), user(userId)?.name ?: "", "0", null, location)
        return AddRecordResponse(id)
    }

    private fun finalize(record: Record): ScanQRResponse {
        if (record.fin == "1") return ScanQRResponse(0, "Already finalized")
        record.fin = "1"
        return ScanQRResponse(1, "Finalized")
    }

    private fun dispatchParcel(record: Record, qr: String): ScanQRResponse {
        if (record.fin == "1") return ScanQRResponse(0, "Record is finalized")
        val parcel = data.parcels.firstOrNull { it.code.equals(qr, ignoreCase = true) } ?: return ScanQRResponse(0, "Unknown parcel code")
        if (data.dm_records.any { r -> r.lines.any { it.code == parcel.code } }) return ScanQRResponse(0, "Parcel already dispatched")
        record.lines += DmLine((record.lines.maxOfOrNull { it.seq } ?: 0) + 1, parcel.code, now("HH:mm"))
        return ScanQRResponse(1, "Parcel ${parcel.code} added")
    }

    /** datas[] = [id, field, value]; only the remarks field is editable. */
    private fun saveField(datas: List<String>): ScanQRResponse {
        val record = record(data.dm_records, datas.getOrNull(0)?.toIntOrNull() ?: 0)
        if (datas.getOrNull(1) != "remarks") return ScanQRResponse(0, "Unknown field ${datas.getOrNull(1)}")
        record.remarks = datas.getOrElse(2) { "" }
        return ScanQRResponse(1, "Saved")
    }

    /** datas[] = [id, date, remarks]. */
    private fun saveInventoryHeader(datas: List<String>): ScanQRResponse {
        val record = record(data.pi_records, datas.getOrNull(0)?.toIntOrNull() ?: 0)
        if (record.fin == "1") return ScanQRResponse(0, "Record is finalized")
        datas.getOrNull(1)?.takeIf { it.isNotBlank() }?.let { record.date_ = it }
        record.remarks = datas.getOrElse(2) { "" }
        return ScanQRResponse(1, "Saved")
    }

    private fun addShelf(id: Int, code: String): ScanQRResponse {
        val record = record(data.pi_records, id)
        if (record.fin == "1") return ScanQRResponse(0, "Record is finalized")
        if (record.shelves.any { it.code.equals(code.trim(), ignoreCase = true) }) return ScanQRResponse(0, "Shelf already added")
        val seq = (data.pi_records.flatMap { it.shelves }.maxOfOrNull { it.seq } ?: 0) + 1
        record.shelves += Shelf(seq, code.trim(), now("HH:mm"))
        return ScanQRResponse(1, "Shelf added")
    }

    /** datas[] = [shelfSeq, headerId, itemSeq ("0" = new line), itemCode, qty]. */
    private fun saveShelfItem(datas: List<String>): ScanQRResponse {
        val record = record(data.pi_records, datas.getOrNull(1)?.toIntOrNull() ?: 0)
        if (record.fin == "1") return ScanQRResponse(0, "Record is finalized")
        val shelf = shelf(record, datas.getOrNull(0)?.toIntOrNull() ?: 0)
        val item = item(datas.getOrElse(3) { "" }) ?: return ScanQRResponse(0, "Item not found")
        val qty = datas.getOrNull(4)?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: return ScanQRResponse(0, "Invalid quantity")
        val seq = datas.getOrNull(2)?.toIntOrNull() ?: 0
        if (seq == 0) {
            val next = (data.pi_records.flatMap { it.shelves }.flatMap { it.items }.maxOfOrNull { it.seq } ?: 0) + 1
            shelf.items += ShelfItem(next, item.code, qty)
        } else {
            val line = shelf.items.firstOrNull { it.seq == seq } ?: return ScanQRResponse(0, "Item line not found")
            line.code = item.code
            line.qty = qty
        }
        return ScanQRResponse(1, "Saved")
    }

    /** datas[] = [itemSeq, shelfSeq, headerId]. */
    private fun deleteShelfItem(datas: List<String>): ScanQRResponse {
        val record = record(data.pi_records, datas.getOrNull(2)?.toIntOrNull() ?: 0)
        if (record.fin == "1") return ScanQRResponse(0, "Record is finalized")
        val shelf = shelf(record, datas.getOrNull(1)?.toIntOrNull() ?: 0)
        val seq = datas.getOrNull(0)?.toIntOrNull()
        return if (shelf.items.removeIf { it.seq == seq }) ScanQRResponse(1, "Deleted") else ScanQRResponse(0, "Item not found")
    }

    /** datas[] = [shelfSeq, headerId]. */
    private fun deleteShelf(datas: List<String>): ScanQRResponse {
        val record = record(data.pi_records, datas.getOrNull(1)?.toIntOrNull() ?: 0)
        if (record.fin == "1") return ScanQRResponse(0, "Record is finalized")
        val seq = datas.getOrNull(0)?.toIntOrNull()
        return if (record.shelves.removeIf { it.seq == seq }) ScanQRResponse(1, "Deleted") else ScanQRResponse(0, "Shelf not found")
    }

    companion object {
        /** The seed file: on the test class path, else beside this file when run from the project root. */
        fun defaultSeed(): String =
            BackendStub::class.java.getResource("/backend-data.json")?.readText()
                ?: File("stubs/backend/backend-data.json").readText()

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = BackendStub().start(args.firstOrNull()?.toInt() ?: 0)
            println("Backend stand-in listening at ${stub.baseUrl}")
        }
    }
}
