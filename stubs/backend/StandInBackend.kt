// Stands in for a Supabase backend: the HTTP front of the project (one host serving /auth/v1,
// /rest/v1, /storage/v1 and /functions/v1), here a JDK HttpServer on 127.0.0.1 with its data in
// memory. Tests call StandInBackend.start()/reset(); `main` runs it alone.
@file:JvmName("StandInMain")

package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

object StandInBackend {
    private const val STOP_KEY = "stubs.backend.stop"      // a Runnable that stops the bound server (any class loader)
    private const val RESET_KEY = "stubs.backend.reset"    // a Runnable that reloads the bound server's seed
    private const val OWNER_KEY = "stubs.backend.owner"    // identity of the instance bound now
    private const val UNREACHABLE_KEY = "standin.unreachable"

    private var server: HttpServer? = null
    private var executor: java.util.concurrent.ExecutorService? = null

    /** Starts the server on 127.0.0.1:[port] with a fresh copy of the seed; idempotent. */
    fun start(port: Int = 54321) {
        val props = System.getProperties()
        synchronized(props) {
            if (server != null && props[OWNER_KEY] === this) return
            (props[STOP_KEY] as? Runnable)?.run()   // an instance bound from another class loader
            val b = Backend(seedFile())
            val s = bind(port)
            s.createContext("/") { ex -> b.serve(ex) }
            val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "stand-in-backend").apply { isDaemon = true } }
            s.executor = pool
            s.start()
            server = s; executor = pool
            props[OWNER_KEY] = this
            props[STOP_KEY] = Runnable { stopLocal() }
            props[RESET_KEY] = Runnable { synchronized(b) { b.db.load() } }
        }
    }

    /** Throws away all data and reloads the seed (tests call this before each test). */
    fun reset() {
        val r = System.getProperties()[RESET_KEY] as? Runnable ?: error("StandInBackend is not started")
        r.run()
    }

    fun stop() {
        synchronized(System.getProperties()) { (System.getProperties()[STOP_KEY] as? Runnable)?.run() }
    }

    /** Makes every request fail at the socket level while true: the connection is closed without a response. */
    var unreachable: Boolean
        get() = System.getProperty(UNREACHABLE_KEY) == "true"
        set(value) { System.setProperty(UNREACHABLE_KEY, value.toString()) }

    private fun stopLocal() {
        val props = System.getProperties()
        synchronized(props) {
            server?.stop(0)
            executor?.shutdown()
            server = null; executor = null
            if (props[OWNER_KEY] === this) { props.remove(OWNER_KEY); props.remove(STOP_KEY); props.remove(RESET_KEY) }
        }
    }

    private fun bind(port: Int): HttpServer {
        repeat(50) {
            try { return HttpServer.create(InetSocketAddress("127.0.0.1", port), 64) } catch (e: BindException) { Thread.sleep(100) }
        }
        return HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
    }

    fun seedFile(): File = File(System.getProperty("standin.seed") ?: "stubs/seed.json")
}

/** Runs the stand-in alone: `-Dstandin.seed=… -Dstandin.port=…`, blocks until killed. */
fun main() {
    val port = System.getProperty("standin.port")?.toInt() ?: 54321
    StandInBackend.start(port)
    println("Stand-in backend on http://127.0.0.1:$port (seed ${StandInBackend.seedFile().absolutePath})")
    Thread.currentThread().join()
}

/** One HTTP request, decoded. */
class Req(
    val method: String, val path: String, val query: List<Pair<String, String>>,
    private val headers: Map<String, List<String>>, val body: ByteArray,
) {
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    fun param(name: String): String? = query.firstOrNull { it.first == name }?.second
    val text get() = body.toString(Charsets.UTF_8)
    /** The body as JSON whatever its content type; null when empty. */
    fun json(): JsonElement? = text.trim().takeIf { it.isNotEmpty() }?.let {
        runCatching { Json.parseToJsonElement(it) }.getOrElse { throw pgError(400, "Body is not valid JSON", "PGRST102") }
    }
    fun jsonObject(): JsonObject = json() as? JsonObject ?: JsonObject(emptyMap())
}

class Resp(val status: Int, val body: ByteArray = ByteArray(0), val contentType: String = "application/json; charset=utf-8")
fun jsonResp(status: Int, e: JsonElement) = Resp(status, e.toString().toByteArray())
fun noContent() = Resp(204)

/** Query decoding: ktor sends a space as '+' and a plus as %2B. */
fun pctDecode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)

/** All modules over one in-memory database; one request at a time. */
class Backend(seed: File) {
    val db = Db(seed)
    private val auth = Auth(db)
    private val rest = Rest(db, auth)
    private val rpc = Rpc(db, auth)
    private val functions = Functions(db, auth)
    private val storage = Storage(db, auth)

    fun serve(ex: HttpExchange) {
        try {
            if (StandInBackend.unreachable) { ex.close(); return }   // socket closed, no response
            val uri = ex.requestURI
            if (System.getProperty("standin.log") == "true") println("stand-in: ${ex.requestMethod} ${uri.rawPath}${uri.rawQuery?.let { "?$it" } ?: ""}")
            val query = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.map {
                val i = it.indexOf('=')
                if (i < 0) pctDecode(it) to "" else pctDecode(it.substring(0, i)) to pctDecode(it.substring(i + 1))
            }
            val req = Req(ex.requestMethod.uppercase(), uri.path, query, ex.requestHeaders, ex.requestBody.readAllBytes())
            val resp = try {
                synchronized(this) { route(req) }
            } catch (e: ApiError) {
                jsonResp(e.status, e.body)
            } catch (e: Exception) {
                System.err.println("stand-in backend: ${req.method} ${req.path} failed: $e")
                e.printStackTrace()
                jsonResp(500, obj("code" to "XX000", "message" to (e.message ?: e.toString()), "details" to null, "hint" to null))
            }
            if (resp.status == 204 || resp.body.isEmpty() && req.method == "HEAD") {
                ex.sendResponseHeaders(resp.status, -1)
            } else {
                ex.responseHeaders.add("Content-Type", resp.contentType)
                ex.sendResponseHeaders(resp.status, resp.body.size.toLong().takeIf { it > 0 } ?: -1)
                if (resp.body.isNotEmpty()) ex.responseBody.write(resp.body)
            }
        } catch (e: Exception) {
            System.err.println("stand-in backend: $e")
        } finally {
            ex.close()
        }
    }

    private fun route(req: Req): Resp {
        val p = req.path
        return when {
            p.startsWith("/auth/v1/") -> auth.handle(req, p.removePrefix("/auth/v1/"))
            p.startsWith("/rest/v1/rpc/") -> rpc.handle(req, p.removePrefix("/rest/v1/rpc/"))
            p.startsWith("/rest/v1/") -> rest.handle(req, p.removePrefix("/rest/v1/").trimEnd('/'))
            p.startsWith("/storage/v1/") -> storage.handle(req, p.removePrefix("/storage/v1/"))
            p.startsWith("/functions/v1/") -> functions.handle(req, p.removePrefix("/functions/v1/").trimEnd('/'))
            else -> jsonResp(404, obj("message" to "no route for ${req.method} $p"))
        }
    }
}

/** JSON null-safe helper for building bodies where null means "leave the key out". */
fun MutableMap<String, JsonElement>.putIfNotNull(k: String, v: Any?) { if (v != null && v !is JsonNull) put(k, js(v)) }
