/*
 * Lists the two panel kinds, Episodes and Quality.
 */
package net.draretec.tv.ui.player

enum class Panel { Episodes, Quality }
