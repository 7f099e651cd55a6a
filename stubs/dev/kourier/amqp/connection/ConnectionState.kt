// Stand-in for Kourier (not served here), with only what KourierChannel uses.
package dev.kourier.amqp.connection

enum class ConnectionState { OPEN, CLOSED }
