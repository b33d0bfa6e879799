/*
 * Connects to CalDAV and CardDAV servers with HTTP Basic auth, finds their calendars or address
 * books, turns stored iCalendar and vCard objects into JSON items, and writes events and contacts
 * back. connect runs discovery: a PROPFIND on the server, then on the principal if needed, then a
 * Depth 1 listing. Only then is the account stored through AndroidAccountVault. sync reads the
 * active account's saved collections, lists each one and parses the text with regexes. Every
 * network call goes through request, which first checks the URL with
 * DavUrlPolicy.requireSameOrigin against the account's serverUrl. Save and delete take the
 * "remote" object that parsing attaches to each item, so accountId, collectionUrl, objectUrl, etag
 * and uid survive the round trip.
 */
package studio.cyneza.mail

import android.util.Base64
import java.io.ByteArrayInputStream
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Element

object AndroidDavService {
    /**
     * Redirects are off for both plain and TLS hops, so a 3xx comes back as a status code and
     * fails the 2xx/207 checks instead of being followed. The Authorization header therefore only
     * goes to URLs that passed the origin check in request.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * optString yields an empty string when no active id is stored for a type.
     */
    fun list(): JSONObject {
        val state = AndroidAccountVault.read()
        return JSONObject()
            .put("caldav", AndroidAccountVault.publicDavAccounts("caldav"))
            .put("carddav", AndroidAccountVault.publicDavAccounts("carddav"))
            .put("activeCaldavId", state.optString("activeCaldavId"))
            .put("activeCarddavId", state.optString("activeCarddavId"))
    }

    /**
     * Steps run in this order: validate the type, parse the origin, require non-blank credentials,
     * then discover. Discovery must find at least one collection before anything is written, so
     * any failure leaves the vault untouched. The username is trimmed, but the password is kept
     * exactly as typed.
     */
    fun connect(input: JSONObject): JSONObject {
        val type = type(input.optString("type"))
        val serverUrl = input.optString("serverUrl").trim()
        val username = input.optString("username").trim()
        val password = input.optString("password")
        val origin = DavUrlPolicy.parseServerUrl(serverUrl)
        require(username.isNotBlank() && password.isNotBlank()) { "Enter the DAV username and password." }
        val collections = discoverCollections(origin.toString(), username, password, type)
        require(collections.length() > 0) { "No ${if (type == "caldav") "calendars" else "address books"} were found on this server." }
        // Each connect makes a new random id. The stored record holds the password, while the
        // returned config goes through publicDav, which leaves it out.
        val account = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("type", type)
            .put("serverUrl", origin.toString())
            .put("username", username)
            .put("password", password)
            .put("collections", collections)
        val stored = AndroidAccountVault.putDavAccount(type, account)
        return JSONObject()
            .put("config", publicDav(stored))
            .put("collections", collections)
            .put("accounts", list())
    }

    /**
     * The account is looked up before the lock is taken. The read-modify-write of the vault state
     * is synchronized on the AndroidAccountVault object, so it cannot interleave with other blocks
     * locked on that object.
     */
    fun activate(typeInput: String, id: String): JSONObject {
        val normalized = type(typeInput)
        val account = AndroidAccountVault.activeDav(normalized, id)
            ?: throw IllegalStateException("That DAV account could not be found.")
        synchronized(AndroidAccountVault) {
            val state = AndroidAccountVault.read()
            state.put(if (normalized == "caldav") "activeCaldavId" else "activeCarddavId", account.optString("id"))
            AndroidAccountVault.write(state)
        }
        return JSONObject().put("id", account.optString("id"))
    }

    fun remove(typeInput: String, id: String): JSONObject = AndroidAccountVault.removeDavAccount(type(typeInput), id)

    /**
     * Items from every collection of the active account go into one flat array. A require failure
     * in listObjects for any collection throws out of sync, so no partial result is returned.
     */
    fun sync(typeInput: String): JSONObject {
        val type = type(typeInput)
        val account = AndroidAccountVault.activeDav(type)
            ?: throw IllegalStateException("Connect a ${if (type == "caldav") "CalDAV" else "CardDAV"} server first.")
        val collectionType = if (type == "caldav") "calendar" else "addressbook"
        val items = JSONArray()
        val collections = account.optJSONArray("collections") ?: JSONArray()
        for (collectionIndex in 0 until collections.length()) {
            val collection = collections.getJSONObject(collectionIndex)
            listObjects(account, collection, type).forEach { resource ->
                val href = resource.optString("href")
                val data = resource.optString("data")
                // Objects with blank data add no items.
                if (data.isBlank()) return@forEach
                if (type == "caldav") {
                    parseCalendar(data, account, collection, resource).forEach(items::put)
                } else {
                    parseContacts(data, account, collection, resource).forEach(items::put)
                }
            }
        }
        return JSONObject().put("items", items).put("account", publicDav(account)).put("collectionType", collectionType)
    }

    /**
     * A blank accountId is passed to activeDav as null, and null is returned when no CalDAV
     * account comes back. For updates the stored uid and objectUrl are reused. A new event gets a
     * random uid, and its URL is the collection URL without a trailing slash plus "/" plus the
     * uid, for example ".../cal/" with uid "abc" gives ".../cal/abc".
     */
    fun saveEvent(input: JSONObject): JSONObject? {
        val remote = input.optJSONObject("remote") ?: JSONObject()
        val account = AndroidAccountVault.activeDav("caldav", remote.optString("accountId").ifBlank { null }) ?: return null
        val collections = account.optJSONArray("collections") ?: JSONArray()
        // With a blank collectionUrl, findCollection returns the first saved collection.
        val collection = findCollection(collections, remote.optString("collectionUrl"))
            ?: throw IllegalStateException("No writable calendar was found.")
        val uid = remote.optString("uid").ifBlank { UUID.randomUUID().toString() }
        val collectionUrl = collection.optString("url")
        val objectUrl = remote.optString("objectUrl").ifBlank { collectionUrl.trimEnd('/') + "/" + uid }
        val response = request(account, objectUrl, "PUT", calendarData(input, uid), mapOf("Content-Type" to "text/calendar; charset=utf-8"))
        // The etag is looked up as lowercase "etag" because request builds headers with OkHttp's
        // toMultimap, which lowercases names. If the server sends none, the previous etag from
        // remote is kept.
        require(response.code in 200..299) { "The calendar server rejected the event (${response.code})." }
        return JSONObject()
            .put("accountId", account.optString("id"))
            .put("collectionUrl", collectionUrl)
            .put("objectUrl", objectUrl)
            .put("etag", response.headers["etag"] ?: remote.optString("etag"))
            .put("uid", uid)
    }

    /**
     * A blank objectUrl means the event was never uploaded, so the method returns without a
     * request. A 404 counts as success, so deleting an object already gone on the server does not
     * throw.
     */
    fun deleteEvent(remote: JSONObject) {
        val account = AndroidAccountVault.activeDav("caldav", remote.optString("accountId"))
            ?: throw IllegalStateException("That calendar account could not be found.")
        val objectUrl = remote.optString("objectUrl")
        if (objectUrl.isBlank()) return
        val response = request(account, objectUrl, "DELETE")
        require(response.code in 200..299 || response.code == 404) { "The calendar server rejected the deletion (${response.code})." }
    }

    /**
     * Mirrors saveEvent for vCards: null without a CardDAV account, first collection when
     * collectionUrl is blank, and uid plus objectUrl reused or generated the same way.
     */
    fun saveContact(input: JSONObject): JSONObject? {
        val remote = input.optJSONObject("remote") ?: JSONObject()
        val account = AndroidAccountVault.activeDav("carddav", remote.optString("accountId").ifBlank { null }) ?: return null
        val collections = account.optJSONArray("collections") ?: JSONArray()
        val collection = findCollection(collections, remote.optString("collectionUrl"))
            ?: throw IllegalStateException("No writable address book was found.")
        val uid = remote.optString("uid").ifBlank { UUID.randomUUID().toString() }
        val collectionUrl = collection.optString("url")
        val objectUrl = remote.optString("objectUrl").ifBlank { collectionUrl.trimEnd('/') + "/" + uid }
        val response = request(account, objectUrl, "PUT", vcardData(input, uid), mapOf("Content-Type" to "text/vcard; charset=utf-8"))
        require(response.code in 200..299) { "The address book server rejected the contact (${response.code})." }
        return JSONObject()
            .put("accountId", account.optString("id"))
            .put("collectionUrl", collectionUrl)
            .put("objectUrl", objectUrl)
            .put("etag", response.headers["etag"] ?: remote.optString("etag"))
            .put("uid", uid)
    }

    /**
     * As with events, a blank objectUrl skips the request and a 404 is accepted.
     */
    fun deleteContact(remote: JSONObject) {
        val account = AndroidAccountVault.activeDav("carddav", remote.optString("accountId"))
            ?: throw IllegalStateException("That address book account could not be found.")
        val objectUrl = remote.optString("objectUrl")
        if (objectUrl.isBlank()) return
        val response = request(account, objectUrl, "DELETE")
        require(response.code in 200..299 || response.code == 404) { "The address book server rejected the deletion (${response.code})." }
    }

    /**
     * The origin check runs before the request is built, so no credentials leave for a URL that
     * fails it. The body's media type comes from the caller's Content-Type header. The caller's
     * headers are applied after Authorization and User-Agent, and header() replaces any earlier
     * value.
     */
    private fun request(
        account: JSONObject,
        url: String,
        method: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): HttpResult {
        DavUrlPolicy.requireSameOrigin(account.optString("serverUrl"), url)
        val requestBody = body?.toRequestBody(headers["Content-Type"]?.toMediaTypeOrNull())
        val request = Request.Builder()
            .url(url)
            .header("Authorization", basicAuth(account))
            .header("User-Agent", "ep-mail-Android")
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .method(method, requestBody)
            .build()
        // The body is read fully inside use, so the response is closed before returning. Each
        // header name maps only to its first value.
        httpClient.newCall(request).execute().use { response ->
            val responseHeaders = response.headers.toMultimap().mapValues { it.value.firstOrNull().orEmpty() }
            return HttpResult(response.code, response.body?.bytes() ?: ByteArray(0), responseHeaders)
        }
    }

    /**
     * A temporary account object, never stored, carries the credentials so request and basicAuth
     * can be used before the account exists.
     */
    private fun discoverCollections(serverUrl: String, username: String, password: String, type: String): JSONArray {
        val account = JSONObject().put("serverUrl", serverUrl).put("username", username).put("password", password)
        val homeType = if (type == "caldav") "calendar-home-set" else "addressbook-home-set"
        // A Depth 0 PROPFIND on the server URL asks for the home set and current-user-principal.
        // Any 2xx passes, and 207 Multi-Status is listed explicitly.
        var result = request(account, serverUrl, "PROPFIND", propfindBody(homeType), mapOf("Depth" to "0", "Content-Type" to "application/xml; charset=utf-8"))
        require(result.code in 200..299 || result.code == 207) { "Could not access the DAV server (${result.code})." }
        var xml = parseXml(result.body)
        // The home-set href is used directly when present and is resolved against serverUrl.
        // Otherwise the principal href is resolved against serverUrl and queried, and that
        // home-set href is resolved against the principal URL. A failed principal query yields
        // null rather than throwing.
        val directHome = findHref(xml, homeType)?.let { resolveUrl(serverUrl, it) }
        val homeUrl = directHome ?: findHref(xml, "current-user-principal")?.let { href ->
            val principal = resolveUrl(serverUrl, href)
            result = request(account, principal, "PROPFIND", propfindBody(homeType), mapOf("Depth" to "0", "Content-Type" to "application/xml; charset=utf-8"))
            if (result.code in 200..299 || result.code == 207) {
                xml = parseXml(result.body)
                findHref(xml, homeType)?.let { resolveUrl(principal, it) }
            } else null
        }
        // With no home set found, the server URL itself is listed with Depth 1.
        val listingUrl = homeUrl ?: serverUrl
        result = request(account, listingUrl, "PROPFIND", collectionBody(), mapOf("Depth" to "1", "Content-Type" to "application/xml; charset=utf-8"))
        require(result.code in 200..299 || result.code == 207) { "Could not discover DAV collections (${result.code})." }
        xml = parseXml(result.body)
        // A response counts as a collection when any descendant has this local name in any
        // namespace, such as a <calendar/> inside resourcetype.
        val marker = if (type == "caldav") "calendar" else "addressbook"
        val collections = JSONArray()
        val responses = xml.getElementsByTagNameNS("*", "response")
        for (index in 0 until responses.length) {
            // Only the response's own direct href child is read, so hrefs nested inside properties
            // are ignored. Responses without one are skipped.
            val response = responses.item(index) as? Element ?: continue
            val href = childText(response, "href") ?: continue
            val hasMarker = response.getElementsByTagNameNS("*", marker).length > 0
            if (!hasMarker) continue
            val url = resolveUrl(listingUrl, href)
            // When the server reports no displayname, the resolved URL is used as the name.
            val name = textContent(response, "displayname").orEmpty().ifBlank { url }
            collections.put(JSONObject().put("url", url).put("name", name))
        }
        return collections
    }

    /**
     * The Depth 1 PROPFIND asks for calendar-data and address-data inline. When the server leaves
     * them out, each object is fetched with GET, and a non-2xx GET drops that object without an
     * error.
     */
    private fun listObjects(account: JSONObject, collection: JSONObject, type: String): List<JSONObject> {
        val collectionUrl = collection.optString("url")
        val result = request(account, collectionUrl, "PROPFIND", collectionBody(), mapOf("Depth" to "1", "Content-Type" to "application/xml; charset=utf-8"))
        require(result.code in 200..299 || result.code == 207) { "Could not read DAV collection ${collection.optString("name")} (${result.code})." }
        val xml = parseXml(result.body)
        val responses = xml.getElementsByTagNameNS("*", "response")
        val objects = mutableListOf<JSONObject>()
        for (index in 0 until responses.length) {
            val response = responses.item(index) as? Element ?: continue
            val href = childText(response, "href") ?: continue
            val objectUrl = resolveUrl(collectionUrl, href)
            // Depth 1 also returns the collection itself; trailing slashes are trimmed, so
            // ".../cal/" and ".../cal" compare equal and that entry is skipped.
            if (objectUrl.trimEnd('/') == collectionUrl.trimEnd('/')) continue
            val inlineData = textContent(response, if (type == "caldav") "calendar-data" else "address-data")
            val data = if (!inlineData.isNullOrBlank()) inlineData else {
                val item = request(account, objectUrl, "GET")
                if (item.code !in 200..299) continue
                String(item.body, Charsets.UTF_8)
            }
            objects += JSONObject()
                .put("href", objectUrl)
                .put("etag", textContent(response, "getetag").orEmpty())
                .put("data", data)
        }
        return objects
    }

    private fun parseCalendar(data: String, account: JSONObject, collection: JSONObject, resource: JSONObject): List<JSONObject> {
        // Unfolding first joins continuation lines, so a property split across lines is read
        // whole. The lazy regex gives one match per VEVENT block.
        val unfolded = unfold(data)
        return Regex("BEGIN:VEVENT(.*?)END:VEVENT", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .findAll(unfolded).mapNotNull { match ->
                val block = match.groupValues[1]
                val props = parseProperties(block)
                val uid = props["UID"].orEmpty().ifBlank { UUID.randomUUID().toString() }
                // An event whose DTSTART cannot be parsed is dropped by mapNotNull. A block
                // without UID gets a random one, so its id changes on every sync.
                val start = parseDate(props["DTSTART"].orEmpty()) ?: return@mapNotNull null
                // The id joins the account id, the URL-encoded href and the URL-encoded uid with
                // colons. URLEncoder turns ':' into %3A, so the separators stay unambiguous.
                JSONObject()
                    .put("id", "${account.optString("id")}:${encode(resource.optString("href"))}:${encode(uid)}")
                    .put("title", unescape(props["SUMMARY"].orEmpty()).ifBlank { "(no title)" })
                    .put("date", start.first)
                    .put("time", start.second)
                    .put("with", Regex("(?im)^ATTENDEE[^:]*:(?:mailto:)?([^\\r\\n]+)").findAll(block).joinToString(", ") { it.groupValues[1].trim() })
                    .put("place", unescape(props["LOCATION"].orEmpty()))
                    .put("notes", unescape(props["DESCRIPTION"].orEmpty()))
                    .put("remote", JSONObject()
                        .put("accountId", account.optString("id"))
                        .put("collectionUrl", collection.optString("url"))
                        .put("objectUrl", resource.optString("href"))
                        .put("etag", resource.optString("etag"))
                        .put("uid", uid))
            }.toList()
    }

    /**
     * Cards without a non-blank FN are dropped. A missing UID leaves an empty uid segment in the
     * id and in remote.
     */
    private fun parseContacts(data: String, account: JSONObject, collection: JSONObject, resource: JSONObject): List<JSONObject> {
        return Regex("BEGIN:VCARD(.*?)END:VCARD", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .findAll(unfold(data)).mapNotNull { match ->
                val block = match.groupValues[1]
                val props = parseProperties(block)
                val name = unescape(props["FN"].orEmpty()).trim()
                if (name.isBlank()) return@mapNotNull null
                JSONObject()
                    .put("id", "${account.optString("id")}:${encode(resource.optString("href"))}:${encode(props["UID"].orEmpty())}")
                    .put("name", name)
                    .put("email", unescape(props["EMAIL"].orEmpty()))
                    .put("note", unescape(props["NOTE"].orEmpty()))
                    .put("initials", name.split(Regex("\\s+")).mapNotNull { it.firstOrNull()?.toString() }.joinToString("").take(2).uppercase(Locale.getDefault()))
                    .put("color", "")
                    .put("remote", JSONObject()
                        .put("accountId", account.optString("id"))
                        .put("collectionUrl", collection.optString("url"))
                        .put("objectUrl", resource.optString("href"))
                        .put("etag", resource.optString("etag"))
                        .put("uid", props["UID"].orEmpty()))
            }.toList()
    }

    /**
     * A blank time makes an all-day event with DTSTART;VALUE=DATE and no DTEND. Otherwise the
     * start is the date plus HHmm00, and the end is always 60 minutes later.
     */
    private fun calendarData(event: JSONObject, uid: String): String {
        val date = event.optString("date").replace("-", "")
        val time = event.optString("time")
        val start = if (time.isBlank()) "DTSTART;VALUE=DATE:$date" else "DTSTART;TZID=UTC:${date}T${time.replace(":", "")}00"
        val end = if (time.isBlank()) "" else {
            val parts = time.split(":")
            // Example: time "23:30" gives 23*60+30+60 = 1470 minutes. That is not below 1440, so
            // the end is 003000 on the date advanced one day through LocalDate.
            val minutes = (parts.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (parts.getOrNull(1)?.toIntOrNull() ?: 0) + 60
            val endValue = String.format(Locale.ROOT, "%02d%02d00", (minutes / 60) % 24, minutes % 60)
            val endDate = if (minutes < 24 * 60) date else LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)
            "DTEND;TZID=UTC:${endDate}T$endValue\r\n"
        }
        // Every line ends in CRLF; $end already carries its own. property leaves out blank title,
        // place and notes entirely.
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Example Works//ep-mail CalDAV\r\nBEGIN:VEVENT\r\nUID:${escape(uid)}\r\nDTSTAMP:${utcNow()}\r\n$start\r\n$end${property("SUMMARY", event.optString("title"))}${property("LOCATION", event.optString("place"))}${property("DESCRIPTION", event.optString("notes"))}END:VEVENT\r\nEND:VCALENDAR\r\n"
    }

    /**
     * The first word of the name becomes the given name and the rest the family name, so "A B C"
     * writes N:B C;A;;;. EMAIL is always written, even when blank, while NOTE is written only when
     * non-blank.
     */
    private fun vcardData(contact: JSONObject, uid: String): String {
        val parts = contact.optString("name").trim().split(Regex("\\s+"))
        val given = parts.firstOrNull().orEmpty()
        val family = parts.drop(1).joinToString(" ")
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:${escape(uid)}\r\nFN:${escape(contact.optString("name"))}\r\nN:${escape(family)};${escape(given)};;;\r\nEMAIL:${escape(contact.optString("email"))}\r\n${if (contact.optString("note").isBlank()) "" else "NOTE:${escape(contact.optString("note"))}\r\n"}END:VCARD\r\n"
    }

    /**
     * The home-set property is requested in both the CalDAV and CardDAV namespaces. findHref
     * matches by local name in any namespace, so either form is found.
     */
    private fun propfindBody(homeSet: String): String = """<?xml version="1.0" encoding="utf-8"?>
        <d:propfind xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav" xmlns:a="urn:ietf:params:xml:ns:carddav">
          <d:prop><d:current-user-principal/><d:displayname/><c:$homeSet/><a:$homeSet/></d:prop>
        </d:propfind>""".trimIndent()

    /**
     * Used both to list collections during discovery and to list objects within a collection.
     */
    private fun collectionBody(): String = """<?xml version="1.0" encoding="utf-8"?>
        <d:propfind xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav" xmlns:a="urn:ietf:params:xml:ns:carddav">
          <d:prop><d:resourcetype/><d:displayname/><d:getetag/><c:calendar-data/><a:address-data/></d:prop>
        </d:propfind>""".trimIndent()

    /**
     * Namespace awareness is required because every lookup uses getElementsByTagNameNS with a
     * wildcard namespace. With DOCTYPE disallowed, a response containing one makes parse throw,
     * and that error reaches the caller.
     */
    private fun parseXml(bytes: ByteArray): Document {
        val builderFactory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            isXIncludeAware = false
            isExpandEntityReferences = false
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        }
        val builder = builderFactory.newDocumentBuilder()
        return builder.parse(ByteArrayInputStream(bytes))
    }

    /**
     * Returns the first non-blank href, trimmed, found under any element with this local name, or
     * null when there is none.
     */
    private fun findHref(document: Document, propertyName: String): String? {
        val nodes = document.getElementsByTagNameNS("*", propertyName)
        for (index in 0 until nodes.length) {
            val property = nodes.item(index) as? Element ?: continue
            val href = property.getElementsByTagNameNS("*", "href").item(0)?.textContent
            if (!href.isNullOrBlank()) return href.trim()
        }
        return null
    }

    /**
     * Searches all descendants, not only direct children. Returns null only when no element
     * matches, so an empty element yields "".
     */
    private fun textContent(element: Element, propertyName: String): String? =
        element.getElementsByTagNameNS("*", propertyName).let { if (it.length == 0) null else it.item(0)?.textContent?.trim() }

    /**
     * Unlike textContent, this looks only at direct children, so a response's own href is not
     * confused with hrefs inside its properties.
     */
    private fun childText(element: Element, childName: String): String? {
        val children = element.childNodes
        for (index in 0 until children.length) (children.item(index) as? Element)
            ?.takeIf { it.localName == childName }?.textContent?.trim()?.let { return it }
        return null
    }

    /**
     * Relative hrefs are resolved by java.net.URL, so a path like "/cal/x/" keeps the base's
     * scheme and host. A malformed base or href throws MalformedURLException.
     */
    private fun resolveUrl(base: String, href: String): String = URL(URL(base), href).toString()

    /**
     * NO_WRAP keeps the Base64 text on one line, as a header value needs.
     */
    private fun basicAuth(account: JSONObject): String {
        val raw = "${account.optString("username")}:${account.optString("password")}"
        return "Basic " + Base64.encodeToString(raw.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    /**
     * Copies only the fields shown to callers, without the password.
     */
    private fun publicDav(account: JSONObject): JSONObject = JSONObject()
        .put("id", account.optString("id"))
        .put("serverUrl", account.optString("serverUrl"))
        .put("username", account.optString("username"))
        .put("collections", account.optJSONArray("collections") ?: JSONArray())

    /**
     * The check is case-sensitive and returns the input unchanged.
     */
    private fun type(value: String): String = value.also {
        require(it == "caldav" || it == "carddav") { "Choose a supported CalDAV or CardDAV account." }
    }

    /**
     * A blank url returns the first collection; otherwise only an exact string match counts. An
     * empty array returns null.
     */
    private fun findCollection(collections: JSONArray, url: String): JSONObject? {
        for (index in 0 until collections.length()) {
            val collection = collections.getJSONObject(index)
            if (url.isBlank() || collection.optString("url") == url) return collection
        }
        return null
    }

    /**
     * Form-style encoding: spaces become '+', and ':' and '/' are percent-encoded.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
    /**
     * Backslashes are doubled first, so the backslashes added for newlines, commas and semicolons
     * are not doubled again.
     */
    private fun escape(value: String): String = value
        .replace("\\", "\\\\")
        .replace("\n", "\\n")
        .replace(",", "\\,")
        .replace(";", "\\;")

    /**
     * Reverses escape for text read from the server. Escaped newlines, commas and semicolons are
     * undone before doubled backslashes are collapsed.
     */
    private fun unescape(value: String): String = value
        .replace("\\n", "\n")
        .replace("\\,", ",")
        .replace("\\;", ";")
        .replace("\\\\", "\\")

    private fun property(name: String, value: String): String = if (value.isBlank()) "" else "$name:${escape(value)}\r\n"

    /**
     * A new SimpleDateFormat is built on each call, fixed to UTC. The output has the form
     * yyyyMMddTHHmmssZ.
     */
    private fun utcNow(): String =
        SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /**
     * A line break followed by a space or tab marks a folded continuation, and removing both
     * rejoins the line.
     */
    private fun unfold(data: String): String = data
        .replace("\r\n ", "")
        .replace("\n ", "")
        .replace("\r\n\t", "")
        .replace("\n\t", "")

    /**
     * The name is the text before the first colon, with parameters after ';' dropped and then
     * uppercased. For example "SUMMARY;LANGUAGE=en:Hi" stores SUMMARY -> "Hi". The first
     * occurrence wins, and lines with no colon or starting with one are skipped.
     */
    private fun parseProperties(block: String): Map<String, String> {
        val values = linkedMapOf<String, String>()
        block.lines().forEach { line ->
            val separator = line.indexOf(':')
            if (separator > 0) {
                val name = line.substring(0, separator).substringBefore(';').uppercase(Locale.ROOT)
                values.putIfAbsent(name, line.substring(separator + 1).trim())
            }
        }
        return values
    }

    /**
     * raw is normally already the value after the colon, and substringAfter keeps raw unchanged
     * when no colon exists. Eight characters mean a date only, with an empty time. Fifteen or more
     * have T and Z stripped and keep 14 digits, so "...T093000Z" gives time "09:30" with seconds
     * dropped. Other lengths, and any substring failure, give null.
     */
    private fun parseDate(raw: String): Pair<String, String>? {
        if (raw.isBlank()) return null
        val value = raw.substringAfter(':', raw)
        return try {
            when {
                value.length == 8 -> "${value.substring(0, 4)}-${value.substring(4, 6)}-${value.substring(6, 8)}" to ""
                value.length >= 15 -> {
                    val clean = value.replace("T", "").replace("Z", "").take(14)
                    "${clean.substring(0, 4)}-${clean.substring(4, 6)}-${clean.substring(6, 8)}" to "${clean.substring(8, 10)}:${clean.substring(10, 12)}"
                }
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Holds the status, the whole body as bytes, and one value per lowercase header name.
     */
    private data class HttpResult(val code: Int, val body: ByteArray, val headers: Map<String, String>)
}
