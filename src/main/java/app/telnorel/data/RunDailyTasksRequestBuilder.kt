/*
 * Configures a Ktor request for a Supabase function call and is passed as the request-builder
 * block. Invoking it makes the request a POST and appends the stored headers. It tags the start
 * region, serializes the stored body and then tags the end region. Every input comes from the
 * constructor and is never modified.
 */
package app.telnorel.data

import io.github.jan.supabase.functions.FunctionRegion
import io.github.jan.supabase.functions.Functions
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlin.reflect.typeOf
import kotlinx.serialization.json.JsonObject

@OptIn(InternalAPI::class)
class RunDailyTasksRequestBuilder(
    private val endRegion: FunctionRegion,
    private val headers: Headers,
    private val startRegion: FunctionRegion,
    private val functions: Functions,
    private val body: Any?,
) : (HttpRequestBuilder) -> Unit {
    override fun invoke(requestBuilder: HttpRequestBuilder) {
        requestBuilder.method = HttpMethod.Post
        requestBuilder.headers.appendAll(headers)
        requestBuilder.header("x-region", startRegion.value)
        // The body is encoded against the JsonObject type; a null encoding becomes NullBody, and
        // any string is set as the body with a String TypeInfo.
        val encodedBody: String? = functions.serializer.encode(typeOf<JsonObject>(), body)
        when {
            encodedBody == null -> {
                requestBuilder.body = NullBody
                requestBuilder.bodyType =
                    TypeInfo(String::class, runCatching { typeOf<String>() }.getOrNull())
            }

            (encodedBody as Any) is OutgoingContent -> {
                requestBuilder.body = encodedBody
                requestBuilder.bodyType = null
            }

            else -> {
                requestBuilder.body = encodedBody
                requestBuilder.bodyType =
                    TypeInfo(String::class, runCatching { typeOf<String>() }.getOrNull())
            }
        }
        // Appended after the body, so the request carries two x-region values: start, then end.
        requestBuilder.header("x-region", endRegion.value)
    }
}
