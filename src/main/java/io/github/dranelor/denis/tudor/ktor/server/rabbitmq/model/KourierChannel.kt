/*
 * Adapts a Kourier AMQPChannel to the program's Channel interface, so callers work with plain
 * Kotlin types and the dto wrappers instead of Kourier types. Each method forwards its arguments
 * to the matching Kourier call, turns argument maps into AMQP tables with toTable, and turns
 * signed Long tags and Int counts into the unsigned types Kourier expects. Most calls return a
 * general AMQPResponse, which is cast to the one subtype that method expects before being wrapped
 * in a dto, so any other response type ends in a ClassCastException. basicConsume is the one
 * method with extra coordination: it holds back message callbacks until the broker has named the
 * consumer.
 */
package io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model

import dev.kourier.amqp.AMQPException
import dev.kourier.amqp.AMQPResponse
import dev.kourier.amqp.toTable
import dev.kourier.amqp.channel.AMQPChannel
import dev.kourier.amqp.connection.ConnectionState

import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.ExchangeDeclareOk
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.ExchangeDeleteOk
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.GetResponse
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.Properties
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.QueueBindOk
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.QueueDeclareOk
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.QueueDeleteOk
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.QueueUnbindOk
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.interfaces.CancelCallback
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.interfaces.Channel
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.interfaces.ConsumerShutdownSignalCallback
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.interfaces.DeliverCallback

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi

class KourierChannel(val channel: AMQPChannel) : Channel {

    /**
     * Only the OPEN state counts as open, so every other connection state reads as closed.
     */
    override val isOpen: Boolean
        get() = channel.state == ConnectionState.OPEN

    /**
     * getCompleted throws while the channelClosed deferred is still pending, and runCatching turns
     * that into null; a completed value that is not ChannelClosed also gives null through the safe
     * cast, so a message appears only after a ChannelClosed result has been recorded.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override val closeReason: String?
        get() = runCatching {
            channel.channelClosed.getCompleted() as? AMQPException.ChannelClosed
        }
            .getOrNull()?.message

    override suspend fun basicAck(deliveryTag: Long, multiple: Boolean) {
        // toULong keeps the bits of the Long, so a negative tag such as -1 becomes
        // 18446744073709551615 rather than failing.
        channel.basicAck(deliveryTag.toULong(), multiple)
    }

    override suspend fun basicNack(
        deliveryTag: Long,
        multiple: Boolean,
        requeue: Boolean
    ) {
        channel.basicNack(
            deliveryTag = deliveryTag.toULong(),
            multiple = multiple,
            requeue = requeue
        )
    }

    override suspend fun basicReject(deliveryTag: Long, requeue: Boolean) {
        channel.basicReject(
            deliveryTag = deliveryTag.toULong(),
            requeue = requeue,
        )
    }

    override suspend fun basicGet(queue: String, autoAck: Boolean): GetResponse {
        // A get always comes back as a Get message here; any other response type throws at the
        // cast.
        return (channel.basicGet(queue, autoAck) as AMQPResponse.Channel.Message.Get)
            .let { GetResponse(it) }
    }

    override suspend fun basicPublish(
        exchange: String,
        routingKey: String,
        mandatory: Boolean,
        immediate: Boolean,
        properties: Properties,
        message: ByteArray
    ) {
        // The interface's Properties are turned into Kourier's own property type before the
        // message is sent.
        channel.basicPublish(
            message = message,
            exchange = exchange,
            routingKey = routingKey,
            mandatory = mandatory,
            immediate = immediate,
            properties = properties.toKourierProperties()
        )
    }

    override suspend fun basicConsume(
        queue: String,
        autoAck: Boolean,
        consumerTag: String,
        noLocal: Boolean,
        exclusive: Boolean,
        arguments: Map<String, Any>,
        deliverCallback: DeliverCallback,
        cancelCallback: CancelCallback,
        shutdownSignalCallback: ConsumerShutdownSignalCallback
    ): String {
        // The callbacks wait until the broker has confirmed the consumer tag.
        val tag = CompletableDeferred<String>()
        // The callbacks suspend on tag.await until completion below, so a delivery that arrives
        // before basicConsume returns still gets the tag the broker confirmed. For example, an
        // empty consumerTag lets the broker generate one, and the callbacks receive that generated
        // tag and not the empty string.
        val response = channel.basicConsume(
            queue = queue,
            autoAck = autoAck,
            consumerTag = consumerTag,
            exclusive = exclusive,
            arguments = arguments.toTable(),
            onMessage = { deliverCallback.handle(consumerTag = tag.await(), delivery = Delivery(it)) },
            onFailure = { cancelCallback.handle(consumerTag = tag.await()) }
        ) as AMQPResponse.Channel.Basic.ConsumeOk
        // This must run after the response is in hand; until it does, every callback stays
        // suspended, and it runs only if the call and the cast succeed.
        tag.complete(response.consumerTag)
        // The broker's tag is returned, which can differ from the requested consumerTag.
        return response.consumerTag
    }

    override suspend fun basicQos(prefetchSize: Int, prefetchCount: Int, global: Boolean) {
        // toUShort keeps only the low 16 bits, so a prefetchCount of 70000 becomes 4464.
        channel.basicQos(
            prefetchCount = prefetchCount.toUShort(),
            global = global
        )
    }

    /**
     * The declare result is cast to Exchange.Declared and wrapped, the same cast-and-wrap pattern
     * the queue methods use.
     */
    override suspend fun exchangeDeclare(
        exchange: String,
        type: String,
        durable: Boolean,
        autoDelete: Boolean,
        internal: Boolean,
        arguments: Map<String, Any>
    ): ExchangeDeclareOk {
        return (
            channel.exchangeDeclare(
                exchange = exchange,
                type = type,
                durable = durable,
                autoDelete = autoDelete,
                internal = internal,
                arguments = arguments.toTable()
            ) as AMQPResponse.Channel.Exchange.Declared
            )
            .let { ExchangeDeclareOk(it) }
    }

    /**
     * The interface's ifUnused is passed to Kourier's ifUnUsed parameter.
     */
    override suspend fun exchangeDelete(exchange: String, ifUnused: Boolean): ExchangeDeleteOk {
        return (
            channel.exchangeDelete(
                exchange = exchange,
                ifUnUsed = ifUnused
            ) as AMQPResponse.Channel.Exchange.Deleted
            )
            .let { ExchangeDeleteOk(it) }
    }

    /**
     * Kourier's count is widened to Long to match the interface.
     */
    override suspend fun messageCount(queue: String): Long {
        return channel.messageCount(queue = queue).toLong()
    }

    /**
     * Converted to Long the same way as messageCount.
     */
    override suspend fun consumerCount(queue: String): Long {
        return channel.consumerCount(queue = queue).toLong()
    }

    /**
     * The arguments map becomes an AMQP table before the binding is sent.
     */
    override suspend fun queueBind(
        queue: String,
        exchange: String,
        routingKey: String,
        arguments: Map<String, Any>
    ): QueueBindOk {
        return (channel.queueBind(
            queue = queue,
            exchange = exchange,
            routingKey = routingKey,
            arguments = arguments.toTable()
        ) as AMQPResponse.Channel.Queue.Bound)
            .let { QueueBindOk(it) }
    }

    /**
     * Mirrors queueBind and expects a Queue.Unbound response.
     */
    override suspend fun queueUnbind(
        queue: String, exchange: String, routingKey: String, arguments: Map<String, Any>
    ): QueueUnbindOk {
        return (channel.queueUnbind(
            queue = queue,
            exchange = exchange,
            routingKey = routingKey,
            arguments = arguments.toTable()
        ) as AMQPResponse.Channel.Queue.Unbound)
            .let { QueueUnbindOk(it) }
    }

    /**
     * The arguments map becomes an AMQP table, and the Declared response is wrapped as
     * QueueDeclareOk.
     */
    override suspend fun queueDeclare(
        queue: String,
        durable: Boolean,
        exclusive: Boolean,
        autoDelete: Boolean,
        arguments: Map<String, Any>,
    ): QueueDeclareOk {
        return (channel.queueDeclare(
            queue = queue,
            durable = durable,
            exclusive = exclusive,
            autoDelete = autoDelete,
            arguments = arguments.toTable()
        ) as AMQPResponse.Channel.Queue.Declared)
            .let { QueueDeclareOk(it) }
    }

    /**
     * ifUnused maps to Kourier's ifUnUsed, and ifEmpty is passed unchanged.
     */
    override suspend fun queueDelete(queue: String, ifUnused: Boolean, ifEmpty: Boolean): QueueDeleteOk {
        return (
            channel.queueDelete(
                queue = queue,
                ifUnUsed = ifUnused,
                ifEmpty = ifEmpty
            ) as AMQPResponse.Channel.Queue.Deleted
            )
            .let { QueueDeleteOk(it) }
    }

    /**
     * Closing is left to Kourier, and afterwards isOpen reflects whatever state the channel then
     * reports.
     */
    override suspend fun close() {
        channel.close()
    }
}
