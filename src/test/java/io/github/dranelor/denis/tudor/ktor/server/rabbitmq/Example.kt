/*
 * Connects with the Java client's default settings, wraps the channel, fills a throwaway queue
 * with the arguments and drains it with get and ack.
 */
package io.github.dranelor.denis.tudor.ktor.server.rabbitmq

import com.rabbitmq.client.ConnectionFactory
import dev.kourier.amqp.channel.AMQPChannel
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.KourierChannel
import io.github.dranelor.denis.tudor.ktor.server.rabbitmq.model.dto.Properties
import kotlinx.coroutines.runBlocking

// Publishes its arguments to a new queue and reads them back.
fun main(args: Array<String>) = runBlocking {
    ConnectionFactory().newConnection().use {
        val channel = KourierChannel(AMQPChannel(it.createChannel()))
        // An empty name makes the broker pick one; exclusive and autoDelete tie the queue to this
        // connection.
        val queue = channel.queueDeclare("", durable = false, exclusive = true, autoDelete = true, arguments = emptyMap()).queue
        for (word in args) channel.basicPublish("", queue, mandatory = false, immediate = false, Properties(), word.toByteArray())
        while (true) {
            // Stops at the first get that returns no message, so each word prints once.
            val delivery = channel.basicGet(queue, autoAck = false).message ?: break
            println("${delivery.body.decodeToString()} came back from $queue")
            channel.basicAck(delivery.deliveryTag, multiple = false)
        }
    }
}
