/*
 * Keeps an offline barcode catalog (name and price per barcode) in app storage as a SQLite file,
 * together with an optional supplementary names database and a small map of per-barcode name
 * overrides. sync runs on a single download thread: it refreshes the overrides, then the
 * supplementary database, then fetches the main manifest. When the main file's sha256 has changed,
 * it streams a gzip download into a temp file, checks its size and hash, and hands the rename to
 * the query thread. lookup runs on a separate single query thread, which is the only thread that
 * opens, uses and closes the two database handles; results are posted back to the main looper.
 * SharedPreferences hold the verified size and hash that isReady compares against.
 */
package com.syretra.pos

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream
import org.json.JSONException
import org.json.JSONObject

class LocalBarcodeCatalog(
    context: Context,
    private val baseUrl: String
) {
    private val directory = context.filesDir
    private val prefs = context.getSharedPreferences("barcode_catalog", Context.MODE_PRIVATE)
    private val file = File(directory, "barcodes.db")
    private val chineseFile = File(directory, "barcode_names.db")
    /**
     * Opened lazily by lookupHit and closed by the swap tasks; both run on the queries executor,
     * so this handle is only touched from that thread.
     */
    private var database: SQLiteDatabase? = null
    private var chineseDatabase: SQLiteDatabase? = null
    /**
     * Loaded from prefs at construction; if the stored text is not valid JSON, the overrides start
     * empty instead of the constructor throwing. It is replaced whole on the download thread and
     * read on the query thread.
     */
    @Volatile private var nameOverrides = runCatching {
        JSONObject(prefs.getString("name_overrides", "{}") ?: "{}")
    }.getOrDefault(JSONObject())
    @Volatile private var nameOverridesVersion = prefs.getString("name_overrides_version", "") ?: ""
    /**
     * Both executors are single-threaded, so lookups run one at a time, and so do sync jobs.
     */
    private val queries = Executors.newSingleThreadExecutor()
    private val downloads = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by the compareAndSet in sync, and cleared on the early-return path, in the download
     * catch block, or in the query-thread swap task once a new file is installed.
     */
    private val syncing = AtomicBoolean(false)

    /**
     * Checks only that the file length matches the recorded verified size and that a hash was
     * recorded; the file is not rehashed here.
     */
    fun isReady(): Boolean = file.isFile &&
        file.length() == prefs.getLong("bytes", -1L) &&
        !prefs.getString("sha256", null).isNullOrBlank()

    /**
     * Only one listener is kept; each sync call replaces it.
     */
    @Volatile private var statusListener: ((String) -> Unit)? = null

    /**
     * Replayed to a newly registered listener, so a screen opened mid-sync sees the latest
     * progress.
     */
    @Volatile private var lastStatus = "正在准备本地商品库"

    /**
     * Snapshot for troubleshooting; download_bytes is the size of any leftover or in-progress temp
     * file, and free_bytes is the space left in filesDir.
     */
    @Throws(JSONException::class)
    fun diagnosticState(): JSONObject = JSONObject()
        .put("ready", isReady())
        .put("file_bytes", file.length())
        .put("verified_bytes", prefs.getLong("bytes", -1L))
        .put("records", prefs.getLong("records", 0L))
        .put("sha256", prefs.getString("sha256", ""))
        .put("status", lastStatus)
        .put("chinese_names_records", prefs.getLong("chinese_names_records", 0L))
        .put("chinese_names_sha256", prefs.getString("chinese_names_sha256", ""))
        .put("name_overrides_version", nameOverridesVersion)
        .put("name_overrides_count", nameOverrides.length())
        .put("download_bytes", File(directory, "barcodes.download").length())
        .put("free_bytes", directory.usableSpace)

    /**
     * Any exception from lookupHit, including the not-ready check, reaches the callback as a
     * failed Result on the main thread.
     */
    fun lookup(code: String, callback: (Result<LocalBarcodeHit?>) -> Unit) {
        queries.execute {
            val result = runCatching { lookupHit(code) }
            main.post { callback(result) }
        }
    }

    private fun lookupHit(barcode: String): LocalBarcodeHit? {
        check(isReady()) { "本地商品库尚未下载完成" }
        // Opened read-only on first use and then cached; the swap tasks close it and set it to
        // null so the next lookup reopens the replaced file.
        val db = database ?: SQLiteDatabase.openDatabase(
            file.path,
            null,
            SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
        ).also { database = it }
        // Numeric codes of 12-14 digits are also tried as GTIN-13/UPC-A/GTIN-14 when only zeros are dropped.
        val candidates = buildList {
            add(barcode)
            // For an all-digit code of 12 to 14 digits, the code is padded to 14 digits and its
            // 13-, 12- and 14-digit forms are added when only zeros are dropped. For example,
            // "012345678905" gives "012345678905", "0012345678905" and "00012345678905".
            if (barcode.length in 12..14 && barcode.all { it in '0'..'9' }) {
                val gtin = barcode.padStart(14, '0')
                listOf(13, 12, 14)
                    .filter { gtin.dropLast(it).all { digit -> digit == '0' } }
                    .forEach { add(gtin.takeLast(it)) }
            }
        }.distinct()
        // Candidates are tried in order; the first one with a row wins.
        for (candidate in candidates) {
            db.rawQuery("SELECT name, price FROM dict WHERE barcode=?", arrayOf(candidate)).use { cursor ->
            if (cursor.moveToFirst()) {
                val originalName = cursor.getString(0)
                // An override is keyed by the candidate that matched, not by the scanned text, and
                // it replaces the catalog name before normalization.
                var name = ChineseProductNames.normalize(nameOverrides.optString(candidate, originalName))
                // The supplementary database is used only when its file length equals the size
                // recorded after its last verified download.
                if (!ChineseProductNames.isChinese(name) &&
                    chineseFile.isFile &&
                    chineseFile.length() == prefs.getLong("chinese_names_bytes", -1L)
                ) {
                    val chineseDb = chineseDatabase ?: SQLiteDatabase.openDatabase(
                        chineseFile.path,
                        null,
                        SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
                    ).also { chineseDatabase = it }
                    // The supplementary table is keyed by the catalog's original name, so an
                    // overridden name can still pick up a replacement here.
                    chineseDb.rawQuery("SELECT name FROM names WHERE original=?", arrayOf(originalName)).use {
                        if (it.moveToFirst()) name = ChineseProductNames.normalize(it.getString(0))
                    }
                }
                // When no name passes isChinese, the hit is flagged and the name is cut down to
                // chinesePart.
                val chineseOnly = !ChineseProductNames.isChinese(name)
                if (chineseOnly) name = ChineseProductNames.chinesePart(name)
                return LocalBarcodeHit(name, cursor.getDouble(1), chineseOnly)
            }
        }
        }
        // No candidate matched, which lookup reports as a successful null.
        return null
    }

    /**
     * Any failure, including one thrown inside the query-thread task, becomes false. sync ignores
     * this result and goes on with the main catalog.
     */
    private fun syncChineseCatalog(report: (String) -> Unit) = runCatching {
        val manifest = URL("$baseUrl/api/barcode-name-data-version").openConnection() as HttpURLConnection
        val json = try {
            manifest.connectTimeout = 4000
            manifest.readTimeout = 4000
            manifest.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        } finally { manifest.disconnect() }
        val sha = json.getString("sha256")
        val size = json.getLong("bytes")
        require(sha.matches(Regex("[0-9a-f]{64}")) && size > 0)
        // Skipped when the installed file already has the advertised size and hash.
        if (chineseFile.isFile &&
            chineseFile.length() == size &&
            prefs.getString("chinese_names_sha256", "") == sha
        ) return@runCatching
        // Keep a 32 MB safety margin beyond the download size.
        check(directory.usableSpace > size + 32L * 1024L * 1024L)
        report("正在同步中文品名补充库…")
        val path = json.getString("url")
        // Only a single-slash absolute path is accepted, and it is appended to baseUrl.
        require(path.startsWith("/") && !path.startsWith("//"))
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        val temp = File(directory, "barcode_names.download")
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            // total counts decompressed bytes, and the size and hash refer to the decompressed
            // file.
            GZIPInputStream(connection.inputStream.buffered()).use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        check(total <= size)
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                    output.fd.sync()
                }
            }
            // Masking with 255 turns a signed byte into 0..255 before hex formatting, so byte -1
            // becomes "ff".
            val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
            check(total == size && actual == sha)
            // Confirms the verified file opens as SQLite and has at least one row in names before
            // it is installed.
            SQLiteDatabase.openDatabase(
                temp.path,
                null,
                SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
            ).use { db ->
                db.rawQuery("SELECT name FROM names LIMIT 1", null).use { check(it.moveToFirst()) }
            }
            // submit plus get blocks the download thread until the handle is closed and the file
            // renamed on the query thread, so a failure there fails this sync step.
            queries.submit {
                chineseDatabase?.close()
                chineseDatabase = null
                check(temp.renameTo(chineseFile))
                check(
                    prefs.edit()
                        .putLong("chinese_names_bytes", size)
                        .putString("chinese_names_sha256", sha)
                        .putLong("chinese_names_records", json.getLong("records"))
                        .commit()
                )
            }.get()
        } finally {
            connection.disconnect()
            // After a successful rename the temp file no longer exists; otherwise this removes the
            // partial download.
            temp.delete()
        }
    }.isSuccess

    /**
     * The whole response must validate before anything is stored: one bad item fails the step and
     * keeps the previous overrides.
     */
    private fun syncNameOverrides() = runCatching {
        val connection = URL("$baseUrl/api/barcode-name-overrides").openConnection() as HttpURLConnection
        val body = try {
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.inputStream.bufferedReader().use { reader ->
                val builder = StringBuilder()
                val buffer = CharArray(8192)
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    builder.append(buffer, 0, read)
                    // Stops reading once the body passes 256 KiB of characters.
                    check(builder.length <= 256 * 1024)
                }
                builder.toString()
            }
        } finally {
            connection.disconnect()
        }
        val json = JSONObject(body)
        val items = json.getJSONArray("items")
        val next = JSONObject()
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            val barcode = item.getString("barcode")
            val name = item.getString("name")
            // Barcodes must be 8 to 14 digits, and names must be non-blank and at most 300
            // characters.
            require(barcode.matches(Regex("[0-9]{8,14}")) && name.isNotBlank() && name.length <= 300)
            next.put(barcode, name)
        }
        val version = json.getString("version")
        // Persisted before the in-memory fields change, so a failed commit leaves memory and prefs
        // in agreement.
        check(
            prefs.edit()
                .putString("name_overrides", next.toString())
                .putString("name_overrides_version", version)
                .commit()
        )
        nameOverrides = next
        nameOverridesVersion = version
    }.isSuccess

    fun sync(status: (String) -> Unit) {
        statusListener = status
        // The last known status is posted even when a sync is already running.
        main.post { statusListener?.invoke(lastStatus) }
        // A second call while a sync is in flight only swaps the listener.
        if (!syncing.compareAndSet(false, true)) return
        downloads.execute {
            val temp = File(directory, "barcodes.download")
            var connection: HttpURLConnection? = null
            try {
                reportStatus(if (isReady()) "本地商品库已就绪，正在检查更新" else "正在准备下载本地商品库…")
                // The overrides result only changes the wording of the up-to-date status message.
                val overridesReady = syncNameOverrides()
                syncChineseCatalog { reportStatus(it) }
                val manifest = URL("$baseUrl/api/barcode-data-version").openConnection() as HttpURLConnection
                val json = try {
                    manifest.connectTimeout = 15_000
                    manifest.readTimeout = 15_000
                    manifest.inputStream.bufferedReader().use { JSONObject(it.readText()) }
                } finally {
                    manifest.disconnect()
                }
                val sha = json.getString("sha256")
                val size = json.getLong("bytes")
                val records = json.getLong("records")
                require(sha.matches(Regex("[0-9a-f]{64}")) && size > 0)
                // When the file is up to date, no download is made and the flag is cleared here.
                if (isReady() && prefs.getString("sha256", "") == sha) {
                    reportStatus("本地商品库已就绪：${records}条，扫码无需联网" + if (overridesReady) "，中文补充${prefs.getLong("chinese_names_records", 0L)}条" else "（品名补丁暂未同步，点击重试）")
                    syncing.set(false)
                    return@execute
                }
                // A 32 MiB margin is required; for a 200 MiB file, more than 232 MiB must be free,
                // and the message shows 232MB.
                val required = size + 32L * 1024L * 1024L
                check(directory.usableSpace > required) { "空间不足，需至少${required / 1024 / 1024}MB可用空间" }
                val path = json.getString("url")
                require(path.startsWith("/") && !path.startsWith("//"))
                connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 60_000
                // Any status other than 200 is raised here, before the body is read.
                val code = connection.responseCode
                if (code != 200) throw IllegalStateException("下载返回$code")
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                var lastReport = 0L
                GZIPInputStream(connection.inputStream.buffered()).use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(128 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // Fails as soon as the decompressed data exceeds the advertised size,
                            // instead of filling storage.
                            if (total > size) throw IllegalStateException("下载数据大小不符")
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                            // Progress is reported at most about every 800 ms.
                            if (System.currentTimeMillis() - lastReport > 800) {
                                // With 30 MiB of a 120 MiB file written, this shows 25%.
                                reportStatus("本地商品库下载中 ${total * 100 / size}%（完成后可离线识别）")
                                lastReport = System.currentTimeMillis()
                            }
                        }
                        // The data is flushed to disk before the file is verified and renamed.
                        output.fd.sync()
                    }
                }
                val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
                // Both the exact size and the hash must match, or the temp file is deleted in the
                // catch block.
                if (total != size || actual != sha) throw IllegalStateException("下载校验失败，请点击重试")
                SQLiteDatabase.openDatabase(
                    temp.path,
                    null,
                    SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
                ).use { db ->
                    db.rawQuery("SELECT name FROM dict LIMIT 1", null).use {
                        check(it.moveToFirst())
                    }
                }
                // Swap the database on the query thread so lookups never see a half-replaced file.
                queries.execute {
                    // This task clears the syncing flag, so the next sync cannot start until the
                    // swap has finished.
                    try {
                        database?.close()
                        database = null
                        check(temp.renameTo(file)) { "无法保存本地商品库" }
                        check(
                            prefs.edit()
                                .putLong("bytes", size)
                                .putString("sha256", sha)
                                .putLong("records", records)
                                .commit()
                        ) { "无法保存商品库版本" }
                        reportStatus("本地商品库已就绪：${records}条，扫码无需联网")
                    } catch (e: Exception) {
                        reportStatus("本地商品库保存失败：${e.message}，点击重试")
                    } finally {
                        syncing.set(false)
                    }
                }
            } catch (e: Exception) {
                // Removes a partial or unverified download; an installed file is left as it was.
                temp.delete()
                reportStatus(if (isReady()) "本地商品库可用，更新失败，点击重试" else "本地商品库未就绪：${e.message}，点击重试下载")
                syncing.set(false)
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * lastStatus is written on the calling thread, while the listener is always invoked on the
     * main looper.
     */
    private fun reportStatus(value: String) {
        lastStatus = value
        main.post { statusListener?.invoke(value) }
    }

    companion object {
        @Volatile private var instance: LocalBarcodeCatalog? = null

        /**
         * Double-checked creation keeps one instance per process. Later calls get that instance
         * whatever baseUrl they pass, and it holds the application context rather than the
         * caller's.
         */
        fun get(context: Context, baseUrl: String): LocalBarcodeCatalog {
            return instance ?: synchronized(this) {
                instance ?: LocalBarcodeCatalog(context.applicationContext, baseUrl).also { instance = it }
            }
        }
    }
}
