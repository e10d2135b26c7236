/*
 * Keeps each received scan as three files named by one random UUID in a private folder: the bytes
 * as received, a thumbnail and a JSON metadata record. store checks the bytes, writes the image
 * and thumbnail, and only then the record. list reads only the records, so a page shows up once
 * its record exists. publicJson turns a record into what web content sees, and acknowledge deletes
 * all three files. Every path is built through checked, so only UUID-shaped ids reach the file
 * system.
 */
package com.wflaiedu.homeworkscanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.UUID
import org.json.JSONObject

/** Scanned pages in the app's private storage: the JPEG as received, a thumbnail and metadata. */
class PageStore(context: Context) {
    /**
     * Created on construction if missing; every page lives flat in this one folder.
     */
    private val root = File(context.filesDir, "scanner-pages").apply { mkdirs() }

    fun store(bytes: ByteArray, name: String, sender: String): JSONObject {
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Both the JPEG start marker FF D8 and a successful decode are needed. Bytes that are not
        // an image decode to null and fail here with the message, as "%PDF" does in the tests.
        require(bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && image != null) {
            "不是 JPEG 图像"
        }
        val id = UUID.randomUUID().toString()
        // Scales the longer side down to 320 and never enlarges. A 1200x900 page gives 320/1200 ≈
        // 0.267 and a 320x240 thumbnail, while a 200x100 image keeps a scale of 1.
        val scale = minOf(1f, THUMBNAIL_SIZE.toFloat() / maxOf(image.width, image.height))
        // maxOf(1, …) keeps a very thin image from giving a zero side, which createScaledBitmap
        // rejects.
        val thumbnail = Bitmap.createScaledBitmap(image, maxOf(1, (image.width * scale).toInt()), maxOf(1, (image.height * scale).toInt()), true)
        file(id).writeBytes(bytes)
        thumbnailFile(id).outputStream().use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        val metadata = JSONObject()
            .put("page_id", id)
            .put("file_name", name)
            .put("sender", sender)
            .put("received_at", System.currentTimeMillis())
            .put("byte_size", bytes.size)
            .put("width", image.width)
            .put("height", image.height)
        // Written last: a page is listed only once its files are complete.
        metadataFile(id).writeText(metadata.toString())
        return metadata
    }

    /** The pages not yet acknowledged, oldest first. */
    fun list(): List<JSONObject> = root.listFiles { file -> file.name.endsWith(".json") }.orEmpty()
        .map { JSONObject(it.readText()) }
        .sortedBy { it.getLong("received_at") }

    /**
     * Renames the record's keys for the web page. The two URLs carry only the id, and the
     * WebView's request interception serves them.
     */
    fun publicJson(page: JSONObject): JSONObject {
        val id = page.getString("page_id")
        return JSONObject()
            .put("id", id)
            .put("name", page.getString("file_name"))
            .put("received_at", page.getLong("received_at"))
            .put("size", page.getLong("byte_size"))
            .put("width", page.getInt("width"))
            .put("height", page.getInt("height"))
            .put("page_url", "/__native-homework-scanner/pages/$id")
            .put("thumbnail_url", "/__native-homework-scanner/thumbnails/$id")
    }

    /**
     * Each id is checked while its three paths are built, before any of them is deleted. A bad id
     * therefore throws with its own files untouched, though earlier ids in the list are already
     * gone.
     */
    fun acknowledge(ids: List<String>) {
        ids.forEach { id ->
            listOf(file(id), thumbnailFile(id), metadataFile(id)).forEach { it.delete() }
        }
    }

    fun file(id: String): File = File(root, "${checked(id)}.jpg")

    fun thumbnailFile(id: String): File = File(root, "${checked(id)}.thumb.jpg")

    /**
     * Throws if the page has no record, for example after it was acknowledged.
     */
    fun metadata(id: String) = JSONObject(metadataFile(id).readText())

    private fun metadataFile(id: String) = File(root, "${checked(id)}.json")

    /** Only ids the store made reach a path, so web content never names another file. */
    private fun checked(id: String): String {
        // For example, "../x" fails here, so no path can leave the folder.
        require(ID_PATTERN.matches(id)) { "扫描页编号无效" }
        return id
    }

    private companion object {
        const val THUMBNAIL_SIZE = 320
        val ID_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    }
}
