// Stand-in for Kourier (not served here): each call is handed on to com.rabbitmq:amqp-client.
package dev.kourier.amqp.channel

import com.rabbitmq.client.AMQP
import com.rabbitmq.client.Channel
import dev.kourier.amqp.AMQPException
import dev.kourier.amqp.AMQPResponse
import dev.kourier.amqp.Properties
import dev.kourier.amqp.connection.ConnectionState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

class AMQPChannel(private val channel: Channel) {
    // Completed as it is read: the Java client records a close before the failed call returns.
    val channelClosed = CompletableDeferred<AMQPException>()
        get() = field.apply {
            val close = channel.closeReason?.takeUnless { it.isInitiatedByApplication }?.reason as? AMQP.Channel.Close
            if (close != null) complete(AMQPException.ChannelClosed(close.replyText))
        }

    val state get() = if (channel.isOpen) ConnectionState.OPEN else ConnectionState.CLOSED

    suspend fun basicAck(deliveryTag: ULong, multiple: Boolean) = channel.basicAck(deliveryTag.toLong(), multiple)

    suspend fun basicNack(deliveryTag: ULong, multiple: Boolean, requeue: Boolean) = channel.basicNack(deliveryTag.toLong(), multiple, requeue)

    suspend fun basicReject(deliveryTag: ULong, requeue: Boolean) = channel.basicReject(deliveryTag.toLong(), requeue)

    suspend fun basicGet(queue: String, noAck: Boolean): AMQPResponse = AMQPResponse.Channel.Message.Get(
        channel.basicGet(queue, noAck)?.let { AMQPResponse.Channel.Message.Delivery(it.body, it.envelope.deliveryTag.toULong()) }
    )

    suspend fun basicPublish(
        message: ByteArray, exchange: String, routingKey: String, mandatory: Boolean, immediate: Boolean, properties: Properties
    ) = channel.basicPublish(exchange, routingKey, mandatory, immediate, properties, message)

    // The Java client calls back on its own threads.
    suspend fun basicConsume(
        queue: String, autoAck: Boolean, consumerTag: String, exclusive: Boolean, arguments: Map<String, Any>,
        onMessage: suspend (AMQPResponse.Channel.Message.Delivery) -> Unit, onFailure: suspend () -> Unit
    ): AMQPResponse = AMQPResponse.Channel.Basic.ConsumeOk(
        channel.basicConsume(
            queue, autoAck, consumerTag, false, exclusive, arguments,
            { _, it -> runBlocking { onMessage(AMQPResponse.Channel.Message.Delivery(it.body, it.envelope.deliveryTag.toULong())) } },
            { _ -> runBlocking { onFailure() } }
        )
    )

    suspend fun basicQos(prefetchCount: UShort, global: Boolean) = channel.basicQos(prefetchCount.toInt(), global)

    suspend fun exchangeDeclare(
        exchange: String, type: String, durable: Boolean, autoDelete: Boolean, internal: Boolean, arguments: Map<String, Any>
    ): AMQPResponse = channel.exchangeDeclare(exchange, type, durable, autoDelete, internal, arguments)
        .let { AMQPResponse.Channel.Exchange.Declared }

    suspend fun exchangeDelete(exchange: String, ifUnUsed: Boolean): AMQPResponse =
        channel.exchangeDelete(exchange, ifUnUsed).let { AMQPResponse.Channel.Exchange.Deleted }

    suspend fun messageCount(queue: String) = channel.messageCount(queue).toUInt()

    suspend fun consumerCount(queue: String) = channel.consumerCount(queue).toUInt()

    suspend fun queueBind(queue: String, exchange: String, routingKey: String, arguments: Map<String, Any>): AMQPResponse =
        channel.queueBind(queue, exchange, routingKey, arguments).let { AMQPResponse.Channel.Queue.Bound }

    suspend fun queueUnbind(queue: String, exchange: String, routingKey: String, arguments: Map<String, Any>): AMQPResponse =
        channel.queueUnbind(queue, exchange, routingKey, arguments).let { AMQPResponse.Channel.Queue.Unbound }

    suspend fun queueDeclare(
        queue: String, durable: Boolean, exclusive: Boolean, autoDelete: Boolean, arguments: Map<String, Any>
    ): AMQPResponse = AMQPResponse.Channel.Queue.Declared(channel.queueDeclare(queue, durable, exclusive, autoDelete, arguments).queue)

    suspend fun queueDelete(queue: String, ifUnUsed: Boolean, ifEmpty: Boolean): AMQPResponse =
        channel.queueDelete(queue, ifUnUsed, ifEmpty).let { AMQPResponse.Channel.Queue.Deleted }

    suspend fun close() = channel.close()
}
