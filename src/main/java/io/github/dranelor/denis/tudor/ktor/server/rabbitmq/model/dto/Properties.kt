/*
 * Holds AMQP message properties as nullable fields and converts them into Kourier's Properties,
 * turning the headers into a table and a timestamp in seconds into a Date.
 */
package io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto

import dev.kourier.amqp.toTable
import java.util.Date

/**
 * Every field defaults to null and then stays unset; a timestamp of 5 becomes Date(5000), which is
 * five seconds counted in milliseconds.
 */
class Properties(
    val contentType: String? = null,
    val contentEncoding: String? = null,
    val headers: Map<String, Any>? = null,
    val deliveryMode: Int? = null,
    val priority: Int? = null,
    val correlationId: String? = null,
    val replyTo: String? = null,
    val expiration: String? = null,
    val messageId: String? = null,
    val timestamp: Long? = null,
    val type: String? = null,
    val userId: String? = null,
    val appId: String? = null
) {
    // The timestamp is in seconds; the last argument is the unused cluster id.
    fun toKourierProperties() = dev.kourier.amqp.Properties(
        contentType, contentEncoding, headers?.toTable(), deliveryMode, priority, correlationId, replyTo, expiration,
        messageId, timestamp?.let { Date(it * 1000) }, type, userId, appId, null
    )
}
