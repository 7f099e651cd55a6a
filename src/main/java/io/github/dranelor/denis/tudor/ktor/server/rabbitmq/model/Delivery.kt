/*
 * Copies a Kourier delivery's body and its tag, turned from ULong into the Long the settle calls
 * take.
 */
package io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model

import dev.kourier.amqp.AMQPResponse

class Delivery(delivery: AMQPResponse.Channel.Message.Delivery) {
    val body = delivery.body
    val deliveryTag = delivery.deliveryTag.toLong()
}
