/*
 * Declares a coroutine channel API over AMQP: settling, get, publish, consume, QoS, and declaring,
 * binding and deleting exchanges and queues, each returning a dto wrapper or a plain value, plus
 * the callbacks a consumer is given. Settle calls take the Long tag from Delivery, and AMQP
 * delivery tags are scoped to a channel, so a tag must come from a get or delivery on that same
 * channel.
 */
package io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.interfaces

import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.Delivery
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.ExchangeDeclareOk
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.ExchangeDeleteOk
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.GetResponse
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.Properties
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.QueueBindOk
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.QueueDeclareOk
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.QueueDeleteOk
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.QueueUnbindOk

interface Channel {
    val isOpen: Boolean
    val closeReason: String?

    suspend fun basicAck(deliveryTag: Long, multiple: Boolean)
    /**
     * With multiple true, AMQP settles every unacked delivery up to and including the tag; requeue
     * false drops or dead-letters the message instead of returning it to the queue.
     */
    suspend fun basicNack(deliveryTag: Long, multiple: Boolean, requeue: Boolean)
    suspend fun basicReject(deliveryTag: Long, requeue: Boolean)
    /**
     * The response's message is null when the queue had nothing ready.
     */
    suspend fun basicGet(queue: String, autoAck: Boolean): GetResponse
    suspend fun basicPublish(
        exchange: String, routingKey: String, mandatory: Boolean, immediate: Boolean, properties: Properties, message: ByteArray
    )
    /**
     * Returns the consumer tag; an empty consumerTag asks the broker to generate one.
     */
    suspend fun basicConsume(
        queue: String, autoAck: Boolean, consumerTag: String, noLocal: Boolean, exclusive: Boolean, arguments: Map<String, Any>,
        deliverCallback: DeliverCallback, cancelCallback: CancelCallback, shutdownSignalCallback: ConsumerShutdownSignalCallback
    ): String
    /**
     * A prefetchCount of 1 limits the consumer to one unacked delivery at a time; 0 means no
     * limit.
     */
    suspend fun basicQos(prefetchSize: Int, prefetchCount: Int, global: Boolean)
    suspend fun exchangeDeclare(
        exchange: String, type: String, durable: Boolean, autoDelete: Boolean, internal: Boolean, arguments: Map<String, Any>
    ): ExchangeDeclareOk
    suspend fun exchangeDelete(exchange: String, ifUnused: Boolean): ExchangeDeleteOk
    /**
     * Counts messages ready for delivery, not those delivered and still unacked.
     */
    suspend fun messageCount(queue: String): Long
    suspend fun consumerCount(queue: String): Long
    suspend fun queueBind(queue: String, exchange: String, routingKey: String, arguments: Map<String, Any>): QueueBindOk
    suspend fun queueUnbind(queue: String, exchange: String, routingKey: String, arguments: Map<String, Any>): QueueUnbindOk
    suspend fun queueDeclare(
        queue: String, durable: Boolean, exclusive: Boolean, autoDelete: Boolean, arguments: Map<String, Any>
    ): QueueDeclareOk
    suspend fun queueDelete(queue: String, ifUnused: Boolean, ifEmpty: Boolean): QueueDeleteOk
    suspend fun close()
}

fun interface DeliverCallback {
    suspend fun handle(consumerTag: String, delivery: Delivery)
}

fun interface CancelCallback {
    suspend fun handle(consumerTag: String)
}

/**
 * Declares no members, so any object literal satisfies it.
 */
interface ConsumerShutdownSignalCallback
