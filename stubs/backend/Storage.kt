// Stands in for a Supabase backend: Storage at /storage/v1 — uploads into the buckets member-photos
// (private: read through signed URLs) and gym-assets (public), signed URLs, and serving the bytes
// with their content type. Objects live in memory; a path's first segment is the gym it belongs to.
package stubs.backend

import java.time.Instant

class Storage(private val db: Db, private val auth: Auth) {
    private val buckets = mapOf("member-photos" to false, "gym-assets" to true)   // name -> public

    private fun err(status: Int, error: String, msg: String) =
        ApiError(status, obj("statusCode" to status.toString(), "error" to error, "message" to msg))

    fun handle(req: Req, path: String): Resp {
        val parts = path.split('/')
        if (parts.firstOrNull() != "object") throw err(404, "not_found", "No storage route $path")
        return when (parts.getOrNull(1)) {
            "sign" -> if (req.method == "GET") serveSigned(req, parts.drop(2)) else sign(req, parts.drop(2))
            "public" -> servePublic(parts.drop(2))
            "authenticated" -> serveAuthenticated(req, parts.drop(2))
            else -> when (req.method) {
                "POST", "PUT" -> upload(req, parts.drop(1))
                "GET" -> serveAuthenticated(req, parts.drop(1))
                else -> throw err(405, "method_not_allowed", "Method not allowed")
            }
        }
    }

    /** bucket name and object path; checks the bucket exists. */
    private fun split(p: List<String>): Pair<String, String> {
        val bucket = p.firstOrNull() ?: throw err(400, "invalid_request", "bucket missing")
        if (bucket !in buckets) throw err(404, "Bucket not found", "Bucket not found")
        val path = p.drop(1).joinToString("/")
        if (path.isEmpty()) throw err(400, "invalid_request", "object path missing")
        return bucket to path
    }

    /** The signed-in staff user may write and sign objects under their gyms' folders. */
    private fun checkWrite(req: Req, path: String) {
        val c = auth.caller(req)
        if (c.user == null) throw err(403, "Unauthorized", "new row violates row-level security policy")
        if (c.isScannerOnly || path.substringBefore('/') !in c.staffGyms) throw err(403, "Unauthorized", "new row violates row-level security policy")
    }

    private fun upload(req: Req, p: List<String>): Resp {
        val (bucket, path) = split(p)
        checkWrite(req, path)
        val key = "$bucket/$path"
        val upsert = req.header("x-upsert") == "true" || req.method == "PUT"
        if (!upsert && key in db.objects) throw err(409, "Duplicate", "The resource already exists")
        // A multipart body is stored whole, boundaries included, as application/octet-stream,
        // whereas Supabase Storage takes the file part out of a multipart upload and stores only
        // that part.
        val type = req.header("Content-Type")?.takeUnless { it.startsWith("multipart/") } ?: "application/octet-stream"
        db.objects[key] = type to req.body
        return jsonResp(200, obj("Key" to key, "Id" to uuid()))
    }

    private fun sign(req: Req, p: List<String>): Resp {
        val (bucket, path) = split(p)
        checkWrite(req, path)
        if ("$bucket/$path" !in db.objects) throw err(400, "not_found", "Object not found")
        val seconds = req.jsonObject().int("expiresIn") ?: 3600
        // The token is a random string kept in the in-memory table, whereas Supabase Storage signs
        // a JWT, so serveSigned accepts a token only if this table holds it.
        val token = randomToken(40)
        db.signTokens[token] = "$bucket/$path" to Instant.now().plusSeconds(seconds.toLong())
        return jsonResp(200, obj("signedURL" to "/object/sign/$bucket/$path?token=$token"))
    }

    private fun serve(key: String): Resp {
        val (type, bytes) = db.objects[key] ?: throw err(400, "not_found", "Object not found")
        return Resp(200, bytes, type)
    }

    private fun serveSigned(req: Req, p: List<String>): Resp {
        val (bucket, path) = split(p)
        val t = db.signTokens[req.param("token") ?: ""]
        if (t == null || t.first != "$bucket/$path" || t.second.isBefore(Instant.now())) throw err(400, "InvalidJWT", "invalid signature")
        return serve("$bucket/$path")
    }

    private fun servePublic(p: List<String>): Resp {
        val (bucket, path) = split(p)
        if (buckets[bucket] != true) throw err(400, "not_found", "Object not found")
        return serve("$bucket/$path")
    }

    private fun serveAuthenticated(req: Req, p: List<String>): Resp {
        val (bucket, path) = split(p)
        if (buckets[bucket] != true) checkWrite(req, path)
        return serve("$bucket/$path")
    }
}
