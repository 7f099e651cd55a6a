/*
 * Drives KourierChannel against a live broker: each test declares a server-named exclusive queue
 * and checks routing, settling, closing and consuming through the wrapper's results. The helpers
 * read the shared channel field, so a test that closes the channel must reassign it before calling
 * them again.
 */
package io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model

import com.rabbitmq.client.ConnectionFactory
import dev.kourier.amqp.channel.AMQPChannel
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.Properties
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.interfaces.ConsumerShutdownSignalCallback
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

// Needs RabbitMQ at localhost:5672.
class KourierChannelTest {
    private val connection = ConnectionFactory().newConnection()
    /**
     * A var so that a test can swap in a fresh channel on the same connection after closing this
     * one.
     */
    private var channel = open()

    private fun open() = KourierChannel(AMQPChannel(connection.createChannel()))

    /**
     * Exclusive, so the queue belongs to the connection and a reopened channel can still reach it.
     */
    private suspend fun queue() =
        channel.queueDeclare(queue = "", durable = false, exclusive = true, autoDelete = false, arguments = emptyMap()).queue

    private suspend fun publish(routingKey: String, body: String, exchange: String = "", headers: Map<String, Any>? = null) =
        channel.basicPublish(exchange, routingKey, mandatory = false, immediate = false, Properties(headers = headers), body.toByteArray())

    /**
     * autoAck defaults to false, so a fetched message stays unacked until it is settled or the
     * channel closes.
     */
    private suspend fun get(queue: String, autoAck: Boolean = false) = channel.basicGet(queue, autoAck).message

    @Test
    fun headersRouteThroughBindingUntilUnbound() = runBlocking<Unit> {
        val queue = queue()
        val match = mapOf("kind" to "a")
        channel.exchangeDeclare("kc.headers", "headers", durable = false, autoDelete = false, internal = false, arguments = emptyMap())
        // A headers exchange ignores the routing key and matches on the binding's header
        // arguments.
        channel.queueBind(queue, "kc.headers", routingKey = "", arguments = match)
        publish("", "a", "kc.headers", match)
        assertEquals("a", get(queue)?.body?.decodeToString())

        channel.queueUnbind(queue, "kc.headers", routingKey = "", arguments = match)
        publish("", "a", "kc.headers", match)
        // With the binding gone, the second publish is dropped; the first message is still held
        // unacked, so nothing is ready.
        assertNull(get(queue, autoAck = true))

        channel.exchangeDelete("kc.headers", ifUnused = false)
        assertFails { channel.queueBind(queue, "kc.headers", routingKey = "", arguments = match) }
    }

    @Test
    fun getSettleAndClose() = runBlocking {
        val queue = queue()
        publish(queue, "one")
        // The same message is rejected and then nacked with requeue, and then acked, so one
        // publish serves three gets.
        channel.basicReject(get(queue)!!.deliveryTag, requeue = true)
        channel.basicNack(get(queue)!!.deliveryTag, multiple = false, requeue = true)
        channel.basicAck(get(queue)!!.deliveryTag, multiple = false)
        publish(queue, "two")
        // Without requeue, nack and reject discard the message, so only four remains for the last
        // get.
        channel.basicNack(get(queue)!!.deliveryTag, multiple = false, requeue = false)
        publish(queue, "three")
        channel.basicReject(get(queue)!!.deliveryTag, requeue = false)
        publish(queue, "four")
        assertEquals("four", get(queue, autoAck = true)?.body?.decodeToString())

        // Closing requeues what the channel left unsettled.
        assertTrue(channel.isOpen)
        channel.close()
        assertFalse(channel.isOpen)
        assertNull(channel.closeReason)
        channel = open()
        // Nothing was left unsettled, so the reopened channel finds the queue empty.
        assertNull(get(queue))
    }

    @Test
    fun consumerWithinPrefetchGetsConfirmedTagUntilQueueDeleted() = runBlocking {
        val queue = queue()
        assertTrue(queue.startsWith("amq.gen-"))
        // Holds the consumer to one unacked delivery, which the later message count depends on.
        channel.basicQos(prefetchSize = 0, prefetchCount = 1, global = false)
        for (body in listOf("a", "b", "c")) publish(queue, body)
        val delivered = CompletableDeferred<Pair<String, String>>()
        val cancelled = CompletableDeferred<String>()
        // An empty consumer tag makes the broker pick one, and both the deliver and cancel
        // callbacks must report that same tag.
        val tag = channel.basicConsume(
            queue, autoAck = false, consumerTag = "", noLocal = false, exclusive = false, arguments = emptyMap(),
            deliverCallback = { consumerTag, delivery -> delivered.complete(consumerTag to delivery.body.decodeToString()) },
            cancelCallback = { cancelled.complete(it) },
            shutdownSignalCallback = object : ConsumerShutdownSignalCallback {}
        )
        withTimeout(5000) {
            assertEquals(tag to "a", delivered.await())
            // The unacked delivery holds the other two back.
            assertEquals(2, channel.messageCount(queue))
            assertEquals(1, channel.consumerCount(queue))
            // Deleting the queue under a live consumer makes the broker cancel that consumer,
            // which completes cancelled.
            channel.queueDelete(queue, ifUnused = false, ifEmpty = false)
            assertEquals(tag, cancelled.await())
        }
        // messageCount on a missing queue fails with NOT_FOUND, which closes the channel, as the
        // next two asserts check.
        assertFails { channel.messageCount(queue) }
        assertFalse(channel.isOpen)
        assertTrue(channel.closeReason!!.contains("NOT_FOUND"))
    }
}
