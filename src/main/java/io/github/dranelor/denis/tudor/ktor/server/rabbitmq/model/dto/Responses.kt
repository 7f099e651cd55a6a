/*
 * Wraps Kourier's channel replies in small result types; only the get and queue-declare results
 * pull fields out, and the rest keep the raw response.
 */
package io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto

import dev.kourier.amqp.AMQPResponse
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.Delivery

class GetResponse(response: AMQPResponse.Channel.Message.Get) {
    /**
     * Null when the get found nothing ready, which is how callers detect an empty queue.
     */
    val message: Delivery? = response.message?.let { Delivery(it) }
}

class QueueDeclareOk(response: AMQPResponse.Channel.Queue.Declared) {
    val queue = response.queueName
}

class ExchangeDeclareOk(val response: AMQPResponse.Channel.Exchange.Declared)

class ExchangeDeleteOk(val response: AMQPResponse.Channel.Exchange.Deleted)

class QueueBindOk(val response: AMQPResponse.Channel.Queue.Bound)

class QueueUnbindOk(val response: AMQPResponse.Channel.Queue.Unbound)

class QueueDeleteOk(val response: AMQPResponse.Channel.Queue.Deleted)
