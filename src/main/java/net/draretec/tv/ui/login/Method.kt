/*
 * Declares an enum, visible only within its module, with exactly two values: Phone and Email.
 */
package net.draretec.tv.ui.login

internal enum class Method { Phone, Email }
