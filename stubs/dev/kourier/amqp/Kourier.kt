// Stand-in for Kourier (not served here), with only what KourierChannel uses.
package dev.kourier.amqp

import com.rabbitmq.client.AMQP

sealed class AMQPResponse {
    sealed class Channel : AMQPResponse() {
        sealed class Message : Channel() {
            class Delivery(val body: ByteArray, val deliveryTag: ULong) : Message()
            class Get(val message: Delivery?) : Message()
        }
        sealed class Basic : Channel() {
            class ConsumeOk(val consumerTag: String) : Basic()
        }
        sealed class Exchange : Channel() {
            object Declared : Exchange()
            object Deleted : Exchange()
        }
        sealed class Queue : Channel() {
            class Declared(val queueName: String) : Queue()
            object Bound : Queue()
            object Unbound : Queue()
            object Deleted : Queue()
        }
    }
}

sealed class AMQPException(message: String) : Exception(message) {
    class ChannelClosed(replyText: String) : AMQPException(replyText)
}

typealias Properties = AMQP.BasicProperties

fun Map<String, Any>.toTable(): Map<String, Any> = toMap()
