/*
 * The local server: a small working replacement for the released Brisaria servers, which can't be
 * had here (graph.brisaria.com: REST calls, GraphQL by doc= and doc_id, mobile config, logging; and
 * the upload host). It serves only what the app calls, keeps real state in memory (accounts with
 * hashed passwords and tokens, mails with their links, uploads that become the user's sequences and
 * images, profiles, organizations, reports, data requests) and computes feeds, counts and
 * leaderboards from it. Plain http, bound to 127.0.0.1 only.
 *
 * Start: main() (the README's start command), or LocalServer.start(port) / stop(), or the JUnit rule
 * LocalServerRule, on the port of BuildConfig.SERVER (Maven property brisaria.server).
 */
package localserver

import com.brisaria.app.BuildConfig
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class LocalServer private constructor(val port: Int) {

    class Account(val id: String, var username: String, var email: String, val createdAt: Long) {
        var salt = ByteArray(16)
        var passwordHash = ""
        var confirmed = false
        var description: String? = null
        var photoId: String? = null
    }

    class Image(val id: String, val userId: String, val latitude: Double?, val longitude: Double?, val capturedAt: Long?, val bytes: ByteArray, val compassAngle: Double? = null)

    class Sequence(val key: String, val clusterId: String, val userId: String, val organizationId: String?, val createdAt: Long, val images: MutableList<Image>, val errorCode: String)

    class Organization(val id: String, val name: String, val description: String?, val members: MutableSet<String> = mutableSetOf())

    class Mail(val to: String, val subject: String, val link: String)

    class Kept(val method: String, val path: String, val query: Map<String, String>, val body: String)

    private class Nonce(val accountId: String, val purpose: String, val newEmail: String? = null)

    private class Upload(val userId: String, val name: String, val bytes: ByteArrayOutputStream = ByteArrayOutputStream())

    private class HttpError(val status: Int, val body: Any) : Exception()

    private val baseUrl = "http://127.0.0.1:$port"
    private val random = SecureRandom()
    private var lastId = 100_000_000_000_000L
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, String>()
    private val nonces = mutableMapOf<String, Nonce>()
    private val uploads = mutableMapOf<String, Upload>()
    private val handles = mutableMapOf<String, Upload>()
    private val photos = mutableMapOf<String, ByteArray>()
    private val dataRequests = mutableMapOf<String, Pair<String, Long>>()
    private val dataFiles = mutableMapOf<String, String>()

    val sequences = mutableListOf<Sequence>()
    val organizations = mutableListOf(Organization(nextId(), "Brisaria Street Team", "Volunteers mapping city streets"))
    val reports = mutableListOf<Triple<String, String, String?>>()
    val loggedEvents = mutableListOf<JsonElement>()
    /** The mobile config flags, "configName:paramName" to value; a flag not held here is off. */
    val mobileConfig = mutableMapOf("brisaria_android_analytics:ga_allowed" to true, "brisaria_android_analytics:firebase_crashlytics_allowed" to true)
    val outbox = mutableListOf<Mail>()
    val requests = mutableListOf<Kept>()

    private val gson = GsonBuilder().serializeNulls().create()
    private val socket = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) }
    private val threads = Executors.newCachedThreadPool()
    private val connections = ConcurrentHashMap.newKeySet<Socket>()

    fun account(email: String): Account? = accounts.values.firstOrNull { it.email.equals(email, true) }

    /** Makes the account with this email a member of the organization (organizations have no public call to join). */
    @Synchronized
    fun addMember(email: String, organization: Organization) {
        organization.members += account(email)!!.id
    }

    private fun nextId() = (++lastId).toString()
    private fun secret() = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // ---- plumbing: HTTP/1.1 on a plain socket, one request per connection. (The JDK's com.sun.net.httpserver
    // refuses the app's GraphQL GET URLs, whose query holds unencoded { } |, before any handler runs.)

    private class Call(val method: String, target: String, val headers: Map<String, String>, val body: ByteArray) {
        val path: String = URLDecoder.decode(target.substringBefore("?"), "UTF-8")
        val query: Map<String, String> = target.substringAfter("?", "").split("&").filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val authorization: String? = headers["authorization"]?.removePrefix("OAuth ")
        fun json(): JsonObject = runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrNull()
            ?: throw HttpError(400, error("Malformed JSON body"))
    }

    private fun accept() {
        while (!socket.isClosed) {
            val client = runCatching { socket.accept() }.getOrNull() ?: return
            connections += client
            threads.execute { runCatching { client.use { serve(it) } }; connections -= client }
        }
    }

    private fun serve(client: Socket) {
        val input = BufferedInputStream(client.getInputStream())
        fun line(): String? {
            val bytes = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b == -1) return if (bytes.size() == 0) null else bytes.toString(Charsets.ISO_8859_1)
                if (b == '\n'.code) return bytes.toString(Charsets.ISO_8859_1).trimEnd('\r')
                bytes.write(b)
            }
        }
        while (true) {
            val request = line()?.takeIf { it.isNotBlank() }?.split(" ") ?: return
            val headers = generateSequence { line()?.takeIf { it.isNotEmpty() } }
                .associate { it.substringBefore(":").trim().lowercase() to it.substringAfter(":").trim() }
            val body = if (headers["transfer-encoding"].equals("chunked", true)) {
                ByteArrayOutputStream().also { out ->
                    generateSequence { line()!!.substringBefore(";").trim().toInt(16).takeIf { it > 0 } }
                        .forEach { out.write(input.readNBytes(it)); line() }
                    while (line()?.isNotEmpty() == true) Unit
                }.toByteArray()
            } else {
                input.readNBytes(headers["content-length"]?.toInt() ?: 0)
            }
            val (status, type, bytes) = answer(Call(request[0], request[1], headers, body))
            client.getOutputStream().apply {
                write("HTTP/1.1 $status ${REASONS[status] ?: "Error"}\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
                write(bytes)
                flush()
            }
            // Every answer closes its connection, so no client keeps one to a server that a test has stopped.
            return
        }
    }

    private fun answer(call: Call): Triple<Int, String, ByteArray> {
        val binary = call.path.startsWith("/brisaria_public_uploads/")
        synchronized(this) {
            requests += Kept(call.method, call.path, call.query, if (binary) "<${call.body.size} bytes>" else String(call.body, Charsets.UTF_8))
        }
        val (status, body) = try {
            synchronized(this) { 200 to route(call) }
        } catch (e: HttpError) {
            e.status to e.body
        } catch (e: Exception) {
            500 to error(e.toString())
        }
        return when (body) {
            is ByteArray -> Triple(status, if (call.path.endsWith(".png")) "image/png" else "image/jpeg", body)
            else -> Triple(status, "application/json; charset=utf-8", gson.toJson(body).toByteArray())
        }
    }

    private fun route(call: Call): Any {
        val path = call.path
        val post = call.method == "POST"
        return when {
            path == "/login" && post -> login(call)
            path == "/signup" && post -> signup(call)
            path == "/logout" && post -> { user(call.authorization); tokens.remove(call.authorization); ok() }
            path == "/reset_password" && post -> resetPassword(call)
            path == "/update_password" && post -> updatePassword(call)
            path == "/verify_email" && post -> verifyEmail(call)
            path == "/request_update_email" && post -> requestEmailChange(call)
            path == "/update_email" && post -> updateEmail(call)
            path == "/pwd_key_fetch" -> {
                requireApp(call.query["access_token"]); valid(call.authorization)
                mapOf("key_id" to PasswordKey.KEY_ID, "public_key" to PasswordKey.publicKeyPem, "seconds_to_live" to PasswordKey.SECONDS_TO_LIVE)
            }
            path == "/location_search" -> { valid(call.authorization); search(call.query["query"].orEmpty()) }
            path == "/map_styles" -> {
                valid(call.authorization)
                mapOf("map_styles" to MAP_STYLES.map { (id, name) ->
                    mapOf("id" to id, "name" to name, "url" to "$baseUrl/map_styles/$id.json", "thumb_url" to "$baseUrl/map_styles/$id.png")
                })
            }
            path.startsWith("/map_styles/") -> mapStyle(path.substringAfterLast("/"))
            path == "/mobileconfig" || path == "/mobileconfigsessionless" -> {
                if (path == "/mobileconfig") user(call.authorization) else valid(call.authorization)
                mapOf("configs" to call.query["queries"].orEmpty().split(",").map { it.split(":", limit = 2) }.associate { (config, param) ->
                    config to mapOf("params" to listOf(mapOf("pname" to param, "bln" to if (mobileConfig["$config:$param"] == true) 1 else 0)))
                })
            }
            path == "/logging" && post -> { valid(call.authorization); loggedEvents += JsonParser.parseString(String(call.body, Charsets.UTF_8)); mapOf("success" to true) }
            path == "/graphql" && post -> graphQlById(call)
            path == "/graphql" -> graphQlByDoc(call)
            path.startsWith("/brisaria_public_uploads/") -> upload(call, path.substringAfterLast("/"))
            path.startsWith("/images/") -> { valid(call.authorization); image(path.substringAfterLast("/")) }
            path.startsWith("/thumbnails/") -> images().firstOrNull { it.id == path.substringAfterLast("/") }?.bytes ?: notFound()
            path.startsWith("/profile_photos/") -> photos[path.substringAfterLast("/")] ?: notFound()
            path.startsWith("/user_data/") -> dataFiles[path.substringAfterLast("/")]?.let { JsonParser.parseString(it) } ?: notFound()
            else -> notFound()
        }
    }

    private fun notFound(): Nothing = throw HttpError(404, error("Unknown path"))
    private fun ok() = mapOf("success" to true)
    private fun error(message: String) = mapOf("error" to mapOf("message" to message))

    /** The error object that login, signup and the password calls read. */
    private fun userError(subcode: Int?, title: String, message: String): Nothing = throw HttpError(
        400, mapOf("error" to mapOf("message" to message, "error_user_title" to title, "error_user_msg" to message) +
            (subcode?.let { mapOf("error_subcode" to it) } ?: emptyMap()))
    )

    private fun requireApp(token: String?) {
        if (token != APP_TOKEN) throw HttpError(401, error("Invalid application token"))
    }

    private fun user(token: String?): Account = tokens[token]?.let { accounts[it] } ?: throw HttpError(401, error("Invalid OAuth access token"))

    /** The signed-in account for a user token, null for the app's own token; any other token is refused. */
    private fun valid(token: String?): Account? = if (token == APP_TOKEN) null else user(token)

    // ---- accounts

    private fun hash(password: String, salt: ByteArray) = Base64.getEncoder().encodeToString(
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
    )

    private fun setPassword(account: Account, password: String) {
        random.nextBytes(account.salt)
        account.passwordHash = hash(password, account.salt)
    }

    private fun password(sent: String?): String {
        val (password) = try {
            PasswordKey.open(sent.orEmpty())
        } catch (e: PasswordKey.Undecryptable) {
            userError(2779005, "Password error", e.message!!)
        }
        if (password.isEmpty()) userError(null, "Password required", "Enter a password")
        return password
    }

    private fun mail(to: String, subject: String, action: String, nonce: String, email: String) {
        val link = "https://www.brisaria.com/app/$action?nonce=$nonce&email=${URLEncoder.encode(email, "UTF-8")}"
        outbox += Mail(to, subject, link)
        println("Local server mail to $to: $subject $link")
    }

    private fun newNonce(nonce: Nonce) = secret().also { nonces[it] = nonce }

    private fun takeNonce(value: String?, purpose: String, account: Account?): Nonce {
        val nonce = nonces[value]?.takeIf { it.purpose == purpose && (account == null || it.accountId == account.id) }
            ?: userError(null, "Link expired", "This link is no longer valid")
        nonces.remove(value)
        return nonce
    }

    private fun login(call: Call): Any {
        requireApp(call.query["access_token"])
        val body = call.json()
        val account = account(body.get("email")?.asString.orEmpty())
            ?: userError(1348028, "Incorrect email", "The email you entered doesn't match any account")
        if (hash(password(body.get("password")?.asString), account.salt) != account.passwordHash) {
            userError(1348092, "Incorrect password", "The password you entered is incorrect")
        }
        if (!account.confirmed) userError(3404005, "Email not confirmed", "Confirm your email with the link we sent you")
        val token = secret()
        tokens[token] = account.id
        return mapOf("access_token" to token, "user_id" to account.id)
    }

    private fun signup(call: Call): Any {
        requireApp(call.query["access_token"])
        val body = call.json()
        val email = body.get("email")?.asString.orEmpty().trim()
        val username = body.get("username")?.asString.orEmpty().trim()
        if (!EMAIL.matches(email)) userError(1691004, "Invalid email", "Enter a valid email address")
        if (!USERNAME.matches(username)) userError(3404006, "Invalid username", "Use 3 to 32 letters, digits, '.', '_' or '-'")
        if (account(email) != null) userError(3404007, "Email taken", "An account with this email already exists")
        if (accounts.values.any { it.username.equals(username, true) }) userError(3404008, "Username taken", "This username is taken")
        val account = Account(nextId(), username, email, System.currentTimeMillis() / 1000)
        setPassword(account, password(body.get("password")?.asString))
        accounts[account.id] = account
        mail(email, "Confirm your email", "verify_email", newNonce(Nonce(account.id, "verify")), email)
        return ok()
    }

    private fun verifyEmail(call: Call): Any {
        requireApp(call.authorization)
        val body = call.json()
        val account = account(body.get("email")?.asString.orEmpty()) ?: userError(1348028, "Incorrect email", "Unknown email")
        takeNonce(body.get("nonce")?.asString, "verify", account)
        account.confirmed = true
        return ok()
    }

    private fun resetPassword(call: Call): Any {
        requireApp(call.query["access_token"])
        val email = call.json().get("email")?.asString.orEmpty()
        val account = account(email) ?: userError(1348028, "Incorrect email", "The email you entered doesn't match any account")
        mail(account.email, "Reset your password", "reset_password", newNonce(Nonce(account.id, "reset")), account.email)
        return ok()
    }

    private fun updatePassword(call: Call): Any {
        requireApp(call.query["access_token"])
        val body = call.json()
        val account = account(body.get("email")?.asString.orEmpty()) ?: userError(1348028, "Incorrect email", "Unknown email")
        takeNonce(body.get("nonce")?.asString, "reset", account)
        setPassword(account, password(body.get("password")?.asString))
        account.confirmed = true
        tokens.values.removeAll { it == account.id }
        return ok()
    }

    private fun requestEmailChange(call: Call): Any {
        val account = user(call.authorization)
        val email = call.json().get("new_email")?.asString.orEmpty().trim()
        if (!EMAIL.matches(email)) throw HttpError(400, error("Enter a valid email address"))
        if (account(email) != null) throw HttpError(400, error("An account with this email already exists"))
        mail(email, "Confirm your new email", "update_email", newNonce(Nonce(account.id, "email", email)), email)
        return ok()
    }

    private fun updateEmail(call: Call): Any {
        val account = user(call.authorization)
        val nonce = takeNonce(call.json().get("nonce")?.asString, "email", account)
        if (account(nonce.newEmail!!) != null) throw HttpError(400, error("An account with this email already exists"))
        account.email = nonce.newEmail
        return ok()
    }

    private fun deleteAccount(account: Account, deleteImages: Boolean) {
        accounts.remove(account.id)
        tokens.values.removeAll { it == account.id }
        if (deleteImages) sequences.removeAll { it.userId == account.id }
        organizations.forEach { it.members.remove(account.id) }
    }

    // ---- places, images, leaderboards

    private fun images() = sequences.flatMap { it.images }

    /** The viewer page's image API: who took the image, when, where it stands and faces, and its sequence. */
    private fun image(id: String): Any {
        val sequence = sequences.firstOrNull { s -> s.images.any { it.id == id } } ?: notFound()
        val image = sequence.images.first { it.id == id }
        return mapOf("id" to id, "creator" to accounts[image.userId]?.let { mapOf("id" to it.id, "username" to it.username) },
            "captured_at" to image.capturedAt, "geometry" to mapOf("type" to "Point", "coordinates" to listOfNotNull(image.longitude, image.latitude)),
            "compass_angle" to image.compassAngle, "sequence" to sequence.key)
    }

    private fun search(query: String): Any {
        val matches = PLACES.filter { query.isNotBlank() && it.name.contains(query.trim(), true) }
            .sortedBy { if (it.name.startsWith(query.trim(), true)) 0 else 1 }
        val reported = reports.map { it.first }.toSet()
        return mapOf("results" to matches.map { place ->
            mapOf("key" to place.key, "name" to place.name, "type" to place.type, "coordinates" to place.center,
                "images" to sequences.sortedByDescending { it.createdAt }.flatMap { it.images }
                    .filter { it.id !in reported && it.latitude != null && place.contains(it.latitude, it.longitude!!) }
                    .take(10).map { it.id })
        })
    }

    private fun leaderboard(locationKey: String): Any {
        val place = PLACES.firstOrNull { it.key == locationKey }
        if (place == null && locationKey != "global") throw HttpError(400, mapOf("errors" to listOf(mapOf("message" to "Unknown location"))))
        val now = System.currentTimeMillis() / 1000
        fun period(days: Long?) = sequences.filter { days == null || it.createdAt > now - days * 86400 }
            .flatMap { sequence -> sequence.images.filter { place == null || (it.latitude != null && place.contains(it.latitude, it.longitude!!)) } }
            .groupingBy { it.userId }.eachCount()
            .mapNotNull { (id, count) -> accounts[id]?.let { it to count } }
            .sortedByDescending { it.second }
            .map { (account, count) -> mapOf("count" to count, "user" to userJson(account)) }
        return mapOf("data" to mapOf("user_leaderboards" to mapOf("week" to period(7), "month" to period(30), "lifetime" to period(null))))
    }

    private fun userJson(account: Account) =
        mapOf("id" to account.id, "username" to account.username, "profile_photo_url" to account.photoId?.let { "$baseUrl/profile_photos/$it" })

    private fun profileJson(account: Account, withEmail: Boolean) = userJson(account) + mapOf(
        "description" to account.description, "created_at_seconds" to account.createdAt, "email" to account.email.takeIf { withEmail }
    )

    private fun kilometres(sequence: Sequence) = sequence.images.filter { it.latitude != null }.zipWithNext { a, b ->
        val dLat = Math.toRadians(b.latitude!! - a.latitude!!)
        val dLon = Math.toRadians(b.longitude!! - a.longitude!!)
        12742 * asin(sqrt(sin(dLat / 2).pow(2) + cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2).pow(2)))
    }.sum()

    private fun feedNode(sequence: Sequence): Map<String, Any?> {
        val first = sequence.images.firstOrNull()
        val thumb = first?.let { "$baseUrl/thumbnails/${it.id}" }
        val place = first?.latitude?.let { lat -> PLACES.firstOrNull { it.type == "city" && it.contains(lat, first.longitude!!) } ?: PLACES.firstOrNull { it.contains(lat, first.longitude!!) } }
        return mapOf(
            "sequence_key" to sequence.key, "created_at_seconds" to sequence.createdAt,
            "captured_at_seconds" to ((first?.capturedAt ?: 0) / 1000), "thumb_url" to thumb, "status" to "FINISHED",
            "cluster_id" to sequence.clusterId, "type" to "images", "item_count" to sequence.images.size, "image_id" to first?.id,
            "anonymization_status" to "FINISHED", "initial_processing_status" to "FINISHED", "tiler_status" to "FINISHED",
            "timezone" to (place?.timezone ?: "Etc/UTC").uppercase().replace("/", "_"), "error_code" to sequence.errorCode,
            "first_image" to mapOf("thumb_512_url" to thumb),
        )
    }

    private fun mapStyle(file: String): Any {
        val (_, name, colour) = MAP_STYLES.firstOrNull { it.first == file.substringBeforeLast(".") } ?: notFound()
        if (file.endsWith(".json")) {
            return mapOf("version" to 8, "name" to name, "sources" to emptyMap<String, Any>(),
                "layers" to listOf(mapOf("id" to "background", "type" to "background", "paint" to mapOf("background-color" to colour))))
        }
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.decode(colour); fillRect(0, 0, 64, 64) }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    // ---- uploads

    private fun upload(call: Call, sessionKey: String): Any {
        val account = user(call.authorization)
        val upload = uploads.getOrPut("${account.id}/$sessionKey") { Upload(account.id, call.headers["x-entity-name"] ?: sessionKey) }
        if (call.method != "POST") return mapOf("offset" to upload.bytes.size(), "dc" to "local")
        val offset = call.headers["offset"]?.toLongOrNull() ?: 0
        if (offset != upload.bytes.size().toLong()) throw HttpError(400, error("Offset $offset doesn't match the ${upload.bytes.size()} bytes received"))
        upload.bytes.write(call.body)
        val total = call.headers["x-entity-length"]?.toLongOrNull() ?: upload.bytes.size().toLong()
        if (upload.bytes.size() < total) return mapOf("h" to null)
        uploads.remove("${account.id}/$sessionKey")
        return mapOf("h" to secret().also { handles[it] = upload })
    }

    private fun finishUpload(account: Account, variables: JsonObject): Any {
        val data = variables.getAsJsonObject("data")
        val upload = handles.remove(data.get("file_handle")?.asString)?.takeIf { it.userId == account.id }
            ?: return mapOf("data" to mapOf("finish_upload" to null), "errors" to listOf(mapOf("message" to "Unknown file handle", "code" to 3404018)))
        val organizationId = data.get("organization_id")?.takeIf { !it.isJsonNull }?.asString
        if (organizationId != null && organizations.none { it.id == organizationId && account.id in it.members }) {
            return mapOf("data" to mapOf("finish_upload" to null), "errors" to listOf(mapOf("message" to "Not a member of organization $organizationId", "code" to 403)))
        }
        val manifest = runCatching { JsonParser.parseString(upload.bytes.toString(Charsets.UTF_8)).asJsonObject }.getOrNull()
        val images = manifest?.getAsJsonArray("image_handles")?.map { handle ->
            val bytes = handles.remove(handle.asString)?.bytes?.toByteArray() ?: ByteArray(0)
            val exif = Exif.read(bytes)
            Image(nextId(), account.id, exif?.latitude, exif?.longitude, exif?.capturedAtMillis, bytes, exif?.heading) to exif
        }.orEmpty().sortedBy { it.first.capturedAt ?: 0 }
        val errorCode = when {
            manifest == null || images.isEmpty() -> "UPLOAD_UNRETRIEVABLE"
            images.any { it.second == null } -> "CORRUPT_IMAGE_DATA"
            images.any { it.first.latitude == null || it.first.longitude == null } -> "INVALID_GPS_DATA"
            images.any { it.first.capturedAt == null } -> "INVALID_CAPTURE_TIME"
            images.any { it.first.capturedAt!! > System.currentTimeMillis() + 86_400_000 } -> "CAPTURE_TIME_IN_FUTURE"
            else -> "UNSET"
        }
        val sequence = Sequence(secret().take(22), nextId(), account.id, organizationId, System.currentTimeMillis() / 1000, images.map { it.first }.toMutableList(), errorCode)
        sequences += sequence
        println("Local server sequence ${sequence.key} of ${account.username}${organizations.firstOrNull { it.id == organizationId }?.let { " for ${it.name}" }.orEmpty()}: ${images.size} images at ${images.map { "%.5f,%.5f".format(it.first.latitude, it.first.longitude) }} ($errorCode)")
        return mapOf("data" to mapOf("finish_upload" to mapOf("cluster" to mapOf("id" to sequence.clusterId))))
    }

    // ---- GraphQL

    private fun graphQlById(call: Call): Any {
        val body = call.json()
        val token = call.authorization ?: call.query["access_token"]
        val variables = body.get("variables")?.let { if (it.isJsonPrimitive) JsonParser.parseString(it.asString) else it }?.asJsonObject ?: JsonObject()
        fun string(name: String) = variables.get(name)?.takeIf { !it.isJsonNull }?.asString
        return when (body.get("doc_id")?.asString) {
            "9541386835928714" -> { valid(token); leaderboard(string("locationKey") ?: "global") }
            "6718011404946468" -> {
                val self = valid(token)
                val account = accounts.values.firstOrNull { it.username.equals(string("username"), true) }
                mapOf("data" to mapOf("user_by_username" to account?.let { profileJson(it, it == self) }))
            }
            "8943322145751005" -> {
                val self = valid(token)
                val account = accounts[string("userId")]
                mapOf("data" to mapOf("fetch__User" to account?.let { profileJson(it, it == self) }),
                    "errors" to if (account == null) listOf(mapOf("message" to "Not found", "description" to "No user with this id")) else null)
            }
            "9155168287916451" -> {
                valid(token)
                val all = sequences.filter { it.userId == string("id") }.sortedByDescending { it.createdAt }
                val from = string("cursor")?.toIntOrNull() ?: 0
                val to = minOf(all.size, from + (variables.get("pageSize")?.asInt ?: 20))
                mapOf("data" to mapOf("fetch__User" to mapOf("feed" to mapOf("nodes" to all.subList(minOf(from, to), to).map { feedNode(it) },
                    "page_info" to mapOf("start_cursor" to from.toString(), "end_cursor" to to.toString(), "has_next_page" to (to < all.size), "has_previous_page" to (from > 0))))))
            }
            "6497151663731127" -> {
                valid(token)
                val image = images().firstOrNull { it.id == string("imageId") }
                mapOf("data" to mapOf("fetch__MapImage" to image?.let { mapOf("geometry" to mapOf("coordinates" to listOfNotNull(it.longitude, it.latitude))) }))
            }
            "28282317461359596" -> {
                val account = user(token)
                val username = string("username")
                if (username != null && (!USERNAME.matches(username) || accounts.values.any { it != account && it.username.equals(username, true) })) {
                    mapOf("data" to mapOf("update_user" to null), "errors" to listOf(mapOf("code" to 3404008, "message" to "Username not available", "description" to "This username is taken or invalid")))
                } else {
                    username?.let { account.username = it }
                    string("description")?.let { account.description = it }
                    mapOf("data" to mapOf("update_user" to mapOf("username" to account.username, "description" to account.description)))
                }
            }
            "8734608726608917" -> {
                val account = user(token)
                val bytes = Base64.getMimeDecoder().decode(string("baseImage").orEmpty())
                // An empty picture is how the app removes its profile photo.
                val id = if (bytes.isEmpty()) null else nextId().also { photos[it] = bytes }
                account.photoId?.let(photos::remove)
                account.photoId = id
                mapOf("data" to mapOf("upsert_user_profile_photo" to mapOf("id" to id)))
            }
            "7748468805249146" -> {
                val account = user(token)
                val ids = variables.getAsJsonArray("ids")?.map { it.asString }.orEmpty().toSet()
                sequences.removeAll(sequences.filter { it.userId == account.id && it.images.removeAll { image -> image.id in ids } && it.images.isEmpty() })
                println("Local server deletion by ${account.username} of images $ids")
                mapOf("data" to mapOf("request_images_deletion" to mapOf("is_approved" to true, "id" to nextId())))
            }
            "9068654383263839" -> {
                val account = user(token)
                mapOf("data" to mapOf("fetch__User" to mapOf("user_data_requests" to mapOf("nodes" to
                    dataRequests.filter { it.value.first == account.id }.map { (id, request) -> dataRequestJson(id, request.second) }))))
            }
            "9560343174078920" -> {
                val account = user(token)
                val id = nextId()
                val created = System.currentTimeMillis() / 1000
                dataRequests[id] = account.id to created
                dataFiles[id] = gson.toJson(mapOf("account" to profileJson(account, true),
                    "sequences" to sequences.filter { it.userId == account.id }.map { feedNode(it) + ("image_ids" to it.images.map { image -> image.id }) },
                    "organizations" to organizations.filter { account.id in it.members }.map { it.name }))
                mapOf("data" to mapOf("request_user_data_download" to dataRequestJson(id, created)))
            }
            "24444927995108787" -> finishUpload(user(token), variables)
            else -> throw HttpError(400, mapOf("errors" to listOf(mapOf("message" to "Unknown doc_id"))))
        }
    }

    private fun dataRequestJson(id: String, created: Long) =
        mapOf("id" to id, "created_at_seconds" to created, "is_completed" to (id in dataFiles), "user_data_file_url" to "$baseUrl/user_data/$id")

    private fun graphQlByDoc(call: Call): Any {
        val doc = call.query["doc"] ?: throw HttpError(400, error("doc is missing"))
        fun argument(name: String) = Regex("$name:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,)\\s]+)").find(doc)?.groupValues?.get(1)
            ?.let { if (it.startsWith("\"")) JsonParser.parseString(it).asString else it }
        return when {
            "request_user_account_deletion" in doc -> {
                val account = user(call.authorization)
                if (argument("user_id") != account.id) throw HttpError(403, error("Can only delete your own account"))
                deleteAccount(account, argument("delete_images") == "true")
                mapOf("data" to mapOf("request_user_account_deletion" to mapOf("id" to account.id)))
            }
            "report_image" in doc -> {
                user(call.authorization)
                val imageId = argument("image_id") ?: throw HttpError(400, error("image_id is missing"))
                images().firstOrNull { it.id == imageId } ?: throw HttpError(404, error("No image $imageId"))
                reports += Triple(imageId, argument("reason").orEmpty(), argument("comment"))
                println("Local server report of image $imageId: ${argument("reason")}")
                mapOf("data" to mapOf("report_image" to mapOf("id" to nextId())))
            }
            "fetch__MissionLeaderboards" in doc -> {
                valid(call.authorization)
                val account = accounts[argument("id")]
                mapOf("data" to mapOf("fetch__MissionLeaderboards" to account?.let {
                    val own = sequences.filter { it.userId == account.id }
                    mapOf("total_km" to own.sumOf { kilometres(it) }, "total_images" to own.sumOf { it.images.size }, "username" to account.username)
                }))
            }
            "fetch__User" in doc -> {
                val self = valid(call.authorization)
                val account = accounts[argument("id")] ?: return mapOf("data" to mapOf("fetch__User" to null))
                mapOf("data" to mapOf("fetch__User" to when {
                    "organizations" in doc -> {
                        if (self != account) throw HttpError(403, error("Organizations are private"))
                        mapOf("organizations" to mapOf("nodes" to organizations.filter { account.id in it.members }.map {
                            mapOf("id" to it.id, "name" to it.name, "description" to it.description, "profile_photo_url" to null)
                        }))
                    }
                    "nodes" in doc -> {
                        val all = sequences.filter { it.userId == account.id }.sortedByDescending { it.createdAt }
                        val from = argument("after")?.toIntOrNull() ?: 0
                        val to = minOf(all.size, from + (argument("first")?.toIntOrNull() ?: 20))
                        mapOf("feed" to mapOf("count" to all.size, "nodes" to all.subList(minOf(from, to), to).map { feedNode(it) },
                            "page_info" to mapOf("start_cursor" to from.toString(), "end_cursor" to to.toString(), "has_next_page" to (to < all.size))))
                    }
                    "feed" in doc -> mapOf("feed" to mapOf("count" to sequences.count { it.userId == account.id }))
                    else -> mapOf("username" to account.username)
                }))
            }
            else -> throw HttpError(400, mapOf("errors" to listOf(mapOf("message" to "Unknown query"))))
        }
    }

    companion object {
        /** The app's own token, "MLY|<APP_ID>|<APP_CLIENT_TOKEN>" of the build. */
        val APP_TOKEN = "MLY|${BuildConfig.APP_ID}|${BuildConfig.APP_CLIENT_TOKEN}"
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val USERNAME = Regex("[A-Za-z0-9_.-]{3,32}")
        private val REASONS = mapOf(200 to "OK", 400 to "Bad Request", 401 to "Unauthorized", 403 to "Forbidden", 404 to "Not Found", 500 to "Internal Server Error")

        /** The port of the build's server setting, BuildConfig.SERVER (for example http://127.0.0.1:8765). */
        val configuredPort: Int
            get() = URI(BuildConfig.SERVER).port.takeIf { it > 0 && BuildConfig.SERVER.startsWith("http://127.0.0.1") }
                ?: throw IllegalStateException("BuildConfig.SERVER is ${BuildConfig.SERVER}, not a local http address: build with -Dbrisaria.server=http://127.0.0.1:<port>")

        @Volatile
        var running: LocalServer? = null
            private set

        @Synchronized
        fun start(port: Int = configuredPort): LocalServer {
            running?.let { return it }
            return LocalServer(port).also { server -> server.threads.execute { server.accept() }; running = server }
        }

        @Synchronized
        fun stop() {
            running?.let { it.socket.close(); it.connections.forEach(Socket::close); it.threads.shutdownNow() }
            running = null
        }
    }
}

/** Runs the local server until the process ends: `main [port]`, the port of BuildConfig.SERVER by default. */
fun main(args: Array<String>) {
    val server = LocalServer.start(args.firstOrNull()?.toInt() ?: LocalServer.configuredPort)
    println("Local Brisaria server on http://127.0.0.1:${server.port} (accounts get their confirmation links printed here)")
    Thread.currentThread().join()
}
