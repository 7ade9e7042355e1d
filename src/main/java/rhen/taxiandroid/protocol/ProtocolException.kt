/*
 * A plain Exception subclass that carries only a message.
 */
package rhen.taxiandroid.protocol

class ProtocolException(message: String) : Exception(message)
